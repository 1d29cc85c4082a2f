/*
 * Handles the two buttons of the watched-journey screen, chosen by index: 0 closes the screen, and
 * any other index reads both pickers and both check boxes. It stores them in the session
 * preferences, adds a new watched journey to the journey store, logs the action and closes the
 * screen with a result. The listener keeps no state of its own and reads and writes the activity's
 * fields directly.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import cz.aldetor.cpsk.common.AnalyticsLogger;
import cz.aldetor.cpsk.db.WatchedJourneysDb;

import app.favorites.SessionPrefs;

public final class AddWatchedJourneyClickListener implements View.OnClickListener {

    public final int index;
    public final AddWatchedJourneyActivity activity;

    public AddWatchedJourneyClickListener(AddWatchedJourneyActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (this.index) {
            case 0:
                this.activity.finish();
                break;
            default:
                AddWatchedJourneyActivity addWatchedJourneyActivity = this.activity;
                // The departure picker position indexes NOTIFY_MINUTES, while the arrival position
                // indexes the activity's arrivalMinutes list. A negative value from either skips
                // the whole save, so the screen stays open.
                int val1 = AddWatchedJourneyActivity.NOTIFY_MINUTES[addWatchedJourneyActivity.departurePicker.getValue()];
                AddWatchedJourneyActivity addWatchedJourneyActivity2 = this.activity;
                int val2 = (Integer) addWatchedJourneyActivity2.arrivalMinutes.get(addWatchedJourneyActivity2.arrivalPicker.getValue());
                if (val1 >= 0 && val2 >= 0) {
                    // Picker positions, not minute values, are what gets stored here. The
                    // preferences are saved twice, once after the positions and again after the
                    // two check box flags.
                    SessionPrefs settings = this.activity.settings.getSettings();
                    int depVal = this.activity.departurePicker.getValue();
                    int arrVal = this.activity.arrivalPicker.getValue();
                    settings.notifyDepartureIndex = depVal;
                    settings.notifyArrivalIndex = arrVal;
                    settings.save();
                    SessionPrefs set = this.activity.settings.getSettings();
                    set.notifyForAllDepartures = this.activity.forAllDepCheckBox.isChecked() ? 1 : 0;
                    SessionPrefs settings2 = this.activity.settings.getSettings();
                    settings2.notifyShowNow = this.activity.showNowCheckBox.isChecked() ? 1 : 0;
                    settings2.save();
                    // A zero minute value is passed on as -1
                    WatchedJourneysDb.WatchedJourney newWatchedJourney = this.activity.watchedJourney.cloneWtMinutesBeforeDepToAlert(
                            val1 == 0 ? -1 : val1, val2 == 0 ? -1 : val2, this.activity.forAllDepCheckBox.isChecked(), this.activity.showNowCheckBox.isChecked());
                    this.activity.settings.getJourneyStore().addItem(newWatchedJourney, true);
                    AnalyticsLogger analyticsTracker = this.activity.settings.analyticsTracker;
                    analyticsTracker.logActionWithValue("NotificationSetUp", "NotificationSetUp", "OnTap:Action",
                            "AddWatchedJourney", val1, null);
                    // -1 is Activity.RESULT_OK, so the caller sees success only on this path.
                    // Index 0 finishes without setting any result.
                    this.activity.setResult(-1);
                    this.activity.finish();
                }
                break;
        }
    }
}
