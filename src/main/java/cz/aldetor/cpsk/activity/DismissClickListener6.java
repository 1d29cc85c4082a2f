/*
 * Click listener that closes the advanced search parameters dialog it was built with.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

public final class DismissClickListener6 implements View.OnClickListener {
    public final SettingsActivity.AdvancedSearchParametersDialog dialog;

    public DismissClickListener6(SettingsActivity.AdvancedSearchParametersDialog input) {
        this.dialog = input;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View n) {
        this.dialog.dismiss(); // Dismiss the dialog.
    }
}
