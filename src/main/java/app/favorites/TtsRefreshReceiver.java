/*
 * Refreshes a timetable selector fragment's list when a local event arrives. It reads the current
 * location and the loaded data file, takes the session's combinations under the settings lock,
 * rebuilds the items and notifies the adapter. Each instance supplies its own action string, and
 * DEFAULT_ACTION is the same string as actionName.
 */
package app.favorites;

import android.content.Intent;

import app.container.LocalEventReceiver;
import cz.aldetor.cpsk.cpp.CppDataFileClasses;
import cz.aldetor.cpsk.fragment.TtsSelectorFragment;
import cz.aldetor.cpsk.fragment.TtsSelectorHolder;
import cz.aldetor.cpsk.lib.location.LocPoint;
import com.google.common.collect.ImmutableList;

public abstract class TtsRefreshReceiver extends LocalEventReceiver {
  public static final String actionName = TtsRefreshReceiver.class.getName().concat( ".ACTION" );
  public static final String DEFAULT_ACTION = actionName;

  // Rebuilds the fragment's timetable lists for the current location when the recent timetables change.
  @Override
  public final void onIntent( final Intent intent ) {
    // This works only when the concrete subclass is a TtsSelectorHolder; any other subclass fails
    // here with a ClassCastException.
    TtsSelectorFragment fragment = ((TtsSelectorHolder)this).fragment;
    LocPoint point = fragment.locationProvider.getLocPoint( fragment.getActivity() );
    CppDataFileClasses.CppDataFile file = fragment.controller.getCppManager().getDataFile();
    // With no data file loaded, nothing is rebuilt and the adapter is not notified.
    if( file != null ) {
      SessionPrefs source = fragment.controller.getSettings();
      ImmutableList ttLists;
      synchronized( source ) {
        ttLists = source.combinations;
      }
      fragment.buildItems( file.createTtLists( point, ttLists ) );
      fragment.adapter.notifyDataSetChanged();
    }
  }

  public TtsRefreshReceiver( final String action ) {
    super( action );
  }
}
