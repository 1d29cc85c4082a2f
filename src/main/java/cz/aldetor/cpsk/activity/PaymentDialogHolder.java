/*
 * Receives the outcome of ThreeDS2Service initialization for a TicketPaymentActivity and, on
 * either outcome, starts the payment-init task unless the payment was stopped in the meantime.
 * Success sets ThreeDSUtils.isInitialized, while failure is reported and leaves that flag
 * unchanged. Both paths post a PaymentDialogRunnable to the UI thread first, with variant 0 on
 * success and 1 on error. They then submit TASK_PAYMENT_INIT with the activity's basket id and its
 * encoded googlePayToken.
 */
package cz.aldetor.cpsk.activity;

import android.util.Base64;

import com.albedor.threeds.sdk.api.ThreeDS2Service;

import app.log.CommonUtils;

import cz.aldetor.cpsk.esws.EswsPaymentEapi19;
import cz.aldetor.cpsk.esws.EswsPaymentEapi19.EswsPaymentInitParam;
import cz.aldetor.cpsk.utils.ThreeDSUtils;

import java.nio.charset.StandardCharsets;

public final class PaymentDialogHolder implements ThreeDS2Service.InitializationCallback {
    public final TicketPaymentActivity activity;

    public PaymentDialogHolder(TicketPaymentActivity ticketPaymentActivity) {
        this.activity = ticketPaymentActivity;
    }

    @Override // com.albedor.threeds.sdk.api.ThreeDS2Service.InitializationCallback
    public final void onCompleted() {
        ThreeDSUtils.isInitialized = true;
        // isPaymentStopped is a shared static flag, and once it is set the callback ends here, so
        // no init task is started for a payment that was already stopped.
        if (ThreeDSUtils.isPaymentStopped) {
            String str = TicketPaymentActivity.paymentInCustomTabsKey;
            return;
        }
        this.activity.runOnUiThread(new PaymentDialogRunnable(this, 0));
        TicketPaymentActivity ticketPaymentActivity = this.activity;
        // The token's UTF-8 bytes are Base64-encoded with flag 2 (Base64.NO_WRAP), so the
        // parameter carries no line breaks.
        EswsPaymentEapi19.EswsPaymentInitParam initParam = new EswsPaymentEapi19.EswsPaymentInitParam(ticketPaymentActivity.basketId, Base64.encodeToString(ticketPaymentActivity.googlePayToken.getBytes(StandardCharsets.UTF_8), 2));
        String str2 = TicketPaymentActivity.paymentInCustomTabsKey;
        ticketPaymentActivity.getTaskFragment().executeTask("TASK_PAYMENT_INIT", initParam, null, true, null);
    }

    @Override // com.albedor.threeds.sdk.api.ThreeDS2Service.InitializationCallback
    public final void onError(Throwable th) {
        String str = TicketPaymentActivity.paymentInCustomTabsKey;
        CommonUtils.reportError("TicketPaymentActivity_esws_3ds", "Initialization error: " + th);
        // Unlike onCompleted, the initialized flag is not set here, yet the payment init still
        // goes ahead unless the payment was stopped.
        if (ThreeDSUtils.isPaymentStopped) {
            return;
        }
        this.activity.runOnUiThread(new PaymentDialogRunnable(this, 1));
        TicketPaymentActivity ticketPaymentActivity = this.activity;
        EswsPaymentEapi19.EswsPaymentInitParam initParam = new EswsPaymentEapi19.EswsPaymentInitParam(ticketPaymentActivity.basketId, Base64.encodeToString(ticketPaymentActivity.googlePayToken.getBytes(StandardCharsets.UTF_8), 2));
        ticketPaymentActivity.getTaskFragment().executeTask("TASK_PAYMENT_INIT", initParam, null, true, null);
    }
}
