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
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.room.util.DBUtil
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
import core.AppInfo
import app.log.DataStreamable
import app.log.LineCountListener
import cz.aldetor.cpsk.cpp.AcSimilarFromToTask
import cz.aldetor.cpsk.cpp.AlgTask
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppDataFile
import cz.aldetor.cpsk.cpp.CppNatObjects.CppDisposer
import cz.aldetor.cpsk.cpp.CppTtAlg
import cz.aldetor.cpsk.cpp.DataFileTask
import cz.aldetor.cpsk.cpp.TtSmsTicketsTask
import cz.aldetor.cpsk.db.CommonDb.PassengerGroup
import cz.aldetor.cpsk.db.CommonDb.PassengerNameGroup
import cz.aldetor.cpsk.db.CommonDb.PassengerTypesAndReductions
import cz.aldetor.cpsk.db.CommonDb.UsedEmailGroup
import cz.aldetor.cpsk.db.CommonDb.UserProfile
import cz.aldetor.cpsk.dialog.DateTimePickerDialog
import cz.aldetor.cpsk.esws.EswsPayment.EswsPaymentTypeInfo
import cz.aldetor.cpsk.ids.duk.db.ProductsDatabase_Impl
import cz.aldetor.cpsk.ids.duk.models.AllowedSuperZones
import cz.aldetor.cpsk.lib.base.ApiDataIO.ApiDataInputStreamWrp
import cz.aldetor.cpsk.lib.base.ApiDataIO.ApiDataOutputStreamWrp
import cz.aldetor.cpsk.view.FjParamExtParams
import di.Provider2
import eu.rekisoft.android.numberpicker.NumberPicker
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
import java.security.SecureRandom
import java.util.Arrays
import java.util.IllegalFormatException
import java.util.Locale
import java.util.Random
import java.util.UUID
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
import app.favorites.SessionPrefs
import strings.Encoder
import strings.SplitIterator
import text.DefaultCharsets
import time.Chronologies
import com.google.common.collect.ImmutableList
import org.joda.time.DateTime

/**
 * A single object whose behaviour depends on which interface method is called. Each method casts
 * target to the type it needs, so calling a method whose type does not match the current target
 * throws ClassCastException.
 */
