/*
 * Stand-in for Google Mobile Ads (play-services-ads is not served): only the members the app
 * calls. It loads no ads: every load reports a network error to its listener, as on a device
 * without network.
 */
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AdRequest;

public final class AdManagerAdRequest extends AdRequest
{
	private AdManagerAdRequest()
	{
	}

	public static final class Builder
	{
		public AdManagerAdRequest build()
		{
			return new AdManagerAdRequest();
		}
	}
}
