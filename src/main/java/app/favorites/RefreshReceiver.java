/*
 * Abstract receiver built with its own action name; every delivered intent, whatever its contents,
 * just triggers onRefresh.
 */
package app.favorites;

import android.content.Intent;

import app.container.LocalEventReceiver;

public abstract class RefreshReceiver extends LocalEventReceiver {

    public static final String actionName =
        RefreshReceiver.class.getName() + ".ACTION";

    public RefreshReceiver() { super(actionName); }

    public abstract void onRefresh();

    @Override
    public final void onIntent(Intent intent) {
        onRefresh();
    }

}
