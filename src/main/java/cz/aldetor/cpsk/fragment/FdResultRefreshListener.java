/*
 * Handles refresh requests on the departures result screen by rerunning the previous search with
 * the parameters stored in the last result and logging an Update action. Before any result exists,
 * a refresh does nothing.
 */
package cz.aldetor.cpsk.fragment;

import cz.aldetor.cpsk.crws.CrwsDepartures;
import cz.aldetor.cpsk.lib.task.ws.WsBase;
import cz.aldetor.cpsk.view.RefreshListener;

public final class FdResultRefreshListener
implements RefreshListener {

   public final FdResultFragment fragment;

   public FdResultRefreshListener(final FdResultFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onRefresh() {
      final WsBase.WsResult result = fragment.activityParam.fdParam.result;
      if (result != null) {
         fragment.updateDepartures((CrwsDepartures.CrwsSearchDepartureTableParam) result.getParam());
         fragment.appComponent.analyticsTracker.logAction("DeparturesResults",
               "DeparturesResults", "OnTap:Action", "Update");
      }
   }

}
