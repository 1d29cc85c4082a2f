package app.util

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import app.callback.CallbackDispatcher
import app.callback.DescriptorKind
import app.callback.ModelConfig
import app.callback.ModelStorage
import app.callback.ModelType
import app.io.ElevationFormatter
import app.io.NoOpFormatter
import app.io.ShadowDrawable
import app.log.CommonUtils
import app.log.ServerTimeSync
import app.util3.ArrayUtils
import compat.ApiLevel
import barcode.WriterException
import com.google.android.gms.internal.ads.k00
import com.google.android.gms.measurement.internal.zzae
import cz.aldetor.cpsk.fragment.ByteGrid
import descriptors.SerialDescriptorBuilder
import descriptors.SerialDescriptorElement
import descriptors.SerialDescriptorImpl
import descriptors.Serializer
import descriptors.StructureKind
import connection.ArgumentChecks
import connection.ConnectionSettings
import connection.UrlConnection
import functions.Transform
import serializers.SerializerEntry
import serializers.SerializerRegistry
import text.ErrorFormatter
import text.StringUtils
import text.StringUtils2
import guard.CrashGuard
import formats.ParseFormats
import matrix.MatrixParser
import formatter.Formatter
import alphabet.CodeAlphabet
import codec.Base64Codec
import download.ModelDownloadTask
import reflection.ReflectCache
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import kotlin.experimental.xor
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class AppUtils {

  abstract fun accepts(c: Char): Boolean

  companion object {

    @JvmField
    var analyticsEvents: zzae? = null

    @JvmStatic
    fun createSerializerEntry(serialName: String?, serializer: Serializer?): SerializerEntry? {
      require(!StringUtils.isBlank(serialName)) { "Blank serial names are prohibited" }
      for (registered in SerializerRegistry.serializers.values) {
        val other = registered
        // Each serial name may belong to only one registered serializer.
        if (serialName == other.descriptor.serialName) {
          throw IllegalArgumentException(ErrorFormatter.format(
            """
                The name of serial descriptor should uniquely identify associated serializer.
                For serial name $serialName there already exists ${other::class.simpleName}.
                Please refer to SerialDescriptor documentation for additional information.
            """))
        }
      }
      return SerializerEntry(serialName, serializer)
    }

    @JvmStatic
    fun addSuppressedCompat(t: Throwable, q: Throwable) {
      // Below version 19 the method is called through reflection
      if (t === q) return
      // A null level is treated as API 19 or newer.
      if (ApiLevel.level == null || ApiLevel.level!! >= 19) {
        t.addSuppressed(q)
        return
      }
      // When the reflective method is unavailable, q is dropped silently.
      val addSuppressed = ReflectCache.addSuppressed ?: return
      addSuppressed.invoke(t, q)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun appendValue(a: StringBuilder, value: Any?, transform: Transform?) {
      // A transform overrides the type checks, and its result must be a CharSequence or null.
      if (transform != null) {
        a.append(transform(value) as CharSequence?)
        return
      }
      // A null value appends the text "null".
      if (value == null || value is CharSequence) {
        a.append(value as CharSequence?)
        return
      }
      if (value is Char) {
        a.append(value)
        return
      }
      a.append(value.toString())
    }

    @JvmStatic
    fun parseModelInfo(jsonObject: JSONObject?): ModelConfig? {
      if (jsonObject == null) {
        return null
      }
      return try {
        val useCase = jsonObject.getString("use_case")
        val assetsUri = jsonObject.getString("asset_uri")
        // Only rules_uri is optional. A missing use_case, asset_uri, version_id or thresholds
        // throws, so the whole config becomes null.
        val rulesUri = jsonObject.optString("rules_uri", null)
        val versionId = jsonObject.getInt("version_id")
        val thresholdsJSON: JSONArray? = jsonObject.getJSONArray("thresholds")
        var thresholds: FloatArray? = null
        if (!CrashGuard.isDisabled(ModelType::class.java)) {
          try {
            if (!CrashGuard.isDisabled(ModelType.THRESHOLD) && thresholdsJSON != null) {
              try {
                thresholds = FloatArray(thresholdsJSON.length())
                val length = thresholdsJSON.length()
                if (length > 0) {
                  var i = 0
                  do {
                    ++i
                    try {
                      // A missing entry leaves 0f in its slot. A value that is not a number fails
                      // toFloat, reaches the outer catch and drops all thresholds.
                      thresholds[i - 1] = thresholdsJSON.getString(i - 1).toFloat()
                    } catch (_: JSONException) {
                    }
                  } while (i < length)
                }
              } catch (e: Throwable) {
                CrashGuard.report(ModelType.THRESHOLD, e)
                thresholds = null
              }
            }
          } catch (e: Throwable) {
            CrashGuard.report(ModelType::class.java, e)
            thresholds = null
          }
        }
        ModelConfig(useCase, assetsUri, rulesUri, versionId, thresholds)
      } catch (ex: Exception) {
        null
      }
    }

    @JvmStatic
    fun newSerialDescriptor(serialName: String?, a: Array<SerialDescriptorElement?>?) =
      require(!StringUtils.isBlank(serialName)) { "Blank serial names are prohibited" }.run {
        // No builder action runs here, so elementsCount is always 0.
        val builder = SerialDescriptorBuilder(serialName)
        SerialDescriptorImpl(
          serialName = serialName,
          kind = StructureKind.CLASS,
          elementsCount = builder.elements.size,
          typeParameters = ArrayUtils.toList(a),
          builder = builder)
      }

    @JvmStatic
    fun buildDescriptorWith(
      serialName: String?,
      kind: DescriptorKind,
      a: Array<SerialDescriptorElement?>?,
      builderAction: Transform,
    ): SerialDescriptorImpl {
      require(!StringUtils.isBlank(serialName)) { "Blank serial names are prohibited" }
      // CLASS descriptors have to go through the class-specific builder.
      require(kind != StructureKind.CLASS) { "For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead" }
      val builder = SerialDescriptorBuilder(serialName)
      builderAction(builder)
      return SerialDescriptorImpl(
        serialName = serialName,
        kind = kind,
        elementsCount = builder.elements.size,
        typeParameters = ArrayUtils.toList(a),
        builder = builder)
    }

    @JvmStatic
    fun buildDescriptor(serialName: String?, kind: DescriptorKind, a: Array<SerialDescriptorElement>?) =
      require(!StringUtils.isBlank(serialName)) { "Blank serial names are prohibited" }.run {
        require(kind != StructureKind.CLASS) { "For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead" }
        val builder = SerialDescriptorBuilder(serialName)
        SerialDescriptorImpl(
          serialName = serialName,
          kind = kind,
          elementsCount = builder.elements.size,
          typeParameters = ArrayUtils.toList(a),
          builder = builder)
      }

    @JvmStatic
    fun fetchDocument(url: String?): UrlConnection {
      val connection = UrlConnection()
      val conn = ConnectionSettings()
      connection.settings = conn
      ArgumentChecks.checkParam(url, "url")
      try {
        val u = URL(url)
        conn.document = k00(u).h()
      } catch (e: MalformedURLException) {
        // Keeps the original exception as the cause.
        throw IllegalArgumentException(
          "The supplied URL, '" + url + "', is malformed. Make sure it is an absolute URL, and " + "starts with 'http://' or 'https://'. See https://jsoup.org/cookbook/extracting-data/working-with-urls",
          e,
        )
      }
      return connection
    }

    @JvmStatic
    fun createFormatter(style: Int): Formatter =
      when (style) {
        // Any style other than 1 falls back to the no-op formatter.
        0 ->
          NoOpFormatter()
        1 ->
          ElevationFormatter()
        else ->
          NoOpFormatter()
      }

    @JvmStatic
    fun cacheModelFile(modelConfig: ModelConfig, arrayList: ArrayList<Any?>?) {
      val useCase = modelConfig.useCase
      val versionId = modelConfig.versionId
      val cacheDir = ModelStorage.getDirectory()
      if (cacheDir != null) {
        val files = cacheDir.listFiles()
        if (files != null && files.isNotEmpty()) {
          val versionedName = "${useCase}_$versionId"
          for (file in files) {
            val name = file!!.name
            // Removes older versions of this use case. For use case "x" at version 3, "x_2" is
            // deleted and "x_3" is kept.
            if (StringUtils2.startsWith(name, useCase, false)
              && !StringUtils2.startsWith(name, versionedName, false)) {
              file.delete()
            }
          }
        }
      }
      val cacheFileName = "${useCase}_$versionId"
      val assetsUri = modelConfig.assetUri
      val callbackDispatcher = CallbackDispatcher(arrayList, 0)
      val cacheFile = File(ModelStorage.getDirectory(), cacheFileName)
      // A cached file is parsed directly; otherwise it is downloaded into cacheFile first.
      if (cacheFile.exists()) {
        callbackDispatcher.parseRuleFile(cacheFile)
      } else {
        ModelDownloadTask(assetsUri, cacheFile, callbackDispatcher).execute(*arrayOfNulls<String>(0))
      }
    }

    @JvmStatic
    fun decodeBitmap(size: Int, data: ByteArray?): Bitmap? {
      if (data == null) {
        return null
      }
      return try {
        // ISO-8859-1 maps each byte to exactly one char, so every byte value passes through the
        // String unchanged.
        val result = MatrixParser.parse(String(data, StandardCharsets.ISO_8859_1), ParseFormats.MATRIX, null)
        val matrix = result.matrix as ByteGrid
        val width = matrix.width
        val height = matrix.height
        // Row-major order: the cell at (x, y) lands at y * width + x.
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
          val offset = y * width
          for (x in 0 until width) {
            pixels[offset + x] = if (matrix[x, y] == 1) -16777216 else -1
          }
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        // Scales to a square size x size with filtering off, so cell edges stay hard.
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
        val alphabet = CodeAlphabet.symbols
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
        // ns is read as hex, two characters per byte, so its length must be even; an odd length
        // makes ns[i + 1] go out of range.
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
        // The shorter array repeats to cover the longer one. With a 32-byte digest and 4 decoded
        // bytes, mixed has 32 bytes. An empty ns makes the modulo divide by zero.
        val mixed = ByteArray(max(digest!!.size, decoded.size))
        for (i in mixed.indices) {
          mixed[i] = (digest!![i % digest!!.size] xor decoded[i % decoded.size])
        }
        val base64 = Base64Codec.instance.encode(mixed)
        // The window is the 48 bytes ending 10 bytes before the end. Data shorter than 58 bytes
        // leaves all four key bytes at zero.
        val startIdx = data.size - 58
        val endIdx = data.size - 10
        if (startIdx >= 0 && endIdx >= 0 && base64.length >= 4) {
          val segment = Base64Codec.instance
            .encode(data.copyOfRange(startIdx, endIdx))
            .toByteArray()
          val tag = CharArray(4)
          // Copies only the first four characters of base64. Each one's index in the alphabet
          // picks one byte of the encoded segment.
          base64.toCharArray(tag, 0, 0, 4)
          for (i in 0..3) {
            obfuscationKey[i] = segment[alphabet.indexOf(tag[i])]
          }
        }
      }
      // Works on a copy, so the caller's array is not changed.
      val processed = data.clone()
      // Needs at least 7 bytes. For 100 bytes the flag goes at index 93 and the key at 94..97; the
      // last two bytes are kept.
      if (processed.size > 6) {
        // Flag byte, then the four key bytes
        processed[processed.size - 7] = 1
        (0..3).forEach {
          processed[processed.size - 6 + it] = obfuscationKey[it]
        }
      }
      return decodeBitmap(size, processed)
    }

    @JvmStatic
    fun updateShadowElevation(view: View, background: ShadowDrawable) {
      var parentElevation = 0f
      val config = background.state.elevationConfig
      if (config == null || !config.enabled) return
      var parent = view.parent
      // Adds up the elevation of every View ancestor and stops at the first parent that is not a
      // View.
      while (parent is View) {
        parentElevation += parent.elevation
        parent = parent.parent
      }
      // Refreshes only when the total has changed.
      if (background.state.parentElevation != parentElevation) {
        background.state.parentElevation = parentElevation
        background.refresh()
      }
    }

    @JvmStatic
    fun updateBackgroundElevation(group: ViewGroup?) {
      // group must not be null.
      val background = group!!.background
      if (background is ShadowDrawable) {
        updateShadowElevation(group, background)
      }
    }

    @JvmStatic
    fun stackTraceToString(e: Throwable): String {
      val stringWriter = StringWriter()
      val printWriter = PrintWriter(stringWriter)
      e.printStackTrace(printWriter)
      // Flushes first so the writer's buffer reaches the StringWriter before it is read.
      printWriter.flush()
      return stringWriter.toString()
    }
  }
}
