package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.favorites.SessionPrefs;

import cz.aldetor.cpsk.activity.MainActivity;

/**
 * Receives the MIGRATE_SAVED_PARAMS broadcast that OldHistoryFormatMigrator sends when it is done.
 * kind picks the host; 11 is MainActivity, which then marks the saved params as migrated (so the
 * migrator is not started again) and reloads the history lists of its param forms.
 */
public final class MigrateReceiver extends BroadcastReceiver
{
	public final Object target;
	public final int kind;

	public MigrateReceiver(Object target, int kind)
	{
		this.target = target;
		this.kind = kind;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		MainActivity activity = (MainActivity) target;
		SessionPrefs settings = activity.appContainer.getSettings();
		synchronized (settings)
		{
			settings.reloading = true;
			settings.save();
		}
		if (activity.fjParamFragment != null && activity.fjParamFragment.isAdded())
			activity.fjParamFragment.refreshHistory();
		if (activity.fdParamFragment != null && activity.fdParamFragment.isAdded())
			activity.fdParamFragment.refreshHistoryLines();
	}
}
