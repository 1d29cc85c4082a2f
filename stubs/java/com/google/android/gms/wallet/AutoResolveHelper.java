// Stand-in for the Google Pay client (play-services-wallet is not served): only the members the
// app calls. Google Pay is unavailable here: every payment request fails, so the card path is used.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class AutoResolveHelper
{
	public static final int RESULT_ERROR = 1;
	static final String EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status";

	private AutoResolveHelper()
	{
	}

	/** Delivers the task's outcome to the activity's onActivityResult under requestCode. */
	public static void resolveTask(Task<PaymentData> task, Activity activity, int requestCode)
	{
		task.addOnCompleteListener(activity, t -> {
			Intent data = new Intent();
			int resultCode = Activity.RESULT_OK;
			if (t.isSuccessful())
			{
				data.putExtra(PaymentData.EXTRA_PAYMENT_DATA, t.getResult().toJson());
			}
			else
			{
				Exception e = t.getException();
				Status status = e instanceof ApiException ? ((ApiException) e).getStatus() : Status.RESULT_INTERNAL_ERROR;
				data.putExtra(EXTRA_STATUS, status);
				resultCode = RESULT_ERROR;
			}
			PendingIntent pending = activity.createPendingResult(requestCode, data, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			try
			{
				pending.send(activity, resultCode, null);
			}
			catch (PendingIntent.CanceledException ignored)
			{
			}
		});
	}

	public static Status getStatusFromIntent(Intent data)
	{
		return data != null ? (Status) data.getParcelableExtra(EXTRA_STATUS) : null;
	}
}
