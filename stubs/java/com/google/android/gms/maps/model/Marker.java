// Stand-in for the Google Maps SDK (play-services-maps, a map renderer on Play services, which
// creates no map here): only the members the app calls. It keeps the camera, markers and lines and
// calls the app's listeners; it draws nothing.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** A marker on the map, made by GoogleMap.addMarker from its options. */
public final class Marker
{
	private final GoogleMap map;
	private final String id;
	private LatLng position;
	private final String title;
	private boolean visible = true;
	private float zIndex;
	private Object tag;

	public Marker(GoogleMap map, String id, MarkerOptions options)
	{
		this.map = map;
		this.id = id;
		this.position = options.getPosition();
		this.title = options.getTitle();
	}

	public String getId()
	{
		return id;
	}

	public LatLng getPosition()
	{
		return position;
	}

	public void setPosition(LatLng position)
	{
		this.position = position;
	}

	public String getTitle()
	{
		return title;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public float getZIndex()
	{
		return zIndex;
	}

	public void setZIndex(float zIndex)
	{
		this.zIndex = zIndex;
	}

	public Object getTag()
	{
		return tag;
	}

	public void setTag(Object tag)
	{
		this.tag = tag;
	}

	public void remove()
	{
		map.markers.remove(this);
	}
}
