/*
 * Stand-in for Google Mobile Ads (play-services-ads is not served): only the members the app
 * calls. It loads no ads: every load reports a network error to its listener, as on a device
 * without network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * An empty banner slot: it has no children, so with wrap_content it lays out at zero height.
 */
public class BaseAdView extends FrameLayout
{
	private AdListener adListener;
	private AdSize adSize;
	private String adUnitId;

	public BaseAdView(Context context)
	{
		super(context);
	}

	public BaseAdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AdListener getAdListener()
	{
		return adListener;
	}

	public void setAdListener(AdListener adListener)
	{
		this.adListener = adListener;
	}

	public void setAdSize(AdSize adSize)
	{
		this.adSize = adSize;
	}

	public String getAdUnitId()
	{
		return adUnitId;
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest adRequest)
	{
		AdListener.postLoadFailure(adListener);
	}

	public void resume()
	{
	}

	public void pause()
	{
	}

	public void destroy()
	{
		adListener = null;
	}
}
