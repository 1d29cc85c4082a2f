/*
 * Click handler that passes its stored basket ticket info to the callback's onTicketsLoaded. The
 * mode only chooses between two static helpers, and both helpers make that same call, so every
 * mode has the same effect.
 */
package app.ui.ticket;

import android.view.View;

import app.adapter.TaggedAdapter2;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;

public final class TicketDetailClickListener implements View.OnClickListener {

    public final int mode;
    public final TaggedAdapter2 callback;
    public final EswsBasketTicketsInfo ticket;

    /**
     * The ticket is captured here; the clicked view passed to onClick does not affect which ticket
     * is reported.
     */
    public TicketDetailClickListener(TaggedAdapter2 callback, EswsBasketTicketsInfo ticket, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.ticket = ticket;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                onTicketClick(ticket, callback, v);
                break;
            default:
                onOtherTicketClick(ticket, callback, v);
        }
    }

    private static void onTicketClick(EswsBasketTicketsInfo ticket, TaggedAdapter2 listener, View v) {
        listener.onTicketsLoaded(ticket);
    }

    private static void onOtherTicketClick(EswsBasketTicketsInfo ticket, TaggedAdapter2 listener, View v) {
        listener.onTicketsLoaded(ticket);
    }
}
