/*
 * Turns each intent delivered for the fixed actionName string into a bare onActionReceived call,
 * ignoring the intent's extras, so subclasses implement only that callback.
 */
package app.favorites;

import android.content.Intent;

import app.container.LocalEventReceiver;

public abstract class ActionIntentHandler extends LocalEventReceiver {
  public static final String actionName = ActionIntentHandler.class.getName().concat( ".ACTION" );

  public ActionIntentHandler() {
    super( actionName );
  }

  public abstract void onActionReceived();

  @Override
  public final void onIntent( final Intent intent ) {
    onActionReceived();
  }
}
