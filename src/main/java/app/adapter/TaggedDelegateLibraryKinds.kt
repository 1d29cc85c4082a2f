/*
 * One type plays many library callback roles: `kind` picks the role, and `target` holds the object
 * that role works on. The secondary constructors derive the target, from initialTarget, a
 * PID-prefixed log tag, a dialog Uri or a Gson adapter, and fix the kind alongside it. Each
 * override casts `target` to the type it expects, so calling a method meant for another kind fails
 * with ClassCastException. Only get() reads `kind` itself, and only the synchronized zzb swap
 * replaces `target` after construction.
 */
package app.adapter

import analytics.Listener
import android.app.BroadcastOptions
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.JsonWriter
import android.util.Log
import android.util.Pair
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import cache.KeyUpdater
import com.android.billingclient.api.ProxyBillingActivityV2
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.internal.client.zzbd
import com.google.android.gms.ads.internal.util.client.zzf
import com.google.android.gms.ads.internal.util.client.zzo
import com.google.android.gms.ads.internal.zzt
import com.google.android.gms.ads.nonagon.signalgeneration.zzaa
import com.google.android.gms.ads.nonagon.signalgeneration.zzau
import com.google.android.gms.ads.nonagon.signalgeneration.zzbj
import com.google.android.gms.common.api.internal.ListenerHolder
import com.google.android.gms.common.util.Base64Utils
import com.google.android.gms.internal.ads.zzbeu
import com.google.android.gms.internal.ads.zzguf
import com.google.android.gms.internal.location.zzdr
import com.google.android.gms.internal.play_billing.zzb
import com.google.android.gms.measurement.internal.zzic
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.material.internal.k
import com.google.gson.Strictness
import app.callback.ListUtils
import connection.RequestChannel
import connection.ResponseHandle
import connection.ResponseResult
import connection.ResponseSource
import control.Gate
import di.Provider2
import fbinternal.DialogFeature
import fbinternal.IoUtils
import fbsdk.AppContextProvider
import function.Supplier
import http.Call
import http.CallbackTarget
import http.HttpResponse
import http.Interceptor
import http.ResponseCallback
import inject.Provider
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Arrays
import java.util.IllegalFormatException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import json.JsonReaderAdapter
import json.JsonToken
import matching.Matcher
import okhttp.BomAwareReader
import okhttp.MediaType
import okhttp.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import serial.SerialDescriptor
import serialjson.JsonKey
import strings.Encoder
import strings.SplitIterator
import text.DefaultCharsets

/**
 * Library-internal kinds that were merged into app.adapter.TaggedDelegate (OkHttp route planner,
 * Retrofit Gson converter, Play services ads, measurement and billing proxy, Play Core logging,
 * Facebook dialogs and access token preferences, 3-D Secure SDK callbacks, kotlinx serialization
 * cache, Guava hashing). The app creates none of them and their libraries are not served, so this
 * file stays out of the build; TaggedDelegate keeps the app's own kinds.
 */
