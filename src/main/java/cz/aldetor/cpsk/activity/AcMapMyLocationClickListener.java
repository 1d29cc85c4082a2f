/*
 * Handles the map's my-location button: for a from-field pick that is not for departures and
 * allows showing the user's position, it puts the flag marker on the last known location and
 * refreshes the card.
 */
package cz.aldetor.cpsk.activity;

import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

public final class AcMapMyLocationClickListener implements GoogleMap.OnMyLocationButtonClickListener {
    public final AcMapActivity activity;
    public final GoogleMap map;

    public AcMapMyLocationClickListener(AcMapActivity activity, GoogleMap map) {
        this.activity = activity;
        this.map = map;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        Location location = activity.getLastLocation();
        if (location != null &&
                !activity.param.isForDepartures &&
                activity.param.isFrom &&
                activity.param.canShowMyLoc) {

            // Truncated to whole metres (12.7 becomes 12); a value other than -1 later lets the
            // done button send coordinates.
            activity.myLocationAccuracy = (int) location.getAccuracy();

            if (activity.flagMarker != null &&
                    activity.flagMarker.isVisible()) {
                activity.flagMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
            } else {
                activity.flagOptions = activity.flagOptions.position(new LatLng(location.getLatitude(), location.getLongitude()))
                        .title(activity.stopText.getText().toString());
                activity.flagMarker = map.addMarker(activity.flagOptions);
            }
            activity.updateCard(true);
        }
        // Returning false lets the map still run its default my-location camera move.
        return false;
    }
}
