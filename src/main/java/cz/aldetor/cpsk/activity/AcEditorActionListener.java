/*
 * Handles the keyboard's Done action on the autocomplete search screen. It logs the tap, asks for
 * location if needed, returns the typed text as the chosen place and closes the activity. Other
 * editor actions are ignored.
 */
package cz.aldetor.cpsk.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.log.ParcelableResult;

import cz.aldetor.cpsk.crws.CrwsPlaces;

public final class AcEditorActionListener implements TextView.OnEditorActionListener {
    public final AcActivity activity;

    public AcEditorActionListener(final AcActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // Only IME_ACTION_DONE is handled, and both branches return false, so the event is never
        // reported as consumed.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            final AcActivity activity = this.activity;
            activity.dataSource.analyticsTracker.logAction(
                    "StopSelect",
                    "StopSelect",
                    "OnTap:Action",
                    "Autocomplete"
            );

            activity.requestLocationIfNeeded();

            // The result carries the raw search text as the name with coordinates 0.0, 0.0, and it
            // is stored on the activity before finish() is called.
            final AcActivity.AcActivityResult result = new AcActivity.AcActivityResult(
                    activity.activityParam,
                    new CrwsPlaces.CrwsObjectName(activity.searchEdit.getText().toString(), true),
                    0.0,
                    0.0,
                    false
            );
            ParcelableResult.setParcelableResult(activity, result);
            activity.finish();
            return false;
        }

        return false;
    }
}
