/*
 * Stand-in for Google Mobile Ads (play-services-ads is not served): only the members the app
 * calls. It loads no ads: every load reports a network error to its listener, as on a device
 * without network.
 */
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdLoaded()
	{
	}

	public void onAdFailedToLoad(LoadAdError adError)
	{
	}

	/**
	 * Posts the stand-in's only outcome, a failed load, to the main thread as the SDK would.
	 */
	static void postLoadFailure(final AdListener listener)
	{
		if (listener != null)
		{
			new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR));
				}
			});
		}
	}
}
