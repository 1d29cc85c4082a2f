/*
 * Handles the buttons of WaitingForPaymentDialog, using one listener instance per button with its
 * action fixed at construction. Each action reaches the TicketPaymentActivity hosting the fragment
 * and does nothing when the fragment is detached. Action 0 checks the payment status and logs the
 * tap, action 1 reopens the last payment URL, and any other value cancels the payment.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

import cz.aldetor.cpsk.activity.TicketPaymentActivity;

public final class PaymentDialogClickListener implements View.OnClickListener {

    public final int action;
    public final WaitingForPaymentDialog fragment;

    public PaymentDialogClickListener(final WaitingForPaymentDialog fragment, final int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: // Check payment status
                if (fragment.getActivity() != null) {
                    // The host must implement PaymentDialogHost and be a TicketPaymentActivity;
                    // otherwise this cast throws ClassCastException.
                    TicketPaymentActivity activity = ((TicketPaymentActivity)(PaymentDialogHost)fragment.getActivity());
                    activity.checkPaymentStatus(false, false);
                    activity.appContext.analyticsTracker.logAction("Payment", "Payment", "OnTap:Action", "CheckPayment");
                }
                break;
            case 1: // Open payment
                if (fragment.getActivity() != null) {
                    TicketPaymentActivity activity = ((TicketPaymentActivity)(PaymentDialogHost)fragment.getActivity());
                    // A null or empty URL leaves nothing to reopen, so the tap is ignored.
                    if (activity.lastPaymentUrl != null && !activity.lastPaymentUrl.isEmpty())
                        activity.openPaymentUrl(activity.lastPaymentUrl);
                }
                break;
            default: // Cancel
                if (fragment.getActivity() != null)
                    ((TicketPaymentActivity)(PaymentDialogHost)fragment.getActivity()).cancelPayment();
                break;
        }
    }
}
