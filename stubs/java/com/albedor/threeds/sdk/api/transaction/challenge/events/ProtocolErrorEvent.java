// Stand-in for the 3-D Secure 2 SDK (a payment service that is not served): only the members the
// app calls. It authenticates nothing: no challenge is ever completed.
package com.albedor.threeds.sdk.api.transaction.challenge.events;

public final class ProtocolErrorEvent
{
	private final String sdkTransactionID;
	private final ErrorMessage errorMessage;

	public ProtocolErrorEvent(String sdkTransactionID, ErrorMessage errorMessage)
	{
		this.sdkTransactionID = sdkTransactionID;
		this.errorMessage = errorMessage;
	}

	public String getSDKTransactionID()
	{
		return sdkTransactionID;
	}

	public ErrorMessage getErrorMessage()
	{
		return errorMessage;
	}

	@Override
	public String toString()
	{
		return "ProtocolErrorEvent " + sdkTransactionID + ": " + errorMessage;
	}

	public static final class ErrorMessage
	{
		private final String errorCode;
		private final String errorDetails;

		public ErrorMessage(String errorCode, String errorDetails)
		{
			this.errorCode = errorCode;
			this.errorDetails = errorDetails;
		}

		public String getErrorCode()
		{
			return errorCode;
		}

		public String getErrorDetails()
		{
			return errorDetails;
		}

		@Override
		public String toString()
		{
			return errorCode + " " + errorDetails;
		}
	}
}
