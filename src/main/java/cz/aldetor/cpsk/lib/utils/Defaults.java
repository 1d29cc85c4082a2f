package cz.aldetor.cpsk.lib.utils;

import org.joda.time.DateTime;

/**
 * Values that stand for "not set".
 */
public class Defaults
{
	/**
	 * A date-time that is not set (e.g. a departure board asked for "now").
	 */
	public static final DateTime NO_DATE_TIME = new DateTime(0);
}
