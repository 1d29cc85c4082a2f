package app.favorites;

import android.content.Context;
import android.content.Intent;

import app.container.BaseTaskHost;
import app.container.LocalEventReceiver;
import cz.aldetor.cpsk.common.AppSession;

public abstract class CombIdIntentHandler extends LocalEventReceiver {
  public static final String actionName = CombIdIntentHandler.class.getName().concat( ".ACTION" );

  public CombIdIntentHandler() {
    super( actionName );
  }

  @Override
  public final void onIntent( final Intent intent ) {
    // getStringExtra yields null when the intent has no "combId" extra, so implementations must
    // accept null.
    this.onCombIdReceived( intent.getStringExtra( "combId" ) );
  }

  public abstract void onCombIdReceived( String combId );

  // Returns the result of register(); when it succeeds and a refresh is asked for,
  // the current comb id is passed on right away.
  public final boolean checkAndRefresh( final Context context, boolean doRefresh ) {
    boolean registered = this.register( context );
    if( registered && doRefresh ) {
      // The selected timetable combination is passed. It is sent only after a successful
      // register(), so a failed registration triggers no callback.
      this.onCombIdReceived( BaseTaskHost.instance.getSettings().getCombId() );
    }

    return registered;
  }
}
