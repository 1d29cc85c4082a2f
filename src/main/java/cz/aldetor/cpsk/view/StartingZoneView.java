package cz.aldetor.cpsk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableRow;
import android.widget.TextView;

import cz.aldetor.cpsk.R;

/**
 * A ticket-detail table row with the zone the ticket starts in.
 */
public class StartingZoneView extends TableRow
{
	public TextView zoneText;

	public StartingZoneView(Context context)
	{
		super(context);
	}

	public StartingZoneView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public final void onFinishInflate()
	{
		super.onFinishInflate();
		zoneText = (TextView) findViewById(R.id.tv_starting_zone);
	}

	/** Shows the number of the starting zone, greyed (light) for a refunded ticket. */
	public void setText(int zone, boolean light)
	{
		if (light)
			zoneText.setTextColor(getResources().getColor(R.color.text_secondary_light));
		zoneText.setText(String.valueOf(zone));
	}
}
