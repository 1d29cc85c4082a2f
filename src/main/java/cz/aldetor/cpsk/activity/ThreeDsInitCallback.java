/*
 * Handles the end of the 3DS SDK initialisation. Success marks ThreeDSUtils as initialised. Unless
 * the payment was stopped, both outcomes post a TicketPaymentRunnable2 to the UI thread, mode 0 on
 * success and mode 1 on error, and start TASK_PAYMENT_INIT for the activity's basket.
 */
package cz.aldetor.cpsk.activity;

import com.albedor.threeds.sdk.api.ThreeDS2Service;

import cz.aldetor.cpsk.esws.EswsPaymentEapi19;
import cz.aldetor.cpsk.esws.EswsPaymentEapi19.EswsPaymentInitParam;
import cz.aldetor.cpsk.utils.ThreeDSUtils;

public final class ThreeDsInitCallback implements ThreeDS2Service.InitializationCallback
{
	public final TicketPaymentActivity activity;

	public ThreeDsInitCallback(TicketPaymentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCompleted()
	{
		ThreeDSUtils.isInitialized = true;
		// The initialised flag is set even when the payment was stopped, so a later attempt can
		// see that the SDK is already up.
		if (ThreeDSUtils.isPaymentStopped) {
			return;
		}
		activity.runOnUiThread(new TicketPaymentRunnable2(this, 0));
		activity.getTaskFragment().executeTask("TASK_PAYMENT_INIT", new EswsPaymentEapi19.EswsPaymentInitParam(activity.basketId, null), null, true, null);
	}

	@Override
	public void onError(Throwable throwable)
	{
		if (ThreeDSUtils.isPaymentStopped) {
			return;
		}
		// The payment-init task still starts after an SDK error. Here it is queued before the UI
		// runnable, the reverse of the success order.
		activity.getTaskFragment().executeTask("TASK_PAYMENT_INIT", new EswsPaymentEapi19.EswsPaymentInitParam(activity.basketId, null), null, true, null);
		activity.runOnUiThread(new TicketPaymentRunnable2(this, 1));
	}
}
