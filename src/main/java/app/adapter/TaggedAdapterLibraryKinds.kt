/*
 * One object serves many roles. Each constructor fixes kind and a nullable, mutable target, and
 * each method casts target to the type its role needs. Readers over a ByteBuffer (n, skip, r, g)
 * share the buffer's position, so each call consumes bytes the next one cannot see. The status
 * methods (putStatus, setStatusFromCode and toString) share an EnumMap. maybeStartSession and
 * onForegroundCheck both feed startSession through the same service target. The connection
 * callbacks change the target's fields only while holding its lock. Kinds not named in a
 * constructor leave target null until it is assigned.
 */
package app.adapter

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.AssetManager
import android.database.Cursor
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.ViewGroup
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.DBUtil
import com.android.billingclient.api.x_2
import com.google.android.gms.ads.internal.zzk
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.common.api.internal.zabz
import com.google.android.gms.internal.ads.zzfsq
import com.google.android.gms.internal.location.zzbi
import com.google.android.gms.internal.location.zzdz
import com.google.android.gms.measurement.internal.zzfy
import com.google.android.gms.measurement.internal.zzjk
import com.google.android.gms.measurement.internal.zzoc
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.OnTokenCanceledListener
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.squareup.picasso.m0_2
import cz.aldetor.cpsk.common.MultiCallback
import f9.l_2
import ic.o0_2
import na.q_2
import t.r_2
import t.z
import java.io.IOException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.EnumMap
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Library-internal kinds that were merged into app.adapter.TaggedAdapter (Play services
 * measurement, ads and location, Glide and Picasso loaders, OkHttp connection pool, Retrofit
 * continuation callbacks, kotlinx serialization modules, extended floating action button sizes).
 * The app creates none of them and their libraries are not served, so this file stays out of
 * the build; TaggedAdapter keeps the app's own kinds.
 */
