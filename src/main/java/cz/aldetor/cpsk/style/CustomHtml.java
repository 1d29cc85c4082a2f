/*
 * Builds and parses the small HTML dialect used for timetable text: string helpers emit markup
 * with font colors and span classes ("ttfont", "rltsz", "size"), and fromHtml turns that markup
 * into an immutable Spanned through CustomTagHandler, which maps those span classes to typeface
 * and size spans. Delay helpers pick a color and text from a delay value (thresholds 5 and 20), a
 * current-info flag and a stronger/lighter flag, and fall back to a connection's delay history
 * when no delay is given. Fixed-code helpers turn codes into timetable-font characters (Cp1250
 * bytes shifted by 0xF000) and join them into markup. The timetable typeface and the max-wait
 * pattern are cached lazily in static fields.
 */
package cz.aldetor.cpsk.style;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;

import androidx.annotation.Keep;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsTrains;
import cz.aldetor.cpsk.lib.base.Exceptions;

import app.container.BaseTaskHost;
import cz.aldetor.cpsk.lib.utils.LogUtils;

import com.google.common.collect.ImmutableList;
import display.DisplayMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;

/**
 * Static helpers only; the class is abstract and no method here uses an instance.
 */
public abstract class CustomHtml {
    public static final String TAG = "CustomHtml";

    /**
     * Loaded on first call to getTimetableTypeface and then shared by every CustomTagHandler and
     * every caller.
     */
    public static Typeface timetableTypeface;

    /**
     * Handles start and end tags for fromHtml: span tags with a class it knows become typeface or
     * size spans, and any other tag, or a span with an unknown class, goes to the wrapped handler
     * when there is one.
     */
    @Keep
    public static class CustomTagHandler implements Html.TagHandler {
        private final Context context;
        /**
         * May be null; then tags this class does not handle are reported as not handled.
         */
        private final Html.TagHandler providedTagHandler;


        public CustomTagHandler(Context context, Html.TagHandler providedTagHandler) {
            this.context = context;
            this.providedTagHandler = providedTagHandler;
        }

        /**
         * Holds one entry per open span tag, null for spans passed on to the wrapped handler, so
         * each end tag pops the entry pushed by its own start tag even when span classes are
         * nested or mixed. An end span tag with no open start makes pop throw.
         */
        private final Stack<SpanMarker> spansStack = new Stack<>();

        /**
         * The popped marker's type decides which end step runs; a null marker means the start tag
         * was delegated, so the end tag is delegated as well.
         */
        @Override
        public boolean handleEndTag(String tag, Editable output, XMLReader xmlReader) {
            if (tag.equalsIgnoreCase("span")) {
                SpanMarker tagSpan = spansStack.pop();
                if (tagSpan instanceof CustomTypefaceSpan) {
                    processTtFontEnd(output);
                    return true;
                }
                if (tagSpan instanceof AbsoluteSizeSpan) {
                    processSizeEnd(output);
                    return true;
                }
                if (tagSpan instanceof RelativeSizeSpan) {
                    processRelativeSizeEnd(output);
                    return true;
                }
                if (tagSpan == null) {
                    return providedTagHandler != null && providedTagHandler.handleEndTag(tag, output, xmlReader);
                }
                // Unexpected span type.
                throw new RuntimeException();
            }
            return providedTagHandler != null && providedTagHandler.handleEndTag(tag, output, xmlReader);
        }

        /**
         * Each recognised class pushes the span it opened; an unknown or missing class pushes null
         * before delegating so that the stack stays paired with the end tags.
         */
        @Override
        public boolean handleStartTag(String tag, Attributes attributes, Editable output, XMLReader xmlReader) {
            if (tag.equalsIgnoreCase("span")) {
                String spanClass = attributes.getValue("", "class");
                if ("ttfont".equalsIgnoreCase(spanClass)) {
                    spansStack.push(processTtFontStart(output));
                    return true;
                }
                if ("size".equalsIgnoreCase(spanClass)) {
                    spansStack.push(processSizeStart(output, attributes));
                    return true;
                }
                if ("rltsz".equalsIgnoreCase(spanClass)) {
                    spansStack.push(processRelativeSizeStart(output, attributes));
                    return true;
                }
                spansStack.push(null);
                return providedTagHandler != null && providedTagHandler.handleStartTag(tag, attributes, output, xmlReader);
            }
            return providedTagHandler != null && providedTagHandler.handleStartTag(tag, attributes, output, xmlReader);
        }

