/*
 * Turns dates and times into display strings: fixed dd.MM.yyyy patterns, Prague-zone pattern
 * formatting, weekday-and-date labels with today, yesterday and tomorrow words, and countdowns
 * such as "in 2 h 15 min". Two pieces of static state are shared: the three one-day intervals,
 * refreshed by initRanges at class load and again on each formatDayAndDate call, and the
 * resource-pattern formats, rebuilt when the context locale changes. formatDateAndTime and
 * formatRelativeTime go through isMidnight, then formatRelativeDay into formatDayAndDate for the
 * day part and formatAtTime into formatTime for the clock part. In 24-hour mode 00:00 is shown as
 * 24:00 of the previous day.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;

import app.log.CommonUtils;
import app.log.TimeConstants;
import app.util3.AppUtils;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.lib.base.Exceptions;
import cz.aldetor.cpsk.style.TrainTextFormatter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.joda.time.DateTime;
import org.joda.time.DateMidnight;
import org.joda.time.Interval;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.Chronology;
import org.joda.time.base.AbstractDateTime;
import org.joda.time.base.BaseDateTime;


/**
 * Static date and time formatting helpers. The yesterday, today and tomorrow ranges are rebuilt by
 * initRanges whenever the stored today differs from a fresh DateMidnight.
 */
public abstract class TimeFormats extends TimeConstants {
    /**
     * Fixed patterns with the default locale and default zone, shared by formatDate and
     * formatDateTime.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
    public static final TimeZone pragueZone = TimeZone.getTimeZone("Europe/Prague");
    /**
     * The locale that timeFormat and timeFormatAlt were last built for; null until the first
     * formatDayAndDate call, so that call always builds them.
     */
    public static Locale cachedLocale;

    /**
     * Built from a resource pattern by formatDayAndDate; used there when fullName is false,
     * timeFormatAlt when it is true.
     */
    public static SimpleDateFormat timeFormat;

    public static SimpleDateFormat timeFormatAlt;

    /**
     * Half-open one-day intervals starting at local midnight, so 00:00 itself falls in today and
     * not in yesterday.
     */
    public static Interval yesterday;
    public static Interval today;
    public static Interval tomorrow;

    static {
        // Runs at class load so the intervals are set before any method reads them.
        initRanges();
    }

    /** No date was given: null, or the zero instant (TimeConstants.EPOCH) that stands for none. */
    public static boolean isNullDate(AbstractDateTime date) {
        return date == null || date.getMillis() == 0L;
    }

    public static boolean isOverTenMinutesAway(DateTime time) {
        DateTime now = new DateTime()
                .withSecondOfMinute(0)
                .withMillisOfSecond(0);
        // Only past times count: a time ahead of the minute-truncated now yields a zero duration
        // and so false.
        Duration duration = time.isBefore(now)
                ? new Duration(time, now)
                : new Duration(0L);
        // Whole minutes, truncated. Example: time 12:00, now 12:11:40 becomes 12:11, giving 11
        // minutes, which is over 10.
        long minutes = duration.getMillis() / 60000L;
        return minutes > 10;
    }

    // "22.05.2012"-like date
    public static String formatDate(Date date) {
        try {
            return dateFormat.format(date);
        } catch (RuntimeException e) {
            CommonUtils.reportErrorWithCause("k", "Failed to format date", e);
            // On failure the current moment's Date.toString() is returned instead of the given
            // date.
            return new Date(System.currentTimeMillis()).toString();
        }
    }

    // "22.05.2012 20:47"-like datetime
    public static String formatDateTime(Date dateTime) {
        try {
            return dateTimeFormat.format(dateTime);
        } catch (RuntimeException e) {
            CommonUtils.reportErrorWithCause("k", "Failed to format date time", e);
            return new Date(System.currentTimeMillis()).toString();
        }
    }

    public static String abbreviateUnits(String source) {
        // Longer keys are replaced first; replacing "min" before "min." would leave "m.". Example:
        // "2 hours 5 min." becomes "2 h 5 m".
        return source
                .replace("hours", "h")
                .replace("min.", "m")
                .replace("hod", "h")
                .replace("min", "m")
        ;
    }

