// Stand-in for the Google Maps SDK (play-services-maps, a map renderer on Play services, which
// creates no map here): only the members the app calls. It keeps the camera, markers and lines and
// calls the app's listeners; it draws nothing.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/** Screen points of the map's camera in the Web Mercator projection, as the real map places them. */
public final class Projection
{
	private final CameraPosition camera;
	private final double world;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, double world, int width, int height)
	{
		this.camera = camera;
		this.world = world;
		this.width = width;
		this.height = height;
	}

	static double x(double longitude, double world)
	{
		return (longitude + 180) / 360 * world;
	}

	static double y(double latitude, double world)
	{
		final double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
	}

	static double longitude(double x, double world)
	{
		return x / world * 360 - 180;
	}

	static double latitude(double y, double world)
	{
		return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y / world) * 2 * Math.PI)) - Math.PI / 2);
	}

	public Point toScreenLocation(LatLng location)
	{
		return new Point((int) Math.round(x(location.longitude, world) - x(camera.target.longitude, world) + width / 2.0),
				(int) Math.round(y(location.latitude, world) - y(camera.target.latitude, world) + height / 2.0));
	}

	public LatLng fromScreenLocation(Point point)
	{
		return new LatLng(latitude(point.y - height / 2.0 + y(camera.target.latitude, world), world),
				longitude(point.x - width / 2.0 + x(camera.target.longitude, world), world));
	}

	public VisibleRegion getVisibleRegion()
	{
		return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, 0))));
	}
}
