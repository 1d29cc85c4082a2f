/*
 * Handles the two choices in BatteryOptimizationDialog. Both branches first reset the stored
 * forceReloadAfterRestoreIfNotSetDefaultValue setting to 0, persist it and dismiss. Then index 0
 * requests consent through MultiCallback, and any other index opens SettingsActivity.
 */
package cz.aldetor.cpsk.dialog;

import android.content.Intent;
import android.view.View;

import app.container.BaseTaskHost;
import app.favorites.SessionPrefs;
import cz.aldetor.cpsk.activity.SettingsActivity;
import cz.aldetor.cpsk.common.MultiCallback;

public final class BatteryOptimizationClickListener implements View.OnClickListener {
    public final int index;
    public final BatteryOptimizationDialog dialog;

    public BatteryOptimizationClickListener(BatteryOptimizationDialog dialog, int index) {
        this.index = index;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (this.index) {
            case 0: {
                // Both branches reset and save the setting before dismissing, so the choice is
                // recorded whichever button is pressed.
                SessionPrefs setPrefs = BaseTaskHost.instance.getSettings();
                setPrefs.forceReloadAfterRestoreIfNotSetDefaultValue = 0;
                setPrefs.save();
                // dismissAllowingStateLoss lets the dismissal go ahead even after the activity has
                // saved its state.
                this.dialog.dismissAllowingStateLoss();
                MultiCallback multiCallback = MultiCallback.getInstance();
                // The dialog's activity is passed along, so this relies on the fragment still
                // being attached when the click arrives.
                multiCallback.requestConsent(this.dialog.getActivity(), true);
                break;
            }
            default: {
                SessionPrefs setPrefs = BaseTaskHost.instance.getSettings();
                setPrefs.forceReloadAfterRestoreIfNotSetDefaultValue = 0;
                setPrefs.save();
                this.dialog.dismissAllowingStateLoss();
                BatteryOptimizationDialog batteryOptimizationDialog = this.dialog;
                // The three boolean flags passed to SettingsActivity.createIntent are false, false
                // and true.
                Intent intent = SettingsActivity.createIntent(batteryOptimizationDialog.getActivity(),
                        false,
                        false,
                        true);
                batteryOptimizationDialog.startActivity(intent);
                break;
            }
        }
    }
}
