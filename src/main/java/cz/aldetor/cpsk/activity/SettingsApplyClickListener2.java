/*
 * Applies the app-shortcut choice from AppShortcutsSettingsDialog. It closes the dialog, stores
 * chosenShortcut as syncKey in the session settings, saves them, refreshes shortcuts through
 * TaggedDelegate and updates the label on the settings screen.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.TaggedDelegate;
import app.favorites.SessionPrefs;

public final class SettingsApplyClickListener2 implements View.OnClickListener {
    public final SettingsActivity.AppShortcutsSettingsDialog dialog;
    public final AppSession session;

    public SettingsApplyClickListener2(SettingsActivity.AppShortcutsSettingsDialog dialog, AppSession appSession) {
        this.dialog = dialog;
        this.session = appSession;
    }

    @Override
    public final void onClick(View view) {
        SettingsActivity.AppShortcutsSettingsDialog shortcutsDialog = this.dialog;
        shortcutsDialog.dismiss();
        SessionPrefs sessionPrefs = this.session.getSettings();
        sessionPrefs.syncKey = shortcutsDialog.chosenShortcut;
        sessionPrefs.save();
        TaggedDelegate.getInstance().updateShortcuts(shortcutsDialog.getActivity(), true);
        // getActivity can be null once the dialog is detached, and the label is then left alone.
        // The label text is read back from the activity's settingsHolder, not from the local
        // prefs.
        if (shortcutsDialog.getActivity() != null) {
            SettingsActivity settingsActivity = (SettingsActivity) shortcutsDialog.getActivity();
            settingsActivity.txtShortcuts.setText(SettingsActivity.getShortcutLabelRes(settingsActivity.settingsHolder.getSettings().syncKey));
        }
    }
}
