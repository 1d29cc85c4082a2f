package ticket.ui;

import android.content.Context;
import android.os.Handler;
import android.text.SpannedString;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.callback.CallbackDispatcher;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.ids.duk.view.DukTicketInactiveView;
import cz.aldetor.cpsk.style.TrainTextFormatter;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import tickets.TicketUtils;
import org.joda.time.DateTime;


/**
 * Class for dashboard countdown ticker logic
 */
public final class CountdownTicker implements Runnable
{
	/**
	 * Context
	 */
	public final Context context;

	/**
	 * Handler
	 */
	public final Handler handler;

	/**
	 * Progress bar
	 */
	public final ProgressBar progressBar;

	/**
	 * TextView
	 */
	public final TextView dashboardCountdownTextView;

	/**
	 * Owner whose payload is the inactive ticket view stopped when the countdown ends
	 */
	public CallbackDispatcher owner;

	/**
	 * State
	 */
	public int state;

	/**
	 * Date at which the active countdown ends
	 */
	public Date ticketValidFrom;

	/**
	 * Date at which the ticket becomes active
	 */
	public Date ticketValidTo;

	/**
	 * Whether the validity warning text is already shown
	 */
	public boolean shouldTicketNotifyWhenDone;

	/**
	 * Total seconds according to which the counter ticks
	 */
	public int totalSeconds;

	/**
	 * Time remaining in seconds for which the ticket changes from NORMAL state
	 * to WARNING state
	 */
	public int thresholdForDanger;

	/**
	 * Inactive window seconds
	 */
	public int inactiveTicketWindow;

	/**
	 * Constructor
	 */
	public CountdownTicker(Context context, Handler handler, ProgressBar progressBar, TextView dashboardCountdownTextView)
	{
		this.context = context;
		this.handler = handler;
		this.progressBar = progressBar;
		this.dashboardCountdownTextView = dashboardCountdownTextView;
		this.state = R.color.ticket_active_bottom_text_color;
		this.shouldTicketNotifyWhenDone = false;
	}

	/**
	 * Apply state
	 *
	 * @param newState new state
	 */
	public final synchronized void applyState(int newState)
	{
		if (state == newState)
			return;

		state = newState;

		switch (newState)
		{
			case R.color.ticket_active_bottom_text_color:
				dashboardCountdownTextView.setTextColor(ContextCompat.getColor(context, R.color.ticket_active_bottom_text_color));
				dashboardCountdownTextView.setBackground(ContextCompat.getDrawable(context, R.color.ticket_active_bottom_bg_color));
				progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progressbar_ticket_active));
				progressBar.setMax(totalSeconds);
				progressBar.setProgress(totalSeconds);
				break;
			case R.color.ticket_active_percentage_bottom_text_color:
				dashboardCountdownTextView.setTextColor(ContextCompat.getColor(context, R.color.ticket_active_percentage_bottom_text_color));
				dashboardCountdownTextView.setBackground(ContextCompat.getDrawable(context, R.color.ticket_active_percentage_bottom_bg_color));
				progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progressbar_ticket_active_percentage));
				progressBar.setMax(totalSeconds);
				break;
			default:
				dashboardCountdownTextView.setTextColor(ContextCompat.getColor(context, R.color.ticket_inactive_bottom_text_color));
				dashboardCountdownTextView.setBackground(ContextCompat.getDrawable(context, R.color.ticket_inactive_bottom_bg_color));
				progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progressbar_ticket_inactive));
				progressBar.setMax(inactiveTicketWindow);
				progressBar.setProgress(0);
				break;
		}
	}

	@Override
	public final void run()
	{
		Date currentTime = new Date();

		if (currentTime.after(ticketValidTo))
		{
			long endMillis = ticketValidFrom.getTime() - currentTime.getTime();
			int elapsedSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(endMillis);

			if (elapsedSeconds < 0)
			{
				// countdown finished - stop the owner's progress updates
				if (this.owner != null)
				{
					DukTicketInactiveView inactiveView = (DukTicketInactiveView) this.owner.payload;
					inactiveView.handler.removeCallbacks(inactiveView.progressTask);
				}

				return;
			}

			// generate text for format (difference between actual time and ticket's end time)
			String timeString = TicketUtils.formatRemaining(context, currentTime, ticketValidFrom, true);
			int sum = totalSeconds, remaining = sum - (sum - elapsedSeconds);

			// warn when the remaining time drops to the threshold
			if (remaining <= thresholdForDanger)
				applyState(R.color.ticket_active_percentage_bottom_text_color);
			else
				applyState(R.color.ticket_active_bottom_text_color);

			// show the remaining time
			progressBar.setProgress(remaining);
			dashboardCountdownTextView.setText(TrainTextFormatter.htmlToSpanned(context, timeString));

			// run again in one second
			handler.postDelayed(this, 1000);
		}
		else
		{
			applyState(R.color.ticket_inactive_bottom_text_color);

			// ticket pre-check in
			Date then = ticketValidTo;
			Date minusMillis = new Date(then.getTime() - (inactiveTicketWindow * 1000L));
			if (minusMillis.getTime() <= currentTime.getTime())
			{
				// indicate pre-check in time
				long diff = ticketValidTo.getTime() - currentTime.getTime();
				int secondsUntilCheckIn = (int) TimeUnit.MILLISECONDS.toSeconds(diff);
				int tmpMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(diff);
				int tmpSeconds = (int) (TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(tmpMinutes));

				progressBar.setProgress(inactiveTicketWindow - secondsUntilCheckIn);
				dashboardCountdownTextView.setText(TrainTextFormatter.htmlToSpanned(context, TicketUtils.formatMinutesSeconds(tmpMinutes, context, tmpSeconds)));
			}
			else
			{
				// start check-in mode
				SpannedString checkIn = TicketUtils.checkInCountdown(context, new DateTime(ticketValidTo.getTime()), inactiveTicketWindow);
				if (checkIn != null)
				{
					shouldTicketNotifyWhenDone = false;
					progressBar.setProgress(0);
					dashboardCountdownTextView.setText(checkIn);
				}
				else if (!shouldTicketNotifyWhenDone)
				{
					shouldTicketNotifyWhenDone = true;
					progressBar.setProgress(0);
					dashboardCountdownTextView.setText(TicketUtils.validityBeginsWarning(context, ticketValidTo));
				}
			}

			// run again in one second
			handler.postDelayed(this, 1000);
		}
	}
}
