/*
 * Acts on the payment-failure dialog's buttons. Both branches cast the host activity to
 * TicketPaymentActivity, so the dialog must be shown from one.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

import app.ui.AppUtils;
import cz.aldetor.cpsk.activity.TicketPaymentActivity;

public final class PaymentFailedClickListener implements View.OnClickListener {
    public final int action;
    public final PaymentConnectionFailedDialog dialog;

    public PaymentFailedClickListener(final PaymentConnectionFailedDialog d, final int a) {
        this.action = a;
        this.dialog = d;
    }


    @Override
    public final void onClick(final View v) {
        switch (this.action) {
            case 0: {
                PaymentConnectionFailedDialog dialog = this.dialog;
                // Dismisses first, then asks the activity to request the payment types again.
                dialog.dismiss();
                ((TicketPaymentActivity) dialog.getActivity()).requestPaymentTypes();
                break;
            }

            default: {
                PaymentConnectionFailedDialog dialog = this.dialog;
                TicketPaymentActivity activity = (TicketPaymentActivity) dialog.getActivity();

                // Any code other than 0 abandons the payment and returns to the main screen; the
                // activity is passed as both arguments.
                AppUtils.returnToMain(activity, activity);
                break;
            }
        }
    }
}
