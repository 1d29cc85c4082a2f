/*
 * Feeds continuous fused updates into its tracker: an availability change sets the state to 0 or 2
 * and reports reason 1 only when the state really changes, and each location in a result goes
 * through acceptLocation in the given order.
 */
package app.location;

import android.location.Location;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

public final class LocationUpdateCallback extends LocationCallback {

    public final LocationTracker owner;

    public LocationUpdateCallback(LocationTracker owner) {
        this.owner = owner;
    }

    /**
     * Called when there is a change in the availability of location data
     */
    @Override
    public final void onLocationAvailability(LocationAvailability availability) {
        super.onLocationAvailability(availability);
        int oldState = owner.state;
        owner.state = availability.isLocationAvailable() ? 0 : 2;
        owner.describe();
        availability.isLocationAvailable();
        if (oldState != owner.state) {
            LocationService.dispatch(
                    owner.controller,
                    owner.activity,
                    owner,
                    1);
        }
    }

    @Override
    public final void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);
        // A batch may hold several fixes, each judged separately, so one result can cause several
        // dispatches.
        for (Location loc : locationResult.getLocations()) {
            owner.acceptLocation(loc);
        }
    }
}
