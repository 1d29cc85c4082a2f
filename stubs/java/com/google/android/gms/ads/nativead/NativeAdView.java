/*
 * Stand-in for Google Mobile Ads (play-services-ads is not served): only the members the app
 * calls. It loads no ads: every load reports a network error to its listener, as on a device
 * without network.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public final class NativeAdView extends FrameLayout
{
	private View headlineView;
	private View iconView;
	private NativeAd nativeAd;

	public NativeAdView(Context context)
	{
		super(context);
	}

	public NativeAdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public View getHeadlineView()
	{
		return headlineView;
	}

	public void setHeadlineView(View headlineView)
	{
		this.headlineView = headlineView;
	}

	public View getIconView()
	{
		return iconView;
	}

	public void setIconView(View iconView)
	{
		this.iconView = iconView;
	}

	public void setNativeAd(NativeAd nativeAd)
	{
		this.nativeAd = nativeAd;
	}
}
