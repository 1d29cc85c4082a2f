/*
 * Maps the two buttons of CannotBuyTicketDialog to the host's RetryDialogListener. Action 0
 * dismisses the dialog and reports onDismissed; any other value dismisses it and reports
 * onRetryRequested. The dialog is always dismissed before the host is told, and the host activity
 * must implement RetryDialogListener.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

public final class RetryDialogClickListener implements View.OnClickListener {

    public final int action;
    public final CannotBuyTicketDialog dialog;

    public RetryDialogClickListener(final CannotBuyTicketDialog dialog, final int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: // OK
                dialog.dismiss();
                ((RetryDialogListener) dialog.getActivity()).onDismissed();
                break;
            default: // RETRY
                dialog.dismiss();
                ((RetryDialogListener) dialog.getActivity()).onRetryRequested();
                break;
        }
    }
}
