/*
 * Runs once after layout to fit the map camera to the given bounds inside the screen area left
 * after the action bar, the status bar and a 100 dp strip. The camera is animated only when
 * requested and the scrim has already faded; otherwise it jumps. The scrim fade-out is always
 * started afterwards.
 */
package cz.aldetor.cpsk.activity;

import android.util.DisplayMetrics;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLngBounds;

import display.DisplayUtils;

public final class MapBoundsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
	public final JourneyMapActivity activity;
	public final LatLngBounds bounds;
	public final boolean animate;

	public MapBoundsLayoutListener(JourneyMapActivity activity, LatLngBounds bounds, boolean animate)
	{
		this.activity = activity;
		this.bounds = bounds;
		this.animate = animate;
	}

	@Override
	public void onGlobalLayout()
	{
		// Unregisters itself first, so each registration moves the camera only once.
		activity.getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

		final DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		final int width = displayMetrics.widthPixels;
		final int height = displayMetrics.heightPixels - activity.getActionBarHeight();

		// Status bar height
		final int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		int statusBarHeight = 0;
		// An identifier of 0 means the resource was not found, and the status bar is then counted
		// as 0 px.
		if (resId > 0)
		{
			statusBarHeight = activity.getResources().getDimensionPixelSize(resId);
		}

		// Leave 100 dp below the bounds free
		final int previewHeight = height - statusBarHeight - DisplayUtils.dpToPx(activity, 100.0F);

		final int margin = DisplayUtils.dpToPx(activity, 20.0F);
		// With a 2000 px display, a 150 px action bar, a 70 px status bar and 100 dp resolving to
		// 300 px, the bounds are fitted into full width by 1480 px, with a 20 dp inset.
		final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, previewHeight, margin);

		if (animate && activity.scrimFaded)
		{
			activity.googleMap.animateCamera(cameraUpdate);
		}
		else
		{
			activity.googleMap.moveCamera(cameraUpdate);
		}

		activity.fadeOutScrim();
	}
}
