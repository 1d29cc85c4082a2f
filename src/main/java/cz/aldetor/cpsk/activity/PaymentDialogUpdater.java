/*
 * Runnable that updates the payment dialog's buttons by kind: kind 0 disables the active button
 * and greys it, any other kind enables it in the app's dialog button colour; the stop-payment view
 * is disabled and greyed in both cases.
 */
package cz.aldetor.cpsk.activity;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;

public final class PaymentDialogUpdater implements Runnable {
    public final int kind;
    public final TicketPaymentHolder owner;

    public PaymentDialogUpdater(TicketPaymentHolder owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch(kind) {
            case 0:
            {
                TicketPaymentActivity activity = owner.activity;
                // Does nothing unless the dialog exists and is currently added to its activity.
                if (activity.paymentDialog != null &&  activity.paymentDialog.isAdded()) {
                    activity.paymentDialog.getActiveButton().setEnabled(false);
                    activity.paymentDialog.getActiveButton().setTextColor(activity.getResources().getColor(R.color.primary_normal_disabled));

                    activity.paymentDialog.stopPaymentView.setEnabled(false);
                    activity.paymentDialog.stopPaymentView.setTextColor(activity.getResources().getColor(R.color.primary_normal_disabled));
                }
                break;
            }
            default:
            {
                TicketPaymentActivity activity = owner.activity;
                if (activity.paymentDialog != null &&  activity.paymentDialog.isAdded()) {
                    activity.paymentDialog.getActiveButton().setEnabled(true);
                    // The enabled colour is looked up through
                    // CustomApplication.getDialogButtonColor, while the disabled look uses
                    // primary_normal_disabled.
                    activity.paymentDialog.getActiveButton().setTextColor(activity.getResources().getColor(CustomApplication.getDialogButtonColor()));

                    // Unlike the active button, the stop-payment view stays disabled in this
                    // branch too.
                    activity.paymentDialog.stopPaymentView.setEnabled(false);
                    activity.paymentDialog.stopPaymentView.setTextColor(activity.getResources().getColor(R.color.primary_normal_disabled));
                }
            }
        }
    }
}
