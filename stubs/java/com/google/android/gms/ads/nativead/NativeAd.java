/*
 * Stand-in for Google Mobile Ads (play-services-ads is not served): only the members the app
 * calls. It loads no ads: every load reports a network error to its listener, as on a device
 * without network.
 */
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.MediaContent;

/**
 * Never created by the stand-in, which loads no ads.
 */
public abstract class NativeAd
{
	public abstract MediaContent getMediaContent();

	public abstract String getHeadline();

	public abstract String getBody();

	public interface OnNativeAdLoadedListener
	{
		void onNativeAdLoaded(NativeAd nativeAd);
	}
}
