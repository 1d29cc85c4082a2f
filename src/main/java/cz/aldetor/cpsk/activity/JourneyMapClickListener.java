/*
 * Routes clicks on the journey map to one of four actions chosen by the action code. Actions 0 and
 * 1 pan the map to the current or next trip and keep the zoom the activity tracks. Action 2 and
 * any other value open the detail of the current or next trip. Positions come from the activity's
 * findPositionForTrip.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;

import cz.aldetor.cpsk.lib.location.LocPoint;

public final class JourneyMapClickListener implements View.OnClickListener {
    public final int action;
    public final JourneyMapActivity activity;

    public JourneyMapClickListener(JourneyMapActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                // The camera stays put if there is no current trip index or if no position is
                // found for it.
                if (activity.currentTripInd != null) {
                    LocPoint locPoint = activity.findPositionForTrip(activity.currentTripInd);

                    if (locPoint != null) {
                        // The camera animates over 500 ms with no completion callback, and only
                        // the centre changes because currentZoom is passed back in.
                        activity.googleMap.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(locPoint.latLng, activity.currentZoom),
                                500, null);
                    }
                }
                break;
            case 1:
                if (activity.nextTripInd != null) {
                    LocPoint locPoint = activity.findPositionForTrip(activity.nextTripInd);

                    if (locPoint != null) {
                        activity.googleMap.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(locPoint.latLng, activity.currentZoom),
                                500, null);
                    }
                }
                break;

            case 2:
                activity.openTripDetail(activity.currentTripInd);
                break;

            default:
                activity.openTripDetail(activity.nextTripInd);
        }
    }
}
