/*
 * Runnable that refreshes the validity display of one ticket history line and then queues the
 * line's refresh runnable again. It holds one ticket of each model type (Duk, IdsJmk, IdsOk,
 * Ideska, Idzk, Idpk) and passes all six unchanged to the line's updateActiveTicketValidity.
 */
package cz.aldetor.cpsk.view;

import cz.aldetor.cpsk.ids.duk.models.DukTicket;
import cz.aldetor.cpsk.ids.ideska.models.IdeskaTicket;
import cz.aldetor.cpsk.ids.idpk.models.IdpkTicket;
import cz.aldetor.cpsk.ids.idsjmk.models.IdsJmkTicket;
import cz.aldetor.cpsk.ids.idsok.models.IdsOkTicket;
import cz.aldetor.cpsk.ids.idzk.models.IdzkTicket;

public final class TicketRefreshTask implements java.lang.Runnable
{
    public final TicketHistoryPassengerLine ticketLine;
    public final DukTicket dukTicket;
    public final IdsJmkTicket idsJmkTicket;
    public final IdsOkTicket idsOkTicket;
    public final IdeskaTicket ideskaTicket;
    public final IdzkTicket idzkTicket;
    public final IdpkTicket idpkTicket;

    public TicketRefreshTask(TicketHistoryPassengerLine ticketLine,
                                          DukTicket dukTicket,
                                          IdsJmkTicket idsJmkTicket,
                                          IdsOkTicket idsOkTicket,
                                          IdeskaTicket ideskaTicket,
                                          IdzkTicket idzkTicket, IdpkTicket idpkTicket)
    {
        this.ticketLine = ticketLine;
        this.dukTicket = dukTicket;
        this.idsJmkTicket = idsJmkTicket;
        this.idsOkTicket = idsOkTicket;
        this.ideskaTicket = ideskaTicket;
        this.idzkTicket = idzkTicket;
        this.idpkTicket = idpkTicket;
    }

    @Override
    public void run()
    {
        // Validity is updated first, so the display is current before the next refresh is queued.
        this.ticketLine.updateActiveTicketValidity(dukTicket, idsJmkTicket, idsOkTicket, ideskaTicket, idzkTicket, idpkTicket);
        // Queues the line's refreshRunnable, not this object, on the line's handler to run 1000 ms
        // later; whether the cycle continues depends on what that runnable does.
        ticketLine.handler.postDelayed(ticketLine.refreshRunnable, 1000L);
    }
}
