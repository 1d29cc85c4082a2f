/*
 * Click listener that only dismisses the given preload-from dialog; it ignores the clicked view
 * and changes no settings.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

public final class SettingsDismissClickListener implements View.OnClickListener {
    public final SettingsActivity.PreloadFromDialog dialog;

    public SettingsDismissClickListener(final SettingsActivity.PreloadFromDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View v) {
        dialog.dismiss();
    }
}
