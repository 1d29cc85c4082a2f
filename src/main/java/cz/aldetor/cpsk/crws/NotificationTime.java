package cz.aldetor.cpsk.crws;

/**
 * One moment at which a watched journey notifies, with the key that tells which train and event
 * ("train index-event") it belongs to.
 */
public class NotificationTime
{
	private final long time;
	private final String key;

	public NotificationTime(long time, String key)
	{
		this.time = time;
		this.key = key;
	}

	public long getTime()
	{
		return time;
	}

	public String getKey()
	{
		return key;
	}
}
