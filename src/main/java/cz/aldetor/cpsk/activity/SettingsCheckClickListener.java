/*
 * Applies the emissions dialog's first check box to the session flags. It dismisses the dialog and
 * rewrites bit 0x100000 while holding the preferences lock. The preferences are saved only if the
 * flags changed, and the settings label is refreshed if the dialog still has an activity.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;
import android.widget.CheckBox;

import cz.aldetor.cpsk.common.AppSession;

import app.favorites.SessionPrefs;

public final class SettingsCheckClickListener implements View.OnClickListener {

    public final SettingsActivity.GymEmissionsDialog fragment;
    public final AppSession settings;

    public SettingsCheckClickListener(SettingsActivity.GymEmissionsDialog fragment, AppSession settings) {
        this.fragment = fragment;
        this.settings = settings;
    }

    @Override
    public void onClick(View v) {
        fragment.dismiss();
        SessionPrefs sessionPrefs = settings.getSettings();
        boolean gymEmissionsTicketsEmptyChecked = ((CheckBox) fragment.checkBoxes.get(0)).isChecked();
        synchronized (sessionPrefs) {
            // Clearing the bit and then setting it gives the same result whatever it held before.
            // Comparing with initialValue avoids a save when nothing changed.
            int initialValue = sessionPrefs.flags;
            // Bit 0x100000 is set when the box is left unchecked
            sessionPrefs.flags = sessionPrefs.flags & ~0x100000;
            if (!gymEmissionsTicketsEmptyChecked) {
                sessionPrefs.flags |= 0x100000;
            }
            int newValue = sessionPrefs.flags;
            if (initialValue != newValue) {
                sessionPrefs.save();
            }
        }
        if (fragment.getActivity() != null) {
            ((SettingsActivity) fragment.getActivity()).updateGymEmissionsLabel();
        }
    }
}
