/*
 * Stand-in for Google Mobile Ads (play-services-ads is not served): only the members the app
 * calls. It loads no ads: every load reports a network error to its listener, as on a device
 * without network.
 */
package com.google.android.gms.ads.nativead;

public final class NativeAdOptions
{
	private final int mediaAspectRatio;

	private NativeAdOptions(int mediaAspectRatio)
	{
		this.mediaAspectRatio = mediaAspectRatio;
	}

	public static final class Builder
	{
		private int mediaAspectRatio;

		public Builder setMediaAspectRatio(int mediaAspectRatio)
		{
			this.mediaAspectRatio = mediaAspectRatio;
			return this;
		}

		public NativeAdOptions build()
		{
			return new NativeAdOptions(mediaAspectRatio);
		}
	}
}
