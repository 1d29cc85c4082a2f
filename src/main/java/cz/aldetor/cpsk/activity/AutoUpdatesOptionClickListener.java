/*
 * Records which automatic-updates option button was tapped as a mode number on the dialog; nothing
 * is saved until the apply button is pressed.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.lib.base.Exceptions;

public final class AutoUpdatesOptionClickListener implements View.OnClickListener {
    public final SettingsActivity.AutomaticUpdatesDialog dialog;

    public AutoUpdatesOptionClickListener(SettingsActivity.AutomaticUpdatesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_auto_updates_on_wifi: dialog.selectedMode = 0; break;
            case R.id.btn_auto_updates_off: dialog.selectedMode = 1; break;
            case R.id.btn_auto_updates_notify_only: dialog.selectedMode = 2; break;
            case R.id.btn_auto_updates_always: dialog.selectedMode = 3; break;
            // Any view other than the four option buttons throws, so this listener belongs only on
            // those buttons.
            default: throw new Exceptions.NotImplementedException();
        }
    }
}
