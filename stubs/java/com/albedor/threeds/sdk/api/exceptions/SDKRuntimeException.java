// Stand-in for the 3-D Secure 2 SDK (a payment service that is not served): only the members the
// app calls. It authenticates nothing: no challenge is ever completed.
package com.albedor.threeds.sdk.api.exceptions;

public class SDKRuntimeException extends RuntimeException
{
	public SDKRuntimeException(String message)
	{
		super(message);
	}
}
