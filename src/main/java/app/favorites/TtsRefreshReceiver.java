package app.favorites;

import android.content.Intent;

import app.container.LocalEventReceiver;
import cz.aldetor.cpsk.cpp.CppDataFileClasses$CppDataFile;
import cz.aldetor.cpsk.fragment.TtsSelectorFragment;
import cz.aldetor.cpsk.fragment.TtsSelectorHolder;
import cz.aldetor.cpsk.lib.location.LocPoint;
import com.google.common.collect.ImmutableList;

public abstract class TtsRefreshReceiver extends LocalEventReceiver {
  public static final String actionName = TtsRefreshReceiver.class.getName().concat( ".ACTION" );

  // Rebuilds the fragment's timetable lists for the current location when a data file is loaded.
  @Override
  public final void onIntent( final Intent intent ) {
    // This cast throws ClassCastException unless the concrete receiver is a TtsSelectorHolder.
    TtsSelectorFragment fragment = ((TtsSelectorHolder)this).fragment;
    LocPoint point = fragment.locationHelper.getLocation( fragment.getActivity() );
    CppDataFileClasses$CppDataFile file = fragment.globals.getDataFileManager().getCurrentDataFile();
    // Without a current data file, the lists and adapter stay as they are.
    if( file != null ) {
      TtListSource source = fragment.globals.getTtListSource();
      ImmutableList ttLists;
      // Only reading the items reference is locked. createTtLists then runs outside the lock.
      synchronized( source ) {
        ttLists = source.items;
      }
      fragment.setTtLists( file.createTtLists( point, ttLists ) );
      fragment.adapter.notifyDataSetChanged();
    }
  }

  /**
   * Unlike the other receivers, the action name is supplied by the caller.
   */
  public TtsRefreshReceiver( final String action ) {
    super( action );
  }
}
