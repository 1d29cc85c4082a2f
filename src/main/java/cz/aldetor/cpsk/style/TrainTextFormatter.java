/*
 * Builds HTML-style markup for train listings, namely fixed-code lists and delay labels with their
 * colors, and turns such markup into Android spanned text. The string producers return markup:
 * fixedCodesText joins codes and uses switchTtSpan to wrap encoded tt text in rltsz and ttfont
 * spans, while applyStatusColor, delayText and fontColorText add font color tags. The append
 * methods join that markup onto a base text and pass it through htmlToSpanned to parseHtml, which
 * runs TagSoup's SAX parser into a SpannableStringBuilder and then adjusts paragraph spans. Delay
 * colors share one scale with limits at 5 and 20 minutes, and delay histories serve as a fallback
 * when no delay is known. Shared static state is the lazily compiled maxWaitPattern, and
 * applyStatusColor reads resources through BaseTaskHost.instance.
 */
package cz.aldetor.cpsk.style;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ParagraphStyle;

import app.container.BaseTaskHost;
import display.DisplayMode;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsTrains;
import cz.aldetor.cpsk.lib.base.Exceptions;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;


public abstract class TrainTextFormatter {

    // ___________________________________________________________________________________________ //

    public static Typeface typeface;

    // ___________________________________________________________________________________________ //

    public static String fixedCodesText(final Context context,
                                        final ImmutableList fixedCodeList,
                                        final DisplayMode displayMode) {
        // An empty list gives an empty string, so callers can test the length before adding a
        // spacer.
        if (fixedCodeList.isEmpty()) {
            return "";
        }
        final StringBuilder text = new StringBuilder();
        // ttMode records the kind of item written last: 0 means none, 1 means an encoded tt item
        // inside the two open spans, and 2 means a plain-text item. switchTtSpan compares it with
        // the next item's mode, so consecutive tt items share one pair of spans. For example, the
        // sequence tt, tt, text opens the spans once and closes them before the text, and the
        // final call finds nothing left to close.
        int ttMode = 0;
        final UnmodifiableListIterator cursor = fixedCodeList.listIterator(0);
        while (cursor.hasNext()) {
            final CrwsTrains.CrwsFixedCodeInfo info = (CrwsTrains.CrwsFixedCodeInfo) cursor.next();
            Objects.toString(info);

            // Separator
            if (text.length() > 0 && text.charAt(text.length() - 1) != ' ') {
                // Adds a space after the previous output unless the builder already ends with one;
                // this runs for every item, including ones that end up adding no code.
                text.append(' ');
            }

            String code = "";

            // ttText takes priority: an item with both ttText and text is rendered from ttText
            // alone, and text is read only when ttText is null or empty.
            if (!TextUtils.isEmpty(info.getTtText())) {
                // Separator
                if (text.length() > 0) {
                    text.append(' ');
                }

                // Text
                switchTtSpan(text, ttMode, 1);
                // Switching to mode 1 opens the size and ttfont spans before this item's code is
                // appended, so the code lands inside them.
                ttMode = 1;
                if (info.getTtText() != null && !info.getTtText().isEmpty()) {

                    // NONE, and any ttText other than "A", give just the encoded text; only "A"
                    // under another mode gains a waiting note.
                    if (displayMode == DisplayMode.NONE) {
                        code = encodeTtFont(info.getTtText());
                    }
                    else if (!info.getTtText().equals("A")) {
                        code = encodeTtFont(info.getTtText());
                    }
                    else {
                        Objects.toString(info);
                        // For "A", the encoded symbol is followed by a no-break space and a
                        // waiting string. Only COMMON and DETAILED are accepted; any other mode
                        // throws IllegalStateException.
                        code = encodeTtFont(info.getTtText()) + "\u00A0";
                        // The pattern is compiled on first use and kept in the static field for
                        // later calls.
                        if (maxWaitPattern == null) {
                            // Matches only if the description contains something like "max. 15
                            // min". Group 1 is the run of digits that follows max, so "Waits
                            // max. 15 min." gives "15".
                            maxWaitPattern = Pattern.compile(
                                    "(?i)max\\.?\\s*(\\d+)\\s*min\\.?");
                        }
                        // find searches the whole description, so the phrase may sit anywhere in
                        // it, and (?i) also accepts forms such as "MAX 20MIN".
                        final Matcher m = TrainTextFormatter.maxWaitPattern.matcher(info.getDesc());
                        if (m.find()) {
                            final String wait = m.group(1);
                            switch (displayMode) {
                                case COMMON:
                                    // The captured digits go into the format string as text,
                                    // without being parsed as a number.
                                    code += context.getString(R.string.fixed_code_waiting_max, wait);
                                    break;
                                case DETAILED:
                                    code += context.getString(R.string.fixed_code_waiting_max_long, wait);
                                    break;
                                default:
                                    throw new IllegalStateException("Unexpected value: " + displayMode);
                            }
                        } else {
                            // When no limit is found, a waiting string without a number is used.
                            switch (displayMode) {
                                case COMMON:
                                    code += context.getString(R.string.fixed_code_waiting);
                                    break;
                                case DETAILED:
                                    code += context.getString(R.string.fixed_code_waiting_long);
                                    break;
                                default:
                                    throw new IllegalStateException("Unexpected value: " + displayMode);
                            }
                        }
                    }
                }
            }
            else if (!TextUtils.isEmpty(info.getText())) {
                // Separator
                if (text.length() > 0) {
                    text.append(' ');
                }

                // Text
                switchTtSpan(text, ttMode,2);
                ttMode = 2;
                // Plain text is used as is, without tt encoding, but is colored by the same rule
                // as tt codes.
                code = info.getText();
            }

            if (code.length() > 0) {
                // The color depends on the platform flag and on isNad of the item's ttText, which
                // is passed even for plain-text items.
                text.append(applyStatusColor(code, info.getIsPlatform(), CrwsTrains.CrwsFixedCodeInfo.isNad(info.getTtText())));
            }
        }
        // Closes the tt spans when the last written item was a tt item, so the markup is balanced
        // before it is returned.
        switchTtSpan(text, ttMode,0);

        return text.toString();
    }

