package cz.aldetor.cpsk.activity;

import com.albedor.threeds.sdk.api.ThreeDS2Service;

import app.log.CommonUtils;

import cz.aldetor.cpsk.esws.EswsPaymentEapi19;
import cz.aldetor.cpsk.utils.ThreeDSUtils;

/**
 * 3DS SDK initialization callback of the one-click card payment (a remembered card). Unless the
 * payment was stopped, success and failure both start TASK_PAYMENT_INIT for the basket, with no
 * Google Pay token. While the SDK is ready the payment dialog's buttons are disabled; after a
 * failed initialization its check button stays usable.
 */
public final class TicketPaymentHolder implements ThreeDS2Service.InitializationCallback {
    public final TicketPaymentActivity activity;

    public TicketPaymentHolder(TicketPaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCompleted() {
        ThreeDSUtils.isInitialized = true;
        if (ThreeDSUtils.isPaymentStopped) {
            return;
        }
        activity.runOnUiThread(new PaymentDialogUpdater(this, 0));
        startPaymentInit();
    }

    @Override
    public final void onError(Throwable th) {
        CommonUtils.reportError("TicketPaymentActivity_esws_3ds", "Initialization error: " + th);
        if (ThreeDSUtils.isPaymentStopped) {
            return;
        }
        activity.runOnUiThread(new PaymentDialogUpdater(this, 1));
        startPaymentInit();
    }

    private void startPaymentInit() {
        EswsPaymentEapi19.EswsPaymentInitParam initParam = new EswsPaymentEapi19.EswsPaymentInitParam(activity.basketId, "");
        activity.getTaskFragment().executeTask("TASK_PAYMENT_INIT", initParam, null, true, null);
    }
}
