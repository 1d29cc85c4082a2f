/*
 * Applies the mode chosen in the departures-at-favorites dialog. It closes the dialog, stores the
 * mode in the shared settings if it differs, clears the sync manager's connections and the
 * database helper's params, then refreshes the settings screen label.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import app.favorites.SessionPrefs;

import cz.aldetor.cpsk.common.AppSession;

public final class SettingsApplyClickListener3 implements View.OnClickListener {
    public final AppSession app;
    public final SettingsActivity.DeparturesAtFavoritesDialog dialog;

    public SettingsApplyClickListener3(SettingsActivity.DeparturesAtFavoritesDialog departuresAtFavoritesDialog, AppSession appSession) {
        this.dialog = departuresAtFavoritesDialog;
        this.app = appSession;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.dialog.dismiss();
        SessionPrefs settings = this.app.getSettings();
        int selectedMode = this.dialog.selectedMode;
        // The settings object is locked while the mode is compared and written, and save runs only
        // on a real change.
        synchronized (settings) {
            if (settings.netMode != selectedMode) {
                settings.netMode = selectedMode;
                settings.save();
            }
        }
        // The cached results of both stores are dropped even when the mode did not change.
        this.app.getSyncManager().clearConnections();
        this.app.getDbHelper().clearParams();
        // getActivity is null once the dialog is detached, and the label refresh is then skipped.
        if (this.dialog.getActivity() != null) {
            ((SettingsActivity) this.dialog.getActivity()).updateDeparturesAtFavoritesLabel();
        }
    }
}
