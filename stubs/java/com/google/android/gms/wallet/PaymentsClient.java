// Stand-in for the Google Pay client (play-services-wallet is not served): only the members the
// app calls. Google Pay is unavailable here: every payment request fails, so the card path is used.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class PaymentsClient
{
	private final Wallet.WalletOptions options;

	PaymentsClient(Wallet.WalletOptions options)
	{
		this.options = options;
	}

	/** Fails at once: the service is not available on this device. */
	public Task<PaymentData> loadPaymentData(PaymentDataRequest request)
	{
		return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED, "Google Pay is not available")));
	}
}
