/*
 * Builds one FjResultJourney view per ticket-history entry, reading ticket, trains, callbacks and
 * join data from the TicketHistoryFragment.ItemBase objects in the inherited items list.
 * loadMoreFinished is only stored here, through setLoadMoreFinished.
 */
package cz.aldetor.cpsk.fragment;

import android.content.Context;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.lib.base.Exceptions;
import cz.aldetor.cpsk.lib.view.CustomListView;
import cz.aldetor.cpsk.view.FjResultJourney;
import app.ui.list.ResultJourneyAdapter;

import java.util.ArrayList;

/**
 * Adapter showing the ticket history as journey views.
 */
public final class TicketHistoryAdapter extends ResultJourneyAdapter {

    public TicketHistoryAdapter(TicketHistoryFragment fragment,
            CustomListView listView) {
        super(listView);
        this.fragment = fragment;
        fragment.getString(R.string.loading);
        fragment.getString(R.string.tickets_history_no_prev_tickets);
        fragment.getString(R.string.tickets_history_no_next_tickets);
    }

    public final TicketHistoryFragment fragment;

    /** Set when an older-tickets request brings none (or fails). */
    public boolean loadMoreFinished;

    public final void setLoadMoreFinished(boolean finished) {
        loadMoreFinished = finished;
    }

    @Override
    public final FjResultJourney createItemView(int position) {
        ArrayList params = items;
        TicketHistoryFragment.ItemBase param = (TicketHistoryFragment.ItemBase) params.get(position);
        // A null entry in items is not supported and throws NotImplementedException.
        if (param == null) {
			throw new Exceptions.NotImplementedException();
		} else {
			Context localContext = context;
			FjResultJourney myItemView = new FjResultJourney(localContext);
			// The new view cache is kept on the view, and its getGct() result becomes the view's
			// appConfig before the ticket is bound.
			myItemView.appConfig = (myItemView.viewCache = new FjResultJourney.FjResultJourneyViewCache(
					fragment.appState, localContext)).getGct();
			EswsBasket.EswsBasketTicketsInfo ticket = param.ticket;
			// The "last" flag is true only at the final position and only for items not from a
			// load-more request; with 5 items, position 4 gets it unless fromLoadMore is set. The
			// later flag is true for tickets with direction 3 that are not marked isBack.
			myItemView.setJourneyTicketHistory(ticket, param.trains,
					param.callbacks, !param.fromLoadMore
							&& position == params.size() - 1,
					param.shouldJoin, param.listOfTicketsToJoin, ticket.getDirection() == 3
							&& !ticket.isBack(), false, "Tickets");
			return myItemView;
		}
    }
}
