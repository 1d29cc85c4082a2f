// Stand-in for the Google Maps SDK (play-services-maps, a map renderer on Play services, which
// creates no map here): only the members the app calls. It keeps the camera, markers and lines and
// calls the app's listeners; it draws nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map: its camera, markers, lines and listeners. A camera move takes effect at once and the
 * camera listeners are called on the main thread afterwards, as the real map does after a frame.
 * The perform* methods are the user's gestures on the map.
 */
public final class GoogleMap
{
	public interface OnMapLoadedCallback
	{
		void onMapLoaded();
	}

	public interface OnMarkerClickListener
	{
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener
	{
		void onMapClick(LatLng latLng);
	}

	public interface OnMapLongClickListener
	{
		void onMapLongClick(LatLng latLng);
	}

	public interface OnCameraChangeListener
	{
		void onCameraChange(CameraPosition position);
	}

	public interface OnMyLocationChangeListener
	{
		void onMyLocationChange(Location location);
	}

	public interface OnMyLocationButtonClickListener
	{
		boolean onMyLocationButtonClick();
	}

	public interface CancelableCallback
	{
		void onFinish();

		void onCancel();
	}

	static final float MIN_ZOOM = 2.0f;
	static final float MAX_ZOOM = 21.0f;

	private final SupportMapFragment fragment;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;
	private OnMapLongClickListener mapLongClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private boolean trafficEnabled;
	private boolean myLocationEnabled;
	private int paddingBottom;
	private int nextMarkerId;
	/** The markers on the map, in the order they were added. */
	public final List<Marker> markers = new ArrayList<Marker>();
	/** The lines on the map, in the order they were added. */
	public final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();

	GoogleMap(SupportMapFragment fragment)
	{
		this.fragment = fragment;
	}

	private DisplayMetrics metrics()
	{
		return Resources.getSystem().getDisplayMetrics();
	}

	/** The map's size in pixels: its view's once laid out, else the screen's. */
	int width()
	{
		final View view = fragment.getView();
		return view != null && view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels;
	}

	int height()
	{
		final View view = fragment.getView();
		return (view != null && view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels) - paddingBottom;
	}

	/** The whole world's width in pixels at a zoom: 256 dp at zoom 0, doubled at each step. */
	double worldSize(float zoom)
	{
		return 256 * metrics().density * Math.pow(2, zoom);
	}

	public CameraPosition getCameraPosition()
	{
		return camera;
	}

	public Projection getProjection()
	{
		return new Projection(camera, worldSize(camera.zoom), width(), height());
	}

	public UiSettings getUiSettings()
	{
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update)
	{
		final CameraPosition position = update.move.apply(this);
		camera = new CameraPosition(position.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)), 0, 0);
		final CameraPosition moved = camera;
		handler.post(() -> {
			if (cameraChangeListener != null)
			{
				cameraChangeListener.onCameraChange(moved);
			}
		});
	}

	public void animateCamera(CameraUpdate update)
	{
		moveCamera(update);
	}

	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback)
	{
		moveCamera(update);
		if (callback != null)
		{
			handler.post(callback::onFinish);
		}
	}

	public Marker addMarker(MarkerOptions options)
	{
		final Marker marker = new Marker(this, "m" + nextMarkerId++, options);
		markers.add(marker);
		return marker;
	}

	public void addPolyline(PolylineOptions options)
	{
		polylines.add(options);
	}

	public void clear()
	{
		markers.clear();
		polylines.clear();
	}

	public void setPadding(int left, int top, int right, int bottom)
	{
		paddingBottom = bottom;
	}

	/** Nothing is drawn, so a style changes nothing. */
	public boolean setMapStyle(MapStyleOptions style)
	{
		return style != null;
	}

	public boolean isTrafficEnabled()
	{
		return trafficEnabled;
	}

	public void setTrafficEnabled(boolean enabled)
	{
		trafficEnabled = enabled;
	}

	/** The my-location layer: while it is on, getMyLocation gives the phone's position. */
	public void setMyLocationEnabled(boolean enabled)
	{
		myLocationEnabled = enabled;
	}

	/** The phone's newest last known position among its location providers (the app's), or null (layer off, none known). */
	public Location getMyLocation()
	{
		final View view = fragment.getView();
		if (!myLocationEnabled || view == null)
		{
			return null;
		}
		final LocationManager manager = (LocationManager) view.getContext().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		Location ret = null;
		for (String provider : manager.getProviders(true))
		{
			final Location location = manager.getLastKnownLocation(provider);
			if (location != null && (ret == null || location.getTime() > ret.getTime()))
			{
				ret = location;
			}
		}
		return ret;
	}

	/** Nothing is drawn, so the map is loaded as soon as the app asks. */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback)
	{
		if (callback != null)
		{
			handler.post(callback::onMapLoaded);
		}
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener)
	{
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener)
	{
		mapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener)
	{
		mapLongClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener)
	{
		cameraChangeListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener)
	{
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener)
	{
	}

	/** The user taps the map at a point (not on a marker). */
	public void performClick(LatLng point)
	{
		if (mapClickListener != null)
		{
			mapClickListener.onMapClick(point);
		}
	}

	/** The user presses the map long at a point. */
	public void performLongClick(LatLng point)
	{
		if (mapLongClickListener != null)
		{
			mapLongClickListener.onMapLongClick(point);
		}
	}

	/** The user taps a marker; unless the listener takes the tap, the camera centres on it. */
	public void performMarkerClick(Marker marker)
	{
		if (markerClickListener == null || !markerClickListener.onMarkerClick(marker))
		{
			animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
		}
	}
}
