/*
 * Routes a ReservationTypeDialog button click by action code. Code 0 calls the dialog's static
 * onReservationTypeSelected, and any other code dismisses the dialog.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

public final class DialogButtonListener implements View.OnClickListener {
    public final int action;
    public final ReservationTypeDialog owner;

    public DialogButtonListener(final ReservationTypeDialog owner, final int action) {
        this.action = action;
        this.owner = owner;
    }


    @Override
    public final void onClick(final View v) {
        switch (this.action) {
            case 0: {
                ReservationTypeDialog.onReservationTypeSelected(this.owner);
                break;
            }
            default: {
                // Plain dismiss, unlike the listeners here that allow state loss.
                this.owner.dismiss();
                break;
            }
        }

    }
}
