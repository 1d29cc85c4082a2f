/*
 * Standalone helpers for coroutine producers, list and JSON lookups, collection ordering checks
 * and binary reading, including a UTF-8 sniff over an okio buffer and decoders for Joda-Time's
 * compact time zone encoding. The functions keep no shared state. The DataInput readers consume
 * bytes from the stream, so callers must invoke them in the same order in which the data was
 * written.
 */
@file:JvmName("ProducerUtils")

package app.ranges2

import android.content.Context
import com.google.common.collect.Ordering
import com.google.common.collect.SortedMultiset
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.suspendCancellableCoroutine
import okio.Buffer
import org.json.JSONException
import org.json.JSONObject
import java.io.DataInput
import java.io.EOFException
import java.io.IOException
import java.util.SortedSet
import java.util.function.Function
import java.util.function.ToIntFunction
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import org.joda.time.DateTimeZone
import org.joda.time.tz.DateTimeZoneBuilder

const val PRODUCER_UTILS_ID = 0

/**
 * Suspends until this producer is closed and then runs [handlerOnCompletion],
 * also when the waiting fails.
 */
suspend fun ProducerScope<*>.awaitClose2(
    handlerOnCompletion: () -> Unit
) {
    // Requiring the caller to be this producer's own coroutine means that suspending here keeps
    // the producer open until its channel closes.
    check(coroutineContext[Job] === this) { "awaitClose() can only be invoked from the producer context" }
    try {
        // The wait resumes when the channel closes; if the wait is cancelled instead, the finally
        // block still runs the handler.
        suspendCancellableCoroutine<Unit> { continuation ->
            this@awaitClose2.channel.invokeOnClose { continuation.resume(Unit) }
        }
    } finally {
        handlerOnCompletion()
    }
}

/**
 * Given items A[1,2], B[3] and B[5], a search for id B with value 5 returns 2 and a search for
 * value 9 returns 1, the first B; an id that is absent returns 0.
 */
fun indexOfItemWithValue(
    list: List<*>,
    selectItem: Function<Any?, Any?>,
    selectValues: Function<Any?, Any?>,
    valueToInt: ToIntFunction<Any?>,
    itemId: String?,
    value: Int,
): Int {
    // Remembers the first item with the requested id, which is returned when no value matches.
    var firstMatchingItem = -1
    for (index in list.indices) {
        val item = list[index]

        // Find item with given itemId
        if ((selectItem.apply(item) as String?) != itemId) {
            continue
        }
        if (firstMatchingItem == -1) {
            firstMatchingItem = index
        }

        // Find matching value in the item
        for (itemValue in selectValues.apply(item) as Iterable<*>) {
            if (valueToInt.applyAsInt(itemValue) == value) {
                // Return on first matching item
                return index
            }
        }
    }

    // Fall back to the first item with the given itemId, or 0
    return 0.coerceAtLeast(firstMatchingItem)
}

@Throws(JSONException::class)
fun optStringOrNull(key: String, json: JSONObject): String? {
    // A missing key gives null; a present key is read with getString, which can throw
    // JSONException as declared.
    return if (json.has(key)) {
        json.getString(key)
    } else null
}

fun hasSameOrdering(comparator: Comparator<*>, collection: Collection<*>): Boolean {
    // A SortedSet without a comparator sorts naturally, so it is compared as Ordering.natural();
    // any other collection never matches.
    val collectionOrdering: Comparator<*> = when (collection) {
        is SortedSet<*> -> collection.comparator() ?: Ordering.natural<Comparable<Any>>()
        is SortedMultiset<*> -> collection.comparator()
        else -> return false
    }

    return comparator == collectionOrdering
}

fun Context.isCpskPackage(): Boolean {
    // Compares the app's own package name against a fixed prefix.
    return packageName.startsWith("cz.aldetor.cpsk")
}

/**
 * Checks up to the first 16 code points for control characters other than whitespace.
 */
fun Buffer.isPrintableUtf8(): Boolean {
    try {
        // Reading from a peeked source leaves the buffer's own bytes unconsumed.
        val source = peek()
        var codePointCount = 0L // How many code points we've read.
        while (codePointCount < 16L && !source.exhausted()) {
            source.require(1L)
            val buffer = source.buffer
            val firstByte = buffer[0L].toInt()
            // The lead byte's high bits give the sequence length: 110xxxxx means two bytes,
            // 1110xxxx three and 11110xxx four. When the buffer holds fewer bytes, require throws
            // EOFException, which is reported as not printable.
            if ((firstByte and 0xe0) == 192) {
                source.require(2L)
            } else if ((firstByte and 0xf0) == 224) {
                source.require(3L)
            } else if ((firstByte and 0xf8) == 240) {
                source.require(4L)
            }
            val codePoint = buffer.readUtf8CodePoint()
            // Tabs and newlines pass because they count as whitespace, while other control
            // characters fail.
            if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                return false
            }
            codePointCount++
        }
        return true
    } catch (dfe: EOFException) {
        return false // Truncated UTF-8 sequence.
    }
}

// Reads a time zone written by Joda-Time's zone compiler; the id names the zone.
@Throws(IOException::class)
fun DataInput.readEncodedValue(fallback: String): DateTimeZone = DateTimeZoneBuilder.readFrom(this, fallback)

@Throws(IOException::class)
fun DataInput.readDurationMillis(): Long {
    val header = readUnsignedByte()

    // The top two header bits select one of four encodings.
    when(header shr 6) {
        0 -> {
            // The low six bits, sign-extended, count half hours, so header 0x02 gives 2 ×
            // 1,800,000 = 3,600,000 ms and header 0x3F gives -1,800,000 ms.
            return (header shl 26 shr 26).toLong() * (30 * 60 * 1000)
        }
        1 -> {
            // The low six header bits, sign-extended, form the top of a 30-bit minute count that
            // three more bytes complete.
            val kind = header shl 26 shr 2 or
                    (readUnsignedByte() shl 16) or
                    (readUnsignedByte() shl 8) or
                    readUnsignedByte()
            return kind.toLong() * (60 * 1000)
        }
        2 -> {
            // The low six header bits, sign-extended, form the top of a 38-bit second count that
            // four more bytes complete, and the result is scaled to milliseconds.
            return ((header.toLong() shl 58) shr 26 or
                    (readUnsignedByte() shl 24).toLong() or
                    (readUnsignedByte() shl 16).toLong() or
                    (readUnsignedByte() shl 8).toLong() or
                    readUnsignedByte().toLong()) * 1000
        }
        else -> {
            // Header bits 11 mean that the full eight-byte millisecond value follows.
            return readLong()
        }
    }
}