    // formats the date in the Prague time zone, "?" if there is no date or pattern
    public static String formatDateWithPattern(Date date, String format) {
        // The locale is read before the checks, but a null date or empty pattern returns "?"
        // without using it.
        Locale locale = Locale.getDefault();
        if (date == null || TextUtils.isEmpty(format)) {
            return "?";
        }

        // A new formatter is built on each call, so the shared dateFormat field is not touched;
        // output is always in the Prague zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale);
        dateFormat.setTimeZone(pragueZone);
        try {
            return dateFormat.format(date.getTime());
        } catch (IllegalArgumentException e) {
            CommonUtils.reportErrorWithCause("k", "Failed to format date", e);
            return "?";
        }
    }

    public static String formatTimeWithPattern(DateTime timeMillis, String format) {
        // Only the instant is kept, so the DateTime's own zone is ignored and Prague time is
        // printed.
        Date date = new Date(timeMillis.getMillis());
        return formatDateWithPattern(date, format);
    }

    // "24:00" for midnight in 24-hour mode, otherwise "dd.MM.yyyy H:mm",
    // prefixed with a figure space for single-digit hours
    public static String formatTimeOrMidnight(boolean use24, DateTime maybeMidnightValue) {
        if (isMidnight(maybeMidnightValue, use24)) {
            return "24:00";
        }
        // The figure space below is as wide as a digit. Example: 9:05 on 22.05.2012 gives the
        // figure space followed by "22.05.2012 9:05".
        String preFormattedTime = maybeMidnightValue.toString("dd.MM.yyyy H:mm");
        return maybeMidnightValue.getHourOfDay() < 10
                ? "\u2007" + preFormattedTime
                : preFormattedTime;
    }

    public static String formatDateAndTime(
            Context context,
            DateTime when,
            boolean use24,
            boolean relative
    ) {
        // Computed once so the day part and the clock part agree: a midnight shown as 24:00 also
        // moves the day back one.
        final boolean isMidnight = isMidnight(when, use24);
        String formattedRelativeDay = formatRelativeDay(context, when, true, relative, isMidnight);
        String formattedTime = formatAtTime(context, when, use24, isMidnight);
        return formattedRelativeDay + " " + formattedTime;
    }

    public static String formatRelativeDay(Context context, AbstractDateTime when, boolean fullName, boolean relative, boolean isMidnight) {
        if (isMidnight) {
            // Example: 00:00 on 23.05 with use24 is labelled with 22.05, matching the "24:00" the
            // clock part prints.
            return formatDayAndDate(context, when.toDateTime().minusDays(1), fullName, relative, true);
        }
        return formatDayAndDate(context, when, fullName, relative, true);
    }

