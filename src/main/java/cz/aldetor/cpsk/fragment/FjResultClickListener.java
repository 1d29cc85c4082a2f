/*
 * Handles taps on a journey row in FjResultFragment: either a cannot-buy message or the purchase
 * flow, depending on which constructor built the listener. The purchase flow fills the fragment's
 * pending ticket, then asks for a price first when the offer was skipped. Otherwise it opens the
 * part-route dialog, clears the buy queue and opens the passengers screen, or shows the cannot-buy
 * dialog. Whenever a buy cannot finish right away, the journey's connection is kept in
 * pendingBuyConnection.
 */
package cz.aldetor.cpsk.fragment;

import android.view.View;

import app.log.CommonUtils;
import cz.aldetor.cpsk.activity.PassengersActivity;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.dialog.BuyTicketPartRouteDialog;
import cz.aldetor.cpsk.dialog.CannotBuyTicketDialog;
import cz.aldetor.cpsk.view.FjResultJourney;

import java.util.ArrayList;

public final class FjResultClickListener implements View.OnClickListener {
    public final FjResultJourney journey;
    public final CrwsConnections.CrwsConnectionInfo info;
    public final int action;
    public final FjResultFragment fragment;

    /**
     * Argument order alone picks the action. Journey before info sets 1, which takes the
     * cannot-buy branch.
     */
    public FjResultClickListener(FjResultFragment fragment, FjResultJourney journey, CrwsConnections.CrwsConnectionInfo info) {
        this.action = 1;
        this.fragment = fragment;
        this.journey = journey;
        this.info = info;
    }

    /**
     * Info before journey sets 0, the purchase flow.
     */
    public FjResultClickListener(FjResultFragment fragment, CrwsConnections.CrwsConnectionInfo info, FjResultJourney journey) {
        this.action = 0;
        this.fragment = fragment;
        this.info = info;
        this.journey = journey;
    }

    @Override public final void onClick(View view) {
        switch (action) {
            // Remembers the connection before the message appears, so a later retry from the
            // dialog still knows which connection was meant.
            default:
                fragment.pendingBuyConnection = journey.getConnection();
                CannotBuyTicketDialog alert1 = CannotBuyTicketDialog.newInstance(CommonUtils.getSellErrorMessage(fragment.hostContext, info.getPriceOffer().getParts(), info.getPriceOffer().getPartsBack()));
                alert1.show(fragment.getChildFragmentManager(), "CannotBuyTicketWithRetry");
                break;

            case 0:
                // The back-trip leg adds its connection to the ticket begun on the outbound tap,
                // so pendingTicket must already exist. The outbound leg first saves the connection
                // handle and then starts a new ticket with the search's from and to names.
                if (fragment.isBackTrip) {
                    fragment.pendingTicket.setReturnConnection(info);
                } else {
                    fragment.globalContext.retryCount = fragment.connHandle;
                    fragment.pendingTicket = new CommonDb.Ticket();
                    fragment.pendingTicket.setOutboundConnection(info);
                    fragment.pendingTicket.setFrom(fragment.activityParam.fjParam.getFrom3().getItem().getName());
                    fragment.pendingTicket.setTo(fragment.activityParam.fjParam.getTo2().getItem().getName());
                }

                // Without a price offer no buy decision is possible. The pending request is
                // cancelled and a fresh price request is sent, with the connection kept for when
                // the price arrives.
                if (info.priceOfferSkipped()) {
                    fragment.pendingBuyConnection = journey.getConnection();
                    fragment.cancelPriceRequest();
                    fragment.sendNextPriceRequest(true, false, false);
                } else if (info.getPriceOffer().getCanBuyTicketEsws(fragment.isBackTrip) &&
                        info.showTicketPartRouteDialog(fragment.isBackTrip) &&
                        !fragment.globalContext.getSettings().isPartRouteDialogSuppressed()
                        ) {
                    BuyTicketPartRouteDialog f = BuyTicketPartRouteDialog.newInstance(fragment.connHandle, fragment.pendingTicket, fragment.combId, fragment.isBackTrip);
                    f.show(fragment.getChildFragmentManager(), "BuyTicketPartRouteDialog");
                } else if (info.getPriceOffer().getCanBuyTicketEsws(fragment.isBackTrip)) {
                    // The buy queue is emptied before leaving for the passengers screen. The
                    // passenger list falls back to empty when no group is saved.
                    fragment.clearBuyQueue();
                    fragment.startActivity(PassengersActivity.newTicketIntent(fragment.globalContext.context, fragment.pendingTicket, fragment.isBackTrip, fragment.connHandle,
                            fragment.globalContext.getSettings().passengerGroup != null ? fragment.globalContext.getSettings().passengerGroup.getPassengers() : new ArrayList<>()
                    ));
                } else {
                    // The connection is kept pending here too, as on the cannot-buy branch above.
                    fragment.pendingBuyConnection = journey.getConnection();
                    CannotBuyTicketDialog alert = CannotBuyTicketDialog.newInstance(CommonUtils.getSellErrorMessage(fragment.hostContext, info.getPriceOffer().getParts(), info.getPriceOffer().getPartsBack()));
                    alert.show(fragment.getChildFragmentManager(), "CannotBuyTicketWithRetry");
                }
        }
    }
}
