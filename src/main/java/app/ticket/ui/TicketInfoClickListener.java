package app.ticket.ui;

import android.view.View;

import app.adapter.EventRouter;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;

/**
 * Click listener that passes the ticket info to the presenter; every mode does the same.
 */
public final class TicketInfoClickListener implements View.OnClickListener {

    public final EventRouter presenter;
    public final EswsBasket.EswsBasketTicketsInfo ticketInfo;
    public final int mode;

    /**
     * Holds all three values for the life of the listener. ticketInfo goes to the presenter as
     * given, so a null here reaches onTicketsLoaded unchanged.
     */
    public TicketInfoClickListener(EventRouter presenter, EswsBasket.EswsBasketTicketsInfo ticketInfo, int mode) {
        this.presenter = presenter;
        this.ticketInfo = ticketInfo;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                presenter.onTicketsLoaded(ticketInfo);
                return;
            }
            default: {
                presenter.onTicketsLoaded(ticketInfo);
                return;
            }
        }
    }
}
