/*
 * Sets the payment progress dialog's waiting text to the Google Pay handling message and makes its
 * description visible. Mode 0 and every other mode perform the same update.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import cz.aldetor.cpsk.R;

public final class PaymentDialogRunnable implements Runnable
{
	public final PaymentDialogHolder holder;
	public final int mode;

	public PaymentDialogRunnable(PaymentDialogHolder holder, int mode)
	{
		this.mode = mode;
		this.holder = holder;
	}

	@Override
	public void run()
	{
		switch (mode)
		{
			case 0 :
				// Skips the update when the activity currently holds no progress dialog.
				if (holder.activity.paymentProgressDialog != null)
				{
					holder.activity.paymentProgressDialog.waitingText.setText(R.string.payment_dialog_handling_google_pay_payment);
					holder.activity.paymentProgressDialog.descriptionText.setVisibility(View.VISIBLE);
				}
				break;
			default :
				if (holder.activity.paymentProgressDialog != null)
				{
					holder.activity.paymentProgressDialog.waitingText.setText(R.string.payment_dialog_handling_google_pay_payment);
					holder.activity.paymentProgressDialog.descriptionText.setVisibility(View.VISIBLE);
				}
				break;
		}
	}
}
