/*
 * Button handler on the journey map whose kind chooses the action: kind 0 toggles the traffic
 * layer and its icon, any other kind clears the selected marker.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import cz.aldetor.cpsk.R;

public final class JourneyMapClickListener2 implements View.OnClickListener {
    public final int kind;
    public final JourneyMapActivity activity;

    public JourneyMapClickListener2(JourneyMapActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        switch(kind) {
            case 0:
            {
                GoogleMap googleMap = activity.googleMap;
                // Without a loaded map the tap does nothing.
                if (googleMap != null) {
                    if (googleMap.isTrafficEnabled()) {
                        // The icon shows the state after the toggle, so the plain icon goes with
                        // traffic switched off.
                        activity.trafficButton.setImageResource(R.drawable.ic_traffic_lights);

                        activity.googleMap.setTrafficEnabled(false);
                    } else {
                        activity.trafficButton.setImageResource(R.drawable.ic_traffic_lights_active);
                        activity.googleMap.setTrafficEnabled(true);
                    }
                }
                break;
            }
            default:
            {
                // Only a set selection triggers a redraw and a bottom card update, so repeated
                // taps do no extra work.
                if (activity.selectedMarkerId != null) {
                    activity.selectedMarkerId = null;
                    activity.redrawMap(false, false);
                    activity.updateBottomCard(true);
                }
            }
        }
    }
}
