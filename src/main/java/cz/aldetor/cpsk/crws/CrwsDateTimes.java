package cz.aldetor.cpsk.crws;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Date and time formats of the timetable service: date-times are sent and received as
 * "yyyy-MM-dd'T'HH:mm:ss", dates as "yyyy-MM-dd".
 */
public class CrwsDateTimes
{
	private static final DateTimeFormatter DATE_TIME = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final DateTimeFormatter DATE = DateTimeFormat.forPattern("yyyy-MM-dd");
	private static final DateTimeFormatter PAYMENT_TIME = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

	public static DateTime parseDateTime(String value)
	{
		return DATE_TIME.parseDateTime(value);
	}

	/**
	 * A reference date-time may come with or without its time part.
	 */
	public static DateTime parseRefDateTime(String value)
	{
		return value.length() <= 10 ? DATE.parseDateTime(value) : DATE_TIME.parseDateTime(value);
	}

	public static DateTime parsePaymentTime(String value)
	{
		return value.indexOf('T') >= 0 ? DATE_TIME.parseDateTime(value) : PAYMENT_TIME.parseDateTime(value);
	}

	public static String formatDateTime(DateTime dateTime)
	{
		return DATE_TIME.print(dateTime);
	}

	public static String formatDate(DateTime dateTime)
	{
		return DATE.print(dateTime);
	}

	/**
	 * The service's id of a language (the same index as CrwsFormats.languageIndex).
	 */
	public static int getLangId(String lang)
	{
		return CrwsFormats.languageIndex(lang == null ? "cs" : lang);
	}
}
