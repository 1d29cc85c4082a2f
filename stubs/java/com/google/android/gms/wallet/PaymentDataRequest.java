// Stand-in for the Google Pay client (play-services-wallet is not served): only the members the
// app calls. Google Pay is unavailable here: every payment request fails, so the card path is used.
package com.google.android.gms.wallet;

public final class PaymentDataRequest
{
	private final String json;

	private PaymentDataRequest(String json)
	{
		this.json = json;
	}

	public static PaymentDataRequest fromJson(String json)
	{
		return new PaymentDataRequest(json);
	}

	public String toJson()
	{
		return json;
	}
}
