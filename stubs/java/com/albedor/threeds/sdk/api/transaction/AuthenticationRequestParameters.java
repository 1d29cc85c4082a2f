// Stand-in for the 3-D Secure 2 SDK (a payment service that is not served): only the members the
// app calls. It authenticates nothing: no challenge is ever completed.
package com.albedor.threeds.sdk.api.transaction;

public final class AuthenticationRequestParameters
{
	private final String sdkTransactionId;
	private final String messageVersion;

	public AuthenticationRequestParameters(String sdkTransactionId, String messageVersion)
	{
		this.sdkTransactionId = sdkTransactionId;
		this.messageVersion = messageVersion;
	}

	public String getSDKTransactionID()
	{
		return sdkTransactionId;
	}

	public String getMessageVersion()
	{
		return messageVersion;
	}

	public String getSDKAppID()
	{
		return "";
	}

	/** No device data is collected. */
	public String getDeviceData()
	{
		return "";
	}

	public String getSDKEphemeralPublicKey()
	{
		return "";
	}

	public String getSDKReferenceNumber()
	{
		return "";
	}
}
