package restrictions;

import android.content.Context;
import android.text.TextUtils;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.crws.CrwsRestrictions;
import cz.aldetor.cpsk.crws.TripDescriptor;

import java.util.List;

/**
 * The icon and text of what disturbs a train's run: its events (outages, replacement buses,
 * notices) and the timetable's exceptions and exclusions.
 */
public final class RestrictionIconResolver
{
	private RestrictionIconResolver()
	{
	}

	/**
	 * The icon of the most serious item, as the train detail shows them: an event that stops
	 * trains, an exception, an exclusion, a notice (type 7), any other event; 0 when there is none.
	 */
	public static int getIconResId(List<TripDescriptor> events, List<? extends CrwsRestrictions.CrwsRestriction> restrictions)
	{
		boolean exception = false;
		if (events != null)
		{
			for (TripDescriptor event : events)
			{
				if (event.hasTrainType())
					return R.drawable.ic_warning_invalid_red;
			}
		}
		if (restrictions != null)
		{
			for (CrwsRestrictions.CrwsRestriction restriction : restrictions)
				exception |= restriction.isException();
			if (exception)
				return R.drawable.ic_warning_red;
			if (!restrictions.isEmpty())
				return R.drawable.ic_warning_yellow;
		}
		if (events != null && !events.isEmpty())
		{
			for (TripDescriptor event : events)
			{
				if (event.type == 7)
					return R.drawable.ic_info_green;
			}
			return R.drawable.ic_info_blue;
		}
		return 0;
	}

	/**
	 * The line of an event: its name (or code), the items it names and, with withTrain, the
	 * train it concerns in front.
	 */
	public static String resolveText(Context context, TripDescriptor event, boolean withTrain, String trainName)
	{
		StringBuilder text = new StringBuilder();
		if (withTrain && !TextUtils.isEmpty(trainName))
			text.append(trainName).append(": ");
		text.append(!TextUtils.isEmpty(event.name) ? event.name : event.code);
		if (!event.items.isEmpty())
			text.append(" (").append(TextUtils.join(", ", event.items)).append(')');
		return text.toString();
	}
}
