/*
 * Records which departures-at-favorites option was tapped in the settings dialog, storing 0 for
 * off or 1 to 4 for the numbered buttons in the dialog's selectedMode.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.lib.base.Exceptions;

public final class SettingsClickListener implements View.OnClickListener {

    public final SettingsActivity.DeparturesAtFavoritesDialog owner;

    public SettingsClickListener(SettingsActivity.DeparturesAtFavoritesDialog departuresAtFavoritesDialog) {
        this.owner = departuresAtFavoritesDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i;
        switch (view.getId()) {
            case R.id.btn_four:
                i = 4;
                break;
            case R.id.btn_off:
                i = 0;
                break;
            case R.id.btn_one:
                i = 1;
                break;
            case R.id.btn_three:
                i = 3;
                break;
            case R.id.btn_two:
                i = 2;
                break;
            default:
                // A view id that is not one of the five buttons throws, so this listener must be
                // set only on those buttons.
                throw new Exceptions.NotImplementedException();
        }
        this.owner.selectedMode = i;
    }
}
