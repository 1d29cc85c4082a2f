package h4;

import android.content.Context;
import android.view.ViewGroup;

import app.ui.ViewHelpers;

/**
 * Deferred ad work, chosen by kind. Kind 18 resumes the ads that postponeAdsRefresh paused.
 */
public final class IndexedClickListener implements Runnable
{
	public final int kind;
	public final ViewGroup adView;
	public final Context context;
	public final boolean flag;

	public IndexedClickListener(int kind, ViewGroup adView, Context context, boolean flag)
	{
		this.kind = kind;
		this.adView = adView;
		this.context = context;
		this.flag = flag;
	}

	@Override
	public void run()
	{
		if (kind == 18)
		{
			ViewHelpers.resumeAds(adView, context);
		}
	}
}
