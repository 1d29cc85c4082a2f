package helpers;

import app.container.BaseTaskHost;

/**
 * The share host of the main app: the server address of the settings.
 */
public final class PrimaryShareHost extends ShareLinks.Host
{
	public static final PrimaryShareHost INSTANCE = new PrimaryShareHost();

	@Override
	public String getBaseUrl()
	{
		return BaseTaskHost.instance.getSettings().serverUrl;
	}
}
