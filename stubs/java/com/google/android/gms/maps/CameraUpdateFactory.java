// Stand-in for the Google Maps SDK (play-services-maps, a map renderer on Play services, which
// creates no map here): only the members the app calls. It keeps the camera, markers and lines and
// calls the app's listeners; it draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
	private CameraUpdateFactory()
	{
	}

	public static CameraUpdate zoomTo(float zoom)
	{
		return new CameraUpdate(map -> new CameraPosition(map.getCameraPosition().target, zoom, 0, 0));
	}

	public static CameraUpdate newLatLng(LatLng latLng)
	{
		return new CameraUpdate(map -> new CameraPosition(latLng, map.getCameraPosition().zoom, 0, 0));
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom)
	{
		return new CameraUpdate(map -> new CameraPosition(latLng, zoom, 0, 0));
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding)
	{
		return new CameraUpdate(map -> fit(map, bounds, map.width(), map.height(), padding));
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding)
	{
		return new CameraUpdate(map -> fit(map, bounds, width, height, padding));
	}

	/** The camera that shows the bounds whole in width x height pixels less the padding on each side. */
	private static CameraPosition fit(GoogleMap map, LatLngBounds bounds, int width, int height, int padding)
	{
		final double world = map.worldSize(0);
		final double x1 = Projection.x(bounds.southwest.longitude, world);
		final double x2 = Projection.x(bounds.northeast.longitude, world);
		final double y1 = Projection.y(bounds.southwest.latitude, world);
		final double y2 = Projection.y(bounds.northeast.latitude, world);
		final double scale = Math.min(Math.max(width - 2 * padding, 1) / Math.max(x2 - x1, 1e-9),
				Math.max(height - 2 * padding, 1) / Math.max(y1 - y2, 1e-9));
		final float zoom = (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, Math.log(scale) / Math.log(2)));
		final LatLng center = new LatLng(Projection.latitude((y1 + y2) / 2, world), Projection.longitude((x1 + x2) / 2, world));
		return new CameraPosition(center, zoom, 0, 0);
	}
}
