// Stand-in for the 3-D Secure 2 SDK (a payment service that is not served): only the members the
// app calls. It authenticates nothing: no challenge is ever completed.
package com.albedor.threeds.sdk.api.transaction.challenge;

public final class ChallengeParameters
{
	private String threeDSServerTransactionID;
	private String acsRefNumber;
	private String acsSignedContent;
	private String acsTransactionID;
	private String threeDSRequestorAppURL;

	public void set3DSServerTransactionID(String value)
	{
		threeDSServerTransactionID = value;
	}

	public void setAcsRefNumber(String value)
	{
		acsRefNumber = value;
	}

	public void setAcsSignedContent(String value)
	{
		acsSignedContent = value;
	}

	public void setAcsTransactionID(String value)
	{
		acsTransactionID = value;
	}

	public void setThreeDSRequestorAppURL(String value)
	{
		threeDSRequestorAppURL = value;
	}

	public String get3DSServerTransactionID()
	{
		return threeDSServerTransactionID;
	}

	public String getAcsTransactionID()
	{
		return acsTransactionID;
	}
}
