/*
 * Click listener that only dismisses the DeparturesAtFavoritesDialog it was given, leaving
 * settings untouched, unlike SettingsApplyClickListener3, which also stores the selected mode.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

public final class DismissClickListener5 implements View.OnClickListener {
    public final SettingsActivity.DeparturesAtFavoritesDialog dialog;

    public DismissClickListener5(SettingsActivity.DeparturesAtFavoritesDialog departuresAtFavoritesDialog) {
        this.dialog = departuresAtFavoritesDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.dialog.dismiss();
    }
}
