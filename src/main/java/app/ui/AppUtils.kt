/*
 * Groups unrelated static helpers. These include a recursive writer that serializes sorted byte
 * strings into a flat int trie in an okio Buffer, and TLS handshake and HTTP status-line parsing
 * into okhttp types. There are also intent builders for email and for returning to MainActivity,
 * and bitmask decoders that turn flags into strings or numeric codes. Expiry checks compare a
 * basket's expiry with ServerTimeSync's server timestamp. The helpers share no state; writeTrie
 * calls itself with a child buffer that is appended to the caller's sink after the node is
 * written.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import app.container.BaseTaskHost
import app.log.ServerTimeSync
import cz.aldetor.cpsk.activity.MainActivity
import cz.aldetor.cpsk.cpp.ResourceIds
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo
import okhttp3.CipherSuite
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.TlsVersion
import okhttp3.internal.http.StatusLine
import java.io.IOException
import java.net.ProtocolException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession
import kotlin.math.min

object AppUtils {

    const val DEFAULT_FLAGS: Int = 0

    /**
     * Writes one trie node for entries[fromIndex until toIndex] at byte position byteOffset,
     * followed by its subtree. The range must be sorted and share the bytes before byteOffset,
     * because equal labels are grouped by comparing neighbours and the first and last entries
     * stand for the whole range. Offsets are counted in 4-byte ints, and nodeOffset is where sink
     * starts in the final output. Child pointers are written negated, which sets them apart from
     * values written in the same slots.
     */
    fun writeTrie(
        nodeOffset: Long,
        sink: okio.Buffer,
        byteOffset: Int,
        entries: ArrayList<okio.ByteString>,
        fromIndex: Int, toIndex: Int,
        values: ArrayList<Int>
    ) {
        // Rejects an empty range, and requires every entry to be at least byteOffset bytes long.
        if (!(fromIndex < toIndex)) {
            throw IllegalArgumentException("Failed requirement.")
        }
        var i = fromIndex
        while (i < toIndex) {
            if (!(entries[i].size >= byteOffset)) {
                throw IllegalArgumentException("Failed requirement.")
            }
            i += 1
        }
        var first = entries[fromIndex]
        val last = entries[toIndex - 1]
        val terminalValue: Int
        val start: Int
        // An entry that ends exactly at byteOffset is this node's own value. It is stored as
        // terminalValue and skipped, and first moves to the next entry; otherwise terminalValue is
        // -1.
        if (byteOffset == first.size) {
            terminalValue = values[fromIndex]
            start = fromIndex + 1
            first = entries[start]
        } else {
            terminalValue = -1
            start = fromIndex
        }
        // Differing bytes at byteOffset produce a select node: count, terminalValue, count
        // distinct labels, then count slots each holding a value or a negated child offset.
        // Example: entries "a" and "b" with values 5 and 7, byteOffset 0, an empty sink and
        // nodeOffset 0 give count 2 and write 2, -1, 97, 98, 5, 7.
        if (first[byteOffset] != last[byteOffset]) {
            var count = 1
            var i2: Int
            i2 = start + 1
            while (i2 < toIndex) {
                val base = entries[i2 - 1][byteOffset]
                if (base != entries[i2][byteOffset]) {
                    count++
                }
                i2 += 1
            }
            // labelsOffset is the int position just past this node (two header ints, count labels
            // and count slots), which is where childrenBuffer lands once appended. In the example
            // above it is 0 + 0 + 2 + 4 = 6.
            val labelsOffset = nodeOffset + sink.size / 4 + 1 + 1 + count * 2
            sink.writeInt(count)
            sink.writeInt(terminalValue)
            for (i4 in start until toIndex) {
                val label = entries[i4][byteOffset]
                if (i4 == start || label != entries[i4 - 1][byteOffset]) {
                    // Masking with 255 writes the byte as 0..255 instead of its signed value.
                    sink.writeInt(label.toInt() and 255)
                }
            }
            val childrenBuffer = okio.Buffer()
            var rangeStart = start
            // Each pass finds the run of neighbouring entries sharing rangeLabel, and rangeEnd is
            // exclusive.
            while (rangeStart < toIndex) {
                val rangeLabel = entries[rangeStart][byteOffset]
                var rangeEnd: Int
                var rangeEnd2 = rangeStart + 1
                while (true) {
                    if (rangeEnd2 >= toIndex) {
                        rangeEnd = toIndex
                        break
                    }
                    if (rangeLabel == entries[rangeEnd2][byteOffset]) {
                        rangeEnd2++
                    } else {
                        rangeEnd = rangeEnd2
                        break
                    }
                }
                // A run of one entry that ends right after this byte is written inline as its
                // value. Any other run gets a negated pointer to the child node that the recursive
                // call appends to childrenBuffer.
                if (1 == rangeEnd - rangeStart && byteOffset + 1 == entries[rangeStart].size) {
                    sink.writeInt(values[rangeStart])
                } else {
                    sink.writeInt(
                        -1 * (labelsOffset + childrenBuffer.size / 4).toInt()
                    )
                    writeTrie(
                        labelsOffset,
                        childrenBuffer,
                        byteOffset + 1,
                        entries,
                        rangeStart,
                        rangeEnd,
                        values
                    )
                }
                rangeStart = rangeEnd
            }
            // Children are appended only after every slot is written, so labelsOffset plus
            // childrenBuffer's size at pointer time matches each child's real position.
            sink.writeAll(childrenBuffer)
        } else {
            // When the first and last entries have equal bytes at byteOffset, a sorted range means
            // every entry does, so this writes a scan node over the common prefix: -childCount,
            // terminalValue, the prefix bytes, then one slot. Example: "abc" and "abd" at
            // byteOffset 0 share "ab", so commonIndex is 2 and the writer emits -2, -1, 97, 98
            // before the slot.
            val prefixLength = min(first.size, last.size)
            val commonIndex: Int
            var i2 = byteOffset
            while (true) {
                if (i2 >= prefixLength) {
                    commonIndex = prefixLength
                    break
                }
                if (first[i2] != last[i2]) {
                    commonIndex = i2
                    break
                }
                i2++
            }
            val childCount = commonIndex - byteOffset
            val labelsOffset = nodeOffset + sink.size / 4 + 1 + 1 + childCount + 1
            sink.writeInt(-1 * childCount)
            sink.writeInt(terminalValue)
            for (i3 in byteOffset until commonIndex) {
                sink.writeInt(first[i3].toInt() and 255)
            }
            // With one entry left, the prefix must reach that entry's end, and its value fills the
            // slot. Otherwise the slot points at a child built from commonIndex on, which starts
            // at labelsOffset because childrenBuffer is still empty.
            if (start + 1 == toIndex) {
                if (commonIndex != entries[start].size) {
                    throw IllegalStateException("Check failed.")
                }
                sink.writeInt(values[start])
                return
            }
            val childrenBuffer = okio.Buffer()
            sink.writeInt(-1 * (labelsOffset + childrenBuffer.size / 4).toInt())
            writeTrie(labelsOffset, childrenBuffer, commonIndex, entries, start, toIndex, values)
            sink.writeAll(childrenBuffer)
        }
    }

    fun checkToIndex(toIndex: Int, size: Int) {
        if (toIndex <= size) return
        throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
    }

    /**
     * Builds an ACTION_SENDTO mailto intent that carries subject and body both as URI query
     * parameters and as EXTRA_SUBJECT and EXTRA_TEXT extras, with a fixed recipient. The intent is
     * wrapped in a chooser titled with title.
     */
    @JvmStatic
    fun createEmailIntent(text: String, EXTRA_TEXT_2: String, title: String): Intent {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:").buildUpon()
            .appendQueryParameter("subject", text)
            .appendQueryParameter("to", "support@app.example")
            .appendQueryParameter("body", EXTRA_TEXT_2).build()
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@app.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, text)
        intent.putExtra(Intent.EXTRA_TEXT, EXTRA_TEXT_2)
        return Intent.createChooser(intent, title)
    }

    /**
     * Builds an okhttp Handshake from an established SSLSession. A null cipher suite or protocol
     * throws IllegalStateException, while the NULL cipher suites or a "NONE" protocol throw
     * IOException. An unverified peer gives an empty peer certificate list rather than an error,
     * and null local certificates also become an empty list.
     */
    @Throws(IOException::class)
    fun getHandshake(session: SSLSession): Handshake {
        val cipherSuiteString = session.cipherSuite
            ?: throw IllegalStateException("cipherSuite == null")
        if ("TLS_NULL_WITH_NULL_NULL" == cipherSuiteString || "SSL_NULL_WITH_NULL_NULL" == cipherSuiteString) {
            throw IOException("cipherSuite == $cipherSuiteString")
        }
        val cipherSuite = CipherSuite.forJavaName(cipherSuiteString)
        val tlsVersionString = session.protocol ?: throw IllegalStateException("tlsVersion == null")
        if ("NONE" == tlsVersionString) throw IOException("tlsVersion == NONE")

        val tlsVersion = TlsVersion.forJavaName(tlsVersionString)

        val peerCertificates = try {
            session.peerCertificates?.toList() ?: emptyList()
        } catch (_: SSLPeerUnverifiedException) {
            emptyList()
        }

        return Handshake.get(
            tlsVersion,
            cipherSuite,
            peerCertificates,
            session.localCertificates?.toList() ?: emptyList()
        )
    }

    @JvmStatic
    fun getExpiresAt2(speedupService: EswsBasketTicketsInfo?) = speedupService?.getIdsInfo()?.getExpiresAt()

    /**
     * On API 31 and above bit 67108864 is OR-ed in; below that the flags pass through unchanged.
     */
    @JvmStatic
    fun withImmutableFlag(basePendingIntentFlags: Int): Int {
        return if (Build.VERSION.SDK_INT >= 31) {
            basePendingIntentFlags or 67108864
        } else basePendingIntentFlags
    }

    /**
     * Joins the resource strings for bits 256, 512 and 1024 of countCount, in that order, with ",
     * ". Other bits are ignored, and a mask with none of these bits gives "". Example: 768 gives
     * the trains string, ", ", then the buses string.
     */
    @JvmStatic
    fun describeCategories(context: Context, countCount: Int): String {
        var str = ""
        if (countCount and 256 != 0) {
            str = "" + context.resources.getString(ResourceIds.tr_category_trains)
        }
        if (countCount and 512 != 0) {
            if (!str.isEmpty()) {
                str += ", "
            }
            str = StringBuilder(str).append(context.resources.getString(ResourceIds.tr_category_buses)).toString()
        }
        if (countCount and 1024 == 0) {
            return str
        }
        if (!str.isEmpty()) {
            str += ", "
        }
        return StringBuilder(str).append(context.resources.getString(ResourceIds.tr_category_mhd)).toString()
    }

    /**
     * Maps each set bit to a code in check order, not bit order. Bits 64 through 16777216 come
     * first (300 to 315, then 317, 319, 321), and bits 1 to 32 (100, 152, 153, 200, 201, 202) come
     * last. Example: 65 yields [300, 100], and 0 yields an empty list.
     */
    @JvmStatic
    fun toTypeCodes(countCount: Int): ArrayList<Int> {
        val arrayList = ArrayList<Int>()
        if (countCount and 64 != 0) {
            arrayList.add(Integer.valueOf(300))
        }
        if (countCount and 128 != 0) {
            arrayList.add(Integer.valueOf(301))
        }
        if (countCount and 256 != 0) {
            arrayList.add(Integer.valueOf(302))
        }
        if (countCount and 512 != 0) {
            arrayList.add(Integer.valueOf(303))
        }
        if (countCount and 1024 != 0) {
            arrayList.add(Integer.valueOf(304))
        }
        if (countCount and 2048 != 0) {
            arrayList.add(Integer.valueOf(305))
        }
        if (countCount and 4096 != 0) {
            arrayList.add(Integer.valueOf(306))
        }
        if (countCount and 8192 != 0) {
            arrayList.add(Integer.valueOf(307))
        }
        if (countCount and 16384 != 0) {
            arrayList.add(Integer.valueOf(308))
        }
        if (countCount and 32768 != 0) {
            arrayList.add(Integer.valueOf(309))
        }
        if (countCount and 65536 != 0) {
            arrayList.add(Integer.valueOf(310))
        }
        if (countCount and 131072 != 0) {
            arrayList.add(Integer.valueOf(311))
        }
        if (countCount and 262144 != 0) {
            arrayList.add(Integer.valueOf(312))
        }
        if (countCount and 524288 != 0) {
            arrayList.add(Integer.valueOf(313))
        }
        if (countCount and 1048576 != 0) {
            arrayList.add(Integer.valueOf(314))
        }
        if (countCount and 2097152 != 0) {
            arrayList.add(Integer.valueOf(315))
        }
        if (countCount and 4194304 != 0) {
            arrayList.add(Integer.valueOf(317))
        }
        if (countCount and 8388608 != 0) {
            arrayList.add(Integer.valueOf(319))
        }
        if (countCount and 16777216 != 0) {
            arrayList.add(Integer.valueOf(321))
        }
        if (countCount and 1 != 0) {
            arrayList.add(Integer.valueOf(100))
        }
        if (countCount and 2 != 0) {
            arrayList.add(Integer.valueOf(152))
        }
        if (countCount and 4 != 0) {
            arrayList.add(Integer.valueOf(153))
        }
        if (countCount and 8 != 0) {
            arrayList.add(Integer.valueOf(200))
        }
        if (countCount and 16 != 0) {
            arrayList.add(Integer.valueOf(201))
        }
        if (countCount and 32 != 0) {
            arrayList.add(Integer.valueOf(202))
        }
        arrayList.toString()
        return arrayList
    }

    /**
     * Bit 1 wins over bit 2, so mask 3 gives the town string whatever typeCode is. With only bit 2
     * set, typeCode 3 gives the station string and any other code gives the stop string; with
     * neither bit set the result is "".
     */
    @JvmStatic
    fun describeLocation(boolMask: Int, context: Context, typeCode: Int): String {
        return when {
            boolMask and 1 != 0 -> {
                context.resources.getString(ResourceIds.ac_type_town)
            }
            boolMask and 2 != 0 -> {
                if (typeCode == 3) {
                    context.resources.getString(ResourceIds.ac_type_station)
                } else {
                    context.resources.getString(ResourceIds.ac_type_stop)
                }
            }
            else -> ""
        }
    }

    /**
     * When act is its task's root, the navigation intent from MainActivity is started. Otherwise
     * MainActivity is started from BaseTaskHost's context with flags 603979776 and extras for
     * fragment index 0, a released connection and refreshed results.
     */
    @JvmStatic
    fun returnToMain(act: Activity, context: Context) {
        if (act.isTaskRoot) {
            context.startActivity(MainActivity.getNavigationIntent(BaseTaskHost.instance.context))
            return
        }
        val hostContext = BaseTaskHost.instance.context

        context.startActivity(
           Intent(
               hostContext,
               MainActivity::class.java
           ).addFlags(603979776)
               .putExtra("EXTRA_FRAGMENT_INDEX", 0).putExtra("EXTRA_CONNECTION_RELEASED", true)
               .putExtra("EXTRA_REFRESH_RESULTS", true)
       )
    }

    /**
     * True only when info, its ids info and its expiry are all non-null.
     */
    @JvmStatic
    fun hasExpiry(info: EswsBasketTicketsInfo?): Boolean =
        info?.getIdsInfo()?.getExpiresAt() != null

    /**
     * True when an expiry exists and its millis are at or before the server timestamp. The
     * short-circuit && means the !! runs only after hasExpiry has found info non-null.
     */
    fun isExpired(info: EswsBasketTicketsInfo?): Boolean =
        hasExpiry(info) && info!!.getIdsInfo().getExpiresAt().millis <= ServerTimeSync.instance.getServerTimestamp().millis

    @JvmStatic
    fun isValid(info: EswsBasketTicketsInfo?) = !hasExpiry(info) ||
            info!!.getIdsInfo().getExpiresAt().millis <= ServerTimeSync.instance.getServerTimestamp().millis

    @JvmStatic
    fun hasBit16(countCount: Int) = countCount and 16 != 0

    /**
     * Parses a status line into protocol, a three-digit code and a message. "HTTP/1.x " needs x to
     * be 0 or 1 and a space at index 8, with the code at 9. "ICY " maps to HTTP/1.0 and
     * "SOURCETABLE " to HTTP/1.1, with codes at 4 and 12. Example: "HTTP/1.1 200 OK" gives
     * HTTP_1_1, 200 and "OK", while "HTTP/1.1 404" gives an empty message. "HTTP/1.1 200OK" throws
     * because the character after the code is not a space.
     */
    fun parseStatusLine(statusLine: String): StatusLine {
        val version: Protocol
        val codeOffset: Int
        when {
            statusLine.startsWith("HTTP/1.", ignoreCase = false) -> {
                if (statusLine.length < 9 || statusLine[8] != ' ') {
                    throw ProtocolException("Unexpected status line: $statusLine")
                }
                version = when (statusLine[7] - '0') {
                    0 -> Protocol.HTTP_1_0
                    1 -> Protocol.HTTP_1_1
                    else -> throw ProtocolException("Unexpected status line: $statusLine")
                }
                codeOffset = 9
            }
            statusLine.startsWith("ICY ", ignoreCase = false) -> {
                version = Protocol.HTTP_1_0
                codeOffset = 4
            }
            statusLine.startsWith("SOURCETABLE ", ignoreCase = false) -> {
                version = Protocol.HTTP_1_1
                codeOffset = 12
            }
            else -> throw ProtocolException("Unexpected status line: $statusLine")
        }

        if (statusLine.length < codeOffset + 3) {
            throw ProtocolException("Unexpected status line: $statusLine")
        }
        val code = statusLine.substring(codeOffset, codeOffset + 3).toIntOrNull()
            ?: throw ProtocolException("Unexpected status line: $statusLine")

        val message = when {
            statusLine.length <= codeOffset + 3 -> ""
            statusLine[codeOffset + 3] != ' ' -> throw ProtocolException("Unexpected status line: $statusLine")
            else -> statusLine.substring(codeOffset + 4)
        }

        return StatusLine(version, code, message)
    }

    /**
     * Both multiplications run in Long and are truncated with toInt, which keeps the low 32 bits
     * just as wrapping Int multiplication would. Between them the product is rotated left by 15
     * bits.
     */
    fun smear(value: Int): Int {
        return (Integer.rotateLeft((value * -862048943L).toInt(), 15) * 461845907L).toInt()
    }
}
