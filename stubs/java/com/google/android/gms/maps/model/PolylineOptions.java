// Stand-in for the Google Maps SDK (play-services-maps, a map renderer on Play services, which
// creates no map here): only the members the app calls. It keeps the camera, markers and lines and
// calls the app's listeners; it draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A line through points, with its stroke pattern, colour and width. */
public final class PolylineOptions
{
	private final List<LatLng> points = new ArrayList<LatLng>();
	private List<PatternItem> pattern;
	private int color = 0xff000000;
	private float width = 10;

	public PolylineOptions add(LatLng point)
	{
		points.add(point);
		return this;
	}

	public PolylineOptions pattern(List<PatternItem> pattern)
	{
		this.pattern = pattern;
		return this;
	}

	public PolylineOptions color(int color)
	{
		this.color = color;
		return this;
	}

	public PolylineOptions width(float width)
	{
		this.width = width;
		return this;
	}

	public List<LatLng> getPoints()
	{
		return points;
	}

	public List<PatternItem> getPattern()
	{
		return pattern;
	}

	public int getColor()
	{
		return color;
	}
}
