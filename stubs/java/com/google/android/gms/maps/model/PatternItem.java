// Stand-in for the Google Maps SDK (play-services-maps, a map renderer on Play services, which
// creates no map here): only the members the app calls. It keeps the camera, markers and lines and
// calls the app's listeners; it draws nothing.
package com.google.android.gms.maps.model;

/** A piece of a line's stroke pattern. */
public class PatternItem
{
	public final float length;

	PatternItem(float length)
	{
		this.length = length;
	}
}
