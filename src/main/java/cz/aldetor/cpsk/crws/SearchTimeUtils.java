package cz.aldetor.cpsk.crws;

import org.joda.time.DateTime;

/**
 * Stores the search time of a saved search as text. An empty text stands for "now", which is kept
 * as a null time.
 */
public class SearchTimeUtils
{
	public static DateTime parse(String value)
	{
		return value == null || value.length() == 0 ? null : CrwsDateTimes.parseDateTime(value);
	}

	public static String format(DateTime dateTime)
	{
		return dateTime == null ? "" : CrwsDateTimes.formatDateTime(dateTime);
	}

	public static DateTime stringToDateTime(String value)
	{
		return parse(value);
	}

	public static String dateTimeToString(DateTime dateTime)
	{
		return format(dateTime);
	}
}
