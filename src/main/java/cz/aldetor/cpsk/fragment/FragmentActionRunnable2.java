/*
 * Runs one of four deferred fragment actions, chosen by the action code, after casting fragmentRef
 * and additionalParam to the types that action needs. Code 0 restores a TtsSelectorFragment list
 * scroll position. Codes 1 and 2 open a ticket screen from FjDetailFragment or FjResultFragment,
 * and any other code puts a list into a TicketHistoryFragment adapter and refreshes it.
 */
package cz.aldetor.cpsk.fragment;

import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.db.CommonDb;

import java.util.ArrayList;

public final class FragmentActionRunnable2
implements Runnable {

   public final int action;
   /**
    * Each code must be paired with matching object types, or run() throws ClassCastException.
    */
   public final Object fragmentRef;
   public final Object additionalParam;

   public FragmentActionRunnable2(final int action, final Object fragmentRef, final Object additionalParam) {
      this.action = action;
      this.fragmentRef = fragmentRef;
      this.additionalParam = additionalParam;
   }

   @Override
   public final void run() {
      switch (action) {
      case 0: {
         final TtsSelectorFragment fragment = (TtsSelectorFragment) fragmentRef;
         final TtsSelectorFragment.SavedState savedState = (TtsSelectorFragment.SavedState) additionalParam;
         fragment.listView.setSelectionFromTop(savedState.scrollPosition, 0); break;
      }
      case 1: {
         final FjDetailFragment fragment = (FjDetailFragment) fragmentRef;
         final CommonDb.Ticket ticket = (CommonDb.Ticket) additionalParam;
         fragment.startActivity(MainActivity.ticketIntent(fragment.activity, ticket, fragment.combId)); break;
      }
      case 2: {
         final FjResultFragment fragment = (FjResultFragment) fragmentRef;
         final CommonDb.Ticket ticket = (CommonDb.Ticket) additionalParam;
         fragment.startActivity(MainActivity.ticketIntent(fragment.activity, ticket, fragment.combId)); break;
      }
      default: {
         // For this case, fragmentRef is a TicketHistoryPaddingRunnable, and the list goes to that
         // runnable's fragment.
         final TicketHistoryPaddingRunnable runnable = (TicketHistoryPaddingRunnable) fragmentRef;
         final ArrayList list = (ArrayList) additionalParam;
         final TicketHistoryFragment fragment = runnable.fragment;
         fragment.adapter.setItems(list, 1);
         fragment.adapter.notifyDataSetChanged(); break;
      }
      }
   }

}
