/*
 * Deferred task for the payment screen, chosen by code. Codes 0 and 2 call ThreeDSUtils.init3dsSdk
 * with the dialog or fingerprint callback. Code 1 rechecks the payment status only if the payment
 * dialog exists and its active button is enabled. Any other code opens the name field's dropdown.
 */
package cz.aldetor.cpsk.activity;

import cz.aldetor.cpsk.utils.ThreeDSUtils;

public final class TicketPaymentRunnable implements Runnable {

    public final TicketPaymentActivity activity;
    public final int action;


    public TicketPaymentRunnable(TicketPaymentActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                ThreeDSUtils.init3dsSdk(activity, activity.dialogCallback);
                return;
            case 1:
                if (activity.paymentDialog != null && activity.paymentDialog.getActiveButton().isEnabled()) {
                    activity.checkPaymentStatus(true, true);
                }
                return;
            case 2:
                ThreeDSUtils.init3dsSdk(activity, activity.fingerprintCallback);
                return;
            default:
                activity.etUserName.showDropDown();
                break;

        }
    }
}