        /**
         * Marks where the ttfont span starts with a zero-length span at the current end of the
         * text; SPAN_MARK_MARK is what getLast later uses to find it as still open.
         */
        private CustomTypefaceSpan processTtFontStart(Editable text) {
            int length = text.length();
            CustomTypefaceSpan span = new CustomTypefaceSpan(getTimetableTypeface(context));
            text.setSpan(span, length, length, Spanned.SPAN_MARK_MARK);
            return span;
        }

        /**
         * Finds the newest still-open typeface span and re-attaches it from its mark to the
         * current end as an exclusive span, so text added later is not covered. A span that
         * encloses no text is dropped, not re-added.
         */
        private void processTtFontEnd(Editable text) {
            int len = text.length();
            Object obj = getLast(text, CustomTypefaceSpan.class);
            int where = text.getSpanStart(obj);

            text.removeSpan(obj);

            // If the start equals the current length the span would be empty, so it stays removed.
            if (where != len) {
                text.setSpan(obj, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        /**
         * The size attribute is read as a whole number; a missing or non-numeric value makes
         * parseInt throw a NumberFormatException.
         */
        private AbsoluteSizeSpan processSizeStart(Editable text, Attributes attributes) {
            int length = text.length();
            AbsoluteSizeSpan span = new AbsoluteSizeSpan(Integer.parseInt(attributes.getValue("", "size")));
            text.setSpan(span, length, length, Spanned.SPAN_MARK_MARK);
            return span;
        }

        /**
         * Same closing steps as processTtFontEnd, applied to the newest open absolute-size span.
         */
        private void processSizeEnd(Editable text) {
            int len = text.length();
            Object obj = getLast(text, AbsoluteSizeSpan.class);
            int where = text.getSpanStart(obj);

            text.removeSpan(obj);

            if (where != len) {
                text.setSpan(obj, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        /**
         * The size attribute is a percentage: size="110" becomes a factor of 110 / 100f = 1.1,
         * which is the value openRelativeSizeTag writes for 1.1f.
         */
        private RelativeSizeSpan processRelativeSizeStart(Editable text, Attributes attributes) {
            int length = text.length();
            RelativeSizeSpan span = new RelativeSizeSpan(Integer.parseInt(attributes.getValue("", "size")) / 100f);
            text.setSpan(span, length, length, Spanned.SPAN_MARK_MARK);
            return span;
        }

        /**
         * Same closing steps as processTtFontEnd, applied to the newest open relative-size span.
         */
        private void processRelativeSizeEnd(Editable text) {
            int len = text.length();
            Object obj = getLast(text, RelativeSizeSpan.class);
            int where = text.getSpanStart(obj);

            text.removeSpan(obj);

            if (where != len) {
                text.setSpan(obj, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        /**
         * Scans the array from getSpans from its end and returns the first span whose flags are
         * still exactly SPAN_MARK_MARK; closed spans were re-set as exclusive, so they are skipped
         * and an inner open span of the same kind is found before an outer one.
         */
        private Object getLast(Editable text, Class<?> kind) {
            /*
             * Returns the last span of the given kind that is still marked as open (SPAN_MARK_MARK).
             */
            Object[] objs = text.getSpans(0, text.length(), kind);

            if (objs.length == 0) {
                return null;
            } else {
                for(int i = objs.length; i > 0; i--) {
                    if(text.getSpanFlags(objs[i-1]) == Spanned.SPAN_MARK_MARK) {
                        return objs[i-1];
                    }
                }
                return null;
            }
        }
    }

    /**
     * Parses with no image getter and no extra tag handler; the span classes are still handled.
     */
    public static Spanned fromHtml(Context context, String source) {
        return fromHtml(context, source, null);
    }

    public static Spanned fromHtml(Context context, String source, Html.ImageGetter imageGetter) {
        return fromHtml(context, source, imageGetter, null);
    }

    /**
     * Line feeds become <BR /> tags before parsing, so "a\nb" yields a line break between a and b;
     * the source must not be null, since indexOf is called on it. The parsed result is copied into
     * a SpannedString, which cannot be edited.
     */
    public static Spanned fromHtml(Context context, String source, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
        String s = (source.indexOf((char)(0xa)) >= 0) ? source.replace("\n", "<BR />") : source;
        return SpannedString.valueOf(Html.fromHtml(s, imageGetter, new CustomTagHandler(context, tagHandler)));
    }

    /**
     * @return HTML string with the contents wrapped in the bold-tag.
     */
    public static String bold(String contents) {
        return "<b>" + contents + "</b>";
    }

    /**
     * @return HTML string with the contents wrapped in a font-color tag, depending on whether it is
     * a platform code or a NAD code.
     */
    public static String colorByPlatform(String contents, boolean isPlatform, boolean isNad) {
        // Platform codes always get green_1; NAD codes get red_1 in daytime and the lighter form
        // of red_1 otherwise. Both read from BaseTaskHost.instance, so that instance must be set
        // before the call.
        if (isPlatform) {
            return wrapInFontColor(contents, BaseTaskHost.instance.context.getResources().getColor(R.color.green_1));
        }
        if (isNad) {
            return wrapInFontColor(contents, BaseTaskHost.instance.isDaytime()
                    ? BaseTaskHost.instance.context.getResources().getColor(R.color.red_1)
                    : CrwsTrains.CrwsTrainInfo.getLighterColor(BaseTaskHost.instance.context.getResources().getColor(R.color.red_1)));
        }
        // Codes that are neither platform nor NAD come back without any color markup.
        return contents;
    }

    /**
     * @param extraDelayInfo If not empty, this string will be used to display the delay.
     * @return Formatted string for the delay - for example '5 min', or empty if there is no delay
     * specified.
     */
    public static String formatMinutesDelay(Context context, int delaySeconds, String extraDelayInfo) {
        // A non-empty extraDelayInfo replaces the number and is always shown in red_1.
        if (TextUtils.isEmpty(extraDelayInfo)) {
            // A negative value means no delay is known and yields an empty string.
            if (delaySeconds < 0) {
                return "";
            }

            String delayStr = String.valueOf(delaySeconds) + " " + context.getString(R.string.minute_abbrev);
            // Up to 5 is green_1, 6 to 19 is orange and 20 or more is red_1; for example 12 gives
            // "12 " plus the minute abbreviation, in orange.
            int color = context.getResources().getColor(
                    delaySeconds <= 5 ? R.color.green_1 : delaySeconds < 20 ? R.color.orange : R.color.red_1);
            return wrapInFontColor(delayStr, color);
        } else {
            return wrapInFontColor(extraDelayInfo, context.getResources().getColor(R.color.red_1));
        }
    }

    /**
     * @return Text message for the specified delay or the extra delay info.
     */
    public static String formatDelayText(Context context, int delaySeconds, String extraDelayInfo, boolean hasDeparted, boolean hasCurrentDelayInfo, boolean useStrongerColors) {

        // Text and color come from three inputs: hasDeparted picks the "expected" wording,
        // otherwise hasCurrentDelayInfo picks current or not-current wording, and
        // useStrongerColors decides whether the color is passed through getLighterColor.
        if (TextUtils.isEmpty(extraDelayInfo)) {
            if (delaySeconds < 0) {
                return "";
            } else if (delaySeconds == 0) {
                // On time is green_1 only with current info; without it the secondary text color
                // is used.
                int color = hasCurrentDelayInfo ? context.getResources().getColor(R.color.green_1) : context.getResources().getColor(R.color.text_secondary_light);
                return wrapInFontColor(
                        context.getString(hasDeparted ?
                                R.string.delay_expected_on_time :
                                hasCurrentDelayInfo ?
                                        R.string.delay_current_on_time :
                                        R.string.delay_not_current_on_time),
                        useStrongerColors ? color : CrwsTrains.CrwsTrainInfo.getLighterColor(color));
            } else {
                // The chosen resource string carries a ^d^ placeholder that the next step fills
                // with the delay number.
                CharSequence delayStr = context.getString(hasDeparted ?
                        R.string.delay_expected :
                        hasCurrentDelayInfo ?
                                R.string.delay_current :
                                R.string.delay_not_current);
                delayStr = delayStr.toString().replace("^d^", String.valueOf(delaySeconds));
                int color;
                // Without current info the delay is shown in the secondary text color, whatever
                // its size; with it the 5/20 thresholds apply, so 7 with current info gives
                // orange.
                if (hasCurrentDelayInfo) {
                    color = context.getResources().getColor(
                            delaySeconds <= 5 ? R.color.green_1 : delaySeconds < 20 ? R.color.orange : R.color.red_1);
                } else {
                    color = context.getResources().getColor(R.color.text_secondary_light);
                }

                return wrapInFontColor(String.valueOf(delayStr), useStrongerColors ? color : CrwsTrains.CrwsTrainInfo.getLighterColor(color));
            }
        } else {
            // Extra delay info is shown as given, in red_1 with current info and in the secondary
            // text color without it.
            int color;
            if (hasCurrentDelayInfo) {
                color = context.getResources().getColor(R.color.red_1);
            } else {
                color = context.getResources().getColor(R.color.text_secondary_light);
            }
            return wrapInFontColor(extraDelayInfo, useStrongerColors ? color : CrwsTrains.CrwsTrainInfo.getLighterColor(color));
        }
    }

    /**
     * Gives the color formatDelayText would use, and when no delay is known (empty extraDelayInfo
     * and a negative delay, which leaves -1) falls back to the connection's delay history.
     */
    public static int getDelayColor(Context context, CrwsConnections.CrwsConnectionTrainInfo connectionInfo, int delaySeconds, String extraDelayInfo, boolean hasCurrentDelayInfo, boolean useStrongerColors) {
        // -1 is the marker for "no color chosen yet" checked below.
        int color = -1;
        if (TextUtils.isEmpty(extraDelayInfo)) {
            if (delaySeconds < 0) {
                color = -1;
            } else if (delaySeconds == 0) {
                color = hasCurrentDelayInfo ? context.getResources().getColor(R.color.green_1) : context.getResources().getColor(R.color.text_secondary_light);
            } else {
                if (hasCurrentDelayInfo) {
                    color = context.getResources().getColor(
                            delaySeconds <= 5 ? R.color.green_1 : delaySeconds < 20 ? R.color.orange : R.color.red_1);
                } else {
                    color = context.getResources().getColor(R.color.text_secondary_light);
                }
            }
        } else {
            if (hasCurrentDelayInfo) {
                color = context.getResources().getColor(R.color.red_1);
            } else {
                color = context.getResources().getColor(R.color.text_secondary_light);
            }
        }

        if (connectionInfo != null && color == -1) {
            // Fall back to the delay from the delay history of the connection.
            int newDelaySeconds = -1;
            // Before departure, the prediction from the departure-side history is used;
            // predictions of 5 or less count as on time, so 4 becomes 0 while 8 stays 8.
            if (!connectionInfo.hasDeparted()
                    && connectionInfo.getFromDelayHistory() != null
                    && connectionInfo.getFromDelayHistory().getPredictionDelay() >= 0) {
                newDelaySeconds = connectionInfo.getFromDelayHistory().getPredictionDelay();
                newDelaySeconds = newDelaySeconds > 5 ? newDelaySeconds : 0;
            }

            // After departure, the arrival-side history is used, and its recorded delay takes
            // priority over its prediction; the prediction is rounded down to 0 at 5 or less as
            // above.
            if (connectionInfo.hasDeparted()) {
                if (connectionInfo.getToDelayHistory() != null) {
                    if (connectionInfo.getToDelayHistory().getDelay() >= 0) {
                        newDelaySeconds = connectionInfo.getToDelayHistory().getDelay();
                    } else if (connectionInfo.getToDelayHistory().getPredictionDelay() >= 0) {
                        newDelaySeconds = connectionInfo.getToDelayHistory().getPredictionDelay();
                        newDelaySeconds = newDelaySeconds > 5 ? newDelaySeconds : 0;
                    }
                }
            }
            // Passing null as extra info makes the 5/20 thresholds apply; if no history value was
            // usable the delay stays -1 and getDelayColorValue returns -1.
            return getDelayColorValue(context, newDelaySeconds, null, hasCurrentDelayInfo, useStrongerColors);
        } else {
            // Without a connection, or once a color was chosen, only the stronger/lighter choice
            // is applied here.
            return useStrongerColors ? color : CrwsTrains.CrwsTrainInfo.getLighterColor(color);
        }
    }

    /**
     * Starts from formatDelayText; when that gives an empty string, which happens for an empty
     * extraDelayInfo with a negative delay, the connection's delay history supplies a message
     * instead.
     */
    public static String getDelayText(Context context, CrwsConnections.CrwsConnectionTrainInfo connectionInfo, int delaySeconds, String extraDelayInfo, boolean hasDeparted, boolean hasCurrentDelayInfo, boolean useStrongerColors) {
        String result = formatDelayText(context, delaySeconds, extraDelayInfo, hasDeparted, hasCurrentDelayInfo, useStrongerColors);
        getDelayColorValue(context, delaySeconds, extraDelayInfo, hasCurrentDelayInfo, useStrongerColors);

        if (connectionInfo != null && result.isEmpty()) {
            // Fall back to the delay from the delay history of the connection.
            int newDelaySeconds = -1;
            String newExtraDelayInfo = null;
            // Before departure the departure-side prediction picks the "future delay" or "future
            // on time" message; a prediction of 3 is rounded to 0 and so reads as on time.
            if (!connectionInfo.hasDeparted()
                    && connectionInfo.getFromDelayHistory() != null
                    && connectionInfo.getFromDelayHistory().getPredictionDelay() >= 0) {
                newDelaySeconds = connectionInfo.getFromDelayHistory().getPredictionDelay();
                newDelaySeconds = newDelaySeconds > 5 ? newDelaySeconds : 0;
                newExtraDelayInfo = context.getString(newDelaySeconds > 0 ?
                        R.string.delay_prediction_future_delay :
                        R.string.delay_prediction_future_on_time);
            }

            // After departure, a recorded arrival delay picks a "past" message with the number
            // filled in; otherwise the arrival prediction, rounded to 0 at 5 or less, picks a
            // "past prediction" message.
            if (connectionInfo.hasDeparted()) {
                if (connectionInfo.getToDelayHistory() != null) {
                    if (connectionInfo.getToDelayHistory().getDelay() >= 0) {
                        newDelaySeconds = connectionInfo.getToDelayHistory().getDelay();
                        newExtraDelayInfo = context.getString(newDelaySeconds > 0 ?
                                R.string.delay_prediction_past_time :
                                R.string.delay_prediction_past_on_time);
                        // Replaces ^d^ with the delay number; strings without the placeholder are
                        // left as they are.
                        newExtraDelayInfo = newExtraDelayInfo.replace("^d^", String.valueOf(newDelaySeconds));
                    } else if (connectionInfo.getToDelayHistory().getPredictionDelay() >= 0) {
                        newDelaySeconds = connectionInfo.getToDelayHistory().getPredictionDelay();
                        newDelaySeconds = newDelaySeconds > 5 ? newDelaySeconds : 0;
                        newExtraDelayInfo = context.getString(newDelaySeconds > 0 ?
                                R.string.delay_prediction_past_prediction_delay :
                                R.string.delay_prediction_past_prediction_on_time);
                    }
                }
            }
            // If no history value was usable the message stays null and the empty result is
            // returned.
            if (newExtraDelayInfo != null && !newExtraDelayInfo.isEmpty()) {
                int color = getDelayColorValue(context, newDelaySeconds, null, hasCurrentDelayInfo, useStrongerColors);
                // With current info the message takes the delay-based color; without it the plain
                // secondary text color is used, not its lighter form.
                result = wrapInFontColor(newExtraDelayInfo, hasCurrentDelayInfo ? color : context.getResources().getColor(R.color.text_secondary_light));
            }
        }
        return result;
    }

    /**
     * Cache filled by getMaxWaitPattern on first use.
     */
    public static Pattern maxWaitPattern;

    /**
     * The pattern is compiled on first use and cached in a static field. It matches a
     * "max ... min" phrase somewhere in the text. Group 1 is the number inside that phrase, so
     * " max. 3 min." yields "3".
     */
    public static Pattern getMaxWaitPattern() {
        // " max. 3 min.", " Max 3 min", " max. 3min.", " max. 3 mins"
        return (maxWaitPattern == null)
                ? (maxWaitPattern = Pattern.compile("(?i)max\\.?\\s*(\\d+)\\s*min\\.?"))
                : maxWaitPattern;
    }

    /**
     * Builds the text for a waiting fixed code: the code in timetable-font characters, a
     * non-breaking space, then a waiting phrase from resources.
     */
    public static String getFixedCodeWaitingText(Context context, CrwsTrains.CrwsFixedCodeInfo fixedCode, DisplayMode detailLevel) {

        LogUtils.debug(TAG, "Waiting fixed code: " + fixedCode);

        String activity = toTtString(fixedCode.getTtText()) + "\u00A0";
        String operation;
        // When the description holds a "max N min" phrase, N is passed to the resource string; for
        // a description containing "max. 3 min." the text uses "3".
        Matcher matcher = getMaxWaitPattern().matcher(fixedCode.getDesc());
        if (matcher.find()) {
            String minutes = matcher.group(1);
            // Only COMMON and DETAILED are accepted here; getFixedCodeText returns before this for
            // NONE, and any other value throws.
            switch (detailLevel) {
                case COMMON:
                    operation = context.getString(R.string.fixed_code_waiting_max, minutes);
                    break;
                case DETAILED:
                    operation = context.getString(R.string.fixed_code_waiting_max_long, minutes);
                    break;
                default: throw new IllegalStateException("Unexpected value: " + detailLevel);
            }
        } else {
            switch (detailLevel) {
                case COMMON:
                    operation = context.getString(R.string.fixed_code_waiting);
                    break;
                case DETAILED:
                    operation = context.getString(R.string.fixed_code_waiting_long);
                    break;
                default: throw new IllegalStateException("Unexpected value: " + detailLevel);
            }
        }
        return activity + operation;
    }

    /**
     * Returns an empty string when there is no code text, the bare timetable-font characters for
     * NONE or for any code other than "A", and the waiting text for "A".
     */
    public static String getFixedCodeText(Context context, CrwsTrains.CrwsFixedCodeInfo fixedCode, DisplayMode detailLevel) {
        if (fixedCode == null || fixedCode.getTtText() == null || fixedCode.getTtText().isEmpty()) {
            return "";
        }
        if (detailLevel == DisplayMode.NONE) {
            return toTtString(fixedCode.getTtText());
        }
        switch (fixedCode.getTtText()) {
            case "A": return getFixedCodeWaitingText(context, fixedCode, detailLevel);
        }
        return toTtString(fixedCode.getTtText());
    }

    /**
     * @param fixedCodes List of fixed codes to transform to HTML string.
     * @return Generated HTML string from the passed fixed codes.
     */
    public static String getFixedCodesHtml(Context context, ImmutableList<CrwsTrains.CrwsFixedCodeInfo> fixedCodes, DisplayMode detailLevel) {
        // An empty list gives an empty string, so callers can test the length to decide whether to
        // add it.
        if (fixedCodes.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        // Tracks which markup is open: 0 for none, 1 for the enlarged ttfont spans, 2 for plain
        // text; switchFontState closes and opens tags only when it changes.
        int fontState = 0;
        Iterator<?> iterator = fixedCodes.iterator();
        while (iterator.hasNext()) {
            CrwsTrains.CrwsFixedCodeInfo fixedCode = (CrwsTrains.CrwsFixedCodeInfo) iterator.next();
            LogUtils.debug(TAG, "Fixed code: " + fixedCode);
            String part = "";
            // Makes sure the builder ends in a space before the next item, then each item with
            // text adds one more space ahead of itself.
            if (sb.length() > 0 && sb.charAt(sb.length()-1) != ' ') { sb.append(' '); }
            if (!TextUtils.isEmpty(fixedCode.getTtText())) {
                if (sb.length() > 0) { sb.append(' '); }
                // Codes with timetable text are written inside the enlarged ttfont spans; codes
                // with only plain text leave those spans.
                fontState = switchFontState(sb, fontState, 1);
                part = getFixedCodeText(context, fixedCode, detailLevel);
            } else if (!TextUtils.isEmpty(fixedCode.getText())) {
                if (sb.length() > 0) { sb.append(' '); }
                fontState = switchFontState(sb, fontState, 2);
                part = fixedCode.getText();
            }
            // Codes with neither kind of text add nothing here.
            if (part.length() > 0) {
                sb.append(colorByPlatform(part, fixedCode.getIsPlatform(), CrwsTrains.CrwsFixedCodeInfo.isNad(fixedCode.getTtText())));
            }
        }
        // Closes any spans still open after the last item, so the result has balanced span tags.
        switchFontState(sb, fontState, 0);

        String result = sb.toString();
        LogUtils.log(TAG, "Result fixed codes html: " + result);
        return result;
    }

    /**
     * @return HTML string with the text outside of the existing tags wrapped in a font-color tag.
     * Existing <font> elements are kept unchanged.
     */
    public static String wrapInFontColor(String html, int color) {
        // Color is written as six hex digits without alpha; for example 0xFF00FF00 gives #00FF00.
        // Text that has no <font tag is wrapped as a whole.
        if (html.indexOf("<font") < 0) {
            // No font color tag is contained in the original string.
            return "<font color=\"" + String.format("#%06X", color & 0xffffff) + "\">" + html + "</font>";
        }

        // Go over contents between HTML tags and wrap them into a <font> tag.
        String startTag = "<font color=\"" + String.format("#%06X", color & 0xffffff) + "\">";

        // Copies the markup while wrapping each run of non-blank text between tags; the remainder
        // after the last tag is always wrapped, even when blank or empty. For example "x <font
        // color=...>y</font> z" becomes the new font around "x ", the old font tag unchanged, and
        // the new font around " z".
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while (true) {
            // Search for some opening or closing HTML tag.
            int nextStartTag = html.indexOf('<', pos);
            if (nextStartTag < 0) {
                // No more tags.
                sb.append(startTag);
                sb.append(html.substring(pos));
                sb.append("</font>");
                break;
            }

            // Wrap only the parts in between the tags, if they contain any non-space characters.
            if (pos < nextStartTag && html.substring(pos, nextStartTag).trim().length() > 0) {
                sb.append(startTag);
                sb.append(html.substring(pos, nextStartTag));
                sb.append("</font>");
            } else {
                sb.append(html.substring(pos, nextStartTag));
            }

            // Process the tag.
            if (html.substring(nextStartTag).startsWith("<font")) {
                // An existing <font> element is copied as it stands up to the first </font> after
                // it; the 7 added below is the length of "</font>".
                pos = html.indexOf("</font>", nextStartTag); // Must be closed by </font>
                if (pos >= 0) {
                    pos += 7; // Move after '</font>'.
                }
            } else {
                // Do not add a <font> tag inside. Go to the end of the html tag.
                pos = html.indexOf('>', nextStartTag);
                if (pos >= 0) {
                    pos += 1; // Just after '>'.
                }
            }
            // With no closing > or </font>, the rest of the input is copied unchanged and the loop
            // ends.
            if (pos < 0) {
                // No end font tag given.
                sb.append(html.substring(nextStartTag));
                break;
            }
            sb.append(html.substring(nextStartTag, pos));
        }
        return sb.toString();
    }

    public static String makeIndent(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(i == length-1 ? ' ' : '\u00a0');
        }
        return sb.toString();
    }

    /**
     * An empty text returns extra_text as it is, without HTML parsing; otherwise extra_text is
     * treated as HTML and the text follows it in the secondary text color.
     */
    public static CharSequence appendText(Context context, String extra_text, String text) {
        if (TextUtils.isEmpty(text)) {
            return extra_text;
        }
        CharSequence result = new StringBuilder(extra_text)
                .append(makeIndent(2))
                .append(" ").append(wrapInFontColor(text, context.getResources().getColor(R.color.text_secondary_light)));
        return fromHtml(context, result.toString());
    }

    /**
     * With both lists empty the stop name comes back as a plain String; otherwise the stop name is
     * parsed as HTML, with the fixed codes after an indent and the NAD codes after a space in the
     * secondary text color.
     */
    public static CharSequence appendFixedCodes(Context context, String stopName, ImmutableList<CrwsTrains.CrwsFixedCodeInfo> fixedCodes, ImmutableList<CrwsTrains.CrwsFixedCodeInfo> nadFixedCodes, DisplayMode detailLevel) {
        if (fixedCodes.isEmpty() && nadFixedCodes.isEmpty()) {
            return stopName;
        }
        String fixedCodesHtml = getFixedCodesHtml(context, fixedCodes, detailLevel);
        String nadFixedCodesHtml = getFixedCodesHtml(context, nadFixedCodes, detailLevel);
        StringBuilder result = new StringBuilder(stopName);
        if (fixedCodesHtml.length() > 0) {
            result.append(makeIndent(2)).append(fixedCodesHtml);
        }
        if (nadFixedCodesHtml.length() > 0) {
            result.append(" ").append(wrapInFontColor(nadFixedCodesHtml, context.getResources().getColor(R.color.text_secondary_light)));
        }
        return fromHtml(context, result.toString());
    }

    /**
     * The whole fixed-code markup is wrapped in the app's fixed-code color, while the font tags
     * added by colorByPlatform keep their own colors, as wrapInFontColor leaves existing <font>
     * elements unchanged.
     */
    public static CharSequence appendColoredFixedCodes(Context context, String extra_text, ImmutableList<CrwsTrains.CrwsFixedCodeInfo> fixedCodes, DisplayMode detailLevel) {
        if (fixedCodes.isEmpty()) {
            return extra_text;
        }
        CharSequence result = new StringBuilder(extra_text)
                .append(makeIndent(2))
                .append(wrapInFontColor(getFixedCodesHtml(context, fixedCodes, detailLevel), context.getResources().getColor(CustomApplication.getFixedCodeColorRes())));
        return fromHtml(context, result.toString());
    }

    /**
     * Same layout as appendFixedCodes without a stop name and without the early return, so two
     * empty lists give the parse of an empty string.
     */
    public static CharSequence getFixedCodesSpanned(Context context, ImmutableList<CrwsTrains.CrwsFixedCodeInfo> fixedCodes, ImmutableList<CrwsTrains.CrwsFixedCodeInfo> nadFixedCodes, DisplayMode detailLevel) {
        String fixedCodesHtml = getFixedCodesHtml(context, fixedCodes, detailLevel);
        String nadFixedCodesHtml = getFixedCodesHtml(context, nadFixedCodes, detailLevel);
        StringBuilder result = new StringBuilder();
        if (fixedCodesHtml.length() > 0) {
            result.append(makeIndent(2)).append(fixedCodesHtml);
        }
        if (nadFixedCodesHtml.length() > 0) {
            result.append(" ").append(wrapInFontColor(nadFixedCodesHtml, context.getResources().getColor(R.color.text_secondary_light)));
        }
        return fromHtml(context, result.toString());
    }

    /**
     * Uses the same color rules as formatDelayText and returns -1 for a negative delay with no
     * extra info; for example 25 with current info gives red_1, and without stronger colors its
     * lighter form.
     */
    public static int getDelayColorValue(Context context, int delaySeconds, String extraDelayInfo, boolean hasCurrentDelayInfo, boolean useStrongerColors) {
        int color;
        if (TextUtils.isEmpty(extraDelayInfo)) {
            if (delaySeconds < 0) {
                return -1;
            } else if (delaySeconds == 0) {
                color = hasCurrentDelayInfo ? context.getResources().getColor(R.color.green_1) : context.getResources().getColor(R.color.text_secondary_light);
            } else {
                if (hasCurrentDelayInfo) {
                    color = context.getResources().getColor(
                            delaySeconds <= 5 ? R.color.green_1 : delaySeconds < 20 ? R.color.orange : R.color.red_1);
                } else {
                    color = context.getResources().getColor(R.color.text_secondary_light);
                }
            }
        } else {
            color = hasCurrentDelayInfo ? context.getResources().getColor(R.color.red_1) : context.getResources().getColor(R.color.text_secondary_light);
        }
        return useStrongerColors ? color : CrwsTrains.CrwsTrainInfo.getLighterColor(color);
    }

    /**
     * The scale is stored as a truncated percentage: 1.1f gives size="110" and 0.855f gives
     * size="85".
     */
    public static String openRelativeSizeTag(float scale) {
        return "<span class=\"rltsz\" size=\"" + ((int)(scale * 100)) + "\">";
    }

    /**
     * The contents must already be in timetable-font characters, as toTtString produces, for the
     * typeface to show the intended glyphs.
     */
    public static String wrapTtFont(String duplex) {
        return "<span class=\"ttfont\">" + duplex + "</span>";
    }

    /**
     * Moves the builder from one markup state to another and returns the new state; the same state
     * adds nothing. Leaving state 1 closes both spans it opened, and entering state 1 opens the
     * 110 percent size span and then the ttfont span; any state other than 0, 1 or 2 throws.
     */
    public static int switchFontState(StringBuilder duplex, int state, int newState) {
        if (state == newState) {
            return state;
        }
        if (state == 1) {
            duplex.append("</span>");
            duplex.append("</span>");
        }
        switch (newState) {
            case 0: break;
            case 1:
                duplex.append(openRelativeSizeTag(1.1f));
                duplex.append("<span class=\"ttfont\">");
                break;
            case 2:
                break;
            default:
                throw new Exceptions.NotImplementedException();
        }
        return newState;
    }

    // Maps a Cp1250 code to the private use area of the timetable font.
    public static char toTtChar(int cp) {
        return (char)(0xf000 + cp);
    }

    public static String toTtString(String s) {
        byte[] bytes = s.getBytes(Charset.forName("Cp1250"));
        StringBuilder sb = new StringBuilder(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            sb.append(toTtChar(bytes[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * Loaded from the app assets on first call; later calls reuse the cached typeface and ignore
     * the context.
     */
    public static Typeface getTimetableTypeface(Context context) {
        if (timetableTypeface == null) {
            timetableTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Timetable.ttf");
        }
        return timetableTypeface;
    }

    /**
     * Reads the whole asset line by line and joins the lines with no separator, using the platform
     * default charset.
     */
    public static String readAssetText(Context context, String filename) {
        StringBuilder buf = new StringBuilder();
        try {
            InputStream is = context.getAssets().open(filename);
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
            in.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf.toString();
    }

    /**
     * Converts plain text to timetable-font characters and wraps it in a ttfont span.
     */
    public static String wrapTtText(String ttText) {
        return wrapTtFont(toTtString(ttText));
    }

    /**
     * Returns glyph code 0xf8 of the timetable font inside a ttfont span.
     */
    public static String getTtSpace() {
        return getTtGlyph(0xf8);
    }

    public static String getTtGlyph(int c) {
        return wrapTtFont(Character.toString(toTtChar(c)));
    }

    /**
     * Directions 1 to 10 map to fixed glyph codes; any other direction maps to 0, which yields an
     * empty string.
     */
    public static String getArrowSymbol(Context context, int arrowDirection) {
        int arrowSymbol =
                arrowDirection == 1 ? 251 :
                        arrowDirection == 2 ? 247 :
                                arrowDirection == 3 ? 252 :
                                        arrowDirection == 4 ? 253 :
                                                arrowDirection == 5 ? 234 :
                                                        arrowDirection == 6 ? 250 :
                                                                arrowDirection == 7 ? 246 :
                                                                        arrowDirection == 8 ? 122 :
                                                                                arrowDirection == 9 ? 249 :
                                                                                        arrowDirection == 10 ? 215 :
                                                                                                0x0;
        return arrowSymbol != 0 ? getTtGlyph(arrowSymbol) : "";
    }
}
