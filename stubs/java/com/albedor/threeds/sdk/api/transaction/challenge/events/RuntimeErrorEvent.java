// Stand-in for the 3-D Secure 2 SDK (a payment service that is not served): only the members the
// app calls. It authenticates nothing: no challenge is ever completed.
package com.albedor.threeds.sdk.api.transaction.challenge.events;

public final class RuntimeErrorEvent
{
	private final String errorCode;
	private final String errorMessage;

	public RuntimeErrorEvent(String errorCode, String errorMessage)
	{
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	@Override
	public String toString()
	{
		return "RuntimeErrorEvent " + errorCode + ": " + errorMessage;
	}
}
