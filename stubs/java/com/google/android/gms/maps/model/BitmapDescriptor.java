// Stand-in for the Google Maps SDK (play-services-maps, a map renderer on Play services, which
// creates no map here): only the members the app calls. It keeps the camera, markers and lines and
// calls the app's listeners; it draws nothing.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker's image. */
public final class BitmapDescriptor
{
	final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}
}
