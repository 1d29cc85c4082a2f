/*
 * Collects small helpers used across the app: map builders that return an empty, singleton or
 * insertion-ordered map depending on size, Parcel and hex encoding routines, price and restriction
 * text built from string resources, and styled or normalized text. The map builders share
 * mapCapacity to presize their backing tables. Text builders read strings through the passed
 * Context, so that Context's resources must hold the referenced ids. The functions keep no state
 * of their own, and Java callers see them as static methods of AppUtils.
 */
@file:JvmName("AppUtils")

package app.util3

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import cz.aldetor.cpsk.R
import com.google.common.collect.ImmutableList
import cz.aldetor.cpsk.crws.CrwsRestrictions.CrwsRestriction
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo
import util.LanguageCodeUtil
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.NoSuchElementException

/**
 * Returns the shared empty map for no pairs and an immutable singleton for one pair. With
 * duplicate keys the later value wins and the key keeps its first position, e.g.
 * [(a,1),(b,2),(a,3)] gives {a=3, b=2}.
 */
fun pairsToMap(pairs: ArrayList<Pair<*, *>>): Map<Any?, Any?> {
    return when (pairs.size) {
        0 -> {
            emptyMap<Any?, Any?>()
        }

        1 -> {
            val singletonPair = pairs[ZERO]
            singletonMapOf(singletonPair)
        }

        else -> {
            val capacity: Int = mapCapacity(pairs.size)
            val container = LinkedHashMap<Any?, Any?>(capacity)
            for (pair in pairs) {
                container[pair.first] = pair.second
            }
            container
        }
    }
}

const val ZERO = 0

/**
 * Copies the map using the same size split as pairsToMap: an empty map, an immutable singleton
 * from the sole entry, or a mutable LinkedHashMap copy that keeps iteration order.
 */
fun Map<Any?, Any?>.copyToMap(): Map<Any?, Any?> {
    return when (this.size) {
        0 -> {
            val emptyMap = emptyMap<Any?, Any?>()
            emptyMap
        }

        1 -> {
            val entry = entries.iterator().next()
            java.util.Collections.singletonMap(
                entry.key,
                entry.value,
            )
        }

        else -> {
            this.toLinkedHashMap()
        }
    }
}

fun Map<Any?, Any?>.toLinkedHashMap(): LinkedHashMap<Any?, Any?> =
    LinkedHashMap(this)

/**
 * Writes a length-prefixed list: -1 marks a null list, otherwise the size is written, then each
 * element through writeTypedObject, which also records null elements. A reader must consume that
 * int before the elements.
 */
fun <T : Parcelable?> Parcel.writeTypedList(list: MutableList<T?>?) {
    if (list == null) {
        writeInt(-1)
        return
    }

    val size = list.size
    writeInt(size)

    for (index in 0 until size) {
        val item: Parcelable? = list.get(index)
        writeTypedObject(item, 0)
    }
}

/**
 * Throws IllegalArgumentException naming the index and the character found when it is not a
 * hyphen. An index outside the string fails earlier, on the character lookup.
 */
fun requireHyphenAt(index: Int, string: String) {
    require(string[index] == '-') { "Expected '-' (hyphen) at index $index, but was '${string[index]}'" }
}

/**
 * The journey id becomes the desc query parameter of a fixed custom-scheme URI, and
 * appendQueryParameter percent-encodes it.
 */
fun buildJourneyUri(journeyId: String?): Uri {
    return Uri.parse("exampleapp://journey").buildUpon()
        .appendQueryParameter("desc", journeyId)
        .build()
}

// A ticket stays active until the expiry of its integrated-system info has passed.
fun isTicketActive(ticket: EswsBasketTicketsInfo?): Boolean = !app.ui.AppUtils.isExpired(ticket)

/**
 * Null equals only null; otherwise the result comes from a's equals.
 */
fun objectsEqual(a: Any?, b: Any?): Boolean {
    return if (a == null) b == null else a == b
}

/**
 * Like objectsEqual but case-insensitive, so "Praha" matches "PRAHA" while null matches only null.
 */
