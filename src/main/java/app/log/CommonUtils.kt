/*
 * Provides static helpers for Material icon buttons inside a TextInputLayout, okio stream
 * wrapping, argument checks, logging, motion easing from theme attributes, HTTP method tests,
 * cookie-style date parsing and ticket message formatting. The only shared state is the volatile
 * errorReporter, which logError and the two report helpers read once per call and which stays
 * optional. Date parsing splits the input with findTokenEnd and tries the four date patterns on
 * each token. Easing resolution relies on isFunctionCall to recognise the string form and on
 * parseControlPoint to check bezier values. The enclosing abstract class is a Joda converter base
 * with fixed default results.
 */
package app.log

import android.animation.TimeInterpolator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.PathInterpolator
import android.widget.ImageView
import androidx.core.graphics.PathParser
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.resources.MaterialAttributes
import com.google.common.collect.ImmutableList
import com.google.android.material.textfield.TextInputLayout
import cz.aldetor.cpsk.R
import cz.aldetor.cpsk.common.CrashReporter
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionTrainInfo
import cz.aldetor.cpsk.db.CommonDb.Ticket
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersPartsInfo
import okio.BufferedSink
import okio.BufferedSource
import okio.Sink
import okio.Source
import okio.buffer
import okio.source
import org.joda.time.Chronology
import org.joda.time.DateTimeZone
import org.joda.time.PeriodType
import org.joda.time.chrono.ISOChronology
import org.joda.time.convert.AbstractConverter
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.Arrays
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import org.joda.time.Duration

/**
 * Abstract Joda converter whose instance methods return fixed defaults; subclasses still supply
 * the supported type that toString prints.
 */
abstract class CommonUtils : AbstractConverter() {

    // Selects the toString() format.
    @JvmField
    val kind: Int = 9

