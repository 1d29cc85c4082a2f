/*
 * A table row that shows a ticket's zones as one text. It shows an all-zones string when the list
 * holds 999, and otherwise the zone numbers joined by commas, with an optional secondary colour.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableRow;
import android.widget.TextView;


import cz.aldetor.cpsk.R;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;

public class ZonesView extends TableRow
{
	public ZonesView(Context context)
	{
		super(context);
	}

	public ZonesView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public final void onFinishInflate()
	{
		super.onFinishInflate();
		zonesText = (TextView) findViewById(R.id.tv_zones);
	}

	public void setText(ImmutableList zones, boolean usePreButNotShop)
	{
		// A null list leaves the previous text and colour in place.
		if (zones == null)
			return;

		// zone 999 stands for all zones
		if (zones.contains(999))
		{
			// The flag only ever sets the secondary colour; when it is false, the current colour
			// is kept.
			if (usePreButNotShop)
				zonesText.setTextColor(getResources().getColor(R.color.text_secondary_light));
			zonesText.setText(getResources().getString(R.string.tickets_idsok_all_zones));
		}
		else
		{
			StringBuilder sb = new StringBuilder();

			UnmodifiableListIterator cursor = zones.listIterator(0);
			while (cursor.hasNext())
			{
				// Elements must be Integers; for [1, 2, 5] the loop builds "1, 2, 5", and an empty
				// list gives empty text.
				int zone = (Integer) cursor.next();
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(zone);
			}
			if (usePreButNotShop)
				zonesText.setTextColor(getResources().getColor(R.color.text_secondary_light));
			zonesText.setText(sb.toString());
		}
	}

	public TextView zonesText;
}
