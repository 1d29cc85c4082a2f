/*
 * Routes clicks from ActivationTypeDialog by a fixed index: index 0 activates the ticket, and any
 * other index just closes the dialog.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

import app.container.BaseTaskHost;

public final class ActivationTypeClickListener implements View.OnClickListener {
    public final int index;
    public final ActivationTypeDialog dialog;

    public ActivationTypeClickListener(ActivationTypeDialog dialog, int index) {
        this.index = index;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (this.index) {
            case 0: {
                // The dialog's listener is set by the caller and may still be null. In that case
                // nothing is activated, but the action is still logged and the dialog is
                // dismissed.
                ActivationCallback activationCallback = this.dialog.listener;
                if (activationCallback != null) {
                    // ticketId is filled in by ActivationTypeDialog.build, so it holds whatever
                    // the arguments held, possibly null.
                    activationCallback.onTicketActivated(this.dialog.ticketId);
                }
                BaseTaskHost.instance.analyticsTracker.logAction("ActivateTicket", "ActivateTicket", "OnTap:Action", "ActivateTicket");
                this.dialog.dismiss();
                break;
            }
            default: {
                String string = ActivationTypeDialog.TAG;
                this.dialog.dismiss();
                break;
            }
        }
    }
}
