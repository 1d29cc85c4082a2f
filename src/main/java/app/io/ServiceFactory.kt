/*
 * A single open class implements many unrelated callback interfaces, and each override is a small
 * adapter. Its kind field decides which binder wrapper zza_5 builds; the companion's three preset
 * instances carry kinds 27, 28 and 29. The companion also holds standalone helpers: an integer
 * product, and a queue pair in which schedule puts nodes in and awaitTimeout, run on the watchdog
 * thread, takes them out. It also holds converters from Base64, hex, UTF-8 strings and byte arrays
 * into ab.j_2 values. The queue helpers share static state on ab.c_2 and its condition k_2, so a
 * node only comes out of awaitTimeout after schedule has put it in.
 */
package app.io

import android.os.IBinder
import android.os.IInterface
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.google.android.gms.ads.internal.client.zzdx
import com.google.android.gms.ads.internal.util.client.zzq
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.internal.ads.zzbvk
import com.google.android.gms.internal.ads.zzcau
import com.google.android.gms.internal.maps.zzg
import com.google.android.gms.internal.play_billing.zzhe
import com.google.android.gms.internal.stats.zze
import com.google.android.gms.internal.wallet.zzd
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import cz.aldetor.cpsk.common.TaggedDelegate
import java.io.File
import java.io.IOException
import java.util.Arrays
import java.util.concurrent.TimeUnit
import app.io.x_2
import p.h0_2

