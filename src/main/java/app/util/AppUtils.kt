/*
 * Renders bytes as a QR code bitmap; the keyed variant first writes a flag and four key bytes near
 * the end of a copy of the data. The key comes from hashing a 30-second server-time counter,
 * XORing that with the hex-decoded ns, and using four Base64 characters of the result to pick
 * characters from a Base64 view of the data.
 */
package app.util

import android.graphics.Bitmap
import app.log.CommonUtils
import app.log.ServerTimeSync
import com.google.zxing.WriterException
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64
import java.util.Locale
import kotlin.experimental.xor
import kotlin.math.max

/**
 * The app's QR helpers: ticket data drawn as a QR code (ZXing's encoder), optionally stamped with
 * a key that changes with the server time. The rest of the first file's members are a copy of
 * library code and stand in AppUtilsLibraryParts.kt, outside the build.
 */
abstract class AppUtils {

  companion object {

    /** The standard Base64 alphabet: the index of a character is its 6-bit value. */
    private const val BASE64_SYMBOLS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    @JvmStatic
    fun decodeBitmap(size: Int, data: ByteArray?): Bitmap? {
      if (data == null) {
        return null
      }
      return try {
        // ISO-8859-1 maps each byte to exactly one char, so the encoder gets the raw bytes; level
        // L is the lowest error correction.
        val result = Encoder.encode(String(data, StandardCharsets.ISO_8859_1), ErrorCorrectionLevel.L)
        val matrix = result.matrix
        val width = matrix.width
        val height = matrix.height
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
          val offset = y * width
          for (x in 0 until width) {
            // Set modules become opaque black and clear ones opaque white, as ARGB ints.
            pixels[offset + x] = if (matrix.get(x, y).toInt() == 1) -16777216 else -1
          }
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        // No filtering keeps module edges sharp; only the scaled bitmap is returned, so the source
        // is recycled.
        val scaled = Bitmap.createScaledBitmap(bitmap, size, size, false)
        bitmap.recycle()
        scaled
      } catch (e: WriterException) {
        null
      }
    }

    @JvmStatic
    fun decodeBitmapWithKey(ns: String?, size: Int, data: ByteArray?): Bitmap? {
      var digest: ByteArray? = null
      if (data == null) return null
      val obfuscationKey = ByteArray(4)
      if (ns != null) {
        val alphabet = BASE64_SYMBOLS
        // Seed changes every 30 seconds of server time
        val seed = ServerTimeSync.instance.getServerTime().time / 1000 / 30
        val plain = String.format(Locale.UK, "<SALT>%d<SALT>", seed)
        try {
          val md = MessageDigest.getInstance("SHA-256")
          md.reset()
          digest = md.digest(plain.toByteArray())
        } catch (e: NoSuchAlgorithmException) {
          CommonUtils.reportError("a", e.toString())
        }
        // ns is read as hex, two characters per byte, so its length must be even; "0aff" gives
        // bytes 10 and -1.
        val decoded = ByteArray(ns.length / 2)
        run {
          var i = 0
          while (i < ns.length) {
            decoded[i / 2] = (
              (Character.digit(ns[i], 16) shl 4)
                + Character.digit(ns[i + 1], 16))
              .toByte()
            i += 2
          }
        }
        // The shorter array repeats cyclically; an empty ns throws on the modulo.
        val mixed = ByteArray(max(digest!!.size, decoded.size))
        for (i in mixed.indices) {
          mixed[i] = (digest!![i % digest!!.size] xor decoded[i % decoded.size])
        }
        val base64 = Base64.getEncoder().encodeToString(mixed)
        // The window is the 48 bytes ending 10 before the end; 48 bytes give exactly 64 Base64
        // characters, so every 6-bit index fits. Data under 58 bytes leaves the key zero-filled.
        val startIdx = data.size - 58
        val endIdx = data.size - 10
        if (startIdx >= 0 && endIdx >= 0 && base64.length >= 4) {
          val segment = Base64.getEncoder()
            .encodeToString(data.copyOfRange(startIdx, endIdx))
            .toByteArray()
          val tag = CharArray(4)
          base64.toCharArray(tag, 0, 0, 4)
          for (i in 0..3) {
            // Each tag character's alphabet position indexes the segment text; tag 'B' picks
            // segment character 1.
            obfuscationKey[i] = segment[alphabet.indexOf(tag[i])]
          }
        }
      }
      // A copy leaves the caller's array untouched; data of 6 bytes or fewer is encoded unchanged.
      val processed = data.clone()
      if (processed.size > 6) {
        // Flag byte, then the four key bytes
        processed[processed.size - 7] = 1
        (0..3).forEach {
          // The flag and key occupy size-7 to size-3, after the window read above, and the last
          // two bytes stay as they were.
          processed[processed.size - 6 + it] = obfuscationKey[it]
        }
      }
      return decodeBitmap(size, processed)
    }
  }
}
