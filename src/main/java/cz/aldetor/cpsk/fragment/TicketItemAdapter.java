/*
 * Builds ticket-detail journey rows for TicketDetailFragment from the fragment's list items. Each
 * item's tickets info, trains and callbacks go into one FjResultJourney, together with the
 * fragment's display flag and the ticket's reference time.
 */
package cz.aldetor.cpsk.fragment;

import android.view.View;

import app.ui.list.SimpleJourneyAdapter;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.lib.base.Exceptions;
import cz.aldetor.cpsk.lib.view.CustomListView;
import cz.aldetor.cpsk.view.FjResultJourney;

import java.util.ArrayList;
import java.util.Arrays;

public final class TicketItemAdapter extends SimpleJourneyAdapter {
    public final TicketDetailFragment fragment;

    public TicketItemAdapter(TicketDetailFragment fragment, CustomListView listView) {
        super(listView);
        this.fragment = fragment;
    }//public TicketItemAdapter

    @Override
    public final FjResultJourney createItemView(int position, View v) {
        TicketDetailFragment.ItemBase ib = (TicketDetailFragment.ItemBase) items.get(position);
        if (ib != null) {
            FjResultJourney jourView = (FjResultJourney) v;
            // A fresh view shares the fragment's journey view cache and takes its config from that
            // cache; a recycled view already holds both.
            if (jourView == null) {
                jourView = new FjResultJourney(fragment.hostContext);
                jourView.appConfig = (jourView.viewCache = fragment.journeyViewCache).getGct();
            }
            // The tickets info is also copied into a new ArrayList, so the view gets a list of its
            // own.
            jourView.setJourneyTicketDetail(ib.ticketsInfo, ib.trains, ib.callbacks, new ArrayList<EswsBasket.EswsBasketTicketsInfo>(Arrays.asList(ib.ticketsInfo)), fragment.showThere, fragment.ticket.getRefTime().getMillis(), "TicketDetail");
            return jourView;
        }
        // A null item cannot be drawn, so the method throws instead of returning a view.
        throw new Exceptions.NotImplementedException();
    }//public final FjResultJourney createItemView
}//class TicketItemAdapter
