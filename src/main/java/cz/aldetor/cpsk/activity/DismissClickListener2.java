/*
 * Only closes the AppShortcutsSettingsDialog it was given when its view is clicked; unlike
 * SettingsApplyClickListener2, it does not save the chosen shortcut.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

public final class DismissClickListener2 implements View.OnClickListener {
    public final SettingsActivity.AppShortcutsSettingsDialog dialog;

    public DismissClickListener2(SettingsActivity.AppShortcutsSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
    }
}
