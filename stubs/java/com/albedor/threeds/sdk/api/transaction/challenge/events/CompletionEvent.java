// Stand-in for the 3-D Secure 2 SDK (a payment service that is not served): only the members the
// app calls. It authenticates nothing: no challenge is ever completed.
package com.albedor.threeds.sdk.api.transaction.challenge.events;

public final class CompletionEvent
{
	private final String sdkTransactionID;
	private final String transactionStatus;

	public CompletionEvent(String sdkTransactionID, String transactionStatus)
	{
		this.sdkTransactionID = sdkTransactionID;
		this.transactionStatus = transactionStatus;
	}

	public String getSDKTransactionID()
	{
		return sdkTransactionID;
	}

	public String getTransactionStatus()
	{
		return transactionStatus;
	}
}
