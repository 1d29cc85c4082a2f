// Stand-in for the Google Pay client (play-services-wallet is not served): only the members the
// app calls. Google Pay is unavailable here: every payment request fails, so the card path is used.
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData
{
	static final String EXTRA_PAYMENT_DATA = "com.google.android.gms.wallet.PaymentData";

	private final String json;

	private PaymentData(String json)
	{
		this.json = json;
	}

	/** Null unless the intent carries payment data, which this stand-in never produces. */
	public static PaymentData getFromIntent(Intent intent)
	{
		String json = intent != null ? intent.getStringExtra(EXTRA_PAYMENT_DATA) : null;
		return json != null ? new PaymentData(json) : null;
	}

	public String toJson()
	{
		return json;
	}
}
