/*
 * Click listener that only dismisses the language settings dialog it was created for, without
 * storing any selection made in it.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

public final class DismissClickListener implements android.view.View.OnClickListener {
    public final SettingsActivity.LanguageSettingsDialog dialog;

    public DismissClickListener(SettingsActivity.LanguageSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dismiss();
    }
}
