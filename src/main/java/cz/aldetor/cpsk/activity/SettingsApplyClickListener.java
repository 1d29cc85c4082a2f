/*
 * Applies the language dialog's choice. It always dismisses the dialog. Only when the selected
 * mode differs from the one the dialog opened with does it store the mode in the session settings,
 * refresh the settings screen's label and restart the application.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import cz.aldetor.cpsk.common.AppSession;
import app.favorites.SessionPrefs;

public final class SettingsApplyClickListener implements android.view.View.OnClickListener {
    public final SettingsActivity.LanguageSettingsDialog dialog;
    public final AppSession prefs;

    public SettingsApplyClickListener(SettingsActivity.LanguageSettingsDialog languageSettingsDialog, AppSession appSession) {
        this.dialog = languageSettingsDialog;
        this.prefs = appSession;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dismiss();
        if (this.dialog.originalMode != this.dialog.selectedMode) {
            SessionPrefs sessionPrefs = this.prefs.getSettings();
            int i = this.dialog.selectedMode;
            // The write is locked on the settings object and compares again against the stored
            // mode. On a change it clears the static passengerTypesAndReductions before saving.
            synchronized (sessionPrefs) {
                if (sessionPrefs.mode != i) {
                    sessionPrefs.mode = i;
                    SessionPrefs.passengerTypesAndReductions = null;
                    sessionPrefs.save();
                }
            }
            if (this.dialog.getActivity() != null) {
                ((SettingsActivity) this.dialog.getActivity()).updateLanguageLabel();
            }
            SettingsActivity.restartApplication((SettingsActivity) this.dialog.getActivity());
        }
    }
}
