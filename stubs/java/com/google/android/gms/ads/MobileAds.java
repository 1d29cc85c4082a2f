/*
 * Stand-in for Google Mobile Ads (play-services-ads is not served): only the members the app
 * calls. It loads no ads: every load reports a network error to its listener, as on a device
 * without network.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds
{
	private static boolean appMuted;

	private MobileAds()
	{
	}

	public static void initialize(Context context)
	{
		// nothing to set up: the stand-in has no ad network to reach
	}

	public static void setAppMuted(boolean muted)
	{
		appMuted = muted;
	}
}