class TaggedDelegate(@JvmField var target: Any?, @JvmField val kind: Int) :
    KeyUpdater, ActivityResultCallback<ActivityResult>, com.google.android.gms.ads.internal.util.client.e,
    zzguf<zzbj>, k, AlgTask, DataFileTask, Provider2, Gate, LineCountListener, DataStreamable,
    Listener, Interceptor, ResponseCallback, Continuation<Any, Any?>, ResponseSource,
    Encoder, Supplier<Any>, zzdr {

    constructor(kind: Int) : this(initialTarget(kind), kind)

    /**
     * The message gets a process prefix, e.g. "UID: [10123]  PID: [4567] hello", with two spaces
     * before PID.
     */
    constructor(message: String) : this(
        ("UID: [" + android.os.Process.myUid() + "]  PID: [" + android.os.Process.myPid() + "] ") + message, 24
    )

    constructor(action: String, bundle: Bundle?) : this(dialogUri(action, bundle), 18)

    constructor(gson: com.google.gson.j_2, adapter: com.google.gson.g0_2<*>) : this(adapter, 19)

    override fun execute(): ResponseResult {
        val planner = target as RequestChannel
        var failure: IOException? = null
        // Every IOException is kept. The first one is thrown and later ones are attached to it as
        // suppressed. The loop gives up only when the planner has no route left or the call is
        // cancelled.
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
                        // A follow-up plan from a partial connect goes to the front of the queue
                        // so it is tried before any other route.
                        planner.deferredPlans.addFirst(next)
                        continue
                    }
                }
                return item.handleSuccess()
            } catch (e: IOException) {
                if (failure == null) failure = e
                else failure.addSuppressed(e)
                if (!planner.hasNext(null)) throw failure
            }
        }
        throw IOException("Canceled")
    }

    override fun matchIterator(matcher: Matcher, sequence: CharSequence): Iterator<*> =
        SplitIterator(this, matcher, sequence)

    fun getCached(descriptor: SerialDescriptor, key: JsonKey): Any? {
        val t = target as ConcurrentHashMap<SerialDescriptor, Map<JsonKey, Any>>
        return t[descriptor]?.get(key) ?: null
    }

    override fun updateDigest(bs: ByteArray?, o1: Any?, digest: MessageDigest) {
        // A null value returns before anything, including bs, is fed to the digest.
        val v = o1 as Int? ?: return
        digest.update(bs)
        val buffer = target as ByteBuffer
        // The buffer is shared, so the position reset and putInt must happen together under the
        // lock. Without the reset, a second putInt on the 4-byte buffer would overflow.
        synchronized(buffer) {
            (buffer as Buffer).position(0)
            digest.update(buffer.putInt(v).array())
        }
    }

    override fun get(): Any? = when (kind) {
        1 -> target
        else -> {
            val packageName = ((target as Provider<*>).get() as Context).packageName
            // The provided Context's package name must not be null, and the error text matches
            // that of a non-null provider method.
            packageName ?: throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
        }
    }

    @Throws(IOException::class)
    fun queryAllowedSuperZones(fromSuperZoneId: Int, toSuperZoneId: Int): AllowedSuperZones? {
        val stmt = RoomSQLiteQuery.acquire(
            "SELECT allowed_super_zones.* FROM allowed_super_zones WHERE from_super_zone_id = ? AND to_super_zone_id = ?", 2
        )
        stmt.bindLong(1, fromSuperZoneId.toLong())
        stmt.bindLong(2, toSuperZoneId.toLong())
        val dbInner: RoomDatabase = target as ProductsDatabase_Impl
        dbInner.assertNotSuspendingTransaction()
        var zones: AllowedSuperZones? = null
        val cursor = DBUtil.query(dbInner, stmt, false, null)
        try {
            val col1 = CursorUtil.getColumnIndexOrThrow(cursor, "id")
            val col2 = CursorUtil.getColumnIndexOrThrow(cursor, "from_super_zone_id")
            val col3 = CursorUtil.getColumnIndexOrThrow(cursor, "to_super_zone_id")
            val col4 = CursorUtil.getColumnIndexOrThrow(cursor, "super_zones")
            // Only the first matching row is read, and the result is null when no row matches.
            // super_zones may be NULL.
            if (cursor.moveToFirst()) {
                val i1 = cursor.getInt(col1)
                val i2 = cursor.getInt(col2)
                val i3 = cursor.getInt(col3)
                val str = if (!cursor.isNull(col4)) cursor.getString(col4) else null
                zones = AllowedSuperZones(i1, i2, i3, str)
            }
        } finally {
            // The cursor and the pooled statement are released even if a column lookup throws.
            cursor.close()
            stmt.release()
        }
        return zones
    }

    override fun runWithAlg(alg: CppTtAlg): Any? = CppDisposer.runThrows(AcSimilarFromToTask(this, alg))
    override fun runWithDataFile(file: CppDataFile): Any? = CppDisposer.runThrows(TtSmsTicketsTask(this, file))
    override fun then(task: Task<Any>): Any? {
        val items = target as Collection<Task<*>>
        val out = ArrayList<Any?>()
        // Results are returned in the collection's order. Reading the result of a task that did
        // not succeed throws.
        for (t in items) out.add(t.result)
        return out
    }

    override fun onNetworkResponse(responseCode: Int, error: Throwable?, body: ByteArray?) {
        val analytics = target as zzic
        val logger = analytics.f
        // Only 200, 204 and 304 are processed. Any other code is logged with the exception and
        // dropped.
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
        // The fetch is marked done here. This happens even when the body turns out to be empty or
        // unparseable, but not when the request itself failed.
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
                // The deep link is used only if at least one activity can handle a VIEW intent for
                // it. Otherwise control falls through to the validation-failed log.
                val resolved = ctx.packageManager.queryIntentActivities(Intent("android.intent.action.VIEW", Uri.parse(deeplink)), 0)
                if (resolved != null && !resolved.isEmpty()) {
                    if (!TextUtils.isEmpty(gbraid)) params.putString("gbraid", gbraid)
                    if (!TextUtils.isEmpty(gadSource)) params.putString("gad_source", gadSource)
                    // gclid is always put, even as an empty string, while gbraid and gad_source
                    // are added only when non-empty.
                    params.putString("gclid", gclid)
                    params.putString("_cis", "ddp")
                    analytics.m.b("auto", "_cmp", params)
                    if (!TextUtils.isEmpty(deeplink)) {
                        try {
                            val editor = ctx.getSharedPreferences("google.analytics.deferred.deeplink.prefs", 0).edit()
                            editor.putString("deeplink", deeplink)
                            // The timestamp is stored as the raw bits of the double in a long
                            // preference, so readers must convert it back with longBitsToDouble.
                            editor.putLong("timestamp", java.lang.Double.doubleToRawLongBits(timestamp))
                            // If the preferences fail to commit, no broadcast is sent.
                            if (!editor.commit()) return
                        } catch (e: RuntimeException) {
                            val logger2 = referrerStore.analytics.f
                            zzic.d(logger2)
                            logger2.zzb().zzb("Failed to persist Deferred Deep Link. exception", e)
                            return
                        }
                        val broadcast = Intent("android.google.analytics.action.DEEPLINK_ACTION")
                        val broadcastContext = service.a_3
                        // On API 34 and above the broadcast is sent with a BroadcastOptions
                        // bundle. Older releases use a plain sendBroadcast.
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
            zzic.d(logger)
            logger.zze().zzd("Deferred Deep Link validation failed. gclid, gbraid, deep link", gclid, gbraid, deeplink)
        } catch (e: JSONException) {
            zzic.d(logger)
            logger.zzb().zzb("Failed to parse the Deferred Deep Link response. exception", e)
        }
    }

    override fun getRequest(): ResponseHandle = target as RequestChannel

    override fun convert(o1: Any?): Any? {
        val body = o1 as ResponseBody
        // The reader is cached on the body, so a later read reuses it instead of opening the
        // source again. The charset comes from the content type, falling back to UTF-8.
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
            // Trailing content after the first JSON value is rejected rather than ignored.
            if (reader.peek() != JsonToken.END_DOCUMENT) throw com.google.gson.p_2("JSON document was not fully consumed.")
            result
        } finally {
            // The body is closed on every path, including parse failures.
            body.close()
        }
    }

    override fun onActivityResult(result: ActivityResult) {
        val activity = target as ProxyBillingActivityV2
        val data = result.data
        val responseCode = zzb.zze(data, "ProxyBillingActivityV2").a
        activity.c?.send(responseCode, data?.extras)
        // -1 is Activity.RESULT_OK. Anything else, or a nonzero billing code, is only logged. The
        // code is forwarded and the activity finishes in every case.
        if (result.resultCode != -1 || responseCode != 0) {
            zzb.zzk("ProxyBillingActivityV2",
                "Alternative billing only dialog finished with resultCode " +
                    result.resultCode + " and billing's responseCode: " + responseCode)
        }
        activity.finish()
    }

    override fun onResponse(call: Call, response: HttpResponse) {
        com.albedor.threeds.sdk.infrastructure.b.v(target as CallbackTarget, response)
    }

    override fun onFailure(call: Call, e: Throwable) {
        com.albedor.threeds.sdk.infrastructure.b.x(target as CallbackTarget, e)
    }

    override fun init() {
        val settings = target as SessionPrefs
        settings.state = 0
        settings.flags = 3302048
        settings.combId = ""
        val random: Random = SecureRandom()
        // The high 64 bits come from SecureRandom and the low 64 bits are the current time in
        // milliseconds. The result carries no RFC 4122 version bits.
        settings.uuid = UUID(random.nextLong(), System.currentTimeMillis()).toString()
        settings.savedStrings = ImmutableList.EMPTY
        settings.selectedIndex = 0
        settings.lastUpdateMillis = 0L
        settings.lastText = ""
        settings.lastCheckMillis = 0L
        settings.userProfile = null
        // passengerTypesAndReductions lives on SessionPrefs itself, not on this instance, so
        // resetting it here affects every holder.
        SessionPrefs.passengerTypesAndReductions = null
        settings.passengerGroup = null
        settings.passengerNameGroup = null
        settings.tag = null
        settings.serverLabel = null
        settings.cachedStamp = null
        settings.appVersionCode = null
        settings.appVersion = null
        settings.meta = null
        settings.note = null
        settings.lastSyncMillis = 0L
        settings.lastTypeId = -1
        settings.lastReductionId = -1
        settings.lastZoneId = -1
        settings.passengerCount = 0
        settings.ticketCount = 0
        settings.lastPaymentIndex = -1
        settings.emailState = 0
        settings.usedEmailGroup = null
        settings.termsAccepted = false
        settings.maxResults = 3
        settings.lastEmail = null
        settings.profileCode = "sshj"
        settings.showHints = true
        settings.paymentOption = 0
        settings.lastPaymentTypeInfo = null
        settings.preferredPaymentTypeInfo = null
        settings.defaultPaymentTypeInfo = null
        settings.consentShown = false
        settings.consentTimeMillis = 0L
        settings.consentVersion = 0
        settings.launchCount = 0
        settings.ratingDone = false
        settings.themeMode = 2
        settings.notificationsEnabled = true
        settings.adsConsent = false
        settings.analyticsConsent = false
        settings.tutorialShown = false
        settings.hintShown = false
        settings.lastDateTime = DateTime(0L, Chronologies.DEFAULT)
        settings.dateTimeSet = false
        settings.dateTimeArrival = false
        settings.dateTimeOffset = 0L
        settings.dateTimeLocked = false
        settings.sortOrder = 0
        settings.displayMode = 0
    }

    override fun readData(wrp: ApiDataInputStreamWrp) {
        val settings = target as SessionPrefs
        settings.state = wrp.readInt()
        val storedFlags = wrp.readInt()
        // Flags are stored XOR-masked with 0x3262a0
        settings.flags = (storedFlags and 0x3262a0.inv()) or (0x3262a0 and (storedFlags and 0x3262a0).inv())
        settings.combId = wrp.readString()
        settings.uuid = wrp.readString()
        settings.savedStrings = wrp.readStrings()
        settings.selectedIndex = wrp.readInt()
        settings.lastUpdateMillis = wrp.readLong()
        settings.lastText = wrp.readString()
        val savedVersionCode = wrp.readInt()
        // Bit 0 is cleared only when the data was written by a different build whose version code
        // is below 140. If it was written by this same build, the bit is kept.
        if (savedVersionCode != AppInfo.getVersionCode(settings.context) && savedVersionCode < 140) {
            settings.flags = settings.flags and 1.inv()
        }
        // Each block is read only when the stream's data version is above its threshold. Fields in
        // skipped blocks keep whatever value they held before this call. Reads must stay in the
        // same order as the writes in writeData.
        if (wrp.getDataVersion() > 11) {
            settings.userProfile = wrp.readOptObject(UserProfile.CREATOR) as UserProfile?
            SessionPrefs.passengerTypesAndReductions =
                wrp.readOptObject(PassengerTypesAndReductions.CREATOR) as PassengerTypesAndReductions?
            settings.passengerGroup = wrp.readOptObject(PassengerGroup.CREATOR) as PassengerGroup?
            settings.passengerNameGroup = wrp.readOptObject(PassengerNameGroup.CREATOR) as PassengerNameGroup?
            settings.tag = wrp.readOptString()
            settings.serverLabel = wrp.readOptString()
            settings.cachedStamp = wrp.readOptString()
            settings.appVersionCode = wrp.readOptString()
            settings.appVersion = wrp.readOptString()
            settings.meta = wrp.readOptString()
            settings.note = wrp.readOptString()
            settings.lastSyncMillis = wrp.readLong()
            settings.lastTypeId = wrp.readInt()
            settings.lastReductionId = wrp.readInt()
            settings.lastZoneId = wrp.readInt()
            settings.passengerCount = wrp.readInt()
            settings.ticketCount = wrp.readInt()
        }
        if (wrp.getDataVersion() > 12) {
            settings.lastPaymentIndex = wrp.readInt()
        }
        if (wrp.getDataVersion() > 13) {
            settings.emailState = wrp.readInt()
            settings.usedEmailGroup = wrp.readOptObject(UsedEmailGroup.CREATOR) as UsedEmailGroup?
            settings.termsAccepted = wrp.readBoolean()
        }
        if (wrp.getDataVersion() > 14) {
            settings.maxResults = wrp.readInt()
            settings.lastEmail = wrp.readOptString()
            settings.lastCheckMillis = wrp.readLong()
        }
        if (wrp.getDataVersion() > 15) {
            settings.profileCode = wrp.readOptString()
            settings.showHints = wrp.readBoolean()
        }
        if (wrp.getDataVersion() > 16) {
            settings.paymentOption = wrp.readInt()
        }
        if (wrp.getDataVersion() > 17) {
            val creator = EswsPaymentTypeInfo.CREATOR
            settings.lastPaymentTypeInfo = wrp.readOptObject(creator) as EswsPaymentTypeInfo?
            settings.preferredPaymentTypeInfo = wrp.readOptObject(creator) as EswsPaymentTypeInfo?
            settings.defaultPaymentTypeInfo = wrp.readOptObject(creator) as EswsPaymentTypeInfo?
        }
        if (wrp.getDataVersion() > 18) {
            settings.consentShown = wrp.readBoolean()
            settings.consentTimeMillis = wrp.readLong()
            settings.consentVersion = wrp.readInt()
        }
        if (wrp.getDataVersion() > 19) {
            settings.launchCount = wrp.readInt()
            settings.ratingDone = wrp.readBoolean()
        }
        if (wrp.getDataVersion() > 20) {
            settings.themeMode = wrp.readInt()
        }
        if (wrp.getDataVersion() > 21) {
            settings.notificationsEnabled = wrp.readBoolean()
        }
        if (wrp.getDataVersion() > 22) {
            settings.adsConsent = wrp.readBoolean()
            settings.analyticsConsent = wrp.readBoolean()
        }
        if (wrp.getDataVersion() > 23) {
            settings.lastDateTime = wrp.readOptDateTime()
            settings.dateTimeSet = wrp.readBoolean()
            settings.dateTimeArrival = wrp.readBoolean()
            settings.dateTimeOffset = wrp.readLong()
            settings.dateTimeLocked = wrp.readBoolean()
        }
        if (wrp.getDataVersion() > 24) {
            settings.sortOrder = wrp.readInt()
        }
        if (wrp.getDataVersion() > 25) {
            settings.tutorialShown = wrp.readBoolean()
        }
        if (wrp.getDataVersion() > 26) {
            settings.hintShown = wrp.readBoolean()
        }
        if (wrp.getDataVersion() > 27) {
            settings.displayMode = wrp.readInt()
        }
    }

    override fun writeData(wrp: ApiDataOutputStreamWrp) {
        val settings = target as SessionPrefs
        // This always writes the newest layout, with every field in the order readData expects. A
        // new field goes at the end, together with a new data-version block in readData.
        wrp.write(settings.state)
        val flags = settings.flags
        wrp.write((flags and 0x3262a0.inv()) or (0x3262a0 and (flags and 0x3262a0).inv()))
        wrp.write(settings.combId)
        wrp.write(settings.uuid)
        wrp.writeStrings(settings.savedStrings)
        wrp.write(settings.selectedIndex)
        wrp.write(settings.lastUpdateMillis)
        wrp.write(settings.lastText)
        // The current build's version code is written here, between lastText and userProfile,
        // because readData reads it at this same position.
        wrp.write(AppInfo.getVersionCode(settings.context))
        wrp.writeOpt(settings.userProfile, settings.flags)
        wrp.writeOpt(SessionPrefs.passengerTypesAndReductions, settings.flags)
        wrp.writeOpt(settings.passengerGroup, settings.flags)
        wrp.writeOpt(settings.passengerNameGroup, settings.flags)
        wrp.writeOpt(settings.tag)
        wrp.writeOpt(settings.serverLabel)
        wrp.writeOpt(settings.cachedStamp)
        wrp.writeOpt(settings.appVersionCode)
        wrp.writeOpt(settings.appVersion)
        wrp.writeOpt(settings.meta)
        wrp.writeOpt(settings.note)
        wrp.write(settings.lastSyncMillis)
        wrp.write(settings.lastTypeId)
        wrp.write(settings.lastReductionId)
        wrp.write(settings.lastZoneId)
        wrp.write(settings.passengerCount)
        wrp.write(settings.ticketCount)
        wrp.write(settings.lastPaymentIndex)
        wrp.write(settings.emailState)
        wrp.writeOpt(settings.usedEmailGroup, settings.flags)
        wrp.write(settings.termsAccepted)
        wrp.write(settings.maxResults)
        wrp.writeOpt(settings.lastEmail)
        wrp.write(settings.lastCheckMillis)
        wrp.writeOpt(settings.profileCode)
        wrp.write(settings.showHints)
        wrp.write(settings.paymentOption)
        wrp.writeOpt(settings.lastPaymentTypeInfo, settings.flags)
        wrp.writeOpt(settings.preferredPaymentTypeInfo, settings.flags)
        wrp.writeOpt(settings.defaultPaymentTypeInfo, settings.flags)
        wrp.write(settings.consentShown)
        wrp.write(settings.consentTimeMillis)
        wrp.write(settings.consentVersion)
        wrp.write(settings.launchCount)
        wrp.write(settings.ratingDone)
        wrp.write(settings.themeMode)
        wrp.write(settings.notificationsEnabled)
        wrp.write(settings.adsConsent)
        wrp.write(settings.analyticsConsent)
        wrp.writeOpt(settings.lastDateTime)
        wrp.write(settings.dateTimeSet)
        wrp.write(settings.dateTimeArrival)
        wrp.write(settings.dateTimeOffset)
        wrp.write(settings.dateTimeLocked)
        wrp.write(settings.sortOrder)
        wrp.write(settings.tutorialShown)
        wrp.write(settings.hintShown)
        wrp.write(settings.displayMode)
    }

    @Synchronized
    override fun zza(): ListenerHolder<*> = target as ListenerHolder<*>

    @Synchronized
    override fun zzb(lh: ListenerHolder<*>) {
        val holder = target as ListenerHolder<*>
        when {
            // A different holder replaces the current one after the old one is cleared. Passing
            // the same instance again leaves it untouched, so it is never cleared by mistake.
            holder !== lh -> {
                holder.clear()
                target = lh
            }
            else -> {}
        }
    }

    override fun zzc() {}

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
            // The counter increments on every failure while the feature flag is on and success has
            // not been recorded. With a limit of 3, the retry runs on counts 0, 1 and 2 only.
            if (gen.zzO().getAndIncrement() < (zzbd.zzc().zzd(zzbeu.zzkK) as Int)) {
                gen.zzx()
            }
        }
    }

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
            // Once this is set, later failures in zza stop retrying.
            gen.zzN().set(true)
        }
    }

    override fun onLineCountChanged(lineCount: Int) {
        // This only ever expands, and only once the text exceeds one line. Nothing here collapses
        // the view again.
        if (lineCount > 1) {
            val view = target as FjParamExtParams
            if (!view.expanded) {
                view.expand(view.extParamsView, true)
            }
        }
    }

    override fun onPickerScrolled(picker: NumberPicker) {
        val dialog = target as DateTimePickerDialog
        dialog.changed = true
        val manager = dialog.accessibilityManager
        // The announcement is only scheduled when touch exploration is on. Each scroll cancels the
        // pending announcement and reposts it 250 ms later, so only the last scroll is announced.
        if (manager != null && manager.isEnabled && dialog.accessibilityManager.isTouchExplorationEnabled) {
            val pending = dialog.timeRunnable
            if (pending != null) {
                dialog.handler.removeCallbacks(pending)
            }
            val runnable = androidx.constraintlayout.helper.widget.a_2(this, 12)
            dialog.timeRunnable = runnable
            dialog.handler.postDelayed(runnable, 250L)
        }
    }

    override fun g(writer: JsonWriter) {
        writer.name("params").beginObject()
        val body = target as ByteArray
        val len = body.size
        val encoded = Base64Utils.encode(body)
        // Bodies under 10000 bytes are inlined as Base64. Larger ones are replaced by a digest of
        // the Base64 text. For a 12000-byte body, only bodydigest and bodylength 12000 are
        // written, and if the digest is null only bodylength is written.
        if (len < 10000) {
            writer.name("body").value(encoded)
        } else {
            val digest = zzf.zzf(encoded)
            if (digest != null) {
                writer.name("bodydigest").value(digest)
            }
        }
        // The length is that of the raw bytes, not of the Base64 text.
        writer.name("bodylength").value(len.toLong())
        writer.endObject()
    }

    fun logInfo(message: String, vararg args: Any?) {
        // 4 is Log.INFO and 5 is Log.WARN. Formatting is skipped entirely when the tag is not
        // loggable at that level.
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
            // With no args the message is left unformatted, so a literal % stays as written.
            if (args.isNotEmpty()) {
                try {
                    // Locale.US keeps digits and separators the same whatever the device locale.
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
            16 -> ConcurrentHashMap<Any, Any>(16)
            23 -> AppContextProvider.getApplicationContext()
                .getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences", 0)
            25 -> Bundle()
            // Exactly four bytes, which is room for one putInt in updateDigest.
            27 -> ByteBuffer.allocate(4)
            else -> ArrayList<Any?>()
        }

        private fun dialogUri(action: String, bundle: Bundle?): Uri {
            // A null bundle becomes empty query parameters.
            val params = bundle ?: Bundle()
            val features = DialogFeature.values()
            val actions = ArrayList<Any?>(features.size)
            for (feature in features) {
                actions.add(feature.getAction())
            }
            // Actions listed by a DialogFeature go to the fb.gg host under "<action>/dialog/". Any
            // other action goes to the dialog authority under the Graph API version path.
            return if (actions.contains(action)) {
                IoUtils.buildUri(
                    String.format("%s", *Arrays.copyOf(arrayOf<Any>("fb.gg"), 1)),
                    action + "/dialog/", params
                )
            } else {
                IoUtils.buildUri(IoUtils.getDialogAuthority(), AppContextProvider.getGraphApiVersion() + "/dialog/" + action, params)
            }
        }
    }
}
