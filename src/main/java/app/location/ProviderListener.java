/*
 * Platform LocationListener that updates a LocationTask from provider events. New fixes replace
 * the task's best location when isBetterLocation prefers them and are sent as reason 0; provider
 * events record a per-provider state and send reason 1 only when the task's combined
 * providersState() changes.
 */
package app.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import cz.aldetor.cpsk.lib.location.LocPointEx;

public final class ProviderListener implements LocationListener {

    public final LocationTask tracker;

    public ProviderListener(LocationTask tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onLocationChanged(Location l) {
        LocPointEx point = LocPointEx.fromLocation(l);
        LocationTask tracker_ = this.tracker;
        tracker_.describe();
        point.toString();
        // The fix is compared with the current best using the task's maxAge and maxAccuracy
        // limits.
        if (tracker_.service.isBetterLocation(point, tracker_.bestLocation, tracker_.maxAge, tracker_.maxAccuracy)) {
            tracker_.bestLocation = point;
            tracker_.service.dispatchCallback(
                    tracker_.activity,
                    tracker_,
                    0);
        }
    }

    @Override
    public final void onProviderDisabled(String providerName) {
        LocationTask tracker_ = this.tracker;
        tracker_.describe();
        int initial = tracker_.providersState();
        // The state is recorded even when unchanged; a dispatch follows only if the combined state
        // differs.
        tracker_.providerStates.put(providerName, 1);
        if (initial != tracker_.providersState()) {
            tracker_.service.dispatchCallback(
                    tracker_.activity,
                    tracker_,
                    1);
        }
    }

    @Override
    public final void onProviderEnabled(String providerName) {
        LocationTask tracker_ = this.tracker;
        tracker_.describe();
        // Only a provider recorded as 1 is switched back to 0; the provider must already have an
        // entry in providerStates.
        if (((Integer) tracker_.providerStates.get(providerName)).intValue() != 1) {
            return;
        }
        int initialState = tracker_.providersState();
        tracker_.providerStates.put(providerName, 0);
        if (initialState != tracker_.providersState()) {
            tracker_.service.dispatchCallback(
                    tracker_.activity,
                    tracker_,
                    1);
        }
    }

    @Override
    public final void onStatusChanged(String providerName, int statusCode, Bundle extras) {
        LocationTask tracker_ = this.tracker;
        tracker_.describe();
        int initialState = tracker_.providersState();
        // With the platform's LocationProvider codes, OUT_OF_SERVICE (0) is recorded as 2,
        // AVAILABLE (2) as 0, and TEMPORARILY_UNAVAILABLE (1) is ignored.
        if (statusCode != 0) {
            if (statusCode != 2) {
                return;
            }
            tracker_.providerStates.put(providerName, 0);
        } else {
            tracker_.providerStates.put(providerName, 2);
        }
        if (initialState != tracker_.providersState()) {
            tracker_.service.dispatchCallback(
                    tracker_.activity,
                    tracker_,
                    1);
        }
    }
}
