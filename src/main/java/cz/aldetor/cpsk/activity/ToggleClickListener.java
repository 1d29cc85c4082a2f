/*
 * Records the on/off choice in a SyncUserPrefsDialog: btn_off sets selectedMode to 0 and btn_on
 * sets it to 1.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.lib.base.Exceptions;

public final class ToggleClickListener implements View.OnClickListener {
    public final SettingsActivity.SyncUserPrefsDialog holder;


    public ToggleClickListener(SettingsActivity.SyncUserPrefsDialog syncUserPrefsDialog) {
        this.holder = syncUserPrefsDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_off) {
            this.holder.selectedMode = 0;
        } else if (id == R.id.btn_on) {
            this.holder.selectedMode = 1;
        } else {
            // Any other view id throws, so this listener must be attached only to those two
            // buttons.
            throw new Exceptions.NotImplementedException();
        }
    }
}
