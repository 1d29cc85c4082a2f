/*
 * Base receiver for SessionChangeReceiver.ACTION, which FdParamsStore.persist broadcasts; it
 * ignores the intent's contents and calls the subclass's onAction.
 */
package app.favorites;

import android.content.Intent;

import app.container.LocalEventReceiver;

public abstract class SessionChangeReceiver extends LocalEventReceiver {
    public static final String ACTION = SessionChangeReceiver.class.getName() + ".ACTION";

    public SessionChangeReceiver() {
        super(SessionChangeReceiver.ACTION);
    }

    @Override
    public final void onIntent(final Intent intent) {
        onAction();
    }

    public abstract void onAction();
}
