/*
 * Caches the stop text view after inflation; setText then relabels the row as starting or
 * destination stop and may grey the value.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableRow;
import android.widget.TextView;

import cz.aldetor.cpsk.R;

/**
 * A ticket-detail table row with the starting or the destination stop.
 */
public class StopView extends TableRow
{
	public TextView stopText;

	public StopView(Context context)
	{
		super(context);
	}

	public StopView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public final void onFinishInflate()
	{
		super.onFinishInflate();
		// stopText stays null until inflation finishes, so setText needs an inflated row.
		stopText = (TextView) findViewById(R.id.tv_stop);
	}

	public void setText(boolean starting, CharSequence stop, boolean light)
	{
		((TextView) findViewById(R.id.tv_stop_label)).setText(starting ? R.string.tickets_history_starting_stop
				: R.string.tickets_history_destination_stop);
		// The grey colour is set but never reset, so a greyed row stays greyed.
		if (light)
			stopText.setTextColor(getResources().getColor(R.color.text_secondary_light));
		stopText.setText(stop);
	}
}
