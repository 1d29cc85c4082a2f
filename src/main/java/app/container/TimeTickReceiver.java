/*
 * Passes the system's once-a-minute time-tick broadcast to onTick while registered. Both register
 * and unregister do nothing for a null context or an unchanged flag.
 */
package app.container;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class TimeTickReceiver extends BroadcastReceiver {
    public static final IntentFilter timeTickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
    public boolean registered;

    public final void register(Context context, boolean tickNow) {
        if (!registered && context != null) {
            context.registerReceiver(this, timeTickFilter);
            registered = true;
            // tickNow runs onTick at once, instead of waiting up to a minute for the first tick.
            if (tickNow) onTick();
        }
    }

    public final void unregister(Context context) {
        if (registered && context != null) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    public abstract void onTick();

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (registered) {
            onTick();
        }
    }
}