open class ServiceFactory(@JvmField val kind: Int) :
    n.n_2, Continuation<Any?, Any?>, zzg, zze, c0.g, c0.f, c0.m_2, zzd, v1.d, zzq {

    /**
     * Both arguments are ignored and kind is always 16. That value matches neither the 27 nor the
     * 28 branch of zza_5, so such an instance takes the default branch there.
     */
    constructor(delegate: TaggedDelegate, manager: FragmentManager) : this(16)

    override fun apply(o: Any?): Any? {
        // Fails with an exception when the argument is null or not a zzhe.
        return (o as zzhe).zzc()
    }

    @Throws(ApiException::class)
    override fun then(task: Task<Any?>): Any? {
        // The task result must be a non-null Boolean. True completes with null, and false becomes
        // an ApiException with status code 13.
        if (task.result as Boolean) {
            return null
        }
        throw ApiException(Status(13, "listener already unregistered"))
    }

    /**
     * a and b do nothing, while c starts the listener at once.
     */
    override fun a(listener: c0.i_2) = Unit

    override fun b(activity: FragmentActivity) = Unit

    override fun c(listener: c0.i_2) {
        listener.onStart()
    }

    override fun zza_5(o: Any?): Any? {
        // Only kind picks the branch: 27 and 28 have their own wrappers, and every other value,
        // including 29 and 16, falls through to zzcau.zzb.
        return when (this.kind) {
            27 -> zzbvk.zzb(o as IBinder?)
            28 -> {
                val tester: zzdx?
                val iBinder: IBinder? = o as IBinder?
                if (iBinder == null) {
                    tester = null
                } else {
                    // A binder in the same process may return a ready zzdx from
                    // queryLocalInterface, and that object is reused. Otherwise, including when
                    // the call returns null, the binder is wrapped in a new zzdx; a null binder
                    // yields null.
                    val queryLocalInterface: IInterface? = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.client.IOutOfContextTesterCreator")
                    tester = if (queryLocalInterface is zzdx) {
                        queryLocalInterface as zzdx
                    } else {
                        zzdx(iBinder)
                    }
                }
                tester
            }
            else -> zzcau.zzb(o as IBinder?)
        }
    }

    override fun o(options: n.k): n.c_2 {
        // Returns SOURCE whatever options are passed.
        return n.c_2.SOURCE
    }

    /**
     * Only endX reaches the path, and center and fraction are ignored; since the function is open,
     * subclasses can use them.
     */
    open fun p(endX: Float, center: Float, fraction: Float, path: x_2) {
        path.d(endX, 0.0f)
    }

    override fun j(o: Any?, file: File, options: n.k): Boolean {
        // The argument is unwrapped through get() and cast through a0.d and a0.j_2. A wrong type
        // throws ClassCastException instead of returning false, because only IOException is caught
        // below.
        val drawable = (o as h0_2).get() as a0.d
        return try {
            // asReadOnlyBuffer has its own position and limit, so writing to the file does not
            // move the source buffer's position.
            j0.b.d((drawable.a.b as a0.j_2).a.d.asReadOnlyBuffer(), file)
            true
        } catch (e: IOException) {
            // Level 5 is Log.WARN, so the warning appears only when that tag is enabled at warn
            // level; false is returned either way.
            if (Log.isLoggable("GifEncoder", 5)) {
                Log.w("GifEncoder", "Failed to encode GIF drawable data", e)
            }
            false
        }
    }

    companion object {
        @JvmField
        val bvkFactory = ServiceFactory(27)

        @JvmField
        val testerFactory = ServiceFactory(28)

        @JvmField
        val cauFactory = ServiceFactory(29)

        @JvmStatic
        fun product(ints: IntArray): Int {
            // Int multiplication is unchecked, so large products wrap around. For example, [2, 3,
            // 4] gives 24 and a one-element array returns its element.
            if (ints.isEmpty()) {
                throw UnsupportedOperationException("Empty array can't be reduced.")
            }
            var accumulator = ints[0]
            for (index in 1 until ints.size) {
                accumulator *= ints[index]
            }
            return accumulator
        }

        // Computes the node's deadline, starts the watchdog thread on first use and inserts the node into the timeout queue.
        @JvmStatic
        fun schedule(node: ab.c_2, timeoutNanos: Long, hasDeadline: Boolean) {
            // On the first call ab.c_2.i is still null, so it is created and a daemon thread is
            // started, which never keeps the JVM alive; later calls skip this.
            if (ab.c_2.i == null) {
                ab.c_2.i = ab.c_2()
                val thread: Thread = ab.b("Okio Watchdog")
                thread.isDaemon = true
                thread.start()
            }
            val now = System.nanoTime()
            // With both a timeout and a deadline, the earlier of now + timeoutNanos and node.c()
            // wins. For example, now 1000, timeout 500 and c() 1200 give min(500, 200) + 1000 =
            // 1200. With only one of the two, that one is used; with neither, AssertionError is
            // thrown.
            if (timeoutNanos != 0L && hasDeadline) {
                node.g = Math.min(timeoutNanos, node.c() - now) + now
            } else if (timeoutNanos != 0L) {
                node.g = now + timeoutNanos
            } else {
                if (!hasDeadline) {
                    throw AssertionError()
                }
                node.g = node.c()
            }
            val queue = ab.c_2.h
            // The count grows first and the node goes in at index size, so slot 0 stays unused and
            // entries sit at 1 to count.
            val size = queue.b_2 + 1
            queue.b_2 = size
            @Suppress("UNCHECKED_CAST")
            val nodes = queue.c as Array<ab.c_2?>
            // An insert at index size would overflow an array of that length, so the array is
            // doubled first; for example, length 8 with size 8 grows to 16.
            if (size == nodes.size) {
                val grown = arrayOfNulls<ab.c_2>(size * 2)
                nodes.copyInto(grown)
                queue.c = grown
            }
            queue.i(size, node)
            // k_2 is signalled only when node.f_2 equals 1, which wakes a waiter in awaitTimeout
            // so it recomputes its wait.
            if (node.f_2 == 1) {
                ab.c_2.k_2.signal()
            }
        }

        /**
         * The check ignores case, so names ending in .CLASS are also rejected.
         */
        @JvmStatic
        fun isNotClass(path: ab.a0_2): Boolean = !path.b().endsWith(".class", ignoreCase = true)

        // Returns the expired node, the queue head when idle for too long, or null after waiting.
        @JvmStatic
        @Throws(InterruptedException::class)
        @Suppress("UNCHECKED_CAST")
        fun awaitTimeout(): ab.c_2? {
            val queue = ab.c_2.h
            // Slot 1 is the first slot schedule fills, so null here means nothing is queued.
            val node = (queue.c as Array<ab.c_2?>)[1]
            if (node == null) {
                val start = System.nanoTime()
                // The wait is up to l milliseconds. ab.c_2.i is returned only if the queue is
                // still empty and at least m nanoseconds really passed, so an early wakeup or a
                // newly scheduled node gives null.
                ab.c_2.k_2.await(ab.c_2.l, TimeUnit.MILLISECONDS)
                return if ((queue.c as Array<ab.c_2?>)[1] == null && System.nanoTime() - start >= ab.c_2.m) {
                    ab.c_2.i
                } else {
                    null
                }
            }
            val now = System.nanoTime()
            val waitNanos = node.g - now
            // If the node's stored time is still ahead, the method waits that long and returns
            // null instead of the node; for example, g 5000 with now 3000 waits 2000 ns. A signal
            // from schedule can end the wait early.
            if (waitNanos > 0L) {
                ab.c_2.k_2.await(waitNanos, TimeUnit.NANOSECONDS)
                return null
            }
            // A due node is removed through queue.n and e is set to 2 before it is returned, so it
            // is not returned again.
            queue.n(node)
            node.e = 2
            return node
        }

        // Accepts both the standard and the URL-safe alphabet; returns null on invalid input.
        @JvmStatic
        fun decodeBase64(string: String): ab.j_2? {
            var limit: Int = string.length
            // Trailing padding and whitespace are trimmed first, so '=' is allowed only at the
            // end. An '=' anywhere else reaches the final else and returns null.
            while (limit > 0) {
                val c = string[limit - 1]
                if (c != '=' && c != '\n' && c != '\r' && c != ' ' && c != '\t') {
                    break
                }
                limit--
            }
            // The output is sized at limit * 6 / 8 bytes, computed in Long to avoid Int overflow.
            // Inner whitespace makes this an upper bound, which copyOf trims at the end.
            val out = ByteArray((limit.toLong() * 6L / 8L).toInt())
            var outCount = 0
            var inCount = 0
            var word = 0
            for (pos in 0 until limit) {
                // Each valid character gives 6 bits. '+' and '-' both give 62, '/' and '_' give
                // 63, and inner whitespace is skipped without being counted.
                val d = string[pos].code
                val bits: Int
                if (d in 65..90) {
                    bits = d - 65
                } else if (d in 97..122) {
                    bits = d - 71
                } else if (d in 48..57) {
                    bits = d + 4
                } else if (d == 43 || d == 45) {
                    bits = 62
                } else if (d == 47 || d == 95) {
                    bits = 63
                } else if (d == 10 || d == 13 || d == 32 || d == 9) {
                    continue
                } else {
                    return null
                }
                word = (word shl 6) or bits
                inCount++
                if (inCount % 4 == 0) {
                    // Every fourth character completes 24 bits in word, which are written as three
                    // bytes; toByte cuts off any higher bits left in word.
                    out[outCount++] = (word shr 16).toByte()
                    out[outCount++] = (word shr 8).toByte()
                    out[outCount++] = word.toByte()
                }
            }
            // A single leftover character cannot form a byte and is rejected; two leftovers give
            // one byte and three give two. For example, 'QQ==' trims to 'QQ', word is 16 shl 6 or
            // 16 = 1040, and 1040 shl 12 shr 16 = 65, so one byte 65.
            when (inCount % 4) {
                1 -> return null
                2 -> {
                    out[outCount++] = (word shl 12 shr 16).toByte()
                }
                3 -> {
                    val shifted = word shl 6
                    out[outCount++] = (shifted shr 16).toByte()
                    out[outCount++] = (shifted shr 8).toByte()
                }
            }
            return ab.j_2(if (outCount != out.size) Arrays.copyOf(out, outCount) else out)
        }

        @JvmStatic
        fun decodeHex(string: String): ab.j_2 {
            // Odd lengths are rejected. For each character pair, the value bb.b.a gives for the
            // first is shifted left four bits and added to the value for the second; an empty
            // string yields an empty result.
            if (string.length % 2 != 0) {
                throw IllegalArgumentException("Unexpected hex string: ".plus(string).toString())
            }
            val out = ByteArray(string.length / 2)
            for (i in out.indices) {
                out[i] = ((bb.b.a(string[i * 2]) shl 4) + bb.b.a(string[i * 2 + 1])).toByte()
            }
            return ab.j_2(out)
        }

        @JvmStatic
        fun encodeUtf8(string: String): ab.j_2 {
            val bytes = string.toByteArray(Charsets.UTF_8)
            // The original string is also assigned to field c of the result.
            return ab.j_2(bytes).apply { c = string }
        }

        @JvmStatic
        fun stringSource(string: String, writable: Boolean): ab.a0_2 {
            // The string is written into a new ab.g through U, and that buffer is passed to
            // bb.c_2.d with the writable flag.
            val buffer = ab.g().apply { U(string) }
            return bb.c_2.d(buffer, writable)
        }

        /**
         * The file's path text is passed as the string, not the file's contents.
         */
        @JvmStatic
        fun fileSource(file: File): ab.a0_2 = stringSource(file.toString(), false)

        @JvmStatic
        fun wrapBytes(bytes: ByteArray): ab.j_2 {
            val length = bytes.size
            // dc.h_2.d receives the array size, offset 0 and the length. The bytes are then
            // copied, so later changes to the caller's array do not reach the result.
            dc.h_2.d(bytes.size.toLong(), 0L, length.toLong())
            return ab.j_2(bytes.copyOfRange(0, length))
        }
    }
}
