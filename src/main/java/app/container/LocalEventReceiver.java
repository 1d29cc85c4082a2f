/*
 * Wraps a receiver for one intent action on the in-process LocalBroadcastManager. register and
 * unregister track a registered flag, so repeated calls are no-ops, and onReceive forwards intents
 * to onIntent only while that flag is set.
 */
package app.container;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class LocalEventReceiver extends BroadcastReceiver {
    public final IntentFilter filter;
    public boolean registered = false;

    public LocalEventReceiver(String action) {
        filter = new IntentFilter(action);
    }

    public static void send(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns true only when this call performed the registration; a second call returns false
     * without registering twice.
     */
    public boolean register(Context context) {
        if (!registered) {
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
            registered = true; return true;
        }
        return false;
    }

    public final void unregister(Context context) {
        if (registered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Drops any intent that is still delivered after unregister has cleared the flag.
        if (registered) {
            onIntent(intent);
        }
    }

    public abstract void onIntent(Intent intent);
}
