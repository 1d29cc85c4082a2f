/*
 * Receives the results of a tracker's fused-client tasks, with mode naming the request: 0 and 1
 * for the last location, 2 and 3 for the current location, 4 for continuous updates. Failures are
 * logged, and a failed update request also sets the tracker state to 1 and reports reason 1.
 */
package app.location;

import android.location.Location;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import cz.aldetor.cpsk.lib.location.LocPointEx;

import log.AppLog;

public final class LocationTaskListener implements OnSuccessListener, OnFailureListener {

    public final int mode;
    public final LocationTracker owner;

    public LocationTaskListener(LocationTracker owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onFailure(Exception exc) {
        switch (mode) {
            default: {
                AppLog.reportErrorWithCause("e", "requestLocationUpdates failed: " + owner.describe(), exc);
                // Only a change of state is reported, so repeated failures dispatch once.
                int oldState = owner.state;
                owner.state = 1;
                if (oldState != 1) {
                    LocationService.dispatch(owner.controller, owner.activity, owner, 1);
                }
                return;
            }
            case 1:
                AppLog.reportErrorWithCause("e", "getLastLocation failed: " + owner.describe(), exc);
                return;
            case 3:
                AppLog.reportErrorWithCause("e", "getCurrentLocation failed: " + owner.describe(), exc);
                return;
        }
    }

    /**
     * Called when the last know location is available or when the current location is available
     */
    @Override
    public void onSuccess(Object object_) {
        Location location = (Location) object_;

        switch (mode) {
            case 0:
                if (location != null && owner.active) {
                    LocPointEx point = LocPointEx.fromLocation(location);
                    // A cached fix in mode 0 must be no older than maxAgeMillis capped at 10 s;
                    // with maxAgeMillis 60000 a fix 12 s old is dropped.
                    if (Math.abs(System.currentTimeMillis() - point.time) > Math.min(owner.maxAgeMillis, 10000L)) {
                        owner.describe();
                    } else {
                        owner.acceptLocation(location);
                    }
                }
                return;
            default:
                // A current-location result is passed on whenever one arrives; acceptLocation
                // still ignores it after stop.
                if (location != null) {
                    owner.acceptLocation(location);
                }
        }
    }
}
