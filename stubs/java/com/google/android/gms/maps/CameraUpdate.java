// Stand-in for the Google Maps SDK (play-services-maps, a map renderer on Play services, which
// creates no map here): only the members the app calls. It keeps the camera, markers and lines and
// calls the app's listeners; it draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move: computes the new position from the map's current one and its size. */
public final class CameraUpdate
{
	interface Move
	{
		CameraPosition apply(GoogleMap map);
	}

	final Move move;

	CameraUpdate(Move move)
	{
		this.move = move;
	}
}
