/*
 * Applies the preload-from dialog's choice. It closes the dialog, writes the first checkbox into
 * one bit of the session flags, saves the flags when they change, and refreshes the settings label
 * if the dialog still has an activity.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;
import android.widget.CheckBox;

import app.favorites.SessionPrefs;

import cz.aldetor.cpsk.common.AppSession;

public final class SettingsCheckBoxClickListener implements View.OnClickListener {
    public final SettingsActivity.PreloadFromDialog dialog;
    public final AppSession settings;

    public SettingsCheckBoxClickListener(final SettingsActivity.PreloadFromDialog dialog, final AppSession settings) {
        this.dialog = dialog;
        this.settings = settings;
    }

    @Override
    public final void onClick(final View v) {
        dialog.dismiss();

        SessionPrefs sessionPrefs = settings.getSettings();
        final boolean usePrevious = ((CheckBox) dialog.checkBoxes.get(0)).isChecked();
        // The read, change and save run while holding the SessionPrefs lock, so other code locking
        // the same object cannot interleave with them.
        synchronized (sessionPrefs) {
            final int oldFlags = sessionPrefs.flags;
            // Bit 0x40000 is cleared, then set again only when the box is unchecked; for example,
            // flags 0x40001 with the box checked become 0x1 and are saved.
            sessionPrefs.flags = sessionPrefs.flags & (~0x40000);
            if (!usePrevious) sessionPrefs.flags = sessionPrefs.flags | 0x40000;
            // Persist only when the flag actually changed
            if (oldFlags != sessionPrefs.flags) sessionPrefs.save();

        }
        if (dialog.getActivity() != null) {
            ((SettingsActivity) dialog.getActivity()).updatePreloadFromLabel();
        }
    }
}
