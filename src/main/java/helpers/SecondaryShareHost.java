package helpers;

import android.text.TextUtils;

import app.container.BaseTaskHost;

/**
 * The share host of the other builds: the alternative server address of the settings (the main
 * one when it has none).
 */
public final class SecondaryShareHost extends ShareLinks.Host
{
	public static final SecondaryShareHost INSTANCE = new SecondaryShareHost();

	@Override
	public String getBaseUrl()
	{
		String alt = BaseTaskHost.instance.getSettings().serverUrlAlt;
		return TextUtils.isEmpty(alt) ? BaseTaskHost.instance.getSettings().serverUrl : alt;
	}
}
