/*
 * Handles the map screen's done button: packs the chosen place name and, when a location fix is
 * known, its coordinates into a result and closes the screen.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.lib.location.LocPointEx;

import app.log.ParcelableResult;

public final class AcMapDoneClickListener implements View.OnClickListener {
    public final AcMapActivity activity;

    public AcMapDoneClickListener(AcMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        LocPointEx locPointEx = activity.getPlayServicesFragment().getLastLocation(activity);

        // The name is the stop text when it begins with the localized my-location label, otherwise
        // the flag marker's title; coordinates are 0.0, 0.0 unless myLocationAccuracy is not -1
        // and the point is valid.
        AcMapActivity.AcMapActivityResult result =
                new AcMapActivity.AcMapActivityResult(activity.param,
                        new CrwsPlaces.CrwsObjectName(activity.stopText.getText().toString().startsWith(activity.getResources().getString(R.string.fj_param_my_location))?
                                activity.stopText.getText().toString() : activity.flagMarker.getTitle(), false),
                        activity.myLocationAccuracy != -1 && locPointEx.point.isValid() ? locPointEx.point.latitude : 0.0,
                        activity.myLocationAccuracy != -1 && locPointEx.point.isValid() ? locPointEx.point.longitude : 0.0);

        ParcelableResult.setParcelableResult(activity, result);
        activity.finish();
    }
}
