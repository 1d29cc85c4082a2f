/*
 * Button handler for the vehicles screen. Action 0 sets result code 0, which is
 * Activity.RESULT_CANCELED, and closes the activity; any other action calls
 * VehiclesActivity.confirmSelection.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

public final class VehiclesClickListener implements View.OnClickListener {
    public final VehiclesActivity vehiclesActivity;
    public final int action;

    public VehiclesClickListener(VehiclesActivity activity, int action) {
        this.vehiclesActivity = activity;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                vehiclesActivity.setResult(0);
                vehiclesActivity.finish();
                return;
            default:
                VehiclesActivity.confirmSelection(vehiclesActivity);
        }
    }
}
