package cz.aldetor.cpsk.lib.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Values that stand for "not set".
 */
public class Defaults
{
	/**
	 * A date-time that is not set (e.g. a departure board asked for "now"): equal to the forms'
	 * "now", TimeConstants.EPOCH (Joda's equals also compares the zone).
	 */
	public static final DateTime NO_DATE_TIME = new DateTime(0, DateTimeZone.UTC);
}
