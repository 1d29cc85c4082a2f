package com.google.android.gms.ads.internal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's WebViewClient for its web screens, by mode: 2 HelpActivity, 3 TicketSupportActivity,
 * 4 WebLocalActivity, 6 a window a page opened (ViewHelpers.handleNewWindow). Links with other
 * schemes than http(s) (mailto:, tel:, market:) go to the app that handles them. Web links stay
 * in the help and support pages; in local pages and new windows they open in the browser.
 */
public final class LinkWebViewClient extends WebViewClient
{
	private final Context context;
	private final int mode;

	public LinkWebViewClient(Context context, int mode)
	{
		this.context = context;
		this.mode = mode;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
	{
		Uri uri = request.getUrl();
		String scheme = uri.getScheme();
		boolean web = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
		if (web && (mode == 2 || mode == 3))
			return false;
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			if (!(context instanceof android.app.Activity))
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			// nothing handles the link: it is left unopened
		}
		return true;
	}
}
