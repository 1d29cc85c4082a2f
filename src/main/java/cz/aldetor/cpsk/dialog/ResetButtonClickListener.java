/*
 * Handles the buttons of a UserDeletedDialog. Index 0 detaches everything from the sync manager
 * and the db helper and saves both; any other index reloads both instead. Either way the dialog is
 * then dismissed.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

public final class ResetButtonClickListener implements View.OnClickListener {

    public final UserDeletedDialog dialog;
    public final int buttonIndex;

    public ResetButtonClickListener(UserDeletedDialog dialog, int buttonIndex) {
        this.buttonIndex = buttonIndex;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (buttonIndex) {
            case 0 : {
                dialog.session.getSyncManager().detachAll();
                dialog.session.getSyncManager().save();
                dialog.session.getDbHelper().detachAll();
                dialog.session.getDbHelper().save();
                // dismissAllowingStateLoss also works after the activity has saved its state,
                // where a plain dismiss could throw.
                dialog.dismissAllowingStateLoss();
                break;
            }
            default : {
                dialog.session.getSyncManager().reload();
                dialog.session.getDbHelper().reload();
                dialog.dismissAllowingStateLoss();
                break;
            }
        }
    }
}
