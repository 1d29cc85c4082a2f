/*
 * Dismisses the emissions dialog it was built with when its view is clicked, and does nothing
 * else.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

public final class DismissDialogClickListener implements View.OnClickListener {

    public final SettingsActivity.GymEmissionsDialog dialog;

    public DismissDialogClickListener(SettingsActivity.GymEmissionsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