    companion object {
        /**
         * A null reporter turns reporting off. Each helper reads the field once through let, so
         * clearing it from another thread between the check and the call cannot cause a null call.
         */
        @JvmField
        @Volatile
        var errorReporter: CrashReporter? = null

        /**
         * Only updates flags from the listeners present; it does not attach either listener. Focus
         * and accessibility importance follow whichever listener exists, while clickable and
         * pressable need a click listener and long-clickable needs a non-null long-click listener.
         */
        @JvmStatic
        fun applyClickAndLongClickState(
            checkableImageButton: CheckableImageButton,
            onLongClickListener: View.OnLongClickListener?,
        ) {
            val hasOnClickListeners = checkableImageButton.hasOnClickListeners()
            val hasOnLongClickListeners = onLongClickListener != null
            val shouldBeLongClickable = hasOnClickListeners || hasOnLongClickListeners
            checkableImageButton.isFocusable = shouldBeLongClickable
            checkableImageButton.isClickable = hasOnClickListeners
            checkableImageButton.setPressable(hasOnClickListeners)
            checkableImageButton.isLongClickable = hasOnLongClickListeners
            checkableImageButton.importantForAccessibility =
                if (shouldBeLongClickable) View.IMPORTANT_FOR_ACCESSIBILITY_YES else View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        /**
         * These wrappers adapt java.io and okio types; toCompatSink and toCompatSource add okio
         * buffering on top.
         */
        @JvmStatic
        fun InputStream.wrapSource(): Source = source()

        /**
         * Tints the button's icon, resolving a stateful tint list against the layout's and the
         * button's drawable states together. A non-stateful or null list is applied as is, and the
         * mode is set only when given.
         */
        @JvmStatic
        fun applyIconTint(
            tl: TextInputLayout,
            button: CheckableImageButton,
            iconTintList: ColorStateList?,
            iconTintMode: PorterDuff.Mode?,
        ) {
            var icon = button.drawable
            if (icon != null) {
                // Wrapping and mutating gives this icon its own tint state, so the tint does not
                // spread to other users of the same drawable.
                icon = DrawableCompat.wrap(icon!!).mutate()
                if (iconTintList != null && iconTintList.isStateful) {
                    val tlState = tl.drawableState
                    val btnState = button.drawableState
                    // The merged array holds the layout's states first and then the button's. For
                    // example, a focused layout with a checked button gives both states, and
                    // getColorForState picks the colour matching that union, or the default colour
                    // if none matches.
                    val mergedState = Arrays.copyOf(tlState, tlState.size + btnState.size)
                    System.arraycopy(btnState, 0, mergedState, tlState.size, btnState.size)
                    val color = iconTintList.getColorForState(
                        mergedState,
                        iconTintList.defaultColor
                    )
                    // The resolved colour is frozen into a single-colour list, so the icon keeps
                    // it whatever state the button alone later reports.
                    icon.setTintList(ColorStateList.valueOf(color))
                } else {
                    icon.setTintList(iconTintList)
                }
                if (iconTintMode != null) {
                    icon.setTintMode(iconTintMode)
                }
            }
            // The drawable is replaced only when wrapping produced a different object, which
            // avoids resetting the same drawable.
            if (button.drawable !== icon) {
                button.setImageDrawable(icon)
            }
        }

        @JvmStatic
        fun Sink.toCompatSink(): BufferedSink = buffer()

        @JvmStatic
        fun Source.toCompatSource(): BufferedSource = buffer()

        /**
         * The key is checked first, so a null key with value "v" yields "null key in entry:
         * null=v", and key "a" with a null value yields "null value in entry: a=null".
         */
        @JvmStatic
        fun requireNonNullEntry(key: Any?, value: Any?) {
            if (key == null) {
                throw NullPointerException("null key in entry: null=${value.toString()}")
            }
            if (value == null) {
                throw NullPointerException("null value in entry: ${key.toString()}=null")
            }
        }

        /**
         * Zero passes. A negative value throws IllegalArgumentException naming the argument, for
         * example "count cannot be negative but was: -1".
         */
        @JvmStatic
        fun checkNonNegative(value: Int, name: String) {
            require(value >= 0) { "$name cannot be negative but was: $value" }
        }

        /**
         * Value 4 and any value outside 0–6 fall back to CENTER; for example 5 maps to
         * CENTER_CROP.
         */
        @JvmStatic
        fun toScaleType(value: Int): ImageView.ScaleType {
            return when (value) {
                0 -> ImageView.ScaleType.FIT_XY
                1 -> ImageView.ScaleType.FIT_START
                2 -> ImageView.ScaleType.FIT_CENTER
                3 -> ImageView.ScaleType.FIT_END
                5 -> ImageView.ScaleType.CENTER_CROP
                6 -> ImageView.ScaleType.CENTER_INSIDE
                else -> ImageView.ScaleType.CENTER
            }
        }

        /**
         * Scans input from start up to limit and returns the first index whose delimiter status
         * equals matchTokens, or limit if none does. With false it finds where the next token
         * starts, and with true it finds where the current token ends.
         */
        @JvmStatic
        fun findTokenEnd(input: String, start: Int, limit: Int, matchTokens: Boolean): Int {
            var i = start
            while (i < limit) {
                val c = input[i]
                // A delimiter is a tab or a printable ASCII character other than a digit, a letter
                // or a colon. Other control characters and anything from DEL up count as token
                // characters.
                val isToken = (c >= ' ' || c == '\t') && c < '\u007f' && !('0' <= c && c < ':') &&
                        !('a' <= c && c < '{') && !('A' <= c && c < '[') && c != ':'
                if (isToken == matchTokens) return i
                i++
            }
            return limit
        }

        // Date tokens of a cookie-style date: "09:30:00", "6", "Jun", "1994".
        private val TIME_PATTERN: Pattern = Pattern.compile("(\\d{1,2}):(\\d{1,2}):(\\d{1,2})[^\\d]*")
        private val DAY_OF_MONTH_PATTERN: Pattern = Pattern.compile("(\\d{1,2})[^\\d]*")
        private val MONTH_PATTERN: Pattern = Pattern.compile("(?i)(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec).*")
        /**
         * Accepts two to four digits, so both "94" and "1994" match; the century is added later.
         */
        private val YEAR_PATTERN: Pattern = Pattern.compile("(\\d{2,4})[^\\d]*")

        @JvmStatic
        fun log(tag: String, msg: String) {
            Log.d(tag, msg)
        }

        @JvmStatic
        fun logWarning(tag: String, msg: String) {
            Log.w(tag, msg)
        }

        // Logged errors also go to the error reporter, with the tag as the category.
        @JvmStatic
        fun logError(tag: String, msg: String, tr: Throwable?) {
            Log.e(tag, msg, tr)
            reportErrorWithCause(tag, msg, tr)
        }

        /**
         * Behaves exactly like logError.
         */
        @JvmStatic
        fun logException(tag: String, msg: String, tr: Throwable?) {
            logError(tag, msg, tr)
        }

        /**
         * Does nothing when no reporter is set. Reporter failures are logged as a warning and
         * never reach the caller; reportErrorWithCause behaves the same but passes the throwable
         * on.
         */
        @JvmStatic
        fun reportError(category: String, msg: String) {
            errorReporter?.let {
                try {
                    it.reportNonFatal(category, msg, null)
                } catch (t: Throwable) {
                    Log.w(CommonUtils::class.java.simpleName, "Error reporter failed", t)
                }
            }
        }

        @JvmStatic
        fun reportErrorWithCause(category: String, msg: String, tr: Throwable?) {
            errorReporter?.let {
                try {
                    it.reportNonFatal(category, msg, tr)
                } catch (t: Throwable) {
                    Log.w(CommonUtils::class.java.simpleName, "Error reporter failed", t)
                }
            }
        }

        /**
         * A non-numeric entry throws NumberFormatException from toFloat. Both ends are allowed, so
         * "0" and "1" pass while "1.5" throws.
         */
        @JvmStatic
        fun parseControlPoint(i: Int, path: Array<String>): Float {
            val point = path[i].toFloat()
            if (point < 0 || point > 1) {
                throw IllegalArgumentException(
                    "Motion easing control point value must be between 0 and 1; instead got: " + point
                )
            }
            return point
        }

        /**
         * Tickets are checked before parcels. The first part whose flags have bit 0 clear decides
         * the result: its errInfo if that is non-empty, otherwise the generic cannot-sell string.
         * If no part qualifies, including when both lists are empty, the generic string is
         * returned.
         */
        @JvmStatic
        fun getSellErrorMessage(
            context: Context,
            tickets: ImmutableList<EswsBasketOffersPartsInfo>,
            parcels: ImmutableList<EswsBasketOffersPartsInfo>,
        ): String {
            val actions: ArrayList<EswsBasketOffersPartsInfo> = ArrayList(tickets)
            actions.addAll(parcels)
            val defaultError = context.getString(R.string.tickets_error_dialog_cant_sell)

            for (action in actions) {
                if ((action.flags and 1) == 0) {
                    var errorMessage: String = action.errInfo
                    if (errorMessage.isEmpty())
                        errorMessage = context.getString(R.string.tickets_error_dialog_cant_sell)

                    return if (errorMessage?.isNotEmpty() == true)
                        if (action.errInfo.isEmpty())
                            context.getString(R.string.tickets_error_dialog_cant_sell)
                        else
                            action.errInfo
                    else
                        defaultError
                }
            }
            return defaultError
        }

        /**
         * The comparison is case-sensitive, so "post" is not counted.
         */
        @JvmStatic
        fun isBodyMethod(method: String) = method == "POST" || method == "PATCH" || method == "PUT" || method == "DELETE" || method == "MOVE"

        /**
         * For example, "path(M 0,0 L 1,1)" matches the name "path", and so does "path()". No check
         * is made inside the parentheses.
         */
        @JvmStatic
        fun isFunctionCall(input: String, expectedName: String): Boolean {
            val hasName = input.startsWith("$expectedName(")
            val hasClosing = input.endsWith(")")
            return hasName && hasClosing
        }

        // Replaces each "[..T:i,j]" or "[..B:i,j]" placeholder with the "from-to" station names of the listed trains.
        @JvmStatic
        fun formatTicketInfo(msg: String, ticket: Ticket): String {
            var ret = ""
            var remaining = msg
            // Removing every '[' and comparing lengths counts the placeholders; "a[T:0]b[B:1]"
            // gives 2 iterations.
            val numofItems = remaining.replace("[", "")
            val len = remaining.length - numofItems.length
            for (i in 0 until len) {
                // Each pass takes the first '[' and first ']' of what remains. Every '[' needs a
                // later ']', or substring throws.
                val start = remaining.indexOf("[")
                val end = remaining.indexOf("]")
                ret = ret + remaining.substring(0, start)
                val content = remaining.substring(start + 1, end)
                val colon = content.indexOf(":")
                // The selector is the single character just before the colon, so "xT:0" and "T:0"
                // both select T. A colon at position 0 makes substring throw.
                val extract = content.substring(colon - 1, colon)
                // Trailing empty items are dropped, so "0,1," yields the indexes 0 and 1.
                val indexes = content.substring(colon + 1).split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()


                if (extract.equals("T")) {
                    // A missing outbound connection leaves an empty list, so any index then throws
                    // IndexOutOfBoundsException.
                    var listTrains: List<CrwsConnectionTrainInfo> = ImmutableList.of<CrwsConnectionTrainInfo>()
                    if (ticket.outboundConnection != null)
                        listTrains = ticket.outboundConnection.trains

                    for ((j, index) in indexes.withIndex()) {
                        if (j != 0)
                            ret = ret + ", "
                        // Each index picks a train, whose from and to positions pick stops on its
                        // route. Two indexes render as "A-B, C-D".
                        val trainInfo = listTrains[Integer.valueOf(index)]
                        val from = trainInfo.trainData.route[trainInfo.from].station.name
                        val to = trainInfo.trainData.route[trainInfo.to].station.name
                        ret =
                            ret + from + "-" + to
                    }
                } else if (extract.equals("B")) {
                    var listTrains: List<CrwsConnectionTrainInfo> = ImmutableList.of<CrwsConnectionTrainInfo>()
                    if (ticket.returnConnection != null)
                        listTrains = ticket.returnConnection.trains
                    for ((j, index) in indexes.withIndex()) {
                        if (j != 0)
                            ret = ret + ", "

                        val trainInfo = listTrains[Integer.valueOf(index)]
                        val from = trainInfo.trainData.route[trainInfo.from].station.name
                        val to = trainInfo.trainData.route[trainInfo.to].station.name
                        ret =
                            ret + from + "-" + to
                    }
                }
                // A selector other than T or B drops the placeholder without adding any text.
                remaining = remaining.substring(end + 1)
            }
            // Text after the last placeholder is appended unchanged.
            return ret + remaining
        }

        // Parses a cookie-style date from input[0, limit) into UTC millis.
        @JvmStatic
        fun parseDateToMillis(limit: Int, input: String): Long {
            // -1 marks a field not yet found, so the first token that matches a pattern claims
            // that field and later matches are ignored.
            var year = -1
            var month = -1
            var day = -1
            var hour = -1
            var minute = -1
            var second = -1
            var matcher = TIME_PATTERN.matcher(input)

            // pos is the start of a token and end is its end, so the region covers exactly one
            // token. The next search starts at end + 1, skipping the delimiter that ended it.
            var pos = findTokenEnd(input, 0, limit, false)
            while (pos < limit) {
                val end = findTokenEnd(input, pos + 1, limit, true)
                matcher.region(pos, end)
                // Patterns are tried in the order time, day, month, year. A one- or two-digit
                // token therefore fills the day before the year, so in "6 Jun 94" 6 is the day and
                // 94 is the year.
                if (hour == -1 && matcher.usePattern(TIME_PATTERN).matches()) {
                    hour = matcher.group(1).toInt()
                    minute = matcher.group(2).toInt()
                    second = matcher.group(3).toInt()
                } else if (day == -1 && matcher.usePattern(DAY_OF_MONTH_PATTERN).matches()) {
                    day = matcher.group(1).toInt()
                } else if (month == -1 && matcher.usePattern(MONTH_PATTERN).matches()) {
                    val monthString = matcher.group(1).lowercase(Locale.US)
                    // The month is the match's offset in the pattern text divided by 4: "jan" sits
                    // at offset 5 giving 1, and "jun" at 25 giving 6, so months come out 1-based.
                    month = MONTH_PATTERN.pattern().indexOf(monthString) / 4
                } else if (year == -1 && matcher.usePattern(YEAR_PATTERN).matches()) {
                    year = matcher.group(1).toInt()
                }
                pos = findTokenEnd(input, end + 1, limit, false)
            }
            // Two-digit years are windowed: 70–99 become 1970–1999 and 0–69 become 2000–2069. For
            // example, "94" gives 1994 and "05" gives 2005.
            if (70 <= year && year < 100) {
                year += 1900
            }
            if (0 <= year && year < 70) {
                year += 2000
            }
            // Any field still at -1, or out of range, fails here with IllegalArgumentException.
            require(year >= 1601)
            require(month != -1)
            require(day in 1..31)
            require(hour in 0..23)
            require(minute in 0..59)
            require(second in 0..59)

            val calendar = GregorianCalendar(TimeZone.getTimeZone("GMT"))
            // Non-lenient mode makes getTimeInMillis throw for a day that the month lacks, such as
            // 31 in a 30-day month, instead of rolling over.
            calendar.setLenient(false)
            calendar.set(Calendar.YEAR, year)
            // Calendar months are 0-based, so the 1-based month is shifted down by one.
            calendar.set(Calendar.MONTH, month - 1)
            calendar.set(Calendar.DAY_OF_MONTH, day)
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, minute)
            calendar.set(Calendar.SECOND, second)
            calendar.set(Calendar.MILLISECOND, 0)
            return calendar.getTimeInMillis()
        }

        /**
         * Case-sensitive: anything but exact "GET" or "HEAD", including "get", counts.
         */
        @JvmStatic
        fun isWriteMethod(method: String) = method != "GET" && method != "HEAD"

        /**
         * Unlike applyIconTint, acts only for a stateful tint list and a present icon. It always
         * installs the newly wrapped drawable and leaves the tint mode alone.
         */
        @JvmStatic
        fun applyIconTintIfStateful(
            tl: TextInputLayout, button: CheckableImageButton, iconTintList: ColorStateList?,
        ) {
            val icon = button.drawable
            if (button.drawable != null && iconTintList != null && iconTintList.isStateful) {
                val tlState = tl.drawableState
                val btnState = button.drawableState
                val mergedState = Arrays.copyOf(tlState, tlState.size + btnState.size)
                System.arraycopy(btnState, 0, mergedState, tlState.size, btnState.size)
                val mergedAlpha = iconTintList.getColorForState(
                    mergedState,
                    iconTintList.getDefaultColor()
                )
                val newIcon = DrawableCompat.wrap(icon).mutate()
                newIcon.setTintList(ColorStateList.valueOf(mergedAlpha))
                button.setImageDrawable(newIcon)
            }
        }

        /**
         * Returns the theme's value only when the attribute resolves to a decimal integer;
         * otherwise, including when it is unresolved, attrValue is returned.
         */
        @JvmStatic
        fun resolveIntAttr(attr: Int, context: Context, attrValue: Int): Int {
            val outValue = MaterialAttributes.resolve(context, attr)
            return if (outValue != null && outValue.type == TypedValue.TYPE_INT_DEC)
                outValue.data
            else
                attrValue
        }

        /**
         * Returns the default when the theme lacks the attribute, and throws for any resolved
         * value that is not a string. Strings of the form cubic-bezier(...) or path(...) are built
         * into PathInterpolator instances; any other string is loaded as an interpolator resource
         * through the resolved resourceId.
         */
        @JvmStatic
        fun resolveMotionEasing(
            context: Context,
            attrResId: Int,
            defaultEasingInterpolator: TimeInterpolator?,
        ): TimeInterpolator? {
            val easingResId = TypedValue()

            // Passing true follows references, so an @interpolator reference arrives here as a
            // string value that carries its resourceId.
            val attrResolved = context.getTheme().resolveAttribute(attrResId, easingResId, true)

            if (!attrResolved) {
                return defaultEasingInterpolator
            }

            val type = easingResId.type

            if (type != TypedValue.TYPE_STRING) {
                throw IllegalArgumentException(
                    "Motion easing theme attribute must be an @interpolator resource for "
                            + "?attr/motionEasing*Interpolator attributes or a string for "
                            + "?attr/motionEasing* attributes."
                )
            }
            val easingString = easingResId.string.toString()
            if (isFunctionCall(easingString, "cubic-bezier") || isFunctionCall(
                    easingString,
                    "path"
                )
            ) {
                if (isFunctionCall(easingString, "cubic-bezier")) {
                    // For "cubic-bezier(0.4,0,0.2,1)" this strips the name, the '(' and the final
                    // ')', leaving "0.4,0,0.2,1" with four parts.
                    val stringPath =
                        easingString.substring("cubic-bezier".length + 1, easingString.length - 1)
                    val parts = stringPath.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (parts.size != 4) {
                        throw IllegalArgumentException(
                            "Motion easing theme attribute must have 4 control points if using "
                                    + "bezier curve format; instead got: "
                                    + parts.size
                        )
                    }
                    val x1 = parseControlPoint(0, parts)
                    val y1 = parseControlPoint(1, parts)
                    val x2 = parseControlPoint(2, parts)
                    val y2 = parseControlPoint(3, parts)
                    return PathInterpolator(x1, y1, x2, y2)
                } else if (isFunctionCall(easingString, "path")) {
                    val parts =
                        easingString.substring("path".length + 1, easingString.length - 1)
                    // The text between the parentheses must be valid SVG path data for PathParser.
                    val path = PathParser.createPathFromPathData(parts)
                    return PathInterpolator(path)
                } else {
                    throw IllegalArgumentException("Invalid motion easing type: $easingString")
                }
            } else {
                return AnimationUtils.loadInterpolator(context, easingResId.resourceId)
            }
        }
    }

    /**
     * Ignores both arguments and returns the current wall-clock time in milliseconds.
     */
    open fun a(obj: Any?, base: Chronology?): Long = System.currentTimeMillis()

    /**
     * Always returns the ISO chronology, and e returns it for the given zone.
     */
    open fun c(obj: Any?): Chronology = ISOChronology.getInstance()

    open fun d(input: Duration?): PeriodType = PeriodType.standard()

    open fun e(obj: Any?, param: DateTimeZone?): Chronology = ISOChronology.getInstance(param)

    /**
     * For kind 9 the output is "Converter[" plus the supported type's name, or "null", and "]".
     * For example, a String converter prints "Converter[java.lang.String]".
     */
    override fun toString(): String = when (kind) {
        9 -> buildString {
            append("Converter[")
            append(supportedType?.name ?: "null")
            append("]")
        }
        else -> super.toString()
    }
}
