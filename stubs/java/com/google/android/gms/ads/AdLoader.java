/*
 * Stand-in for Google Mobile Ads (play-services-ads is not served): only the members the app
 * calls. It loads no ads: every load reports a network error to its listener, as on a device
 * without network.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public final class AdLoader
{
	private final AdListener adListener;

	private AdLoader(AdListener adListener)
	{
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest)
	{
		AdListener.postLoadFailure(adListener);
	}

	public static final class Builder
	{
		private AdListener adListener;

		public Builder(Context context, String adUnitId)
		{
		}

		public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener)
		{
			// never called: the stand-in loads no ads
			return this;
		}

		public Builder withAdListener(AdListener listener)
		{
			this.adListener = listener;
			return this;
		}

		public Builder withNativeAdOptions(NativeAdOptions options)
		{
			return this;
		}

		public AdLoader build()
		{
			return new AdLoader(adListener);
		}
	}
}