    /**
     * Compiled lazily by fixedCodesText and shared by all calls.
     */
    public static Pattern maxWaitPattern;

    public static void switchTtSpan(final StringBuilder text, final int oldMode,
                                    final int newMode) {
        // Nothing is written while the mode stays the same, which lets adjacent tt items share one
        // pair of spans. Leaving mode 1 closes both spans it opened, and modes 0 and 2 open none.
        // An unknown newMode throws NotImplementedException after any closing tags have already
        // been appended.
        if (oldMode != newMode) {
            if (oldMode == 1) {
                text.append("</span>");
                text.append("</span>");
            }
            switch (newMode) {
                case 0: break;
                case 1:
                    // The spans are opened in this order so that the two closing tags appended
                    // when leaving mode 1 nest correctly.
                    text.append("<span class=\"rltsz\" size=\"110\">");
                    text.append("<span class=\"ttfont\">");
                    break;
                case 2: break;
                default: throw new Exceptions.NotImplementedException();
            }
        }
    }

    public static SpannableStringBuilder parseHtml(String source, HtmlTagHandler tagHandler) {
        // Same as the three-argument form, with a null image getter.
        return parseHtml(source, tagHandler, null);
    }

    /**
     * As parseHtml(source, tagHandler), with img tags drawn from the image getter.
     */
    public static SpannableStringBuilder parseHtml(String source, HtmlTagHandler tagHandler, Html.ImageGetter imageGetter) {
        // TagSoup's parser is given an HTML schema so it accepts loose HTML markup. The checked
        // SAX configuration and parse exceptions are each rethrown unchecked, so callers need no
        // handling.
        final Parser parser = new Parser();
        try {
            parser.setProperty(Parser.schemaProperty, new HTMLSchema());
        } catch (SAXNotRecognizedException e) {
            throw new RuntimeException(e);
        } catch (SAXNotSupportedException e2) {
            throw new RuntimeException(e2);
        }

        final SpannableStringBuilder allText = new SpannableStringBuilder();

        // The handler is given allText, the tag handler, the parser and the image getter before
        // parsing starts, because parse delivers every event within the call.
        HtmlSaxHandler handler = new HtmlSaxHandler();
        handler.spannableStringBuilder = allText;
        handler.tagHandler = tagHandler;
        handler.reader = parser;
        handler.imageGetter = imageGetter;
        parser.setContentHandler(handler);
        try {
            // Parsing runs synchronously inside this call, so allText is complete once it returns.
            parser.parse(new InputSource(new StringReader(source)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (SAXException e2) {
            throw new RuntimeException(e2);
        }

        // Fix flags and range for paragraph-type markup.
        Object[] obj = allText.getSpans(0, allText.length(), ParagraphStyle.class);
        // Each paragraph-style span is set again with SPAN_PARAGRAPH, which Android accepts only
        // when the span starts and ends at paragraph boundaries.
        for (int i = 0; i < obj.length; i++) {
            int start = allText.getSpanStart(obj[i]);
            int end = allText.getSpanEnd(obj[i]);

            // Remove the final newline.
            if (end - 2 >= 0 && allText.charAt(end - 1) == '\n' && allText.charAt(end - 2) == '\n') {
                // Two trailing newlines shrink the span by one. For example, a span over
                // "Line\n\n" at 0..6 becomes 0..5, which still ends right after a newline.
                end--;
            }

            if (end == start) {
                // A span left with zero length is removed instead of being set again.
                allText.removeSpan(obj[i]);
            } else {
                // Calling setSpan on a span that is already attached moves it to the new range
                // with the new flags.
                allText.setSpan(obj[i], start, end, Spanned.SPAN_PARAGRAPH);
            }
        }

        return allText;
    }

    public static SpannedString htmlToSpanned(final Context context, final String text) {
        String finalText = text;

        // The indexOf check only skips an unneeded replace. Either way, every newline is expressed
        // as a break tag before parsing.
        final int newlineIndex = finalText.indexOf('\n');
        if (newlineIndex >= 0) {
            finalText = finalText.replace("\n", "<BR />");
        }

        HtmlTagHandler tagHandler = new CustomHtml.CustomTagHandler(context, null);

        // The mutable builder is copied into an immutable SpannedString for callers.
        return SpannedString.valueOf(parseHtml(finalText, tagHandler));
    }

    /**
     * The text is not escaped, so any markup inside it stays markup.
     */
    public static String bold(final String text) { return "<b>" + text + "</b>"; }

    public static String applyStatusColor(final String text, final boolean isPlatformChange,
                                          final boolean isNad) {
        // A platform change wins over isNad. Resources come from BaseTaskHost.instance rather than
        // a passed context, so that instance must hold a context when this runs.
        if (isPlatformChange) {
            final Resources res = BaseTaskHost.instance.context.getResources();
            return fontColorText(res.getColor(R.color.green_1), text);
        } else if (isNad) {
            final Resources res = BaseTaskHost.instance.context.getResources();
            // In daytime red_1 is used directly; otherwise the color is the lighter variant
            // returned by getLighterColor.
            return fontColorText(BaseTaskHost.instance.isDaytime() ? res.getColor(R.color.red_1) :
                    CrwsTrains.CrwsTrainInfo.getLighterColor(res.getColor(R.color.red_1)), text);
        }
        // When neither flag is set, the text comes back without a font tag.
        return text;
    }

    /**
     * Returns a color int for a delay in minutes, or -1 when no delay is known. A non-empty
     * delayText overrides delay, giving red_1 if exact and the secondary text color otherwise.
     * Otherwise exact delays use one scale: 0 to 5 gives green_1, 6 to 19 orange, and 20 or more
     * red_1. For example, delay 12 with exact true and applyHistory true gives orange. Inexact
     * delays use the secondary color, and applyHistory false passes the result through
     * getLighterColor.
     */
    public static int delayLevelColor(final Context context, final int delay, final String delayText,
                                      final boolean exactDelay, final boolean applyHistory) {
        final int color;
        if (!TextUtils.isEmpty(delayText)) {
            color = exactDelay ? context.getResources().getColor(R.color.red_1) :
                    context.getResources().getColor(R.color.text_secondary_light);
        } else {
            // This returns early, so here -1 never goes through getLighterColor.
            if (delay < 0) return -1;
            if (delay == 0) {
                color = exactDelay ? context.getResources().getColor(R.color.green_1) :
                        context.getResources().getColor(R.color.text_secondary_light);
            } else {
                if (exactDelay) {
                    final int colorTag;
                    if (delay <= 5) colorTag = R.color.green_1;
                    else if (delay < 20) colorTag = R.color.orange;
                    else colorTag = R.color.red_1;
                    color = context.getResources().getColor(colorTag);
                } else {
                    color = context.getResources().getColor(R.color.text_secondary_light);
                }
            }
        }

        return applyHistory ? color : CrwsTrains.CrwsTrainInfo.getLighterColor(color);
    }

    /**
     * Uses the same scale as delayLevelColor, but a negative delay sets -1 and, when a train is
     * given, falls back to that train's delay histories first.
     */
    public static int connectionDelayColor(final Context context, final CrwsConnections.CrwsConnectionTrainInfo train,
                                           final int delay, final String delayText, final boolean exactDelay,
                                           final boolean applyHistory) {
        final int color;
        if (!TextUtils.isEmpty(delayText)) {
            color = exactDelay ? context.getResources().getColor(R.color.red_1) :
                    context.getResources().getColor(R.color.text_secondary_light);
        } else {
            if (delay < 0) {
                color = -1;
            } else if (delay == 0) {
                color = exactDelay ? context.getResources().getColor(R.color.green_1) :
                        context.getResources().getColor(R.color.text_secondary_light);
            } else {
                if (exactDelay) {
                    final int colorTag;
                    if (delay <= 5) colorTag = R.color.green_1;
                    else if (delay < 20) colorTag = R.color.orange;
                    else colorTag = R.color.red_1;
                    color = context.getResources().getColor(colorTag);
                } else {
                    color = context.getResources().getColor(R.color.text_secondary_light);
                }
            }
        }

        // Before departure only the departure history's prediction counts; after departure the
        // destination's recorded delay is preferred over its prediction. Predictions of 5 minutes
        // or less count as 0, while recorded delays are kept as they are. For example, a
        // prediction of 4 becomes 0, which gives green_1 with exactDelay, while 8 stays 8 and
        // gives orange.
        if (train != null && color == -1) {
            int newDelay = -1;

            // Not departed yet: predicted delay from the departure history
            if (!train.hasDeparted()) {
                if (train.getFromDelayHistory() != null) {
                    if (train.getFromDelayHistory().getPredictionDelay() >= 0) {
                        newDelay = train.getFromDelayHistory().getPredictionDelay();
                        newDelay = newDelay <= 5 ? 0 : newDelay;
                    }
                }
            }

            // Already departed: delay from the destination history
            if (train.hasDeparted() && train.getToDelayHistory() != null) {
                if (train.getToDelayHistory().getDelay() >= 0) {
                    newDelay = train.getToDelayHistory().getDelay();
                } else if (train.getToDelayHistory().getPredictionDelay() >= 0) {
                    newDelay = train.getToDelayHistory().getPredictionDelay();
                    newDelay = newDelay <= 5 ? 0 : newDelay;
                }
            }

            // delayText is null here, so only newDelay decides. If no history supplied a value,
            // newDelay stays -1 and the result is -1.
            return TrainTextFormatter.delayLevelColor(context, newDelay, null, exactDelay, applyHistory);
        }

        return applyHistory ? color : CrwsTrains.CrwsTrainInfo.getLighterColor(color);
    }

    /**
     * Builds a colored HTML label for a delay, or an empty string when delay is negative and
     * delayText is empty. A non-empty delayText is shown as given. Otherwise exactDelay is checked
     * first and then predicted to pick the string resource, while the color depends only on
     * predicted. With predicted, 0 to 5 gives green_1, 6 to 19 orange and 20 or more red_1;
     * without it, the secondary color is used.
     */
    public static String delayText(final Context context, final int delay, final String delayText,
                                   final boolean exactDelay, final boolean predicted, final boolean applyHistory) {
        String text = "";

        if(!TextUtils.isEmpty(delayText)) {
            final int color = predicted ? context.getResources().getColor(R.color.red_1) : context.getResources().getColor(R.color.text_secondary_light);
            // When applyHistory is false, each color in this method goes through getLighterColor.
            text = fontColorText(applyHistory ? color : CrwsTrains.CrwsTrainInfo.getLighterColor(color), delayText);
        }
        else if(delay < 0) {
            // Do nothing
        }
        else if(delay == 0) {
            final int color = predicted ? context.getResources().getColor(R.color.green_1) : context.getResources().getColor(R.color.text_secondary_light);
            text = context.getString(exactDelay ? R.string.delay_expected_on_time : predicted ? R.string.delay_current_on_time : R.string.delay_not_current_on_time);
            text = fontColorText(applyHistory ? color : CrwsTrains.CrwsTrainInfo.getLighterColor(color), text);
        }
        else {
            final int color = predicted ?
                    delay <= 5 ? context.getResources().getColor(R.color.green_1) :
                            delay < 20 ? context.getResources().getColor(R.color.orange) :
                                    context.getResources().getColor(R.color.red_1) :
                    context.getResources().getColor(R.color.text_secondary_light);

            // "^d^" in the resource stands for the minutes. For example, delay 25 with predicted
            // true puts 25 into delay_current, or into delay_expected if exactDelay is set, and
            // colors it red_1.
            text = context.getString(exactDelay ? R.string.delay_expected : predicted ? R.string.delay_current : R.string.delay_not_current).replace("^d^", String.valueOf(delay));
            text = fontColorText(applyHistory ? color : CrwsTrains.CrwsTrainInfo.getLighterColor(color), text);
        }

        return text;
    }

    /**
     * Gives the same label as delayText, but when that is empty and a train is given, a sentence
     * based on the train's delay history is used instead.
     */
    public static String delayPredictionText(final Context context, final CrwsConnections.CrwsConnectionTrainInfo train,
                                             final int delay, final String delayText, final boolean exactDelay,
                                             final boolean predicted, final boolean applyHistory) {
        String text = delayText(context, delay, delayText, exactDelay, predicted, applyHistory);
        TrainTextFormatter.delayLevelColor(context, delay, delayText, predicted, applyHistory);

        // Empty text means the delay was negative with no delayText, so the histories are
        // consulted in the same order as in connectionDelayColor.
        if(train != null && text.isEmpty()) {
            String detailText = null;
            int newDelay = -1;

            // Not departed yet: predicted delay from the departure history
            if (!train.hasDeparted()) {
                if (train.getFromDelayHistory() != null) {
                    if (train.getFromDelayHistory().getPredictionDelay() >= 0) {
                        newDelay = train.getFromDelayHistory().getPredictionDelay();
                        newDelay = newDelay <= 5 ? 0 : newDelay;

                        // The future strings carry no number; the resource is picked only by
                        // whether the rounded prediction is above 0.
                        detailText = context.getString(newDelay > 0 ? R.string.delay_prediction_future_delay : R.string.delay_prediction_future_on_time);
                    }
                }
            }

            // Already departed: delay from the destination history
            if (train.hasDeparted() && train.getToDelayHistory() != null) {
                if (train.getToDelayHistory().getDelay() >= 0) {
                    newDelay = train.getToDelayHistory().getDelay();
                    // Recorded delays are not rounded, and their sentence receives the minutes
                    // through ^d^.
                    detailText = context.getString(newDelay > 0 ? R.string.delay_prediction_past_time : R.string.delay_prediction_past_on_time);
                    detailText = detailText.replace("^d^", String.valueOf(newDelay));
                } else if (train.getToDelayHistory().getPredictionDelay() >= 0) {
                    newDelay = train.getToDelayHistory().getPredictionDelay();
                    // This is the same 5-minute rule as for the departure prediction, with 5 or
                    // less becoming 0, written the other way round.
                    newDelay = newDelay > 5 ? newDelay : 0;
                    detailText = context.getString(newDelay > 0 ? R.string.delay_prediction_past_prediction_delay : R.string.delay_prediction_past_prediction_on_time);
                }
            }

            // detailText stays null when no history value applies, and then the empty text is
            // returned.
            if (detailText != null && !detailText.isEmpty()) {
                // predicted is passed as exactDelay, so the scale colors apply only to predicted
                // values. The non-predicted case uses the secondary color directly, without
                // getLighterColor.
                final int predictionColor = TrainTextFormatter.delayLevelColor(context, newDelay, null, predicted, applyHistory);
                text = fontColorText(predicted ? predictionColor : context.getResources().getColor(R.color.text_secondary_light), detailText);
            }
        }

        return text;
    }

    /**
     * Encodes the text as Cp1250 bytes shifted into the Unicode private use area at 0xF000.
     */
    public static String encodeTtFont(final String text) {
        // Characters that Cp1250 cannot encode become its replacement byte, and each byte then
        // becomes exactly one character.
        final byte[] b = text.getBytes(Charset.forName("Cp1250"));

        final StringBuilder encText = new StringBuilder(b.length);

        for (int i = 0; i < b.length; i++) {
            // Masking with 0xff treats the byte as unsigned 0 to 255, so the result stays within
            // U+F000 to U+F0FF. For example, "A" is byte 0x41 and becomes U+F041, and a byte read
            // as -2 becomes 0xFE and then U+F0FE.
            encText.append((char)((b[i] & 0xff) + 0xf000));
        }

        return encText.toString();
    }

    public static String ttFontSpan(final int ttCode) {
        // Uses the same 0xF000 offset as encodeTtFont, so a ttCode from 0 to 255 lands in the same
        // range, wrapped in a ttfont span.
        return "<span class=\"ttfont\">" + ((char)(ttCode + 0xf000)) + "</span>";
    }

    public static String spacer() {
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            // The result is a no-break space followed by an ordinary space.
            content.append(i == 1 ? ' ' : '\u00A0');
        }

        return content.toString();
    }

    public static String ttSymbol(final int text) {
        int ttCode = 0;
        // The values 1 to 10 map to fixed codes. Any other value leaves ttCode at 0, which means
        // none and gives an empty string.
        switch (text) {
            case 1: ttCode = 0xfb; break;
            case 2: ttCode = 0xf7; break;
            case 3: ttCode = 0xfc; break;
            case 4: ttCode = 0xfd; break;
            case 5: ttCode = 0xea; break;
            case 6: ttCode = 0xfa; break;
            case 7: ttCode = 0xf6; break;
            case 8: ttCode = 0x7a; break;
            case 9: ttCode = 0xf9; break;
            case 10: ttCode = 0xd7; break;
        }

        if (ttCode != 0) {
            return ttFontSpan(ttCode);
        } else {
            return "";
        }
    }

    public static String fontColorText(final int color, final String text) {
        final int fontTagIndex = text.indexOf("<font");
        // Text without existing font tags is wrapped whole in a single font element.
        if (fontTagIndex < 0) {
            // Only the low 24 bits are written, as six hex digits, so alpha is dropped; for
            // example, 0xFF00FF00 becomes #00FF00.
            return "<font color=\"" + "#" + String.format("%06X", color & 0xffffff) + "\">" + text + "</font>";
        } else {
            // Text with existing font tags is walked tag by tag so those tags keep their own
            // colors. Non-blank runs between tags get the new color, while whitespace-only runs
            // and other tags are copied unchanged. For example, in a<font color="#FF0000">b</font>
            // c, the a and " c" take the new color while b stays red.
            final String startingTag = "<font color=\"" + "#" + String.format("%06X", color & 0xffffff) + "\">";
            int start = 0;

            StringBuilder replacement = new StringBuilder();

            int openingTagIndex = 0;
            int closingTagIndex = 0;

            while ((openingTagIndex = text.indexOf('<', start)) >= 0) {
                // Copy text between previous tag and opening tag
                if (start < openingTagIndex) {
                    if (text.substring(start, openingTagIndex).trim().length() > 0) {
                        replacement.append(startingTag);
                        replacement.append(text.substring(start, openingTagIndex));
                        replacement.append("</font>");
                    } else {
                        replacement.append(text.substring(start, openingTagIndex));
                    }
                } else {
                    replacement.append(text.substring(start, openingTagIndex));
                }

                // A font element is copied whole up to the first </font> after it, with 7 added to
                // include that closing tag, so the text inside it is not recolored.
                if (text.substring(openingTagIndex).startsWith("<font")) {
                    closingTagIndex = text.indexOf("</font>", openingTagIndex);
                    if (closingTagIndex >= 0) {
                        closingTagIndex += 7;
                    }
                } else {
                    // Any other tag is copied up to and including its '>'.
                    closingTagIndex = text.indexOf('>', openingTagIndex);
                    if (closingTagIndex >= 0) {
                        closingTagIndex += 1;
                    }
                }

                if (closingTagIndex >= 0) {
                    replacement.append(text.substring(openingTagIndex, closingTagIndex));
                    start = closingTagIndex;
                } else {
                    // For an unterminated tag, the rest is copied as is and returned, which skips
                    // the trailing wrap.
                    replacement.append(text.substring(openingTagIndex));
                    return replacement.toString();
                }
            }

            // Text after the last tag
            replacement.append(startingTag);
            replacement.append(text.substring(start));
            replacement.append("</font>");

            return replacement.toString();
        }
    }

    /**
     * A null or empty append returns text unchanged, with its spans. Otherwise the result is
     * parsed as HTML, so markup in text takes effect, and any spans on text are lost in the
     * StringBuilder copy.
     */
    public static CharSequence appendText(final Context context, final CharSequence text, final String append) {
        if (TextUtils.isEmpty(append)) {
            return text;
        }
        else {
            final StringBuilder content = new StringBuilder(text);
            content.append(TrainTextFormatter.spacer());
            content.append(" ");
            content.append(TrainTextFormatter.fontColorText(
                    context.getResources().getColor(R.color.text_secondary_light), append));

            return TrainTextFormatter.htmlToSpanned(context, content.toString());
        }
    }

    /**
     * Returns the plain text when both lists are empty. Otherwise the own codes follow a spacer in
     * their status colors, and the codes from fixedCodeFromList follow one space in the secondary
     * color; fontColorText leaves their status colors and tt spans intact.
     */
    public static CharSequence appendFixedCodes(final Context context, final String text,
                                                final ImmutableList fixedCodeList,
                                                final ImmutableList fixedCodeFromList,
                                                final DisplayMode displayMode) {
        if (fixedCodeList.isEmpty() && fixedCodeFromList.isEmpty()) {
            return text;
        } else {
            final String fixedCodesText = TrainTextFormatter.fixedCodesText(context, fixedCodeList, displayMode);
            final String fixedCodesFromText = TrainTextFormatter.fixedCodesText(context, fixedCodeFromList, displayMode);

            final StringBuilder content = new StringBuilder(text);
            if (fixedCodesText.length() > 0) {
                content.append(TrainTextFormatter.spacer());
                content.append(fixedCodesText);
            }
            if (fixedCodesFromText.length() > 0) {
                content.append(" ");
                content.append(TrainTextFormatter.fontColorText(
                        context.getResources().getColor(R.color.text_secondary_light), fixedCodesFromText));
            }

            return TrainTextFormatter.htmlToSpanned(context, content.toString());
        }
    }

    /**
     * Works like appendFixedCodes for a single list. It tints the codes with the color resource id
     * returned by CustomApplication.getTextPrimaryColor, and codes already colored by
     * applyStatusColor keep their color.
     */
    public static CharSequence appendFixedCodesColored(final Context context, final String text,
                                                final ImmutableList fixedCodeList,
                                                final DisplayMode displayMode) {
        if (fixedCodeList.isEmpty()) {
            return text;
        } else {
            final StringBuilder content = new StringBuilder(text);
            content.append(TrainTextFormatter.spacer());
            final String fixedCodesText = TrainTextFormatter.fixedCodesText(context, fixedCodeList, displayMode);
            content.append(TrainTextFormatter.fontColorText(
                    context.getResources().getColor(CustomApplication.getTextPrimaryColor()), fixedCodesText));

            return TrainTextFormatter.htmlToSpanned(context, content.toString());
        }
    }
}