fun equalsIgnoreCaseSafe(a: String?, b: String?): Boolean {
    return if (a == null) b == null else a.equals(b, true)
}

/**
 * Writes bytes of value as lowercase hex, two chars per byte, into border from startIndex, walking
 * from byte 7 - step (byte 7 is the most significant) down to byte 8 - bytesDiff. With step 0 and
 * bytesDiff 8 all 16 chars are written. With step 0 and bytesDiff 1 only the top byte is written,
 * e.g. 0x1F00000000000000 writes '1','f'. Nothing is written when 8 - bytesDiff exceeds 7 - step.
 */
fun encodeLongBytes(value: Long, border: ByteArray, startIndex: Int, step: Int, bytesDiff: Int) {
    var index = 7 - step
    val lastIndex = 8 - bytesDiff
    var position = startIndex

    if (lastIndex <= index) {
        while (true) {
            // Shifting right by index * 8 bits brings the chosen byte to the low end before
            // masking.
            val byteIndex = ((value shr (index shl 3)) and 0xFF).toInt()
            // The high nibble's char goes into the upper 8 bits and the low nibble's into the
            // lower 8, so the next two stores emit them in that order.
            val data = ("0123456789abcdef"[byteIndex shr 4].code shl 8) or "0123456789abcdef"[byteIndex and 15].code
            border[position++] = (data shr 8).toByte()
            border[position++] = data.toByte()
            if (index == lastIndex) return
            --index
        }
    }
}

// OkHttp parses the "type/subtype; name=value" form and rejects a malformed one with
// IllegalArgumentException.
fun String.parseMediaType(): MediaType = toMediaType()

/**
 * Fills transfer_cca_beginning when departure is true, else transfer_cca_end, with nImportant and
 * the place name. It then bolds the first spot where that name appears in the formatted text.
 */
