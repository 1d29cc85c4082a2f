/*
 * Holds helpers that branch on a fixed mode or on their input. The class uses countCount to choose
 * between two formulas over the SideSheetBehavior's fields for offsets and the inner edge, and
 * between the left and right margin. countCount 0 picks one formula and any other value picks the
 * other. The companion holds standalone functions: turning a grid result into a square
 * black-and-white Bitmap, getting a system service or throwing, English-locale key normalization,
 * value wrapping, a random int over a range, executor wrapping, and a small index-to-value
 * mapping.
 */
package app.sidesheet

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import app.ranges2.ServiceNotFoundException
import com.google.android.material.sidesheet.SideSheetBehavior
import cz.aldetor.cpsk.fragment.ByteGrid
import java.io.Serializable
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.Executor
import kotlin.math.max

class SideSheetUtils(val sideSheetBehavior: SideSheetBehavior<*>, val countCount: Int) {
    /**
     * Both branches clamp at 0, so the result is never negative.
     */
    fun getMaxOffset(): Int {
        return when (countCount) {
            0 -> max(0, sideSheetBehavior.p + sideSheetBehavior.q)
            else -> max(0, sideSheetBehavior.n - sideSheetBehavior.m - sideSheetBehavior.q)
        }
    }

    /**
     * Unlike getMaxOffset there is no clamping, so mode 0 returns the negated sum and can be
     * negative.
     */
    fun getMinOffset(): Int {
        return when (countCount) {
            0 -> -sideSheetBehavior.m - sideSheetBehavior.q
            else -> sideSheetBehavior.n
        }
    }

    fun getInnerEdge(view: View): Int {
        return when (countCount) {
            0 -> view.right + sideSheetBehavior.q
            else -> view.left - sideSheetBehavior.q
        }
    }

    fun getSideIndex(): Int {
        return when (countCount) {
            0 -> 1
            else -> 0
        }
    }

    fun setInnerMargin(marginLayoutParams: ViewGroup.MarginLayoutParams, sideMargin: Int) {
        when (countCount) {
            0 -> marginLayoutParams.leftMargin = sideMargin
            else -> marginLayoutParams.rightMargin = sideMargin
        }
    }

    companion object {
        fun <E : Enum<E>> enumEntries(entries: Array<E>): y8.b<E> = y8.b(entries)

        /**
         * Turns content into a String with ISO-8859-1, which maps each byte to exactly one char,
         * before handing it on. In the returned grid, cells equal to 1 become 0xFF000000 (opaque
         * black) and all other cells become 0xFFFFFFFF (opaque white). The grid-sized bitmap is
         * scaled to size × size without filtering, which keeps edges sharp, and the unscaled copy
         * is recycled. A j6.g exception returns null.
         */
        fun decodeBitmap(size: Int, content: ByteArray): Bitmap? {
            try {
                val bitMatrix = v6.c_2.g(String(content, StandardCharsets.ISO_8859_1), u6.a_2.L, null)
                val grid = bitMatrix.f as ByteGrid
                val gridWidth = grid.width
                val gridHeight = grid.height
                val pixels = IntArray(gridWidth * gridHeight)
                for (y in 0 until gridHeight) {
                    val startIdx = y * gridWidth
                    for (x in 0 until gridWidth) {
                        pixels[startIdx + x] = if (grid.get(x, y) == 1) -0x1000000 else -0x1
                    }
                }
                val image = Bitmap.createBitmap(gridWidth, gridHeight, Bitmap.Config.ARGB_8888)
                image.setPixels(pixels, 0, gridWidth, 0, 0, gridWidth, gridHeight)
                val scaled = Bitmap.createScaledBitmap(image, size, size, false)
                image.recycle()
                return scaled
            } catch (e: j6.g) {
                return null
            }
        }

        /**
         * A null service is turned into ServiceNotFoundException carrying the service name, so
         * callers never receive null.
         */
        fun getSystemServiceOrThrow(context: Context, name: String): Any {
            val service = context.getSystemService(name)
            if (service == null) {
                throw ServiceNotFoundException("Unable to load SystemService $name")
            }

            return service
        }

        /**
         * Locale.ENGLISH makes lowercasing the same whatever the device locale is, and a null key
         * becomes "".
         */
        fun toLowerCaseEn(mapKey: String?): String {
            return mapKey?.lowercase(Locale.ENGLISH) ?: ""
        }

        /**
         * Values that are already q_2 or p_2 are returned unchanged. Otherwise Serializable values
         * are wrapped in p_2, and any other value goes into a new q_2 with a set to it.
         */
        fun <T> wrapValue(`value`: v5.o_2<T>): v5.o_2<T> {
            if (`value` is v5.q_2<*>) {
                return `value`
            }
            if (`value` is v5.p_2<*>) {
                return `value`
            }
            return if (`value` is Serializable) {
                v5.p_2(`value`)
            } else {
                v5.q_2<T>().apply { a = `value` }
            }
        }

        /**
         * Throws for an empty range. When b is below Int.MAX_VALUE it passes start and b + 1. At
         * Int.MAX_VALUE, b + 1 would overflow, so it passes start - 1 and b and adds 1 to the
         * result. When start is also Int.MIN_VALUE it calls b() with no bounds.
         */
        fun nextIntInRange(other: k9.g): Int {
            val defaultRandom = i9.e.a
            val start = other.a
            if (other.isEmpty()) {
                throw java.lang.IllegalArgumentException(
                    "Cannot get random in empty range: $other"
                )
            } else if (other.b < Int.MAX_VALUE) {
                val random = i9.e.b.d(start, other.b + 1)
                return random
            } else {
                if (start > Int.MIN_VALUE) {
                    return i9.e.b.d(start - 1, other.b) + 1
                }
                val random = i9.e.b.b()
                return random
            }
        }

        /**
         * Example: " Foo " becomes "foo", and null becomes "".
         */
        fun normalizeKey(label: String?): String {
            val lowercaseEn = toLowerCaseEn(label)
            return lowercaseEn.trim()
        }

        /**
         * The identity check against a6.g0_2.INSTANCE returns that executor unwrapped; any other
         * executor is wrapped together with target in a6.y0_2.
         */
        fun <O> withCallbackExecutor(executor: Executor, target: a6.l0_2<O>): Executor {
            return if (executor === a6.g0_2.INSTANCE) {
                executor
            } else {
                a6.y0_2(
                    executor,
                    target,
                    0
                )
            }
        }

        /**
         * Returns i + 1 for i in 0..5 and 1 for any other i. For example, fromValue(3) is 4, while
         * fromValue(-1) and fromValue(9) are both 1.
         */
        fun fromValue(i: Int): Int {
            val values = intArrayOf(1, 2, 3, 4, 5, 6)
            for (index in 0..5) {
                val k = values[index]
                if (k == 0) {
                    throw NullPointerException()
                }
                if ((k - 1) == i) {
                    return k
                }
            }
            return 1
        }
    }
}
