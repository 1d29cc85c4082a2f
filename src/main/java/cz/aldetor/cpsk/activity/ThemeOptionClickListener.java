/*
 * Handles clicks in the theme settings dialog, with the action code picking the role. Action 0
 * dismisses the dialog. Any other action finds which theme button was clicked and records its mode
 * number and name on the dialog.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.lib.base.Exceptions;

public final class ThemeOptionClickListener implements View.OnClickListener {
    public final int action;
    public final SettingsActivity.ThemeSettingsDialog dialog;

    public ThemeOptionClickListener(SettingsActivity.ThemeSettingsDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                dialog.dismiss();
                break;

            default:
                switch (v.getId()) {
                    case R.id.btn_automatic:
                        // The mode numbers are light 0, dark 1, automatic 2 and system 3, and each
                        // is paired with a lowercase name stored in themeName.
                        dialog.selectedMode = 2;
                        dialog.themeName = "automatic";
                        break;
                    case R.id.btn_dark:
                        dialog.selectedMode = 1;
                        dialog.themeName = "dark";
                        break;
                    case R.id.btn_light:
                        dialog.selectedMode = 0;
                        dialog.themeName = "light";
                        break;
                    case R.id.btn_system:
                        dialog.selectedMode = 3;
                        dialog.themeName = "system";
                        break;
                    default:
                        // An unknown button id throws instead of keeping the previous choice.
                        throw new Exceptions.NotImplementedException();
                }
        }
    }
}
