/*
 * Groups unrelated static helpers, held in the companion object of an abstract class. The serial
 * descriptor builders share one rule: a blank serial name fails through require before anything is
 * built. parseModelInfo turns JSON into a ModelConfig, and cacheModelFile takes such a config to
 * clear stale cached files and then either parse the cached file or download it.
 * updateBackgroundElevation hands a view's shadow background to updateShadowElevation, which
 * recomputes the elevation the background inherits from its ancestors. The rest are standalone:
 * suppressed-exception compatibility, value appending, URL document fetching, formatter choice and
 * stack trace text.
 */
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
      // Every registered serializer is checked, and a descriptor that already has this serial name
      // makes the call throw, so a serial name maps to at most one serializer.
      for (registered in SerializerRegistry.serializers.values) {
        val other = registered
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
      // A null API level is treated as 19 or higher, so the direct call is used.
      if (ApiLevel.level == null || ApiLevel.level!! >= 19) {
        t.addSuppressed(q)
        return
      }
      // When no reflective method is available, q is silently dropped.
      val addSuppressed = ReflectCache.addSuppressed ?: return
      addSuppressed.invoke(t, q)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun appendValue(a: StringBuilder, value: Any?, transform: Transform?) {
      // The transform takes priority even for a null value, and its result must be a CharSequence
      // or null, because the cast throws otherwise.
      if (transform != null) {
        a.append(transform(value) as CharSequence?)
        return
      }
      // A null value goes through append(CharSequence), which the JDK writes as "null".
      if (value == null || value is CharSequence) {
        a.append(value as CharSequence?)
        return
      }
      if (value is Char) {
        a.append(value)
        return
      }
      // Anything else is appended through toString; for example, the Int 42 becomes "42".
      a.append(value.toString())
    }

    @JvmStatic
    fun parseModelInfo(jsonObject: JSONObject?): ModelConfig? {
      if (jsonObject == null) {
        return null
      }
      // A missing use_case, asset_uri, version_id or thresholds entry makes getString, getInt or
      // getJSONArray throw JSONException, and the outer catch turns the whole result into null;
      // rules_uri alone is optional and becomes null when absent.
      return try {
        val useCase = jsonObject.getString("use_case")
        val assetsUri = jsonObject.getString("asset_uri")
        val rulesUri = jsonObject.optString("rules_uri", null)
        val versionId = jsonObject.getInt("version_id")
        val thresholdsJSON: JSONArray? = jsonObject.getJSONArray("thresholds")
        var thresholds: FloatArray? = null
        // Two guard levels apply, the whole ModelType class and the THRESHOLD entry; if either is
        // disabled, the config is built with null thresholds.
        if (!CrashGuard.isDisabled(ModelType::class.java)) {
          try {
            if (!CrashGuard.isDisabled(ModelType.THRESHOLD) && thresholdsJSON != null) {
              try {
                thresholds = FloatArray(thresholdsJSON.length())
                val length = thresholdsJSON.length()
                if (length > 0) {
                  var i = 0
                  // The do-while increments i first and indexes i - 1, so it covers indices 0 to
                  // length - 1. A JSONException on one entry leaves that slot at 0f. A non-numeric
                  // string such as "x" throws NumberFormatException from toFloat, which the catch
                  // below reports, and then all thresholds become null.
                  do {
                    ++i
                    try {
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
        // No builder action runs here, so elementsCount is whatever size the fresh builder starts
        // with; the kind is always CLASS.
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
      // CLASS is rejected here, so class descriptors must come from the dedicated class builder
      // instead.
      require(kind != StructureKind.CLASS) { "For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead" }
      val builder = SerialDescriptorBuilder(serialName)
      // The action runs before elementsCount is taken, so the count includes the elements that the
      // action added.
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
        // Same as buildDescriptorWith but without a builder action, so only the fresh builder's
        // elements are counted.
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
      // The url is checked before it is parsed. A MalformedURLException is rethrown as
      // IllegalArgumentException, with the original exception kept as its cause.
      ArgumentChecks.checkParam(url, "url")
      try {
        val u = URL(url)
        conn.document = k00(u).h()
      } catch (e: MalformedURLException) {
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
          // Files of the same use case but another version are deleted. For example, with useCase
          // "a" and version 3, "a_2" is removed and "a_3" is kept.
          val versionedName = "${useCase}_$versionId"
          for (file in files) {
            val name = file!!.name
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
      // A cached file is parsed at once; otherwise the download task writes to that path and
      // reports to the same dispatcher, with an empty argument array.
      if (cacheFile.exists()) {
        callbackDispatcher.parseRuleFile(cacheFile)
      } else {
        ModelDownloadTask(assetsUri, cacheFile, callbackDispatcher).execute(*arrayOfNulls<String>(0))
      }
    }

    @JvmStatic
    fun updateShadowElevation(view: View, background: ShadowDrawable) {
      var parentElevation = 0f
      val config = background.state.elevationConfig
      if (config == null || !config.enabled) return
      var parent = view.parent
      // The walk adds up the elevation of every View ancestor and stops at the first parent that
      // is not a View; for example, ancestors at 2 and 4 give 6.
      while (parent is View) {
        parentElevation += parent.elevation
        parent = parent.parent
      }
      // The drawable is refreshed only when the sum changed, so repeated calls with an unchanged
      // hierarchy do no redraw.
      if (background.state.parentElevation != parentElevation) {
        background.state.parentElevation = parentElevation
        background.refresh()
      }
    }

    @JvmStatic
    fun updateBackgroundElevation(group: ViewGroup?) {
      // A null group throws NullPointerException, and backgrounds other than ShadowDrawable are
      // left untouched.
      val background = group!!.background
      if (background is ShadowDrawable) {
        updateShadowElevation(group, background)
      }
    }

    @JvmStatic
    fun stackTraceToString(e: Throwable): String {
      val stringWriter = StringWriter()
      // printStackTrace writes the same text it would print to the console, including any causes,
      // into the StringWriter, which is then returned as a string.
      val printWriter = PrintWriter(stringWriter)
      e.printStackTrace(printWriter)
      printWriter.flush()
      return stringWriter.toString()
    }
  }
}
