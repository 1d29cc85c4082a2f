/*
 * Handles both buttons of a RefundTicketStartDialog: it dismisses the dialog, then tells the host
 * activity true for index 0 and false for any other index.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

public final class DialogButtonClickListener implements View.OnClickListener {

    public final RefundTicketStartDialog dialog;
    public final int buttonIndex;

    public DialogButtonClickListener(RefundTicketStartDialog dialog,
                              int buttonIndex) {
        this.buttonIndex = buttonIndex;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (buttonIndex) {
            case 0 :
                dialog.dismiss();
                ((ResultCallback) dialog.getActivity()).onResult(true);
                break;
            default :
                dialog.dismiss();
                ((ResultCallback) dialog.getActivity()).onResult(false);
                break;
        }
    }
}
