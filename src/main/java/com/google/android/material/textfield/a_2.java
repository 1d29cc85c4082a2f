package com.google.android.material.textfield;

import android.view.View;

import cz.aldetor.cpsk.lib.base.Exceptions;
import cz.aldetor.cpsk.view.FjResultJourney;
import cz.aldetor.cpsk.view.TicketHistoryPassengerLine;

/**
 * The app's own click listener for several views, one class for all of them (the name is the
 * app's, not the Material library's). a picks the role and b is the view it acts on: 25 hands a
 * journey row's connection to its result listener (the buy button), 26 hands a ticket line's
 * ticket to its callback (a tap on the line).
 */
public final class a_2 implements View.OnClickListener
{
	public final int a;
	public final Object b;

	public a_2(Object target, int kind)
	{
		this.a = kind;
		this.b = target;
	}

	@Override
	public final void onClick(View v)
	{
		switch (a)
		{
			case 25:
			{
				FjResultJourney journey = (FjResultJourney) b;
				if (journey.listener != null)
				{
					journey.listener.onConnection(journey.connection);
				}
				return;
			}
			case 26:
			{
				TicketHistoryPassengerLine line = (TicketHistoryPassengerLine) b;
				if (line.callback != null)
				{
					line.callback.onTicketsLoaded(line.ticketInfo);
				}
				return;
			}
			default:
				throw new Exceptions.NotImplementedException();
		}
	}
}