    public static String formatDayAndDate(Context context, AbstractDateTime day, boolean fullName, boolean relative, boolean prefix) {
        // Refreshes the intervals first so the today, yesterday and tomorrow checks below use the
        // current date.
        initRanges();
        Locale locale = context.getResources().getConfiguration().locale;
        // Falls back from the configuration locale to the default locale and then to English, so
        // the cache comparison never sees null.
        if (locale == null) {
            locale = Locale.getDefault();
            if (locale == null) {
                locale = Locale.ENGLISH;
            }
        }
        if (!AppUtils.objectsEqual(cachedLocale, locale)) {
            synchronized (TimeFormats.class) {
                cachedLocale = locale;
                // These formatters take the pattern from resources but, built without a locale
                // argument, use the default locale.
                timeFormat = new SimpleDateFormat(context.getResources().getString(R.string.date_format));
                timeFormatAlt = new SimpleDateFormat(context.getResources().getString(R.string.date_format_alt));
                new SimpleDateFormat(context.getResources().getString(R.string.date_with_year_format));
            }
        }

        if (relative) {
            // Interval.contains is half-open, so an instant exactly at the next midnight counts as
            // tomorrow, not today.
            if (today.contains(day)) {
                return context.getString(R.string.today);
            } else if (yesterday.contains(day)) {
                return context.getString(R.string.yesterday);
            } else if (tomorrow.contains(day)) {
                return context.getString(R.string.tomorrow);
            }
        }

        // monday tuesday ...
        String tmpRes = "";

        // day of week, 1 = Monday ... 7 = Sunday
        BaseDateTime dayBase = (BaseDateTime) day;
        // Joda days of week run 1 = Monday to 7 = Sunday; any other value throws
        // NotImplementedException. The cast above needs day to be a BaseDateTime.
        if (prefix) {
            int dow = dayBase.getDayOfWeek();
            switch (dow) {
                case 1:
                    tmpRes = context.getString(fullName ? R.string.on_monday : R.string.on_monday_short);
                    break;
                case 2:
                    tmpRes = context.getString(fullName ? R.string.on_tuesday : R.string.on_tuesday_short);
                    break;
                case 3:
                    tmpRes = context.getString(fullName ? R.string.on_wednesday : R.string.on_wednesday_short);
                    break;
                case 4:
                    tmpRes = context.getString(fullName ? R.string.on_thursday : R.string.on_thursday_short);
                    break;
                case 5:
                    tmpRes = context.getString(fullName ? R.string.on_friday : R.string.on_friday_short);
                    break;
                case 6:
                    tmpRes = context.getString(fullName ? R.string.on_saturday : R.string.on_saturday_short);
                    break;
                case 7:
                    tmpRes = context.getString(fullName ? R.string.on_sunday : R.string.on_sunday_short);
                    break;
                default:
                    throw new Exceptions.NotImplementedException();
            }
        } else {
            int dow = dayBase.getDayOfWeek();
            switch (dow) {
                case 1:
                    tmpRes = context.getString(fullName ? R.string.monday : R.string.monday_short);
                    break;
                case 2:
                    tmpRes = context.getString(fullName ? R.string.tuesday : R.string.tuesday_short);
                    break;
                case 3:
                    tmpRes = context.getString(fullName ? R.string.wednesday : R.string.wednesday_short);
                    break;
                case 4:
                    tmpRes = context.getString(fullName ? R.string.thursday : R.string.thursday_short);
                    break;
                case 5:
                    tmpRes = context.getString(fullName ? R.string.friday : R.string.friday_short);
                    break;
                case 6:
                    tmpRes = context.getString(fullName ? R.string.saturday : R.string.saturday_short);
                    break;
                case 7:
                    tmpRes = context.getString(fullName ? R.string.sunday : R.string.sunday_short);
                    break;
                default:
                    throw new Exceptions.NotImplementedException();
            }
        }

        // construct the resulting string with space only in nonempty cases
        StringBuilder result = new StringBuilder().append(
                tmpRes.length() > 0
                        ? tmpRes + " "
                        : ""
        );

        DateFormat sdf = fullName ? timeFormatAlt : timeFormat;

        // Copies the calendar fields of day in its own zone, then builds a java.util.Date at local
        // midnight of that date in the default zone.
        LocalDate jodatime = new LocalDate(day.getYear(), day.getMonthOfYear(), day.getDayOfMonth());
        int day_of_month = jodatime.getDayOfMonth();
        Date resultDate = new Date(jodatime.getYear() - 1900, jodatime.getMonthOfYear() - 1, day_of_month);

        // but there is daylight saving time, so the result date value
        // might need adjusting
        LocalDate calendarResultDate = LocalDate.fromDateFields(resultDate);
        // If the Date constructor landed on an earlier calendar date, walk forward an hour at a
        // time until the date matches, then back one second at a time to the first second of that
        // day.
        if (calendarResultDate.isBefore(jodatime)) {
            // Moves forward one hour at a time, ending only once LocalDate.fromDateFields(resultDate) equals
            // jodatime.
            while (!calendarResultDate.equals(jodatime)) {
                resultDate.setTime(resultDate.getTime() + 60 * 60 * 1000); // add an hour
                calendarResultDate = LocalDate.fromDateFields(resultDate);
            }

            // and finally move it to the start of that day
            while (resultDate.getDate() == day_of_month) {
                resultDate.setTime(resultDate.getTime() - 1000);
            }
            // The loop above stops one second before the day begins; this second puts it back on
            // the day's first second.
            resultDate.setTime(resultDate.getTime() + 1000);
        } else if (calendarResultDate.equals(jodatime)) {
            Date secondGuessAtDate = new Date(resultDate.getTime());
            // Second guess: the same instant moved back by the default zone's DST savings, kept
            // only if it is still on the same day of month. Example: with 3,600,000 ms of savings,
            // 00:00 minus an hour is 23:00 of the day before, so the first guess stays.
            long dstOffset = TimeZone.getDefault().getDSTSavings();
            secondGuessAtDate.setTime(resultDate.getTime() - dstOffset);
            if (secondGuessAtDate.getDate() == day_of_month) {
                // the first guess is false, use the second one
                resultDate = secondGuessAtDate;
            }
        }

        // APPEND DATE POSTFIX
        result.append(sdf.format(resultDate));

        return result.toString();
    }

