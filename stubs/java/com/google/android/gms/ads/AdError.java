/*
 * Stand-in for Google Mobile Ads (play-services-ads is not served): only the members the app
 * calls. It loads no ads: every load reports a network error to its listener, as on a device
 * without network.
 */
package com.google.android.gms.ads;

public class AdError
{
	private final int code;

	public AdError(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
