/*
 * Handles taps on the journey search screen. Action 0 swaps origin and destination, and any other
 * action opens the watched journey held by the tapped line view.
 */
package cz.aldetor.cpsk.fragment;

import android.view.View;

import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.db.WatchedJourneysDb;
import cz.aldetor.cpsk.view.FjParamWatchedJourneyLine;

public final class FjParamWatchedClickListener
implements View.OnClickListener {

   public final int action;
   public final FjParamFragment fragment;

   public FjParamWatchedClickListener(final FjParamFragment fragment, final int action) {
      this.action = action;
      this.fragment = fragment;
   }

   @Override
   public final void onClick(final View v) {
      switch (action) {
      case 0:
         fragment.swapFromTo(); break;
      default:
         // The tapped view must be a FjParamWatchedJourneyLine, and a line without a journey
         // ignores the tap.
         final WatchedJourneysDb.WatchedJourney journey = ((FjParamWatchedJourneyLine) v).getJourney();
         if (journey != null) {
            if (fragment.backTicketMode) {
               // In back ticket mode, the journey opens only if its departure time passes
               // validateDeparture.
               if(fragment.validateDeparture(journey.getInfo().getDepDateTime())) {
                  fragment.applyParam(journey.getFjParam(), false, false);
                  // The journey's parameters are applied to the form and reloadPending is set
                  // before its detail screen is started.
                  fragment.reloadPending = true;
                  fragment.startActivity(MainActivity.fjDetailIntent(v.getContext(), journey.getAuxDesc(), journey.getFjParam(), true, false, null));
               }
            }
            else {
               fragment.applyParam(journey.getFjParam(), false, false);
               fragment.reloadPending = true;
               fragment.startActivity(MainActivity.fjDetailIntent(v.getContext(), journey.getAuxDesc(), journey.getFjParam(), true, false, null));
            }
         }
         break;
      }
   }

}