    /**
     * Formats a time relative to now. Times shortly ahead are given as the remaining minutes or hours, other times as
     * the day followed by the time.
     */
    public static String formatRelativeTime(
            Context context,
            AbstractDateTime when,
            boolean use24,
            Interval forbidCurrentDayInCurrentWeek,
            boolean preserveCurrentDate,
            boolean currentDayStandsAlone,
            boolean reducedRange
    ) {

        // normalize the time
        final DateTime timeAtLatestMinute = new DateTime().withSecondOfMinute(0).withMillisOfSecond(0);
        int lowerLimit = 0;

        // Math.subtractExact throws ArithmeticException on overflow. Minutes are truncated: now
        // 12:00:40 becomes 12:00, and a time of 12:45 gives 45.
        final long diffMinutes = (timeAtLatestMinute == when ? 0 : Math.subtractExact(when.getMillis(), timeAtLatestMinute.getMillis())) / 60000L;
        // Past times, times at or beyond 180 minutes (30 with reducedRange), or
        // preserveCurrentDate switch to the day-and-time form.
        boolean formatWithDayAndTime = diffMinutes < lowerLimit || diffMinutes >= (reducedRange ? 30 : 180) || preserveCurrentDate;

        if (formatWithDayAndTime) {
            boolean isMidnight = isMidnight(when, use24);
            // Uses the short day names, and the relative words only when currentDayStandsAlone is
            // set.
            String dayString = formatRelativeDay(context, when, false, currentDayStandsAlone, isMidnight);
            {
                StringBuilder result = new StringBuilder();

                // A day outside the given interval is shown in red; a null interval never colours
                // it.
                if (forbidCurrentDayInCurrentWeek != null && !forbidCurrentDayInCurrentWeek.contains(when)) {
                    result.append(TrainTextFormatter.fontColorText(
                            context.getResources().getColor(R.color.red_2),
                            dayString
                    ));
                } else {
                    result.append(dayString);
                }
                result.append(" ");
                result.append(formatAtTime(context, when, use24, isMidnight));

                return result.toString();
            }
        }


        // handle diffMinutes == 0
        if (diffMinutes == 0) {
            return context.getString(R.string.now);
        }

        // see whether minutes are ok for simple output
        if (diffMinutes < 60) {
            return context.getString(R.string.in_time) + " " + diffMinutes + " " + context.getString(R.string.minute_abbrev);
        }

        // an hour or more left: whole hours, plus the remaining minutes if any
        long differenceMinutes = diffMinutes % 60;
        String inPrefix = context.getString(R.string.in_time);
        if (differenceMinutes == 0) {
            return inPrefix + " " + (diffMinutes / 60) + " " + context.getString(R.string.hour_abbrev);
        }

        return inPrefix + " " + (diffMinutes / 60) + " " + context.getString(R.string.hour_abbrev) + " " + differenceMinutes + " " + context.getString(R.string.minute_abbrev);
    }

