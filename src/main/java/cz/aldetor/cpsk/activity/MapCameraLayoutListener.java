package cz.aldetor.cpsk.activity;

import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

/**
 * Pans to target over 500 ms and keeps the current zoom. It runs once, at the next layout pass.
 */
public final class MapCameraLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final AcMapActivity activity;
    public final LatLng target;

    public MapCameraLayoutListener(AcMapActivity activity, LatLng target) {
        this.activity = activity;
        this.target = target;
    }

    @Override
    public final void onGlobalLayout() {
        activity.map.animateCamera(
                CameraUpdateFactory.newLatLng(target),
                500, null);
    }
}
