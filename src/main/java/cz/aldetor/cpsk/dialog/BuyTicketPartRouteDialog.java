/*
 * Shows a warning that lists the train legs, in one direction of a ticket's connection, that are
 * marked for internal sale. Each leg appears as a from-station and to-station pair. newInstance
 * packs the ticket, direction and handle into the arguments, and build picks the return or
 * outbound connection from them. Legs come either from every train of the connection, or from the
 * trains of ESWS offer parts flagged with bit 1. OK hands the ticket and connection to
 * ButtonClickListener with code 1, and Cancel only dismisses.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.container.BaseTaskHost;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.ButtonClickListener;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.esws.EswsBasket;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;

public class BuyTicketPartRouteDialog extends b {
	public static final String ticketKey = BuyTicketPartRouteDialog.class.getName() + ".BUNDLE_TITLE";
	public static final String combIdKey = BuyTicketPartRouteDialog.class.getName() + ".BUNDLE_COMBID";
	public static final String isBackKey = BuyTicketPartRouteDialog.class.getName() + ".BUNDLE_DEF_VALUE";

	public Runnable positiveAction;
	public Runnable negativeAction;

	public AppSession session;

	public boolean isBack;
	public int handle;

	public static BuyTicketPartRouteDialog newInstance(int handle, CommonDb.Ticket ticket, String combId, boolean isBack) {
		Bundle args = new Bundle();
		args.putParcelable(ticketKey, ticket);
		args.putString(combIdKey, combId);
		args.putBoolean(isBackKey, isBack);
		args.putInt("handle", handle);

		BuyTicketPartRouteDialog dialog = new BuyTicketPartRouteDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public final a_2 build(a_2 builder, Bundle savedInstanceState) {
		builder.c(R.string.alert);
		builder.t = CustomApplication.getTextPrimaryColor();
		builder.r = CustomApplication.getDialogBackgroundColor();
		builder.s = CustomApplication.getDialogButtonColor();

		final Bundle args = getArguments();
		session = BaseTaskHost.instance;
		session.analyticsTracker.logScreenView(getActivity(), "BuyTicketPartRoute");

		CommonDb.Ticket ticket = args.getParcelable(ticketKey);
		isBack = args.getBoolean(isBackKey);
		handle = args.getInt("handle");

		// isBack selects the return connection; otherwise the outbound one is used.
		CrwsConnections.CrwsConnectionInfo connectionInfo = isBack ? ticket.getReturnConnection() : ticket.getOutboundConnection();


		final StringBuilder messageSections = new StringBuilder();
		// First case: there is no offer, or the offer cannot be bought through ESWS in this
		// direction, and the buy type is nonzero. Every train of the connection is then checked.
		if ((connectionInfo.getPriceOffer() == null || !connectionInfo.getPriceOffer().getCanBuyTicketEsws(isBack)) && connectionInfo.getBuyTicketType() != 0) {
			for (CrwsConnections.CrwsConnectionTrainInfo connectionTrainItem : connectionInfo.getTrains()) {//od ktereho mista
				if (connectionTrainItem.getTrainData().isForInternalSale()) {
					// A blank line separates legs, so two qualifying trains give "A - \nB\n\nC -
					// \nD".
					if (messageSections.length() > 0)
						messageSections.append("\n\n");
					// getFrom and getTo index into the trip's route stop list to find the station
					// names.
					messageSections.append(connectionTrainItem.getTrip().getRoute().get(connectionTrainItem.getFrom()).getStation().getName());
					messageSections.append(" - \n");
					messageSections.append(connectionTrainItem.getTrip().getRoute().get(connectionTrainItem.getTo()).getStation().getName());
				}
			}
		}
		else if (connectionInfo.getPriceOffer() != null && connectionInfo.getPriceOffer().getCanBuyTicketEsws(isBack)) {

			// The parts list for the chosen direction must be non-null and non-empty; otherwise
			// the message stays empty.
			if((isBack ? connectionInfo.getPriceOffer().getPartsBack() : connectionInfo.getPriceOffer().getParts()) != null && !(isBack ? connectionInfo.getPriceOffer().getPartsBack() : connectionInfo.getPriceOffer().getParts()).isEmpty()) {
				for (EswsBasket.EswsBasketOffersPartsInfo partItem : isBack ? connectionInfo.getPriceOffer().getPartsBack() : connectionInfo.getPriceOffer().getParts()) {//od ktereho mista
					// Only parts that have flag bit 1 set are listed.
					if ((partItem.getFlags() & 1) != 0) {
						for (EswsBasket.EswsBasketOffersTrainsInfo trainItem : partItem.getTrains()) {
							// Each offer train points to a connection train by its index in
							// connectionInfo.getTrains().
							CrwsConnections.CrwsConnectionTrainInfo connectionTrainItem = connectionInfo.getTrains().get(trainItem.getConnectionTrain());


							if (connectionTrainItem.getTrainData().isForInternalSale()) {
								if (messageSections.length() > 0)
									messageSections.append("\n\n");
								messageSections.append(connectionTrainItem.getTrip().getRoute().get(connectionTrainItem.getFrom()).getStation().getName());
								messageSections.append(" - \n");
								messageSections.append(connectionTrainItem.getTrip().getRoute().get(connectionTrainItem.getTo()).getStation().getName());
							}
						}
					}
				}
			}
		}

		View messageView = LayoutInflater.from(getActivity()).inflate(R.layout.buy_ticket_part_route_dialog, null, false);
		TextView tvSections = messageView.findViewById(R.id.tvSections);
		// When neither case applies, the text view gets an empty string.
		tvSections.setText(messageSections.toString());


		builder.d(messageView);

		builder.a(android.R.string.cancel, v -> dismiss());
		builder.b(android.R.string.ok, new ButtonClickListener(this, ticket, connectionInfo, 1));

		return builder;
	}
}
