package com.google.android.material.textfield;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import app.container.BaseTaskHost;
import cz.aldetor.cpsk.activity.ModeClickListener;
import cz.aldetor.cpsk.activity.SettingsActivity;
import cz.aldetor.cpsk.activity.WelcomeActivity;
import cz.aldetor.cpsk.dialog.ActivationTypeDialog;
import cz.aldetor.cpsk.fragment.TicketDetailCallbacks;
import cz.aldetor.cpsk.lib.base.Exceptions;
import cz.aldetor.cpsk.view.FjResultJourney;
import cz.aldetor.cpsk.view.TicketHistoryPassengerLine;

/**
 * The app's own click listener for several views, one class for all of them (the name is the
 * app's, not the Material library's). a picks the role and b is the view it acts on: 3 ticks
 * every box of the preset-values dialog and applies it as OK does (its reset button), 4 and 5
 * close the sync and warnings dialogs unchanged (their cancel buttons), 8 closes the welcome
 * screen with RESULT_OK (its OK button), 25 hands a journey row's connection to its result
 * listener (the buy button), 26 hands a ticket line's ticket to its callback (a tap on the line),
 * 28 asks to confirm the activation of the ticket detail's ticket (a DUK ticket's activate area).
 */
public final class TargetClickListener implements View.OnClickListener
{
	public final int a;
	public final Object b;

	public TargetClickListener(Object target, int kind)
	{
		this.a = kind;
		this.b = target;
	}

	@Override
	public final void onClick(View v)
	{
		switch (a)
		{
			case 3:
			{
				SettingsActivity.DefaultParameterValuesDialog dialog = (SettingsActivity.DefaultParameterValuesDialog) b;
				for (CheckBox box : dialog.checkBoxes)
				{
					box.setChecked(true);
				}
				new ModeClickListener(1, dialog, BaseTaskHost.instance).onClick(v);
				return;
			}
			case 4:
			case 5:
				((DialogFragment) b).dismiss();
				return;
			case 8:
			{
				WelcomeActivity welcome = (WelcomeActivity) b;
				welcome.setResult(Activity.RESULT_OK);
				welcome.finish();
				return;
			}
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
			case 28:
			{
				TicketDetailCallbacks callbacks = (TicketDetailCallbacks) b;
				ActivationTypeDialog dialog = ActivationTypeDialog.newInstance(callbacks.fragment.ticket.getId());
				dialog.listener = callbacks;
				dialog.show(callbacks.fragment.getActivity().getSupportFragmentManager(), ActivationTypeDialog.TAG);
				return;
			}
			default:
				throw new Exceptions.NotImplementedException();
		}
	}
}