class TaggedAdapterLibraryKinds : zabz, zzfsq, p8.e, y7.c_2, e5.i_2, g8.e, ia.g,
    ic.g<Any?>, OnSuccessListener<Void?>, t.s_2<Any?, Any?>, t.a_2<Any?>, w.j_2, w4.h_2, RemoteCall<Any, Any> {

    /**
     * Set once per constructor. Among the methods, only toString branches on it.
     */
    @JvmField
    val kind: Int

    /**
     * Nullable and reassignable. syncBarrier throws a NullPointerException if it is still null,
     * and every cast fails when target has the wrong type.
     */
    @JvmField
    var target: Any? = null

    /**
     * Copies up to byteCount bytes into bytes from index 0 and advances the buffer. For example,
     * 10 bytes remaining and byteCount 4 copy 4 and return 4. With nothing left, or byteCount 0,
     * it returns -1.
     */
    override fun n(byteCount: Int, bytes: ByteArray): Int {
        val buffer = target as ByteBuffer
        val length = Math.min(byteCount, buffer.remaining())
        if (length == 0) {
            return -1
        }
        buffer[bytes, 0, length]
        return length
    }

    /**
     * Builds a new asset loader for the path on every call; w passes this object in as the factory
     * that uses it.
     */
    override fun f(assets: AssetManager, assetPath: String): com.bumptech.glide.load.data.d<Any?>? =
        com.bumptech.glide.load.data.j_2(assets, assetPath, 1)

    /**
     * A successful result is forwarded as a cancellation to the held listener.
     */
    override fun onSuccess(result: Void?) {
        (target as OnTokenCanceledListener).onCanceled()
    }

    /**
     * Takes and at once releases the target's monitor. It returns only after any other thread
     * holding that lock has let it go.
     */
    fun syncBarrier() {
        synchronized(target!!) { return }
    }

    fun onForegroundCheck() {
        val service = target as zzoc
        service.zzg()
        val app = service.a
        // The rest runs only when i accepts the current time. A foreground process then starts a
        // session with either the elapsed realtime or 0, depending on the zzp check.
        if (app.zzd().i(app.zzba().currentTimeMillis())) {
            app.zzd().l.zzb(true)
            val runningAppProcessInfo = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(runningAppProcessInfo)
            // 100 = foreground importance
            if (runningAppProcessInfo.importance == 100) {
                app.zzaW().zzk().zza("Detected application was in foreground")
                startSession(app.zzba().currentTimeMillis(), if (app.zzc().zzp(null, zzfy.zzbe)) app.zzba().elapsedRealtime() else 0L)
            }
        }
    }

    /**
     * Clamps the skip to what remains. For example, 5 remaining and n 8 move the position by 5 and
     * return 5.
     */
    override fun skip(n: Long): Long {
        val buffer = target as ByteBuffer
        val length = Math.min(buffer.remaining().toLong(), n).toInt()
        (buffer as Buffer).position(buffer.position() + length)
        return length.toLong()
    }

    /**
     * This method and the four after it each forward to the same target with a trailing true. They
     * differ only in which target method is called and how the serializer or provider is wrapped.
     */
    override fun <T : Any> a(kClass: l9.c_2<T>, serializer: ba.b<T>) {
        (target as x_2).i(kClass, ia.a_2(serializer), true)
    }

    override fun <Base : Any> c(baseClass: l9.c_2<Base>, defaultSerializerProvider: l_2<Base, *>) {
        (target as x_2).f(baseClass, defaultSerializerProvider, true)
    }

    override fun <T : Any> b(kClass: l9.c_2<T>, provider: androidx.core.animation.a_2) {
        (target as x_2).i(kClass, ia.b(provider), true)
    }

    override fun <Base : Any> l(baseClass: l9.c_2<Base>, defaultDeserializerProvider: l_2<String?, *>) {
        (target as x_2).g(baseClass, defaultDeserializerProvider, true)
    }

    override fun <Base : Any, Sub : Base> d(baseClass: l9.c_2<Base>, actualClass: l9.c_2<Sub>, actualSerializer: ba.b<Sub>) {
        (target as x_2).h(baseClass, actualClass, actualSerializer, true)
    }

    /**
     * The token is not kept; only the listener is stored, under kind 20.
     */
    constructor(token: k4.b, onTokenCanceledListener: OnTokenCanceledListener) {
        this.kind = 20
        this.target = onTokenCanceledListener
    }

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Stores l as the latest time. A session starts when the flag l was already set, or when i
     * accepts l and sets it here, which also calls c.
     */
    fun maybeStartSession(l: Long, l2: Long) {
        val service = target as zzoc
        service.zzg()
        service.b()
        val app = service.a
        if (app.zzd().i(l)) {
            app.zzd().l.zzb(true)
            app.zzv().c()
        }
        app.zzd().p.zzb(l)
        if (app.zzd().l.zza()) {
            startSession(l, l2)
        }
    }

    /**
     * Does nothing unless zzB is true. Otherwise it records the time, sets the session id
     * property, clears flag l, and logs the _s event carrying that id.
     */
    fun startSession(l: Long, l2: Long) {
        val service = target as zzoc
        service.zzg()
        val app = service.a
        if (app.zzB()) {
            app.zzd().p.zzb(l)
            val elapsedRealtime = app.zzba().elapsedRealtime()
            app.zzaW().zzk().zzb("Session started, time", elapsedRealtime)
            // The id is the timestamp in whole seconds; for example, 5250 ms gives session id 5.
            val sessionId = (l / 1000L)
            app.zzj().e(l, sessionId, "auto", "_sid")
            app.zzd().q.zzb(sessionId)
            // Clearing the flag means maybeStartSession starts no further session until something
            // sets it again.
            app.zzd().l.zzb(false)
            val bundle = Bundle()
            bundle.putLong("_sid", sessionId)
            app.zzj().c("auto", "_s", bundle, l, l2)
            val referrer = app.zzd().v.zza()
            // A null or empty referrer skips the second _ssr event.
            if (!TextUtils.isEmpty(referrer)) {
                val referrerBundle = androidx.constraintlayout.motion.widget.StringHelpers.e("_ffr", referrer)
                app.zzj().c("auto", "_ssr", referrerBundle, l, l2)
            }
        }
    }

    override fun t(): Int = (target as ExtendedFloatingActionButton).collapsedPadding

    override fun getHeight(): Int = (target as ExtendedFloatingActionButton).collapsedSize

    /**
     * Both dimensions use collapsedSize, so the layout params are always square.
     */
    override fun getLayoutParams(): ViewGroup.LayoutParams = (target as ExtendedFloatingActionButton).run { ViewGroup.LayoutParams(collapsedSize, collapsedSize) }

    override fun getWidth(): Int = (target as ExtendedFloatingActionButton).collapsedSize

    /**
     * Reads two unsigned bytes, the first as the high one. For example, 0x12 then 0x34 give
     * 0x1234, which is 4660.
     */
    @Throws(w.i_2::class)
    override fun g(): Int {
        val high: Int = r().toInt()
        val low: Int = r().toInt()
        return high shl 8 or low
    }

    /**
     * Returns one byte as an unsigned value from 0 to 255; a stored -1 comes back as 255. An empty
     * buffer throws instead of returning.
     */
    @Throws(w.i_2::class)
    override fun r(): Short {
        val buffer = target as ByteBuffer
        if (buffer.remaining() < 1) {
            throw w.i_2()
        }
        return (buffer.get().toInt() and 0xFF).toShort()
    }

    /**
     * Resumes the continuation with the wrapper c_2.q builds around the failure.
     */
    override fun onFailure(call: ic.d<Any?>, e: Throwable) {
        (target as q9.h_2).resumeWith(com.bumptech.glide.c_2.q(e))
    }

    /**
     * When flag s of the response is set, the continuation resumes with body b. Otherwise it
     * resumes with an exception built from the whole response.
     */
    override fun onResponse(call: ic.d<Any?>, response: o0_2<Any?>) {
        val cont = target as q9.h_2
        if (response.a.s) {
            cont.resumeWith(response.b)
            return
        }
        cont.resumeWith(com.bumptech.glide.c_2.q(cc.c_2(response)))
    }

    override fun e(): Int = (target as ExtendedFloatingActionButton).collapsedPadding

    override fun toString(): String {
        return when (kind) {
            // Writes "1" and then one character per zzjk value in declaration order, using UNSET
            // for keys with no entry. For example, with two keys of which only the first is set,
            // the result is "1", that status's code, then UNSET's code.
            15 -> {
                val sb = StringBuilder("1")
                val statuses = target as EnumMap<zzjk, h4.f>
                for (key in zzjk.values()) {
                    val status = statuses[key]
                    sb.append((status ?: h4.f.UNSET).b())
                }
                sb.toString()
            }
            else ->  super.toString()
        }
    }

    /**
     * Passes the held Location and the task source on to the client; target must be a Location.
     */
    override fun accept(client: Any, result: Any) {
        val source = result as TaskCompletionSource<Void>
        val locationClient = client as zzdz
        zzbi.k
        locationClient.zzA((target as Location), source)
    }

    fun negated(d: l5.d): l5.d {
        if (d is l5.k) {
            return d
        }
        return l5.b(-(target as l5.j_2).k(), d)
    }

    /**
     * The factory argument is not read; the loader is built from the held AssetManager with this
     * object as its asset factory.
     */
    override fun w(factory: z): r_2<Any?, Any?> = t.b(target as AssetManager, this)

    /**
     * Builds the target from a shared task runner, a minutes time unit, a fixed policy and a
     * connection factory. The factory receives all the timeouts, both flags and the callback.
     */
    constructor(
        connectTimeout: Int,
        readTimeout: Int,
        writeTimeout: Int,
        pingInterval: Int,
        retryOnConnectionFailure: Boolean,
        fastFallback: Boolean,
        callback: MultiCallback
    ) {
        this.kind = 19
        val unit = TimeUnit.MINUTES
        val taskRunner = ma.c_2.l
        val connectionFactory = ja.l_2(taskRunner, connectTimeout, readTimeout, writeTimeout, pingInterval, retryOnConnectionFailure, fastFallback, callback)
        val connectionPolicy = na.e.a
        target = q_2(taskRunner, unit, connectionPolicy, connectionFactory)
    }

    companion object {

        /**
         * No code here assigns it, so it stays null unless set from elsewhere.
         */
        @JvmField
        var sharedInstance: TaggedAdapterLibraryKinds? = null

    }

    constructor(glide: com.bumptech.glide.g) {
        this.kind = 3
        // A snapshot: later changes to the source map do not show in the unmodifiable copy.
        target = Collections.unmodifiableMap(HashMap(glide.a))
    }

    constructor(statuses: EnumMap<zzjk, h4.f>) {
        this.kind = 15
        // Copies into a new map, so putStatus and setStatusFromCode never change the caller's map.
        val copy = EnumMap<zzjk, h4.f>(zzjk::class.java)
        target = copy
        copy.putAll(statuses)
    }

    constructor(context: Context) {
        this.kind = 6
        m0_2.a
        val activityManager = context.getSystemService("activity") as ActivityManager
        // 0x100000 = large heap flag; the cache gets a seventh of the available memory
        val memoryClass = if ((context.applicationInfo.flags and 0x100000) != 0) activityManager.largeMemoryClass else activityManager.memoryClass
        // For example, a memory class of 256 gives 256 × 1048576 / 7 = 38347922 bytes.
        val maxSize = (memoryClass * 1048576L / 7L).toInt()
        target = com.squareup.picasso.n_2(maxSize)
    }

    override fun zzb(i: Int, startTime: Long, message: String?) {
        // Elapsed milliseconds since startTime, measured on the wall clock.
        val elapsed = System.currentTimeMillis() - startTime
        (target as zzk).zzo().zzf(i, elapsed, message)
    }

    override fun zza(i: Int, startTime: Long) {
        val elapsed = System.currentTimeMillis() - startTime
        (target as zzk).zzo().zzb(i, elapsed)
    }

    override fun zaa(result: ConnectionResult) {
        val connection = target as com.google.android.gms.common.api.internal.a_2
        // Stores the result, then runs d while still holding the connection's lock.
        connection.n.lock()
        try {
            connection.l = result
            com.google.android.gms.common.api.internal.a_2.d(connection)
        } finally {
            connection.n.unlock()
        }
    }

    override fun zab(bundle: Bundle?) {
        val connection = target as com.google.android.gms.common.api.internal.a_2
        connection.n.lock()
        try {
            // Any successful connection is stored as RESULT_SUCCESS; the bundle is not read.
            connection.l = ConnectionResult.RESULT_SUCCESS
            com.google.android.gms.common.api.internal.a_2.d(connection)
        } finally {
            connection.n.unlock()
        }
    }

    override fun zac(cause: Int, z: Boolean) {
        val connection = target as com.google.android.gms.common.api.internal.a_2
        val lock = connection.n
        lock.lock()
        try {
            // Alternates on m. A first suspension sets m and notifies d. A suspension while m is
            // set clears m, passes the cause to b, and drops both l and k.
            if (connection.m) {
                connection.m = false
                connection.b.zac(cause, z)
                connection.l = null
                connection.k = null
            } else {
                connection.m = true
                connection.d.onConnectionSuspended(cause)
            }
        } finally {
            lock.unlock()
        }
    }

    /**
     * Kind 15 gets an empty status map, 22 a plain lock object, 23 a preferences file, and 25 an
     * object built with 500. Any other kind leaves target null.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            15 -> {
                target = EnumMap<zzjk, h4.f>(zzjk::class.java)
            }
            22 -> {
                target = Any()
                Handler(Looper.getMainLooper(), a0.i_2(this, 2))
            }
            23 -> {
                val sharedPreferences: SharedPreferences = q0.o_2.a()
                    .getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences", 0)
                target = sharedPreferences
            }
            25 -> {
                target = t.o_2(500L)
            }
        }
    }

    constructor(inputStream: ByteBuffer) {
        this.kind = 26
        this.target = inputStream
        // Sets big-endian order on the caller's own buffer, so the caller sees the new order as
        // well.
        inputStream.order(ByteOrder.BIG_ENDIAN)
    }

    /**
     * Overwrites any earlier status for the key; toString reflects the change.
     */
    fun putStatus(key: zzjk, status: h4.f) {
        val statuses = target as EnumMap<zzjk, h4.f>
        statuses[key] = status
    }

    /**
     * Both -20 and 0 map to API. For example, 30 gives INITIALIZATION, and any code not listed
     * gives UNSET.
     */
    fun setStatusFromCode(key: zzjk, code: Int) {
        val status: h4.f
        when (code) {
            -30 -> status = h4.f.TCF
            -20 -> status = h4.f.API
            -10 -> status = h4.f.MANIFEST
            0 -> status = h4.f.API
            30 -> status = h4.f.INITIALIZATION
            else -> status = h4.f.UNSET
        }
        val statuses = target as EnumMap<zzjk, h4.f>
        statuses[key] = status
    }

}
