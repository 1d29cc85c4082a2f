/*
 * Builds the offline-data update channel under a fixed id; configureChannel then strips its sound,
 * vibration and launcher badge.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The channel of the offline-data update service's notifications: low importance, silent.
 */
public final class NotificationChannels
{
	public static final String UPDATE_CHANNEL_ID = "update_offline_data";

	public static NotificationChannel createChannel(String name)
	{
		return new NotificationChannel(UPDATE_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
	}

	public static void configureChannel(NotificationChannel channel)
	{
		// A null sound with null audio attributes means the channel plays no sound at all.
		channel.setSound(null, null);
		channel.enableVibration(false);
		channel.setShowBadge(false);
	}
}
