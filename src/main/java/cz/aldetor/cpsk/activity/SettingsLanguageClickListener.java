/*
 * Records the language picked in the language settings dialog by mapping the clicked button's id
 * to selectedMode: default 0, Czech 1, English 2.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.lib.base.Exceptions;

public final class SettingsLanguageClickListener implements View.OnClickListener {
    public final SettingsActivity.LanguageSettingsDialog settingsState;

    public SettingsLanguageClickListener(final SettingsActivity.LanguageSettingsDialog settingsState) {
        this.settingsState = settingsState;
    }


    @Override
    public final void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_default:
                settingsState.selectedMode = 0;
                break;
            case R.id.btn_english:
                settingsState.selectedMode = 2;
                break;
            case R.id.btn_czech:
                settingsState.selectedMode = 1;
                break;
            default:
                // Any other view id throws NotImplementedException, so this listener must be
                // attached only to these three buttons.
                throw new Exceptions.NotImplementedException();
        }
    }
}
