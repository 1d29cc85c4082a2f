// Plain stand-in for Google Play Billing (com.android.billingclient, a billing service not rebuilt
// here): only the members the app calls. See BillingClient for what it answers.
package com.android.billingclient.api;

public final class BillingResult
{
	private final int responseCode;
	private final String debugMessage;

	BillingResult(int responseCode, String debugMessage)
	{
		this.responseCode = responseCode;
		this.debugMessage = debugMessage;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public String getDebugMessage()
	{
		return debugMessage;
	}
}
