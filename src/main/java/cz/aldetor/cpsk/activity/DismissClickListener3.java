/*
 * Closes the automatic-updates dialog without saving its selected mode, unlike the apply listener.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

public final class DismissClickListener3 implements View.OnClickListener {
    public final SettingsActivity.AutomaticUpdatesDialog dialog;

    public DismissClickListener3(SettingsActivity.AutomaticUpdatesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
