/*
 * Click listener for the dog or bike counter. Action 0 decrements the activity's count and any
 * other action increments it; the dog or bike recomputation then runs, depending on the activity
 * parameter.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

public final class DogsAndBikesCounterClickListener implements View.OnClickListener {
    public final DogsAndBikesActivity activity;
    public final int action;

    public DogsAndBikesCounterClickListener(final DogsAndBikesActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        // Both branches choose computeDogs or computeBikes through isDogTransport, so the same
        // listener serves either kind of transport.
        switch(action) {
            case 0:
                activity.count--;

                if (activity.activityParam.isDogTransport()) {
                    activity.computeDogs();
                } else {
                    activity.computeBikes();
                }
                return;

            default:
                activity.count++;

                if (activity.activityParam.isDogTransport()) {
                    activity.computeDogs();
                } else {
                    activity.computeBikes();
                }
        }
    }
}
