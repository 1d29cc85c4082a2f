/*
 * Shared Joda-Time formatters plus static helpers that parse dates and clock times, build station
 * display names, map language codes to indices, build request id strings and trim hyphen suffixes.
 * The class holds no state besides the formatter constants, so the helpers can be called in any
 * order.
 */
package cz.aldetor.cpsk.crws;

import app.callback.ListUtils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public abstract class CrwsFormats
{
	public static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("dd.MM.yyyy");
	public static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("HH:mm");
	public static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");
	public static final DateTimeFormatter DATE_DOTTED_FORMAT = DateTimeFormat.forPattern("dd.MM.yyyy");
	public static final DateTimeFormatter DATE_TIME_SECONDS_FORMAT = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm:ss");
	public static final DateTimeFormatter ISO_DATE_TIME_FORMAT = ISODateTimeFormat.dateTimeNoMillis();
	public static final DateTimeFormatter ISO_DATE_FORMAT = ISODateTimeFormat.date();
	public static final DateTimeFormatter ISO_DATE_TIME_ZONE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

	static {
		DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
	}

	/**
	 * Tries date with time first, then falls back to date only, so input without a time parses to
	 * the start of that day. If both patterns reject the text, the fallback's exception
	 * propagates.
	 */
	public static DateTime parseDateTime(final String dateTime)
	{
		try {
			return DATE_TIME_FORMAT.parseDateTime(dateTime);
		}
		catch (final Exception e) {
			return DATE_DOTTED_FORMAT.parseDateTime(dateTime);
		}
	}

	public static int parseMinutes(final String time)
	{
		// moje vlastni cas - naparsuj do minut (od pulnoci)
		final int colon = time.indexOf(':');
		final int hours = Integer.valueOf(time.substring(0, colon)).intValue();
		final int mins = Integer.valueOf(time.substring(colon+1)).intValue();
		return hours*60 + mins;
	}


	public static String formatStationName(final String prefix, final String name, final String subName, final String shortName, final int dip, final int mode, final String dip2) {
		// Mode 3 prefers shortName. Otherwise name is returned bare, or prefixed only when dip is
		// 1, prefix is non-empty and dip2 differs from the compared code. dip2 must be non-null on
		// this path because equalsIgnoreCase is called on it.
		if (mode == 3) {
			if (shortName == null || shortName.isEmpty()) {
				if (dip2.equalsIgnoreCase("IDSJMK") || dip != 1 || prefix == null || prefix.isEmpty()) {
					return name;
				}
				else {
					return prefix + " " + name;
				}
			}
			else {
				return shortName;
			}
		}
		else {
			final StringBuilder sb = new StringBuilder();

			if (name != null && !name.isEmpty()) {
				sb.append(name);
			}
			if (mode > 0 && subName != null && !subName.isEmpty()) {
				sb.append(" ").append(subName);
			}

			// In the other modes, name is followed by subName only when mode > 0. Example: prefix
			// "P", name "N", subName "S", shortName "X", mode 1, dip 1 gives "X (P N S)"; with
			// mode 2 and dip 2 it gives "P X (N S)".
			final String fixedLongName = sb.toString();
			final String nameToDisplay;
			if (prefix != null && !prefix.isEmpty()) {
				nameToDisplay = prefix + " " + fixedLongName;
			}
			else {
				nameToDisplay = fixedLongName;
			}

			if (shortName == null || shortName.isEmpty()) {
				return nameToDisplay;
			}
			else {
				if (dip == 1) {
					if (!nameToDisplay.isEmpty()) {
						return shortName + " (" + nameToDisplay + ")";
					}
					return shortName;
				}
				else if (mode == 2 && dip == 2) {
					String fixedShortName = shortName;
					if (prefix != null && !prefix.isEmpty()) {
						fixedShortName = prefix + " " + shortName;
					}
					if (!fixedLongName.isEmpty()) {
						return fixedShortName + " (" + fixedLongName + ")";
					}
					else {
						return fixedShortName;
					}
				}
				else if (prefix != null && !prefix.isEmpty()) {
					return prefix + " " + shortName;
				}
				else {
					return shortName;
				}
			}
		}
	}


	/**
	 * Unknown codes fall back to 0, the same as "cs". A null code throws NullPointerException from
	 * the string switch.
	 */
	public static int languageIndex(final String languageCode) {
		switch (languageCode) {
		case "cs":
			return 0;

		case "en":
			return 1;

		case "de":
			return 2;

		case "sk":
			return 3;

		default:
			return 0;
		}
	}

    public static String buildRequestId(final int baseRequestId, final int computed1000, final String reqIdPrefix) {
        // spodni bajt jako hodnota se znamenkem
        final int lowByte = computed1000 % 256;
        return "!" + reqIdPrefix + ";@" + (long) ListUtils.combine(lowByte > 127 ? lowByte - 256 : lowByte, 1000, baseRequestId * 100000, 3);
    }

	/** Odstrani cast za pomlckou, napr. ze vstupu "A-1289" vrati "A".
	 */
	public static String stripRegionSuffix(final String output) {
		// Keeps only the text before the first hyphen and drops every later segment, so "A-B-C"
		// gives "A".
		if (output.contains("-"))
			return output.split("-")[0];
		else
			return output;
	}
}