fun buildTransferCcaText(
    context: Context,
    departure: Boolean,
    nImportant: Int,
    ccaName: String,
): SpannableString {
    // Names with the #loc: prefix are shown as the my_location string instead.
    val adjustedCcaName = if (ccaName.startsWith("#loc:")) {
        context.resources.getString(R.string.my_location)
    } else {
        ccaName
    }

    val finalText = if (departure) {
        context.getString(R.string.transfer_cca_beginning, nImportant, adjustedCcaName)
    } else {
        context.getString(R.string.transfer_cca_end, nImportant, adjustedCcaName)
    }

    val spannableText = SpannableString(finalText)
    val boldStartIndex = finalText.indexOf(adjustedCcaName)
    val boldEndIndex = boldStartIndex + adjustedCcaName.length

    spannableText.setSpan(StyleSpan(Typeface.BOLD), boldStartIndex, boldEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return spannableText
}


/**
 * priceCzk is in hundredths, so 123456 gives kc 1234 and hal 56. When noSpace is true and kc has
 * over three digits, thousands are split by spaces ("1 234"). A positive hal fills the
 * price_format template: the first ^d^ gets kc, later ^d^ get hal padded to two digits (5 ->
 * "05"), and ^s^ gets the currency name. Otherwise the result is kc, a space and the currency
 * name.
 */
fun formatPrice(
    priceCzk: Int,
    currencyType: Int,
    deviceLocale: Int,
    context: Context,
    noSpace: Boolean,
): String {
    val kc = priceCzk / 100
    val hal = priceCzk % 100

    var kcString = kc.toString()
    if (kcString.length > 3 && noSpace) {
        kcString = String.format(Locale.US, "%,d", kc).replace(",", " ")
    }

    return if (hal > 0) {
        context.resources.getString(R.string.price_format)
            .replaceFirst("\\^d\\^".toRegex(), kcString)
            .replace("^d^", "${if (hal < 10) "0" else ""}$hal")
            .replace("^s^", getCurrencyName(currencyType, context, deviceLocale))
    } else {
        "$kcString ${getCurrencyName(currencyType, context, deviceLocale)}"
    }
}

/**
 * Passes deviceLocale -1 and noSpace false, so kc is never space-grouped.
 */
fun formatPriceDefault(priceCzk: Int, context: Context, currencyType: Int): String {
    return formatPrice(priceCzk, currencyType, -1, context, false)
}

/**
 * Type 0 picks price_currency_kc when deviceLocale maps to language code "cs" and
 * price_currency_czk otherwise. Type 1 gives price_currency_eur, and any other type yields the
 * literal "none".
 */
fun getCurrencyName(currencyType: Int, context: Context, deviceLocale: Int): String {
    return when (currencyType) {
        0 -> {
            if ("cs" == LanguageCodeUtil.getLanguageCode(deviceLocale)) {
                context.getString(R.string.price_currency_kc)
            } else {
                context.getString(R.string.price_currency_czk)
            }
        }
        1 -> context.getString(R.string.price_currency_eur)
        else -> "none"
    }
}

fun underlineText(text: String): SpannableString {
    val underlinedText = SpannableString(text)
    // The span covers the whole text, from 0 to its length.
    underlinedText.setSpan(UnderlineSpan(), 0, underlinedText.length, 0)
    return underlinedText
}


/**
 * Null or empty gives "". Otherwise only the first char is uppercased by the default locale's
 * rules and the rest is kept, so "brno" becomes "Brno".
 */
fun String?.capitalize(): String {
    return when {
        TextUtils.isEmpty(this) -> ""
        else -> if (this!!.length == 1) {
            this.uppercase(Locale.getDefault())
        } else {
            this.substring(0, 1).uppercase(Locale.getDefault()) + this.substring(1)
        }
    }
}

/**
 * Lists exception sections on one line and exclusion sections on the next, keeping only the first
 * restriction per section in each group, in input order. For example, exceptions in A, B, A give
 * the plural exception label followed by "A, B". One section uses the singular label, the newline
 * appears only when both groups have entries, and no restrictions give "".
 */
fun buildRestrictionsText(context: Context, restrictions: ImmutableList<CrwsRestriction>): String {
    // Separate restrictions into exceptions and exclusions, one per section
    val exceptions = mutableListOf<CrwsRestriction>()
    // Seen sections are tracked per group, so one section can appear both as an exception and as
    // an exclusion.
    val exceptedSections = HashSet<String>()
    val exclusions = mutableListOf<CrwsRestriction>()
    val excludedSections = HashSet<String>()

    for (restriction in restrictions) {
        if (restriction.isException) {
            if (!exceptedSections.contains(restriction.section)) {
                exceptedSections.add(restriction.section)
                exceptions.add(restriction)
            }
        } else {
            if (!excludedSections.contains(restriction.section)) {
                excludedSections.add(restriction.section)
                exclusions.add(restriction)
            }
        }
    }

    // Build the restriction text
    val result = StringBuilder()


    // Add exceptions text
    if (exceptions.size > 1) {
        result.append(context.getString(R.string.train_restrictions_exception_in_section_plural))
        result.append(" ")
        for (i in exceptions.indices) {
            if (i > 0) {
                result.append(", ")
            }
            result.append(exceptions[i].section)
        }
    } else if (exceptions.size == 1) {
        result.append(context.getString(R.string.train_restrictions_exception_in_section))
        result.append(" ")
        result.append(exceptions[0].section)
    }

    // Add exclusions text
    if (exclusions.size > 0) {
        if (result.isNotEmpty()) {
            result.append('\n')
        }

        if (exclusions.size > 1) {
            result.append(context.getString(R.string.train_restrictions_exclusion_in_section_plural))
            result.append(" ")
            for (i in exclusions.indices) {
                if (i > 0) {
                    result.append(", ")
                }
                result.append(exclusions[i].section)
            }
        } else if (exclusions.size == 1) {
            result.append(context.getString(R.string.train_restrictions_exclusion_in_section))
            result.append(" ")
            result.append(exclusions[0].section)
        }
    }


    return result.toString()
}

/**
 * Same rules as String?.capitalize, taking the string as a parameter instead of a receiver.
 */
fun capitalizeFirstLetter(input: String?): String {
    return when {
        TextUtils.isEmpty(input) -> ""
        else -> if (input!!.length == 1) {
            input.uppercase(Locale.getDefault())
        } else {
            input.substring(0, 1).uppercase(Locale.getDefault()) + input.substring(1)
        }
    }
}

/**
 * A stored null is returned as null, while an absent key throws NoSuchElementException.
 * containsKey is consulted only when the lookup gives null.
 */
fun getOrThrow(key: Any?, map: Map<Any?, Any?>): Any? =
    map[key] ?: if (map.containsKey(key)) null else throw NoSuchElementException("Key $key is missing in the map.")

/**
 * Null hashes to 0; anything else uses its own hashCode.
 */
fun Any?.hashCodeOrZero(): Int {
    this?.let {
        return it.hashCode()
    } ?: return 0
}

/**
 * Builds a mutable HashMap presized by mapCapacity. Later pairs overwrite earlier ones with the
 * same key, and insertion order is not kept.
 */
fun newHashMapOf(vararg pairs: Pair<*, *>): HashMap<*, *> {
    val container = HashMap<Any?, Any?>(mapCapacity(pairs.size))
    putAllPairs(container, pairs)
    return container
}

/**
 * Gives a table size for n entries at a 0.75 load factor. Below 3 it is n + 1; otherwise it is n /
 * 0.75 + 1 truncated, e.g. 12 gives 17. From 2^30 upward it caps at Int.MAX_VALUE, and a negative
 * n is returned unchanged.
 */
fun mapCapacity(n: Int): Int {
    if (n < 0) {
        return n
    }
    if (n < 3) {
        return n + 1
    }
    return if (n < 1073741824) (n / 0.75f + 1.0f).toInt() else Int.MAX_VALUE
}

/**
 * Wraps one pair in an immutable single-entry map.
 */
fun singletonMapOf(pair: Pair<*, *>): Map<Any?, Any?> {
    return java.util.Collections.singletonMap(pair.first, pair.second)
}

/**
 * Puts pairs in order, so a repeated key ends with the last pair's value.
 */
fun putAllPairs(map: HashMap<Any?, Any?>, pairs: Array<out Pair<*, *>>) {
    for (pair in pairs) {
        map[pair.first] = pair.second
    }
}

/**
 * No pairs give the shared empty map; otherwise a LinkedHashMap keeps keys in first-insertion
 * order.
 */
fun linkedMapOf(vararg pairs: Pair<*, *>): Map<*, *> {

    return when (pairs.size) {
        0 -> {
            emptyMap<Any?, Any?>()
        }
        else -> {
            val container = LinkedHashMap<Any?, Any?>(mapCapacity(pairs.size))
            putAllPairs(container, pairs)
            container
        }
    }
}

/**
 * The same instance or two nulls give true, and a single null gives false. Otherwise sizes are
 * compared, then elements by index with equals, stopping at the first mismatch.
 */
fun listsEqual(a: List<*>?, b: ImmutableList<*>?): Boolean {
    if (a === b) return true
    if (a == null || b == null) return false
    if (a.size != b.size) return false
    for (i in a.indices) {
        if (a[i] != b!![i]) {
            return false
        }
    }
    return true
}

// remove all accents from string
fun String.stripAccents(): String {
    // NFD splits accented letters into a base letter plus combining marks. The regex then drops
    // those marks along with every other non-ASCII char, so "čaj" becomes "caj" while letters with
    // no ASCII base vanish entirely.
    val temp = java.text.Normalizer.normalize(this, java.text.Normalizer.Form.NFD)
    return Regex("[^\\p{ASCII}]").replace(temp, "")
}

// wraps the list in a view, unwrapping lists that already are such views
fun List<Any?>.asReadOnlyList(): List<*> {
    // An ImmutableList is returned as is. Any other list gets an unmodifiable wrapper, through
    // which later changes to the source stay visible.
    return when {
        this is ImmutableList<*> -> this
        else -> java.util.Collections.unmodifiableList(this)
    }
}
