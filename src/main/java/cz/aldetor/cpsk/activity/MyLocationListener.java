/*
 * Tracks the device location on the map while the stop card is visible and the stop field's text
 * begins with the "my location" string. Each fix either moves the activity's flag marker or, if
 * there is none or it is hidden, adds a new one. The new marker is built from the shared flag
 * options and titled with the stop text.
 */
package cz.aldetor.cpsk.activity;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import cz.aldetor.cpsk.R;

public final class MyLocationListener implements GoogleMap.OnMyLocationChangeListener {
    public final AcMapActivity activity;
    public final GoogleMap map;

    public MyLocationListener(AcMapActivity activity, GoogleMap map) {
        this.activity = activity;
        this.map = map;
    }

    @Override
    public final void onMyLocationChange(Location location) {
        // If the card is hidden or the stop text is anything else, location updates leave the
        // marker untouched.
        if (activity.rootCard.getVisibility() == View.VISIBLE &&
                activity.stopText.getText().toString()
                        .startsWith(activity.getResources().getString(R.string.fj_param_my_location))) {

            //the existing marker is moved instead of adding a new one on each location change
            Marker myFlagMarker = activity.flagMarker;

            // A hidden marker is not reused: a new one is added and replaces the reference.
            if (myFlagMarker != null && myFlagMarker.isVisible()) {
                myFlagMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
            } else {

                // The updated options are stored back in the activity before the marker is added,
                // so they carry this position and title afterwards.
                MarkerOptions options = activity.flagOptions = activity.flagOptions.position(
                        new LatLng(location.getLatitude(),
                                location.getLongitude())).title(
                        activity.stopText.getText().toString());
                activity.flagMarker = map.addMarker(options);
            }
        }
    }
}
