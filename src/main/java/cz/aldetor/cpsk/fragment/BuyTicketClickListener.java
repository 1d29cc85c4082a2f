/*
 * Handles a buy-ticket tap on one connection shown in FjDetailFragment, reading and writing that
 * fragment's ticket, tap timestamp and global context directly. For action 0 it starts or
 * completes a CommonDb.Ticket. It then opens the part-route dialog, the passengers screen or a
 * cannot-buy dialog, chosen from the connection's price offer. Any other action shows the
 * cannot-buy dialog and nothing else.
 */
package cz.aldetor.cpsk.fragment;

import android.os.SystemClock;
import android.view.View;

import app.log.CommonUtils;
import cz.aldetor.cpsk.activity.PassengersActivity;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.dialog.BuyTicketPartRouteDialog;
import cz.aldetor.cpsk.dialog.CannotBuyTicketDialog;

import java.util.ArrayList;

public final class BuyTicketClickListener implements View.OnClickListener {
    public final CrwsConnections.CrwsConnectionInfo info;
    public final FjDetailFragment fragment;
    /**
     * Selects the branch in onClick: 0 runs the purchase flow, and every other value only shows
     * the cannot-buy message.
     */
    public final int action;

    public BuyTicketClickListener(FjDetailFragment fragment, CrwsConnections.CrwsConnectionInfo crwsConnectionInfo, int i) {
        action = i;
        this.fragment = fragment;
        info = crwsConnectionInfo;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // Ignores taps within 1000 ms of the last accepted one. For example, a second tap
                // 400 ms later returns before the ticket is touched.
                if (SystemClock.elapsedRealtime() - fragment.lastUpdateMillis < 1000)
                    return;
                fragment.lastUpdateMillis = SystemClock.elapsedRealtime();

                // A return trip adds its connection to the ticket built on the outbound tap, so
                // fragment.ticket must already exist here. Otherwise a fresh ticket is started
                // with the outbound connection and the from and to names of the search parameters.
                if (fragment.returnTrip) {
                    fragment.ticket.setReturnConnection(info);
                } else {
                    fragment.ticket = new CommonDb.Ticket();
                    fragment.ticket.setOutboundConnection(info);
                    fragment.ticket.setFrom(fragment.activityParam.fjParam.getFrom3().getItem().getName());
                    fragment.ticket.setTo(fragment.activityParam.fjParam.getTo2().getItem().getName());
                }

                if (!fragment.returnTrip) {
                    // Stores the connection handle only for the outbound leg, so the return leg
                    // keeps the value saved earlier.
                    fragment.globalContext.retryCount = fragment.connParam.getHandle();
                }
                // The part-route dialog appears only when the offer is buyable, the connection
                // asks for the dialog and the settings do not suppress it. A buyable offer that
                // fails either of the last two checks goes straight to the passengers screen.
                if (info.getPriceOffer().getCanBuyTicketEsws(fragment.returnTrip) &&
                        info.showTicketPartRouteDialog(fragment.returnTrip) &&
                        !fragment.globalContext.getSettings().isPartRouteDialogSuppressed()) {
                    BuyTicketPartRouteDialog f = BuyTicketPartRouteDialog.newInstance(fragment.connParam.getHandle(), fragment.ticket, fragment.combId, fragment.returnTrip);
                    f.show(fragment.activity.getSupportFragmentManager(), "BuyTicketPartRouteDialog");
                } else if (info.getPriceOffer().getCanBuyTicketEsws(fragment.returnTrip)) {
                    // Passes the saved passenger group, or an empty list when none is set.
                    fragment.startActivity(PassengersActivity.newTicketIntent(fragment.globalContext.context, fragment.ticket, fragment.returnTrip, fragment.connParam.getHandle(),
                            fragment.globalContext.getSettings().passengerGroup != null ? fragment.globalContext.getSettings().passengerGroup.getPassengers() : new ArrayList<>()
                    ));
                } else {
                    // The message is built from both the outbound and the return parts of the
                    // offer.
                    CannotBuyTicketDialog ctbf = CannotBuyTicketDialog.newInstance(
                            CommonUtils.getSellErrorMessage(fragment.hostContext, info.getPriceOffer().getParts(), info.getPriceOffer().getPartsBack())
                    );
                    ctbf.show(fragment.activity.getSupportFragmentManager(), "CannotBuyTicketWithRetry");
                }
                break;

            default: {
                CannotBuyTicketDialog propagatedDsc = CannotBuyTicketDialog.newInstance(
                        CommonUtils.getSellErrorMessage(fragment.hostContext, info.getPriceOffer().getParts(), info.getPriceOffer().getPartsBack())
                );
                propagatedDsc.show(fragment.activity.getSupportFragmentManager(), "CannotBuyTicketWithRetry");
                break;
            }
        }
    }
}
