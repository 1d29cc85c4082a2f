/*
 * Small standalone helpers used across the app: clamping and range building, hash-set sizing,
 * null-tolerant JSON lookups, a flag test on route info, and a text scanner that turns phone
 * numbers, e-mail addresses and web addresses in a note into a click target. The functions share
 * no state and can be called in any order, and only applyLinks touches a view.
 */
@file:JvmName("CommonHelpers")

package app.ranges2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Patterns
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import cz.aldetor.cpsk.activity.ButtonClickListener
import cz.aldetor.cpsk.activity.base.BaseActivity
import cz.aldetor.cpsk.crws.CrwsTrains.CrwsTrainRouteInfo
import cz.aldetor.cpsk.view.DetailNote
import display.DisplayUtils
import app.log.CommonUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.regex.Pattern

const val COMMON_HELPERS_ID = 0

/**
 * Creates a channel for the given capacity; special negative values and [Int.MAX_VALUE]
 * select the kind of channel.
 */
fun createChannel(
    capacity: Int,
    onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND,
): Channel<Any?> = Channel(capacity, onBufferOverflow)

/**
 * Clamps value into the closed range, so coerceIn(15, 0, 10) returns 10 and coerceIn(-3, 0, 10)
 * returns 0; an inverted range such as minimum 5, maximum 2 throws before any comparison.
 */
fun coerceIn(value: Long, minimumValue: Long, maximumValue: Long): Long {
    if (minimumValue > maximumValue) {
        throw IllegalArgumentException(
            "Cannot coerce value to an empty range: maximum " + maximumValue +
                " is less than minimum " + minimumValue + "."
        )
    }
    if (value < minimumValue) {
        return minimumValue
    }
    if (value > maximumValue) {
        return maximumValue
    }
    return value
}

/**
 * Makes the note clickable when its text contains phone numbers, e-mail addresses or web links.
 */
fun applyLinks(activity: BaseActivity, context: Context, note: DetailNote) {
    val textValue = note.textValue
    val phonePattern = Pattern.compile("((?:(?:(?:\\(\\+[0-9]+\\))|(?:\\+[0-9]+))[- \\/]*)?(?:\\([0-9]+\\)[- \\/]*)?(?:\\+?[0-9]+[- \\/\\.]+)*[0-9]+)")
    val emailPattern = Patterns.EMAIL_ADDRESS
    val urlPattern = Pattern.compile("[-a-zA-Z0-9:%._\\+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9:%_\\+.~#?&//=]*)")
    // Collecting into a set means an address found twice yields a single entry.
    val uris = HashSet<Uri>()

    val phoneMatcher = phonePattern.matcher(textValue)
    while (phoneMatcher.find()) {
        // A match counts only if it is at least nine characters long with separators included;
        // spaces, slashes, dashes and dots are then stripped, so "123 456 789" becomes
        // tel:123456789.
        if (phoneMatcher.group(0).length >= 9) {
            val uri = Uri.parse(
                "tel:" + phoneMatcher.group(0).replace(" ", "").replace("/", "").replace("-", "").replace(".", "")
            )
            // The dial entry is kept only when some installed activity can handle the dial action.
            if (Intent("android.intent.action.DIAL").resolveActivity(context.packageManager) != null) {
                uris.add(uri)
            }
        }
    }

    val emailMatcher = emailPattern.matcher(textValue)
    while (emailMatcher.find()) {
        uris.add(Uri.parse("mailto:" + emailMatcher.group(0)))
    }

    val urlMatcher = urlPattern.matcher(textValue)
    while (urlMatcher.find()) {
        var url = urlMatcher.group(0)
        // The position of this match in the text is used for the '@' check.
        val index = urlMatcher.start()
        // Skip the domain part of an e-mail address.
        if (index != 0 && textValue.substring(index - 1, index) == "@") {
            continue
        }
        if (!urlMatcher.group(0).startsWith("http")) {
            url = "http://" + urlMatcher.group(0)
        }
        uris.add(Uri.parse(url))
    }

    // Only when at least one link was found does the note become clickable.
    if (uris.isNotEmpty()) {
        note.isClickable = true
        note.isFocusable = true
        DisplayUtils.setSelectableBackground(note)
        note.setOnClickListener(ButtonClickListener(uris, activity, context, 7))
    }
}

/**
 * Summing makes the result independent of iteration order; null elements add nothing, and the sum
 * wraps on overflow.
 */
fun Set<*>.hashCodeOfSet(): Int {
    var result = 0
    forEach { element ->
        element?.hashCode()?.let { result += it }
    }
    return result
}

/**
 * Bit 0x80 alone gives true for any direction. With direction true, the bits also need 0x800 set
 * and 0x400 clear. With direction false, 0x400 must be set. A null direction relies on 0x80 alone.
 */
fun hasRouteFlag(info: CrwsTrainRouteInfo, direction: Boolean?): Boolean {
    return (info.flags and 0x80) != 0 ||
        direction != null && direction && (info.flags and 0x800) != 0 && (info.flags and 0x400) == 0 ||
        direction != null && !direction && (info.flags and 0x400) != 0
}

fun <E> newHashSetWithExpectedSize(expectedSize: Int): HashSet<E> {
    // Sizes the table so that expectedSize entries fit under a 0.75 load factor, so 12 gives 12 /
    // 0.75 + 1 = 17. Sizes below 3 use size + 1, and sizes of 2^30 or more use Int.MAX_VALUE.
    val capacity = if (expectedSize < 3) {
        CommonUtils.checkNonNegative(expectedSize, "expectedSize")
        expectedSize + 1
    } else if (expectedSize < 1073741824) {
        (expectedSize / 0.75f + 1.0f).toInt()
    } else {
        Int.MAX_VALUE
    }
    return HashSet(capacity)
}

fun optJSONArrayOrEmpty(key: String, json: JSONObject): JSONArray {
    return json.optJSONArray(key) ?: JSONArray()
}

fun optJSONObjectOrEmpty(key: String, json: JSONObject): JSONObject {
    return json.optJSONObject(key) ?: JSONObject()
}

fun optStringOrEmpty(key: String, json: JSONObject): String {
    // Missing keys and explicit JSON nulls both give an empty string; other values go through
    // optString.
    if (json.isNull(key)) {
        return ""
    }
    return json.optString(key)
}

/**
 * Keeps the receiver's bounds and direction, so (1..10).withStep(3) yields 1, 4, 7 and 10.
 */
fun IntRange.withStep(step: Int): IntProgression {
    require(step > 0) { "Step must be positive, was: $step." }
    return IntProgression.fromClosedRange(
        first,
        last,
        if (this.step > 0) step else -step,
    )
}

fun Int.rangeTo(end: Int): IntRange {
    // Treats end as exclusive, so 3.rangeTo(6) gives 3..5. Int.MIN_VALUE is handled first because
    // end - 1 would wrap around.
    return if (end <= Int.MIN_VALUE) {
        IntRange.EMPTY
    } else {
        this..end - 1
    }
}
