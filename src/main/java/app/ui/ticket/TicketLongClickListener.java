/*
 * Long-click handler for a passenger line that opens its copy-code menu, anchored at the anchor
 * view and using the container's context, but only when anchor is non-null. The mode picks one of
 * two helpers whose bodies make the same call.
 */
package app.ui.ticket;

import android.view.View;

import cz.aldetor.cpsk.view.TicketHistoryPassengerLine;

public final class TicketLongClickListener implements View.OnLongClickListener {

    public final int mode;
    public final View anchor;
    public final TicketHistoryPassengerLine passengerLine;
    public final View container;

    public TicketLongClickListener(View anchor, TicketHistoryPassengerLine passengerLine, View container, int mode) {
        this.mode = mode;
        this.anchor = anchor;
        this.passengerLine = passengerLine;
        this.container = container;
    }

    @Override
    public boolean onLongClick(View v) {
        switch (mode) {
            case 0:
                onIdpkLongClick(anchor, passengerLine, container, v);
                break;
            default:
                onIdzkLongClick(anchor, passengerLine, container, v);
        }
        // Returning false reports the long click as not consumed, so the view's own long-click
        // handling, such as showing a context menu, can still follow.
        return false;
    }

    private static void onIdzkLongClick(View qrCodeView, TicketHistoryPassengerLine passengerClass, View mView, View v) {
        if (qrCodeView != null) {
            passengerClass.showCopyCodeMenu(mView.getContext(), qrCodeView);
        }
    }

    private static void onIdpkLongClick(View qrCodeView, TicketHistoryPassengerLine passengerClass, View mView, View v) {
        if (qrCodeView != null) {
            passengerClass.showCopyCodeMenu(mView.getContext(), qrCodeView);
        }
    }

}