class TaggedDelegateLibraryKinds(@JvmField var target: Any?, @JvmField val kind: Int) :
    KeyUpdater, ActivityResultCallback<ActivityResult>, com.google.android.gms.ads.internal.util.client.e,
    zzguf<zzbj>, k, Provider2, Gate,
    Listener, Interceptor, ResponseCallback, Continuation<Any, Any?>, ResponseSource,
    Encoder, Supplier<Any>, zzdr {

    /**
     * The target comes from initialTarget. For example, kind 27 gets a 4-byte ByteBuffer that
     * updateDigest reuses for every call.
     */
    constructor(kind: Int) : this(initialTarget(kind), kind)

    /**
     * Builds the PlayCore log tag. With uid 10123 and pid 456, message "X" becomes "UID: [10123]
     * PID: [456] X", with two spaces before PID. logInfo and logWarning read this string as the
     * tag.
     */
    constructor(message: String) : this(
        ("UID: [" + android.os.Process.myUid() + "]  PID: [" + android.os.Process.myPid() + "] ") + message, 24
    )

    /**
     * The Uri built by dialogUri becomes the target, under kind 18.
     */
    constructor(action: String, bundle: Bundle?) : this(dialogUri(action, bundle), 18)

    /**
     * Only the adapter is kept as the target, and convert reads it back under kind 19.
     */
    constructor(gson: com.google.gson.j_2, adapter: com.google.gson.g0_2<*>) : this(adapter, 19)

    /**
     * Plans routes until the call is canceled. A plan that is not ready gets a TCP step and, if
     * needed, a TLS step. A follow-up plan is pushed to the front of deferredPlans and the loop
     * plans again. The first IOException is kept and later ones are suppressed into it. It is
     * thrown once hasNext(null) reports no more routes.
     */
    override fun execute(): ResponseResult {
        val planner = target as RequestChannel
        var failure: IOException? = null
        while (!planner.call.isCanceled()) {
            try {
                val item = planner.plan()
                if (!item.isReady()) {
                    var slot = item.connectTcp()
                    // The TLS step runs only when the TCP step produced neither a follow-up plan
                    // nor a failure.
                    if (slot.nextPlan == null && slot.failure == null) {
                        slot = item.connectTlsEtc()
                    }
                    val next = slot.nextPlan
                    val error = slot.failure
                    if (error != null) throw error
                    if (next != null) {
                        planner.deferredPlans.addFirst(next)
                        continue
                    }
                }
                return item.handleSuccess()
            } catch (e: IOException) {
                // If three routes fail in turn, the first exception is thrown carrying the other
                // two as suppressed exceptions.
                if (failure == null) failure = e
                else failure.addSuppressed(e)
                if (!planner.hasNext(null)) throw failure
            }
        }
        // Reached only when cancellation is seen at the top of the loop.
        throw IOException("Canceled")
    }

    override fun matchIterator(matcher: Matcher, sequence: CharSequence): Iterator<*> =
        SplitIterator(this, matcher, sequence)

    /**
     * The target is the kind-16 map. The result is null when either the descriptor or the key is
     * absent.
     */
    fun getCached(descriptor: SerialDescriptor, key: JsonKey): Any? {
        val t = target as ConcurrentHashMap<SerialDescriptor, Map<JsonKey, Any>>
        return t[descriptor]?.get(key) ?: null
    }

    /**
     * A null o1 returns before the digest is touched. Otherwise the digest gets bs, then the four
     * big-endian bytes of the int; for example, 1 adds 00 00 00 01. The shared 4-byte buffer is
     * rewound inside the lock, because another putInt at position 4 would overflow and concurrent
     * callers would mix bytes.
     */
    override fun updateDigest(bs: ByteArray?, o1: Any?, digest: MessageDigest) {
        val v = o1 as Int? ?: return
        digest.update(bs)
        val buffer = target as ByteBuffer
        synchronized(buffer) {
            (buffer as Buffer).position(0)
            digest.update(buffer.putInt(v).array())
        }
    }

    /**
     * Kind 1 returns the target itself. Every other kind treats the target as a Provider of a
     * Context and returns its package name, never null.
     */
    override fun get(): Any? = when (kind) {
        1 -> target
        else -> {
            val packageName = ((target as Provider<*>).get() as Context).packageName
            packageName ?: throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
        }
    }

    /**
     * The task argument is ignored. The results of the target's tasks are gathered in the
     * collection's iteration order.
     */
    override fun then(task: Task<Any>): Any? {
        val items = target as Collection<Task<*>>
        val out = ArrayList<Any?>()
        for (t in items) out.add(t.result)
        return out
    }

    /**
     * Accepts only 200, 204 and 304; any other code or a non-null error is logged and ends the
     * call. deepLinkFetched is set before the body is checked, so empty or unparsable answers
     * still count as fetched. A deep link is acted on only if some activity resolves a VIEW intent
     * for it. In that case a "_cmp" event is logged, and the link and timestamp are stored before
     * the broadcast is sent.
     */
    override fun onNetworkResponse(responseCode: Int, error: Throwable?, body: ByteArray?) {
        val analytics = target as zzic
        val logger = analytics.f
        // For example, 500 is logged and returns here, while 304 passes through as the status.
        val status = if (responseCode == 204 || responseCode == 200) responseCode else if (responseCode == 304) 304 else {
            zzic.d(logger)
            logger.zze().zzc("Network Request for Deferred Deep Link failed. response, exception", responseCode, error)
            return
        }
        if (error != null) {
            zzic.d(logger)
            logger.zze().zzc("Network Request for Deferred Deep Link failed. response, exception", status, error)
            return
        }
        val config = analytics.e
        zzic.b(config)
        config.deepLinkFetched.zzb(true)
        if (body == null || body.isEmpty()) {
            zzic.d(logger)
            logger.zzj().zza("Deferred Deep Link response empty.")
            return
        }
        val text = String(body)
        try {
            val json = JSONObject(text)
            val deeplink = json.optString("deeplink", "")
            if (TextUtils.isEmpty(deeplink)) {
                zzic.d(logger)
                logger.zzj().zza("Deferred Deep Link is empty.")
                return
            }
            val gclid = json.optString("gclid", "")
            val gbraid = json.optString("gbraid", "")
            val gadSource = json.optString("gad_source", "")
            val timestamp = json.optDouble("timestamp", 0.0)
            val params = Bundle()
            val referrerStore = analytics.i
            zzic.b(referrerStore)
            val service = referrerStore.analytics
            if (!TextUtils.isEmpty(deeplink)) {
                val ctx = service.a_3
                val resolved = ctx.packageManager.queryIntentActivities(Intent("android.intent.action.VIEW", Uri.parse(deeplink)), 0)
                if (resolved != null && !resolved.isEmpty()) {
                    // gbraid and gad_source are added only when non-empty, while gclid is always
                    // put, even if empty.
                    if (!TextUtils.isEmpty(gbraid)) params.putString("gbraid", gbraid)
                    if (!TextUtils.isEmpty(gadSource)) params.putString("gad_source", gadSource)
                    params.putString("gclid", gclid)
                    params.putString("_cis", "ddp")
                    analytics.m.b("auto", "_cmp", params)
                    if (!TextUtils.isEmpty(deeplink)) {
                        try {
                            val editor = ctx.getSharedPreferences("google.analytics.deferred.deeplink.prefs", 0).edit()
                            editor.putString("deeplink", deeplink)
                            // The double is stored as its raw bits in a long, so 0.0 becomes 0L; a
                            // reader must convert it back with longBitsToDouble.
                            editor.putLong("timestamp", java.lang.Double.doubleToRawLongBits(timestamp))
                            // A failed commit ends the call without a broadcast.
                            if (!editor.commit()) return
                        } catch (e: RuntimeException) {
                            val logger2 = referrerStore.analytics.f
                            zzic.d(logger2)
                            logger2.zzb().zzb("Failed to persist Deferred Deep Link. exception", e)
                            return
                        }
                        val broadcast = Intent("android.google.analytics.action.DEEPLINK_ACTION")
                        val broadcastContext = service.a_3
                        // On SDK 34 and later, the broadcast is sent through the helper with a
                        // basic BroadcastOptions bundle; older versions use a plain sendBroadcast.
                        if (Build.VERSION.SDK_INT >= 34) {
                            androidx.work.impl.background.systemjob.a_2.k(
                                broadcastContext, broadcast,
                                androidx.work.impl.background.systemjob.a_2.e(BroadcastOptions.makeBasic()).toBundle()
                            )
                        } else {
                            broadcastContext.sendBroadcast(broadcast)
                        }
                    }
                    return
                }
            }
            // Reached when no activity resolves the deep link.
            zzic.d(logger)
            logger.zze().zzd("Deferred Deep Link validation failed. gclid, gbraid, deep link", gclid, gbraid, deeplink)
        } catch (e: JSONException) {
            zzic.d(logger)
            logger.zzb().zzb("Failed to parse the Deferred Deep Link response. exception", e)
        }
    }

    override fun getRequest(): ResponseHandle = target as RequestChannel

    /**
     * Reuses the body's cached reader if there is one. Otherwise it builds a BOM-aware reader
     * using the content type's charset, or UTF-8, and caches it on the body. The body is closed in
     * the finally block on both success and failure.
     */
    override fun convert(o1: Any?): Any? {
        val body = o1 as ResponseBody
        var source = body.reader
        if (source == null) {
            val src = body.source()
            val type = body.contentType()
            val cs = (if (type != null) MediaType.charsetOf(type) else null) ?: DefaultCharsets.UTF_8
            source = BomAwareReader(src, cs)
            body.reader = source
        }
        val reader = JsonReaderAdapter(source)
        reader.setStrictness(Strictness.LEGACY_STRICT)
        return try {
            val adapter = target as com.google.gson.g0_2<*>
            val result = adapter.read(reader)
            // Trailing content is rejected. For "{} {}", the adapter reads the first object and
            // the peek then finds a second token, so this throws.
            if (reader.peek() != JsonToken.END_DOCUMENT) throw com.google.gson.p_2("JSON document was not fully consumed.")
            result
        } finally {
            body.close()
        }
    }

    /**
     * The response code is parsed from the result data and sent with the extras before any check.
     * A warning is logged unless resultCode is -1 (RESULT_OK) and the response code is 0. The
     * activity is finished in every case.
     */
    override fun onActivityResult(result: ActivityResult) {
        val activity = target as ProxyBillingActivityV2
        val data = result.data
        val responseCode = zzb.zze(data, "ProxyBillingActivityV2").a
        activity.c?.send(responseCode, data?.extras)
        if (result.resultCode != -1 || responseCode != 0) {
            zzb.zzk("ProxyBillingActivityV2",
                "Alternative billing only dialog finished with resultCode " +
                    result.resultCode + " and billing's responseCode: " + responseCode)
        }
        activity.finish()
    }

    /**
     * Success and failure both pass the same target to separate static handlers.
     */
    override fun onResponse(call: Call, response: HttpResponse) {
        com.albedor.threeds.sdk.infrastructure.b.v(target as CallbackTarget, response)
    }

    override fun onFailure(call: Call, e: Throwable) {
        com.albedor.threeds.sdk.infrastructure.b.x(target as CallbackTarget, e)
    }

    /**
     * Synchronized with zzb so a reader never sees a holder in the middle of a swap.
     */
    @Synchronized
    override fun zza(): ListenerHolder<*> = target as ListenerHolder<*>

    /**
     * Passing the current holder again changes nothing. A different holder clears the old one
     * before replacing it, so only the holder in use stays live.
     */
    @Synchronized
    override fun zzb(lh: ListenerHolder<*>) {
        val holder = target as ListenerHolder<*>
        when {
            holder !== lh -> {
                holder.clear()
                target = lh
            }
            else -> {}
        }
    }

    override fun zzc() {}

    /**
     * Reports the exception and logs an "sgf" event carrying the reason and the current counter.
     * When the Boolean setting zzkJ is true and zzN is not yet set, zzx is called while the
     * pre-increment counter is below the zzkK limit. With a limit of 3, counters 0, 1 and 2 lead
     * to calls, and later failures only keep incrementing.
     */
    override fun zza(e: Throwable) {
        zzt.zzh().zzg(e, "SignalGeneratorImpl.initializeWebViewForSignalCollection")
        val gen = target as zzau
        zzaa.zze(gen.zzA(), null, "sgf", arrayOf(
            Pair("sgf_reason", e.message),
            Pair("se", "query_g"),
            Pair("ad_format", AdFormat.BANNER.name),
            Pair("rtype", Integer.toString(6)),
            Pair("scar", "true"),
            Pair("sgi_rn", Integer.toString(gen.zzO().get()))
        ))
        zzo.zzg("Failed to initialize webview for loading SDKCore. ", e)
        if (zzbd.zzc().zzd(zzbeu.zzkJ) as Boolean) {
            if (gen.zzN().get()) return
            if (gen.zzO().getAndIncrement() < (zzbd.zzc().zzd(zzbeu.zzkK) as Int)) {
                gen.zzx()
            }
        }
    }

    /**
     * When the zzkJ setting is true, an "sgs" event is logged and zzN is set, which makes later
     * failures return before calling zzx.
     */
    override fun zzb(o1: zzbj) {
        zzo.zzd("Initialized webview successfully for SDKCore.")
        if (zzbd.zzc().zzd(zzbeu.zzkJ) as Boolean) {
            val gen = target as zzau
            zzaa.zze(gen.zzA(), null, "sgs", arrayOf(
                Pair("se", "query_g"),
                Pair("ad_format", AdFormat.BANNER.name),
                Pair("rtype", Integer.toString(6)),
                Pair("scar", "true"),
                Pair("sgi_rn", Integer.toString(gen.zzO().get()))
            ))
            gen.zzN().set(true)
        }
    }

    /**
     * Writes a "params" object. Bodies under 10000 bytes are embedded as Base64. Larger ones get
     * only a digest of the Base64 text, and nothing at all if the digest is null. For example,
     * 9999 bytes gives "body" and 10000 gives "bodydigest". bodylength is always the raw byte
     * count.
     */
    override fun g(writer: JsonWriter) {
        writer.name("params").beginObject()
        val body = target as ByteArray
        val len = body.size
        val encoded = Base64Utils.encode(body)
        if (len < 10000) {
            writer.name("body").value(encoded)
        } else {
            val digest = zzf.zzf(encoded)
            if (digest != null) {
                writer.name("bodydigest").value(digest)
            }
        }
        writer.name("bodylength").value(len.toLong())
        writer.endObject()
    }

    fun logInfo(message: String, vararg args: Any?) {
        // Level 4 is INFO and 5 is WARN. The message is formatted only when that level is
        // loggable.
        if (Log.isLoggable("PlayCore", 4)) {
            Log.i("PlayCore", formatLogMessage(target as String, message, *args))
        }
    }

    fun logWarning(message: String, vararg args: Any?) {
        if (Log.isLoggable("PlayCore", 5)) {
            Log.w("PlayCore", formatLogMessage(target as String, message, *args))
        }
    }

    companion object {
        @JvmStatic
        fun formatLogMessage(tag: String, message: String, vararg args: Any?): String {
            var s = message
            if (args.isNotEmpty()) {
                try {
                    s = String.format(Locale.US, s, *args)
                } catch (e: IllegalFormatException) {
                    Log.e("PlayCore", "Unable to format $s", e)
                    s = "$s [${TextUtils.join(", ", args)}]"
                }
            }
            return ListUtils.concat(tag, " : ", s)
        }

        // Initial target for the kinds created from a bare kind value
        private fun initialTarget(kind: Int): Any = when (kind) {
            // Kind 16: the descriptor cache that getCached reads.
            16 -> ConcurrentHashMap<Any, Any>(16)
            // Kind 23: the access token preferences.
            23 -> AppContextProvider.getApplicationContext()
                .getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences", 0)
            25 -> Bundle()
            // Kind 27: room for exactly one int, which updateDigest rewrites each time.
            27 -> ByteBuffer.allocate(4)
            else -> ArrayList<Any?>()
        }

        private fun dialogUri(action: String, bundle: Bundle?): Uri {
            // A missing bundle becomes an empty one, so buildUri always receives parameters.
            val params = bundle ?: Bundle()
            val features = DialogFeature.values()
            val actions = ArrayList<Any?>(features.size)
            for (feature in features) {
                actions.add(feature.getAction())
            }
            // Actions listed by a DialogFeature go to the fb.gg host under "/dialog/<action>". Any
            // other action goes to the dialog authority under the Graph API version path.
            return if (actions.contains(action)) {
                // The format call yields exactly "fb.gg" as the authority.
                IoUtils.buildUri(
                    String.format("%s", *Arrays.copyOf(arrayOf<Any>("fb.gg"), 1)),
                    "/dialog/" + action, params
                )
            } else {
                IoUtils.buildUri(IoUtils.getDialogAuthority(), AppContextProvider.getGraphApiVersion() + "/dialog/" + action, params)
            }
        }
    }
}
