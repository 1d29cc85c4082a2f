/*
 * After a layout pass, animates the journey map's camera to the given position, keeping the
 * current zoom.
 */
package cz.aldetor.cpsk.activity;

import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

public final class JourneyMapCameraListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final JourneyMapActivity activity;
    public final LatLng position;

    public JourneyMapCameraListener(JourneyMapActivity activity, LatLng position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onGlobalLayout() {
        // Takes 500 ms with no completion callback; googleMap must already be set when layout
        // fires.
        activity.googleMap.animateCamera(CameraUpdateFactory.newLatLng(position), 500, null);
    }
}