    public static String formatAtTime(Context context, AbstractDateTime when, boolean use24, boolean isMidnight) {
        StringBuilder result = new StringBuilder();
        // these hours always take the long form
        switch (when.getHourOfDay()) {
            // These hours, and midnight in 24-hour mode, take at_time_long; all other hours take
            // at_time_short.
            case 2:
            case 3:
            case 4:
            case 12:
            case 13:
            case 14:
            case 20:
            case 21:
            case 22:
            case 23: {
                result.append(context.getString(R.string.at_time_long));
                break;
            }
            default: {
                if (isMidnight) {
                    result.append(context.getString(R.string.at_time_long));
                } else {
                    result.append(context.getString(R.string.at_time_short));
                }
            }
        }

        // No padding here, so a single-digit hour has no leading figure space.
        result.append(" ").append(formatTime(when, use24, false));

        return result.toString();
    }

    // "24:00" for midnight in 24-hour mode, otherwise "H:mm", optionally padded with a figure space
    public static String formatTime(AbstractDateTime when, boolean use24, boolean pad) {
        if (isMidnight(when, use24)) {
            return "24:00";
        }
        String formatted = when.toString("H:mm");
        // Padding is skipped for midnight because that case returned "24:00" above. Example: 7:05
        // with pad gives the figure space followed by "7:05".
        if (pad && when.getHourOfDay() < 10) {
            return "\u2007" + formatted;
        }
        return formatted;
    }

    /**
     * The date with the seconds and milliseconds set to zero.
     *
     * @param date
     * @return
     */
    public static DateTime truncateSeconds(DateTime date) {
        // A null date gives new DateTime() instead of null. The calendar uses the default zone.
        if (date != null) {
            // Calendar uses the default zone, and the returned DateTime is built in the default
            // zone too.
            Calendar cal = Calendar.getInstance();
            cal.setTime(date.toDate());
            cal.set(Calendar.MILLISECOND, 0);
            cal.set(Calendar.SECOND, 0);
            return new DateTime(cal.getTime());
        } else {
            return new DateTime();
        }
    }

    public static boolean isToday(Date d) {
        return isSameDay(new Date(), d);
    }

    public static boolean isSameDay(Date d1, Date d2) {
        if (d2 != null) {
            // Compares yyyyMMdd strings in the Prague zone. Example: 23:30 UTC on 22.05 in summer
            // is 01:30 on 23.05 in Prague, so it matches 23.05 there.
            SimpleDateFormat parserSDF = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
            parserSDF.setTimeZone(pragueZone);
            return parserSDF.format(d1).equals(parserSDF.format(d2));
        } else {
            return false;
        }
    }

    public static boolean isMidnight(AbstractDateTime time, boolean use24) {
        // Only 24-hour mode treats midnight specially. Minute of day 0 means 00:00, whatever the
        // seconds.
        return use24
                && time.getMinuteOfDay() == 0;
    }

    public static boolean needsPadding(boolean use24, DateTime timeToFormat) {
        // Mirrors the padding rule in formatTime, so callers can size text the way formatTime
        // would pad it.
        return !isMidnight(timeToFormat, use24) && // midnight, handled specially
                timeToFormat.getHourOfDay() < 10; // single-digit hour
    }

    public static void initRanges() {
        final DateMidnight today = new DateMidnight();
        // Rebuilds all three intervals together when the stored today is not equal to the fresh
        // midnight, so they always share one reference day.
        if (!AppUtils.objectsEqual(TimeFormats.today, today)) {
            TimeFormats.today = new Interval(today, today.plusDays(1));
            Chronology chronology = today.getChronology();
            long yesterdayMillis = today.minusDays(1).getMillis();
            // When the millisecond value of the day before equals today's, yesterday becomes a
            // zero-length interval at today; otherwise it starts at that earlier midnight in the
            // same chronology.
            TimeFormats.yesterday = new Interval(yesterdayMillis == today.getMillis() ? today : new DateMidnight(yesterdayMillis, chronology), today);
            TimeFormats.tomorrow = new Interval(today.plusDays(1), today.plusDays(2));
        }
    }

    /**
     * removes spaces before the h, m and km units
     *
     * @param text
     * @return
     */
    public static String shortenSpacedUnits(String text) {
        // Removes the space before any h, m or km that follows it, not only before whole units.
        // Example: "3 h 20 m" becomes "3h 20m", and "5 min" becomes "5min".
        return text
                .replace(" h", "h")
                .replace(" m", "m")
                .replace(" km", "km")
                ;
    }
}
