/*
 * Abstract local event receiver whose action name is its class name plus a suffix; it passes null
 * upward.
 */
package app.favorites;

import app.container.LocalEventReceiver;

public abstract class JourneysAction extends LocalEventReceiver {

    public static final String actionName =
        JourneysAction.class.getName() + ".ACTION";

    protected JourneysAction() { super(null); }

}
