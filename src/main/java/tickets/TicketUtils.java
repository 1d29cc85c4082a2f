/*
 * Formats ticket validity, countdown, interval and duration texts from Android string and plural
 * resources, and adds a few byte, hashing and asset-copy helpers. Time-relative methods measure
 * against ServerTimeSync.instance's server timestamp rather than the device clock, with
 * secondsUntil as the shared base that checkInCountdown and validityText both call. validityText
 * picks one of three outputs in a fixed order: the check-in countdown if one applies, then a
 * validity-begins warning, then a minutes-and-seconds text. Several results are HTML strings
 * turned into SpannedString by TrainTextFormatter.
 */
package tickets;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.SpannedString;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.style.TrainTextFormatter;

import app.callback.ListUtils;

import app.log.CommonUtils;
import app.log.ServerTimeSync;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import com.google.common.base.Splitter;


import app.ui.TimeFormats;


import org.joda.time.chrono.ISOChronology;
import org.joda.time.ReadableInstant;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Chronology;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.DurationField;

public abstract class TicketUtils {
    /**
     * Thirty-two symbols, the ten digits then A to V, so a symbol's index in the list is its
     * five-bit value.
     */
    public static final List BASE32_ALPHABET = Arrays.asList(new Character[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V'});

    /**
     * Copies an asset to the same relative name under the parent of the app's files directory.
     * Missing parent directories are created, and an existing file is truncated by
     * FileOutputStream. Any failure is reported through CommonUtils rather than thrown, so callers
     * get no signal that the copy failed.
     */
    public static void copyAsset(CustomApplication application, String assetName) {
        AssetManager assets = application.getAssets();
        InputStream input = null;
        FileOutputStream fileOutputStream = null;
        try {
            input = assets.open(assetName);
            String path = application.getFilesDir().getParent() + "/" + assetName;
            File file = new File(path);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            fileOutputStream = new FileOutputStream(path);
            // Streams in 1024-byte chunks until read returns -1, so the asset's size is not
            // limited by this buffer.
            byte[] buffer = new byte[1024];
            while (true) {
                int read = input.read(buffer);
                if (read != -1) {
                    fileOutputStream.write(buffer, 0, read);
                } else {
                    input.close();
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    return;
                }
            }
        } catch (Exception e) {
            CommonUtils.reportError("a", e.toString());
        } finally {
            // Runs after the normal return as well, and closeQuietly absorbs the second close of
            // streams already closed in the loop.
            closeQuietly(input);
            closeQuietly(fileOutputStream);
        }
    }

    /**
     * Null is a no-op and any close failure is swallowed, so cleanup in a finally block cannot
     * mask the original outcome.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns an empty string unless both ends are given. The start always shows full date and
     * time, while the end shows only HH:mm when both fall on the same day, otherwise its full date
     * and time as well.
     */
    public static String formatInterval(DateTime dateTime, DateTime dateTime2) {
        if (dateTime != null && dateTime2 != null) {
            String text = ListUtils.concat(TimeFormats.formatDateTime(new Date(dateTime.getMillis())), " - ");
            if (TimeFormats.isSameDay(new Date(dateTime.getMillis()), new Date(dateTime2.getMillis()))) {
                text = ListUtils.builderOf(text).append(TimeFormats.formatDateWithPattern(new Date(dateTime2.getMillis()), "HH:mm")).toString();
            } else {
                text = ListUtils.builderOf(text).append(TimeFormats.formatDateTime(new Date(dateTime2.getMillis()))).toString();
            }
            return text;
        }
        return "";
    }

    /**
     * Returns null unless the given time is more than 0 and at most 1800 seconds ahead by server
     * time and check-in opens later than now. Example: 20 minutes ahead with leadSeconds 300 gives
     * secondsLeft 900, shown as 15 minutes.
     */
    public static SpannedString checkInCountdown(Context context, DateTime dateTime, int leadSeconds) {
        if (dateTime == null || leadSeconds < 0) {
            return null;
        }
        long secondsUntil = secondsUntil(dateTime);
        if (secondsUntil > 1800 || secondsUntil <= 0) {
            return null;
        }
        // Check-in opens leadSeconds before the given time
        long secondsLeft = leadSeconds < 0 ? Long.MAX_VALUE : (dateTime.getMillis() - ServerTimeSync.instance.getServerTimestamp().getMillis()) / 1000 - leadSeconds;
        // The current time is read again here, so secondsLeft is secondsUntil minus leadSeconds as
        // of this second read.
        if (secondsLeft <= 0) {
            return null;
        }
        // Under a minute shows exact seconds. Otherwise minutes are rounded up, for example 125
        // seconds gives (125 + 59) / 60 = 3 minutes.
        if (secondsLeft < 60) {
            return TrainTextFormatter.htmlToSpanned(context, context.getString(R.string.tickets_check_in_available_in_seconds, Integer.valueOf((int) secondsLeft)));
        }
        return TrainTextFormatter.htmlToSpanned(context, context.getString(R.string.tickets_check_in_available_in, Integer.valueOf((int) ((secondsLeft + 59) / 60))));
    }

    // SHA-256 of the 30-second time step the given seconds fall into
    public static byte[] hashTimeStep(long seconds) {
        byte[] hash;
        // Integer division maps seconds 0 to 29 to step 0 and 30 to 59 to step 1, so callers in
        // the same window get the same hash. The fixed Locale.UK keeps the digits of %d identical
        // on every device. Negative seconds truncate toward zero, so -29 also lands in step 0.
        String format = String.format(Locale.UK, "SALT%dSALT", Long.valueOf(seconds / 30));
        try {
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            instance.reset();
            // SHA-256 yields 32 bytes. The method returns null only when the algorithm is
            // unavailable.
            hash = instance.digest(format.getBytes());
        } catch (NoSuchAlgorithmException e) {
            CommonUtils.reportError("a", e.toString());
            hash = null;
        }
        return hash;
    }

    /**
     * Whole values print without decimals and others with two, both in the default locale, so 3.0
     * gives "3" and 2.5 gives "2.50", with a locale-dependent separator.
     */
    public static String formatFloat(float f) {
        double remainder = f % 1.0;
        return remainder == 0.0 ? String.format(Locale.getDefault(), "%.0f", Float.valueOf(f)) : String.format(Locale.getDefault(), "%.2f", Float.valueOf(f));
    }

    // Pads the number with zeros to a multiple of three digits and joins longer results with dashes
    public static String formatGroupedDigits(int number) {
        int paddedLength;
        StringBuilder sb = new StringBuilder();
        String digits = String.valueOf(number);
        int length = digits.length();
        // Exactly three digits need neither padding nor dashes.
        if (length == 3) {
            return digits;
        }
        if (length > 0) {
            // Rounds the length up to a multiple of three, for example 5 digits become 6.
            paddedLength = ((length + 2) / 3) * 3;
        } else {
            paddedLength = 3;
        }
        while (length < paddedLength) {
            sb.append("0");
            length++;
        }
        sb.append(digits);
        // Uses the unpadded length, so 7 becomes "007" with no dash, while 12345 becomes "012345"
        // and then "012-345".
        if (digits.length() > 3) {
            StringBuilder sb2 = new StringBuilder();
            Splitter splitter = Splitter.fixedLength(3);
            Iterator parts = splitter.split(sb).iterator();
            while (true) {
                Iterator mapper = parts;
                if (!mapper.hasNext()) {
                    break;
                }
                sb2.append((String) mapper.next());
                sb2.append("-");
            }
            // Drops the dash appended after the last group.
            sb2.deleteCharAt(sb2.length() - 1);
            sb = sb2;
        }
        return sb.toString();
    }

    /**
     * The countdown takes precedence. When there is none, a time already past or further away than
     * leadSeconds gives the begins warning. Example: 125 seconds ahead with leadSeconds 300 passes
     * minutes 2 and seconds 5.
     */
    public static SpannedString validityText(Context context, DateTime dateTime, int leadSeconds) {
        SpannedString checkInCountdown = checkInCountdown(context, dateTime, leadSeconds);
        if (checkInCountdown != null) {
            return checkInCountdown;
        }
        long secondsUntil = secondsUntil(dateTime);
        if (secondsUntil <= 0 || secondsUntil > leadSeconds) {
            return validityBeginsWarning(context, new Date(dateTime.getMillis()));
        }
        return TrainTextFormatter.htmlToSpanned(context, formatMinutesSeconds((int) (secondsUntil / 60), context, (int) (secondsUntil % 60)));
    }

    public static String getQuantityText(int pluralsId, Context context, int quantity) {
        // The plural form is chosen by quantity, and the same number is passed as the string
        // format argument.
        return context.getResources().getQuantityString(pluralsId, quantity, String.valueOf(quantity));
    }

    public static String formatMinutesSeconds(int minutes, Context context, int seconds) {
        StringBuilder sb = new StringBuilder();
        // The minutes part is left out when minutes is zero, leaving only the seconds text.
        if (minutes > 0) {
            sb.append(context.getString(R.string.tickets_minutes_remaining, Integer.valueOf(minutes)));
            sb.append(" ");
        }
        // Seconds above 60 are taken as a total and the minutes' share is removed, so minutes 2
        // with seconds 130 shows 10. From validityText, seconds is always below 60 and passes
        // through unchanged.
        return context.getString(R.string.tickets_active_warning_title_hint, sb.append(context.getString(R.string.tickets_seconds_remaining, Integer.valueOf(seconds > 60 ? (int) (seconds - TimeUnit.MINUTES.toSeconds(minutes)) : seconds))).toString());
    }

    // Shows at most two consecutive units, starting with the largest non-zero one
    public static String formatRemaining(Context context, Date from, Date to, boolean bold) {
        StringBuilder sb = new StringBuilder();
        Chronology chronology = ISOChronology.getInstance();
        DateTime dateTime = new DateTime(from, chronology);
        DateTime dateTime2 = new DateTime(to, chronology);
        PeriodType periodType = PeriodType.yearMonthDayTime();
        // Millisecond remainders are dropped because only years to seconds are read below.
        Period period = new Period(dateTime, dateTime2, periodType);
        PeriodType type = period.getPeriodType();
        int years = period.getYears();
        int months = period.getMonths();
        int days = period.getDays();
        int hours = period.getHours();
        int minutes = period.getMinutes();
        int seconds = period.getSeconds();
        boolean boldOpened = false;
        int unitCount = 0;
        // Holds the first reported unit's value, which selects the plural form of the surrounding
        // hint.
        int quantity = 0;
        // Each unit block opens the bold tag only if no earlier unit did, and the method returns
        // once two non-zero units are collected. Zero units are skipped rather than counted, so 1
        // year, 0 months and 3 days gives the year and day texts. Example: 2 days, 5 hours and 10
        // minutes gives bold day and hour texts, with quantity 2.
        if (years > 0) {
            if (bold) {
                sb.append("<b>");
            }
            sb.append(getQuantityText(R.plurals.tickets_years_remaining, context, years));
            quantity = years;
            sb.append(" ");
            boldOpened = true;
            unitCount = 1;
        }
        if (months > 0) {
            if (!boldOpened) {
                if (bold) {
                    sb.append("<b>");
                }
                boldOpened = true;
                quantity = months;
            }
            sb.append(getQuantityText(R.plurals.tickets_months_remaining, context, months));
            sb.append(" ");
            unitCount++;
        }
        if (unitCount == 2) {
            if (bold) {
                sb.append("</b>");
            }
            return context.getResources().getQuantityString(R.plurals.tickets_remaining_hint, quantity, sb.toString().trim());
        }
        if (days > 0) {
            if (!boldOpened) {
                if (bold) {
                    sb.append("<b>");
                }
                boldOpened = true;
                quantity = days;
            }
            sb.append(getQuantityText(R.plurals.tickets_days_remaining, context, days));
            sb.append(" ");
            unitCount++;
        }
        if (unitCount == 2) {
            if (bold) {
                sb.append("</b>");
            }
            return context.getResources().getQuantityString(R.plurals.tickets_remaining_hint, quantity, sb.toString().trim());
        }
        if (hours > 0) {
            if (!boldOpened) {
                if (bold) {
                    sb.append("<b>");
                }
                boldOpened = true;
                quantity = hours;
            }
            sb.append(context.getString(R.string.tickets_hours_remaining, Integer.valueOf(hours)));
            sb.append(" ");
            unitCount++;
        }
        if (unitCount == 2) {
            if (bold) {
                sb.append("</b>");
            }
            return context.getResources().getQuantityString(R.plurals.tickets_remaining_hint, quantity, sb.toString().trim());
        }
        if (minutes > 0) {
            if (!boldOpened) {
                if (bold) {
                    sb.append("<b>");
                }
                boldOpened = true;
                quantity = minutes;
            }
            sb.append(context.getString(R.string.tickets_minutes_remaining, Integer.valueOf(minutes)));
            sb.append(" ");
            unitCount++;
        }
        if (unitCount == 2) {
            if (bold) {
                sb.append("</b>");
            }
            return context.getResources().getQuantityString(R.plurals.tickets_remaining_hint, quantity, sb.toString().trim());
        }
        // A lone hour count with zero minutes is returned without appending the seconds text.
        if (hours > 0 && minutes == 0) {
            if (bold) {
                sb.append("</b>");
            }
            return context.getResources().getQuantityString(R.plurals.tickets_remaining_hint, quantity, sb.toString().trim());
        }
        // Reached with at most one unit collected. Seconds are always appended last, even when
        // zero, which gives a seconds-only text for periods under a minute.
        if (!boldOpened) {
            if (bold) {
                sb.append("<b>");
            }
            quantity = seconds;
        }
        sb.append(context.getString(R.string.tickets_seconds_remaining, Integer.valueOf(seconds)));
        if (bold) {
            sb.append("</b>");
        }
        return context.getResources().getQuantityString(R.plurals.tickets_remaining_hint, quantity, sb.toString().trim());
    }

    /**
     * Minutes take priority over days. Up to 90 minutes shows minutes; above that, truncated hours
     * are shown, so 150 gives 2 hours. When both are null the result is "-".
     */
    public static String formatDuration(Context context, Integer minutes, Integer days) {
        if (minutes != null) {
            return minutes.intValue() <= 90 ? getQuantityText(R.plurals.tickets_minutes_duration, context, minutes) : getQuantityText(R.plurals.tickets_hours_duration, context, minutes.intValue() / 60);
        }
        if (days != null) {
            return getQuantityText(R.plurals.tickets_days_duration, context, days);
        }
        return "-";
    }

    public static int convertHundredsToTens(int i) {
        // Integer division truncates before scaling, so 1234 gives 120 and 99 gives 0.
        return (i / 100) * 10;
    }

    public static String formatHistory(Context context, DateTime from, DateTime to) {
        StringBuilder remaining;
        StringBuilder sb;
        String amount;
        // Empty only when both are null. Otherwise there are three states by server time: not yet
        // valid, valid, or over.
        if (from == null && to == null) {
            return "";
        }
        DateTime serverTimestamp = ServerTimeSync.instance.getServerTimestamp();
        if (serverTimestamp.isBefore(from)) {
            long seconds = (from.getMillis() - serverTimestamp.getMillis()) / 1000;
            // An hour or more ahead shows the start time itself. Between one minute and an hour,
            // minutes are rounded up, so 61 seconds shows 2. Below a minute, exact seconds are
            // shown.
            if (seconds >= 3600) {
                return context.getString(R.string.tickets_history_from_time, TimeFormats.formatTimeWithPattern(from, context.getString(R.string.tickets_active_date_format)));
            }
            if (seconds >= 60) {
                amount = String.valueOf((seconds + 59) / 60);
                sb = new StringBuilder();
                sb.append(context.getString(R.string.tickets_history_minutes));
            } else {
                amount = String.valueOf(seconds);
                sb = new StringBuilder();
                sb.append(context.getString(R.string.tickets_history_seconds));
            }
            return context.getString(R.string.tickets_history_in_time, amount, sb.toString());
        }
        // At exactly from, or at or after to, the validity-over text with the end time is
        // returned.
        if (!serverTimestamp.isAfter(from) || !serverTimestamp.isBefore(to)) {
            return context.getString(R.string.tickets_history_validity_over, TimeFormats.formatTimeWithPattern(to, context.getString(R.string.tickets_active_date_format)));
        }
        Duration duration = new Duration(serverTimestamp, to);
        Period period = new Period(duration, (ReadableInstant) null);
        // Shows two units, the larger taken from whole milliseconds and the smaller from the
        // Period's own field. For example, 1 day and 3 hours left gives the day count followed by
        // 3 and the hours text.
        if (duration.getMillis() / 86400000 > 0) {
            remaining = ListUtils.joinToBuilder(duration.getMillis() / 86400000 + " " + context.getString(R.string.tickets_history_days), " ");
            remaining.append(period.getHours());
            remaining.append(" ");
            remaining.append(context.getString(R.string.tickets_history_hours));
        } else if (duration.getMillis() / 3600000 > 0) {
            remaining = ListUtils.joinToBuilder(period.getHours() + " " + context.getString(R.string.tickets_history_hours), " ");
            remaining.append(period.getMinutes());
            remaining.append(" ");
            remaining.append(context.getString(R.string.tickets_history_minutes));
        } else if (duration.getMillis() / 60000 > 0) {
            remaining = ListUtils.joinToBuilder(period.getMinutes() + " " + context.getString(R.string.tickets_history_minutes), " ");
            remaining.append(period.getSeconds());
            remaining.append(" ");
            remaining.append(context.getString(R.string.tickets_history_seconds));
        } else {
            remaining = new StringBuilder();
            remaining.append(period.getSeconds());
            remaining.append(" ");
            remaining.append(context.getString(R.string.tickets_history_seconds));
        }
        return context.getString(R.string.tickets_history_time_remaining, remaining.toString());
    }

    public static SpannedString validityBeginsWarning(Context context, Date date) {
        // Today shows HH:mm with the hours hint, and any other day uses the resource date format
        // with the day hint.
        boolean isToday = TimeFormats.isToday(date);
        return TrainTextFormatter.htmlToSpanned(context, context.getString(isToday ? R.string.tickets_active_validity_begins_warning_hours_hint : R.string.tickets_active_validity_begins_warning_day_hint, TimeFormats.formatDateWithPattern(date, isToday ? "HH:mm" : context.getString(R.string.tickets_active_date_format))));
    }

    public static long secondsUntil(DateTime dateTime) {
        if (dateTime == null) {
            // A missing time acts as infinitely far away, so callers' upper-bound range checks
            // reject it.
            return Long.MAX_VALUE;
        }
        // Integer division truncates toward zero, so 1.9 seconds ahead gives 1 and 0.5 seconds
        // past gives 0.
        return (dateTime.getMillis() - ServerTimeSync.instance.getServerTimestamp().getMillis()) / 1000;
    }

    // XORs both arrays, repeating the shorter one
    public static byte[] xorBytes(byte[] first, byte[] second) {
        // The result has the longer length. Indexing modulo each length throws ArithmeticException
        // if only one array is empty, and both empty gives an empty result.
        int max = Math.max(first.length, second.length);
        byte[] result = new byte[max];
        for (int i = 0; i < max; i++) {
            result[i] = (byte) (first[i % first.length] ^ second[i % second.length]);
        }
        return result;
    }
}
