/*
 * Abstract local event receiver whose action name is its class name plus a suffix; it passes null
 * upward.
 */
package app.favorites;

import app.container.LocalEventReceiver;

public abstract class FavoritesAction extends LocalEventReceiver {

    public static final String actionName =
        FavoritesAction.class.getName() + ".ACTION";

    protected FavoritesAction() { super(null); }

}
