// Stand-in for the Google Maps SDK (play-services-maps, a map renderer on Play services, which
// creates no map here): only the members the app calls. It keeps the camera, markers and lines and
// calls the app's listeners; it draws nothing.
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
	private LatLng position;
	private String title;
	private BitmapDescriptor icon;
	private float anchorU = 0.5f;
	private float anchorV = 1.0f;

	public MarkerOptions position(LatLng position)
	{
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title)
	{
		this.title = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon)
	{
		this.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v)
	{
		anchorU = u;
		anchorV = v;
		return this;
	}

	public LatLng getPosition()
	{
		return position;
	}

	public String getTitle()
	{
		return title;
	}

	public BitmapDescriptor getIcon()
	{
		return icon;
	}
}
