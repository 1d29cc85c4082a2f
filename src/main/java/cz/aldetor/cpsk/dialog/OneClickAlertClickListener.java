/*
 * Handles OneClickAlertDialog's actions. Index 0 opens HelpActivity on the "jizdenky" section and
 * leaves the dialog open. Any other index dismisses it.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

import cz.aldetor.cpsk.activity.HelpActivity;

public final class OneClickAlertClickListener implements View.OnClickListener {
    public final int index;
    public final OneClickAlertDialog dialog;

    public OneClickAlertClickListener(OneClickAlertDialog dialog, int index) {
        this.index = index;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (this.index) {
            case 0: {
                String string = OneClickAlertDialog.TAG;
                // No dismiss here, so the dialog is still shown when the user comes back from
                // help.
                this.dialog.startActivity(HelpActivity.createIntent(this.dialog.getActivity(), "jizdenky"));
                break;
            }
            default: {
                String string = OneClickAlertDialog.TAG;
                this.dialog.dismiss();
                break;
            }
        }
    }
}
