/*
 * Stand-in for Google Mobile Ads (play-services-ads is not served): only the members the app
 * calls. It loads no ads: every load reports a network error to its listener, as on a device
 * without network.
 */
package com.google.android.gms.ads;

public class AdRequest
{
	/**
	 * Error code given to listeners when a request can't reach the ad network.
	 */
	public static final int ERROR_CODE_NETWORK_ERROR = 2;

	protected AdRequest()
	{
	}

	public static class Builder
	{
		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
