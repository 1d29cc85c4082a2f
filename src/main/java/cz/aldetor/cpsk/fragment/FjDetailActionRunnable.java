/*
 * Runs a FjDetailFragment action chosen by the index given at construction. Index 0 is a repeating
 * poll, 1 and 2 hand a new CrwsConnectionInfo built from the connection and the current price
 * offer to startBuyFlow or buyTicket, 3 starts checkout with the saved passengers, 4 rebuilds the
 * views unless an alternatives task is pending, and any other index restores the saved scroll
 * position. All state lives on the fragment; this runnable only reads its fields and calls its
 * methods.
 */
package cz.aldetor.cpsk.fragment;

import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersInfo;

import java.util.ArrayList;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;

/**
 * Runs one of several actions of {@link FjDetailFragment}, selected by index.
 */
public final class FjDetailActionRunnable implements Runnable {
	public final int action;

	public final FjDetailFragment fragment;

	public FjDetailActionRunnable(FjDetailFragment fragment, int action) {
		this.action = action;
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		switch (action) {
		case 0: {
			FjDetailFragment param = fragment;
			CrwsConnections.CrwsConnectionInfo connection = param.connection;
			if (connection != null) {
				// first stays true only if every train has selected index 0; a single nonzero
				// index makes it false for the rest of the loop. An empty train list leaves it
				// true.
				UnmodifiableListIterator item = connection.getTrains().listIterator(0);
				boolean first = true;
				while (item.hasNext()) {
					CrwsConnections.CrwsConnectionTrainInfo train1 = (CrwsConnections.CrwsConnectionTrainInfo) item
							.next();
					first = first && train1.getSelectedTrainIndex() == 0;
				}
				// Refresh only while no alternative train is selected
				if (first) {
					param.refreshConnection(false, true);
				}
			}
			// Re-posting sits outside the null check, so the poll is scheduled again at the
			// settings' refresh interval even while no connection is loaded.
			param.refreshHandler.postDelayed(
					param.pollRunnable,
					param.globalContext.getSettings().getRefreshInterval());
			break;
		}
		case 1: {
			FjDetailFragment param = fragment;
			CrwsConnections.CrwsConnectionInfo connection = param.connection;
			EswsBasket.EswsBasketOffersInfo priceOffer = param.priceOffer;
			param.startBuyFlow(new CrwsConnections.CrwsConnectionInfo(connection, priceOffer));
			break;
		}
		case 2: {
			FjDetailFragment param = fragment;
			CrwsConnections.CrwsConnectionInfo connection = param.connection;
			EswsBasket.EswsBasketOffersInfo priceOffer = param.priceOffer;
			param.buyTicket(new CrwsConnections.CrwsConnectionInfo(connection, priceOffer));
			break;
		}
		case 3: {
			FjDetailFragment param = fragment;
			ArrayList arraylist;
			// A missing passenger group yields an empty list rather than null, so startCheckout
			// always receives a mutable ArrayList copy.
			if (param.globalContext.getSettings().passengerGroup != null) {
				ImmutableList items = param.globalContext.getSettings().passengerGroup.getPassengers();
				arraylist = new ArrayList<>(items);
			} else {
				arraylist = new ArrayList<>();
			}
			param.globalContext.analyticsTracker.logAction(
					"ConnectionDetail", "ConnectionDetail", "OnTap:Action",
					"DirectToPayment");
			param.priceRequester.startCheckout(param.ticket, param.returnTrip,
					param.connParam.getHandle(), arraylist, param.currencyCode);
			break;
		}
		case 4: {
			FjDetailFragment param = fragment;
			// The rebuild is skipped while a TASK_GET_TRAIN_ALTERNATIVES task with this fragment's
			// taskTag is still registered.
			if (!param.taskFragment.containsTask("TASK_GET_TRAIN_ALTERNATIVES",
					param.taskTag))
				param.rebuildViews();
			break;
		}
		default: {
			FjDetailFragment param = fragment;
			// savedState must be non-null whenever this index runs.
			param.scrollView.setScrollY(param.savedState.scrollY);
			break;
		}
		}
	}
}
