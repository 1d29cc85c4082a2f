/*
 * Freezes the values of one countdown tick in final fields, built on the view's side. When run, it
 * passes them unchanged, together with the view, to the static
 * IdeskaTicketDetailView.updateCountdown.
 */
package detail;

import java.util.Date;

import cz.aldetor.cpsk.ids.ideska.models.IdeskaTicket;
import cz.aldetor.cpsk.ids.ideska.view.IdeskaTicketDetailView;

/**
 * One tick of the IDESKA ticket countdown: hands its values to IdeskaTicketDetailView.updateCountdown,
 * which reposts the view's current runnable.
 */
public final class CountdownRunnable implements Runnable
{
	public final IdeskaTicketDetailView view;
	public final Date ticketFrom;
	public final long ticketToMillis;
	public final Date ticketTo;
	public final int totalDurationInSeconds;
	public final int ticketActivationProtectionSeconds;
	public final long ticketFromMillis;
	public final IdeskaTicket ticket;

	/**
	 * The parameters follow the same order as updateCountdown's arguments. A change to that
	 * method's signature must be mirrored here, in the fields and in run.
	 */
	public CountdownRunnable(IdeskaTicketDetailView view, Date ticketFrom, long ticketToMillis, Date ticketTo, int totalDurationInSeconds, int ticketActivationProtectionSeconds, long ticketFromMillis, IdeskaTicket ticket)
	{
		this.view = view;
		this.ticketFrom = ticketFrom;
		this.ticketToMillis = ticketToMillis;
		this.ticketTo = ticketTo;
		this.totalDurationInSeconds = totalDurationInSeconds;
		this.ticketActivationProtectionSeconds = ticketActivationProtectionSeconds;
		this.ticketFromMillis = ticketFromMillis;
		this.ticket = ticket;
	}

	@Override
	public void run()
	{
		// Does no work of its own; all countdown logic and any rescheduling live in
		// updateCountdown.
		IdeskaTicketDetailView.updateCountdown(view, ticketFrom, ticketToMillis, ticketTo, totalDurationInSeconds, ticketActivationProtectionSeconds, ticketFromMillis, ticket);
	}
}
