/*
 * Saves the mode chosen in the automatic-updates dialog, refreshes the settings screen label and
 * closes the dialog.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import app.favorites.SessionPrefs;
import cz.aldetor.cpsk.common.AppSession;

public final class ApplyAutoUpdatesClickListener implements View.OnClickListener {
    public final SettingsActivity.AutomaticUpdatesDialog dialog;
    public final AppSession settingsHolder;

    public ApplyAutoUpdatesClickListener(SettingsActivity.AutomaticUpdatesDialog dialog, AppSession settingsHolder) {
        this.dialog = dialog;
        this.settingsHolder = settingsHolder;
    }

    @Override
    public void onClick(View v) {
        SessionPrefs settings = settingsHolder.getSettings();
        int selectedMode = dialog.selectedMode;
        // Held on the shared settings object while comparing, writing and saving; an unchanged
        // mode skips the save.
        synchronized (settings) {
            if (settings.state != selectedMode) {
                settings.state = selectedMode;
                settings.save();
            }
        }
        // A dialog no longer attached to an activity has none, so the label refresh is skipped.
        if(dialog.getActivity() != null)
            ((SettingsActivity)dialog.getActivity()).updateAutoUpdatesLabel();
        dialog.dismiss();
    }
}
