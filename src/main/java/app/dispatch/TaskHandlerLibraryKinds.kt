/*
 * One class plays many unrelated callback and helper roles, picked by the integer kind that each
 * constructor sets. Every method reads the four untyped fields by casting them to the types its
 * own kind stored, so calling a method on an instance built for another kind fails with a cast
 * exception. Some roles span several calls over shared state: enqueueOrHold, dispatch and
 * resendRequest share the cache-key map in primary under the instance lock, setBaseUrl must run
 * before build, and sendReport hands each loaded report to distribute. zzb, zza(Throwable) and
 * call branch on kind to pick the success, failure or chaining path. The companion's dispatchCalls
 * works over a TaskHandler's call deques and its lazily made executor, then starts or fails the
 * chosen calls outside the lock.
 */
package app.dispatch

import app.concurrent.b0_2
import app.concurrent.c0_2
import app.concurrent.g0_2
import app.concurrent.k0_2
import app.concurrent.q0_2

import ab.i0_2
import ab.j0_2

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.media.AudioTrack
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.JsonWriter
import android.util.Log

import androidx.browser.customtabs.CustomTabsClient

import app.container.k

import c0.n_2

import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.internal.client.zza
import com.google.android.gms.ads.internal.client.zzbb
import com.google.android.gms.ads.internal.client.zzbd
import com.google.android.gms.ads.internal.overlay.zzc
import com.google.android.gms.ads.internal.util.client.zzl
import com.google.android.gms.ads.internal.util.client.zzo
import com.google.android.gms.ads.internal.util.zze
import com.google.android.gms.ads.internal.zzt
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.ads.c30
import com.google.android.gms.internal.ads.e10
import com.google.android.gms.internal.ads.h1_2
import com.google.android.gms.internal.ads.h6_2
import com.google.android.gms.internal.ads.i6_2
import com.google.android.gms.internal.ads.k00
import com.google.android.gms.internal.ads.ra_2
import com.google.android.gms.internal.ads.u3_2
import com.google.android.gms.internal.ads.u8_2
import com.google.android.gms.internal.ads.wn
import com.google.android.gms.internal.ads.y6
import com.google.android.gms.internal.ads.zzapg
import com.google.android.gms.internal.ads.zzapl
import com.google.android.gms.internal.ads.zzapu
import com.google.android.gms.internal.ads.zzaqa
import com.google.android.gms.internal.ads.zzaqg
import com.google.android.gms.internal.ads.zzbds
import com.google.android.gms.internal.ads.zzbdz
import com.google.android.gms.internal.ads.zzbeu
import com.google.android.gms.internal.ads.zzbfv
import com.google.android.gms.internal.ads.zzbg
import com.google.android.gms.internal.ads.zzbgn
import com.google.android.gms.internal.ads.zzblw
import com.google.android.gms.internal.ads.zzbmk
import com.google.android.gms.internal.ads.zzbot
import com.google.android.gms.internal.ads.zzbpv
import com.google.android.gms.internal.ads.zzbqc
import com.google.android.gms.internal.ads.zzbqt
import com.google.android.gms.internal.ads.zzbti
import com.google.android.gms.internal.ads.zzcca
import com.google.android.gms.internal.ads.zzcce
import com.google.android.gms.internal.ads.zzcgy
import com.google.android.gms.internal.ads.zzchj
import com.google.android.gms.internal.ads.zzcio
import com.google.android.gms.internal.ads.zzcpe
import com.google.android.gms.internal.ads.zzcrg
import com.google.android.gms.internal.ads.zzcsl
import com.google.android.gms.internal.ads.zzcto
import com.google.android.gms.internal.ads.zzcxv
import com.google.android.gms.internal.ads.zzczb
import com.google.android.gms.internal.ads.zzczg
import com.google.android.gms.internal.ads.zzdbd
import com.google.android.gms.internal.ads.zzdjk
import com.google.android.gms.internal.ads.zzdjl
import com.google.android.gms.internal.ads.zzdqt
import com.google.android.gms.internal.ads.zzefy
import com.google.android.gms.internal.ads.zzega
import com.google.android.gms.internal.ads.zzep
import com.google.android.gms.internal.ads.zzfci
import com.google.android.gms.internal.ads.zzffu
import com.google.android.gms.internal.ads.zzffx
import com.google.android.gms.internal.ads.zzfhk
import com.google.android.gms.internal.ads.zzfic
import com.google.android.gms.internal.ads.zzflc
import com.google.android.gms.internal.ads.zzflm
import com.google.android.gms.internal.ads.zzfng
import com.google.android.gms.internal.ads.zzgpb
import com.google.android.gms.internal.ads.zzgpe
import com.google.android.gms.internal.ads.zzguf
import com.google.android.gms.internal.ads.zzpj
import com.google.android.gms.internal.ads.zzwv
import com.google.android.gms.internal.ads.zzxt
import com.google.android.gms.internal.ads.zzxz
import com.google.android.gms.internal.ads.zzyi
import com.google.android.gms.internal.measurement.a5_2
import com.google.android.gms.internal.measurement.x4_2
import com.google.android.gms.internal.measurement.y4_2
import com.google.android.gms.internal.measurement.zzui
import com.google.android.gms.internal.measurement.zzxa
import com.google.common.util.concurrent.ListenableFuture

import cz.aldetor.cpsk.common.AppSession
import cz.aldetor.cpsk.view.TaskRunnableLibraryActions

import ic.h0_2

import ja.p_2
import ja.t_2
import ja.u_2

import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.lang.ref.ReferenceQueue
import java.net.Socket
import java.net.URISyntaxException
import java.util.ArrayDeque
import java.util.Collections
import java.util.LinkedList
import java.util.UUID
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import na.l_2
import na.o_2

import org.acra.ACRA
import org.acra.util.BundleWrapper
import org.json.JSONException
import org.json.JSONObject

import p.a0_2
import p.s_2

import app.util2.i_2
import com.google.common.collect.ImmutableList


/**
 * Library-internal kinds that were merged into TaskHandler (Play services ads and measurement,
 * ExoPlayer audio, Volley-style request queue, OkHttp dispatcher, Retrofit builder, ACRA report
 * senders, Glide active resources). The app creates none of them and their libraries are not
 * served, so this file stays out of the build; TaskHandler keeps the app's ticket history kind.
 * The four untyped fields hold different objects per kind.
 */
class TaskHandlerLibraryKinds : j0_2, com.google.android.gms.ads.internal.util.client.e, u3_2, zzguf, zzcce, zzbds, zzdjl, zzxz, b0_2, a2.b {

    /**
     * General constructor. It takes kind exactly as given and stores the four values in argument
     * order. Nothing checks that the values match the types that kind's methods will later cast
     * them to.
     */
    constructor(kind: Int, primaryValue: Any?, secondaryValue: Any?, tertiaryValue: Any?, quaternaryValue: Any?, flag: Boolean) {
        this.kind = kind
        primary = primaryValue
        secondary = secondaryValue
        tertiary = tertiaryValue
        quaternary = quaternaryValue
    }

    /**
     * Kind 10, the adapter-show role. The show method zza(Boolean, Context, zzczb) reads the
     * adapter from secondary and the format from tertiary. zzb_3 and the show path read the config
     * from primary. No listener is stored, so quaternary is null and the show step skips its
     * listener call.
     */
    constructor(adConfig: zzffu, adapter: zzbti, format: AdFormat) {
        kind = 10
        primary = adConfig
        secondary = adapter
        tertiary = format
        quaternary = null
    }

    /**
     * Kind 12. Only the first three fields are assigned, so quaternary keeps whatever initial
     * value the field declaration gives it.
     */
    constructor(factory: zzfic, listener: zzcxv, executor: Executor) {
        kind = 12
        primary = factory
        secondary = listener
        tertiary = executor
    }

    /**
     * Kind 16. tertiary and quaternary get two separate BooleanArrays of length track.zzb, all
     * false. For example, a zzb of 3 gives two arrays of three false entries each. The caller's
     * array is kept as is in secondary.
     */
    constructor(track: zzwv, list: BooleanArray) {
        kind = 16
        primary = track
        secondary = list
        val size = track.zzb
        tertiary = BooleanArray(size)
        quaternary = BooleanArray(size)
    }

    /**
     * Same four fields as the general constructor, but taken in a different argument order with
     * quaternary first. This lets call sites pass their values in their own order while kind is
     * still given explicitly.
     */
    constructor(quaternaryValue: Any?, primaryValue: Any?, secondaryValue: Any?, tertiaryValue: Any?, kind: Int) {
        this.kind = kind
        quaternary = quaternaryValue
        primary = primaryValue
        secondary = secondaryValue
        tertiary = tertiaryValue
    }

    /**
     * Takes tertiary first and the String for quaternary third. It differs from the other
     * five-argument constructors only by where the String sits, so the argument types decide which
     * overload is picked.
     */
    constructor(tertiaryValue: Any?, primaryValue: Any?, quaternaryValue: String?, secondaryValue: Any?, kind: Int) {
        this.kind = kind
        primary = primaryValue
        quaternary = quaternaryValue
        secondary = secondaryValue
        tertiary = tertiaryValue
    }

    /**
     * Takes primary first and the String for quaternary second, so Kotlin picks this overload over
     * the one above by the position of the String.
     */
    constructor(primaryValue: Any?, quaternaryValue: String?, secondaryValue: Any?, tertiaryValue: Any?, kind: Int) {
        this.kind = kind
        primary = primaryValue
        quaternary = quaternaryValue
        secondary = secondaryValue
        tertiary = tertiaryValue
    }

    /**
     * Kind 15. The e10 is built with this before tertiary is set, so anything it reads from this
     * during its own construction still sees the handler field unassigned.
     */
    constructor(track: AudioTrack, listener: zzpj) {
        kind = 15
        primary = track
        secondary = listener
        quaternary = e10(this)
        // Looper.myLooper() is null on a thread without a looper, so the !! throws there. This
        // constructor must therefore run on a looper thread, and the handler it makes is bound to
        // that thread.
        val handler = Handler(Looper.myLooper()!!)
        tertiary = handler
        // quaternary is read back through a cast right after being stored, so wn.t gets the same
        // e10 instance, the track and the handler together.
        wn.t(track, quaternary as e10, handler)
    }

    /** Keeps requests that wait for an in-flight request with the same cache key. */
    constructor(flag: zzapg, queue: BlockingQueue<*>, listener: zzapl) {
        kind = 3
        // Maps a cache key to the requests waiting on it. A key with a null value means one
        // request is in flight and nothing waits yet. A key with a list means later requests are
        // held until dispatch or resendRequest handles the first one.
        primary = HashMap<String, MutableList<zzapu>?>()
        quaternary = listener
        secondary = flag
        tertiary = queue
    }

    /**
     * Kind 4, the open-action handler for zzb and zza(Throwable). The param map goes in primary,
     * the web view in secondary, the zzbmk in tertiary and the action string in quaternary.
     */
    constructor(bmk: zzbmk, map: MutableMap<String, String>, webView: zza, pageUrl: String) {
        kind = 4
        primary = map
        secondary = webView
        quaternary = pageUrl
        tertiary = bmk
    }

    /**
     * Kind 23 is the builder role: converters in secondary, adapters in quaternary, primary left
     * null for the default call factory, and tertiary filled by setBaseUrl. Kind 24 holds the
     * three deques that findCallForHost scans. Kind 26 tracks resources. Any other kind leaves all
     * four fields unassigned.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            23 -> {
                secondary = ArrayList<Any?>()
                quaternary = ArrayList<Any?>()
            }
            24 -> {
                secondary = ArrayDeque<l_2>()
                tertiary = ArrayDeque<l_2>()
                quaternary = ArrayDeque<o_2>()
            }
            26 -> {
                // Kind 26 uses a single-thread executor built with the p.a_2 thread factory. Its
                // one thread is handed a TaskRunnableLibraryActions task for this object, with
                // code 16, as soon as it is built.
                val executor = Executors.newSingleThreadExecutor(p.a_2())
                // Holds one p.b per key. trackResource replaces the entry and cleanupReference
                // removes it, both under this object's lock.
                secondary = HashMap<n.h_2, p.b>()
                // Each p.b is created against this queue in trackResource, so the queue and the
                // map must belong to the same instance.
                tertiary = ReferenceQueue<a0_2>()
                primary = executor
                executor.execute(TaskRunnableLibraryActions(this, 16))
            }
        }
    }

    /**
     * Kind 1 wraps a socket. bb.e and bb.d both receive this; tertiary is built before quaternary,
     * so bb.e runs while quaternary is still unassigned. An IOException from either one aborts the
     * construction.
     */
    @Throws(IOException::class)
    constructor(socket: Socket) {
        kind = 1
        primary = socket
        // A fresh counter starting at zero, built before bb.e and bb.d so that both can see it
        // through this.
        secondary = AtomicInteger()
        tertiary = bb.e(this)
        quaternary = bb.d(this)
    }

    /**
     * Kind 27. tertiary gets an n_2 built from the same application with the code 1.
     */
    constructor(application: Application, config: hb.e, reporter: k00) {
        kind = 27
        primary = application
        secondary = config
        tertiary = n_2(application, 1)
        quaternary = reporter
    }

    /**
     * Kind 25, the report-distribution role. The fields are placed to match distribute's casts:
     * context in primary, senders in secondary, config in tertiary. The config is not in
     * secondary, as the parameter order might suggest.
     */
    constructor(context: Context, config: hb.e, senders: ArrayList<*>, bundleWrapper: BundleWrapper) {
        kind = 25
        primary = context
        tertiary = config
        secondary = senders
        quaternary = bundleWrapper
    }

    private fun ignoreFailure(error: Throwable) {}

    private fun ignoreError(error: Throwable) {}

    /**
     * Kind 26 only. It wraps the resource in a p.b bound to this instance's reference queue and
     * stores it under the key. If the key already had an entry, that entry's c is set to null and
     * cleared, so cleanupReference returns early for it instead of producing a release.
     */
    @Synchronized
    fun trackResource(key: n.h_2, resource: a0_2) {
        val reference = p.b(key, resource, tertiary as ReferenceQueue<a0_2>)
        val previous = (secondary as HashMap<n.h_2, p.b>).put(key, reference)
        if (previous != null) {
            previous.c = null
            previous.clear()
        }
    }

    /**
     * Builder role. It parses the URL with t_2, then requires the last element of parsed.f to be
     * the empty string. If the check fails, an IllegalArgumentException quoting the parsed value
     * is thrown and any earlier base URL in tertiary is kept.
     */
    fun setBaseUrl(url: String) {
        val builder = t_2(0)
        builder.e(null, url)
        val parsed = builder.b()
        val segments = parsed.f
        if ("" != segments[segments.size - 1]) {
            throw IllegalArgumentException("baseUrl must end in /: $parsed")
        }
        tertiary = parsed
    }

    /**
     * Needs setBaseUrl to have run first, else it throws IllegalStateException. A null primary is
     * replaced by a newly built ja.b0_2. The adapter list puts the caller's adapters before the
     * platform defaults made for the callback executor.
     */
    fun build(): ra_2 {
        val converters = secondary as ArrayList<Any?>
        if (tertiary as u_2? == null) {
            throw IllegalStateException("Base URL required.")
        }
        val client = primary as ja.b0_2?
        val callFactory = client ?: ja.b0_2(ja.a0_2())
        val callbackExecutor = h0_2.a
        val platform = h0_2.c
        val adapters = quaternary as ArrayList<Any?>
        val allAdapters = ArrayList<Any?>(adapters)
        val defaultAdapters = platform.a(callbackExecutor)
        allAdapters.addAll(defaultAdapters)
        val defaultConverters = platform.b()
        val size = defaultConverters.size
        // Sized exactly for the three groups added below. With 2 caller converters and 1 platform
        // default, the capacity is 4 and the order is ic.b(0), c1, c2, d1, so ic.b(0) always comes
        // first.
        val capacity = converters.size + 1 + size
        val allConverters = ArrayList<Any?>(capacity)
        allConverters.add(ic.b(0))
        allConverters.addAll(converters)
        allConverters.addAll(defaultConverters)
        val baseUrl = tertiary as u_2
        // Both lists are new ArrayLists built in this method. Adding to secondary or quaternary
        // after build does not change what the returned ra_2 sees.
        val unmodifiableConverters = Collections.unmodifiableList(allConverters)
        val unmodifiableAdapters = Collections.unmodifiableList(allAdapters)
        defaultAdapters.size
        return ra_2(callFactory, baseUrl, unmodifiableConverters, unmodifiableAdapters, callbackExecutor)
    }

    /**
     * Kind 18 chains three q0_2.g steps. The first applies x4_2 to the future in secondary. The
     * second applies the c0_2 in tertiary on the executor in quaternary. The third wraps y4_2,
     * which sees both earlier futures, through zzxa.zzc. Every other kind makes one q0_2.g step
     * over secondary with a wrapped y4_2 built from primary, tertiary and quaternary.
     */
    override fun call(): ListenableFuture<*> {
        when (kind) {
            18 -> {
                val scope = primary as zzui
                val transform = x4_2(scope, 0)
                val direct = g0_2.INSTANCE
                val first = q0_2.g(secondary as ListenableFuture<*>, transform, direct)
                val second = q0_2.g(first, tertiary as c0_2, quaternary as Executor)
                return q0_2.g(second, zzxa.zzc(y4_2(scope, first, second, 0)), direct)
            }
            else -> {
                val callback = zzxa.zzc(y4_2(primary as a5_2, tertiary as c0_2, quaternary as Executor, 1))
                val direct = g0_2.INSTANCE
                return q0_2.g(secondary as ListenableFuture<*>, callback, direct)
            }
        }
    }

    /**
     * Kind 1 only: returns the bb.d built in the socket constructor.
     */
    override fun d(): i0_2 = quaternary as bb.d

    /**
     * Removes the key's map entry under the lock. It returns without a release when reference.b is
     * false or reference.c is null; trackResource sets c to null when it replaces an entry. The
     * a0_2 is built, and the s_2 in quaternary is called, after the synchronized block, so that
     * call runs without this object's monitor held.
     */
    fun cleanupReference(reference: p.b) {
        val resource: p.h0_2
        synchronized(this) {
            (secondary as HashMap<Any?, Any?>).remove(reference.a)
            if (!reference.b) {
                return
            }
            resource = reference.c ?: return
        }
        val released = a0_2(resource, true, false, reference.a, quaternary as s_2)
        (quaternary as s_2).f(reference.a, released)
    }

    /**
     * Returns true only when distribute returns normally. The file is passed to
     * com.bumptech.glide.d.d after success and after a runtime, I/O or JSON failure. It is not
     * passed on org.acra.sender.e, which distribute throws when every sender failed, and the
     * method then returns false.
     */
    fun sendReport(file: File): Boolean {
        Log.i(ACRA.LOG_TAG, "Sending report $file")
        try {
            distribute(org.acra.data.a_2(h1_2(file).b()))
            com.bumptech.glide.d.d(file)
            return true
        } catch (ex: RuntimeException) {
            Log.e(ACRA.LOG_TAG, "Failed to send crash reports for $file", ex)
            com.bumptech.glide.d.d(file)
        } catch (ex: IOException) {
            Log.e(ACRA.LOG_TAG, "Failed to load crash report for $file", ex)
            com.bumptech.glide.d.d(file)
        } catch (ex: JSONException) {
            Log.e(ACRA.LOG_TAG, "Failed to load crash report for $file", ex)
            com.bumptech.glide.d.d(file)
        } catch (ex: org.acra.sender.e) {
            Log.e(ACRA.LOG_TAG, "Failed to send crash report for $file", ex)
        }
        return false
    }

    @Throws(IOException::class)
    override fun g(writer: JsonWriter) {
        zzl.zzk(
            quaternary as String?,
            primary as String?,
            secondary as Map<String, String>?,
            tertiary as ByteArray?,
            writer
        )
    }

    /**
     * Resolves all four providers each time it is called, then returns a new kind-20 TaskHandler
     * built from the results. The tertiary provider's result is itself cast back to k0_2.
     */
    override fun get(): Any? {
        val executor = (primary as q8.a_2<*>).get() as Executor
        val store = (secondary as q8.a_2<*>).get() as f2.d
        val scheduler = (tertiary as k0_2<*>).get() as k0_2<*>
        val guard = (quaternary as q8.a_2<*>).get() as g2.c_2
        return TaskHandler(20, executor, store, scheduler, guard, false)
    }

    /**
     * Kind 1 only: returns the bb.e that the socket constructor built before quaternary was set.
     */
    override fun getSource(): ab.k0_2 = tertiary as bb.e

    /**
     * Created on first use. The method is synchronized so two first callers cannot each make a
     * pool. With zero core threads, no thread ceiling and a SynchronousQueue, each execute hands
     * the task to an idle thread or starts a new one, and a thread that stays idle for 60 seconds
     * ends.
     */
    @Synchronized
    fun dispatchExecutor(): ExecutorService {
        if (primary as ThreadPoolExecutor? == null) {
            val unit = TimeUnit.SECONDS
            val queue = SynchronousQueue<Runnable>()
            val name = ka.e.b + " Dispatcher"
            val threadFactory = ka.d(name, false)
            primary = ThreadPoolExecutor(0, Int.MAX_VALUE, 60L, unit, queue, threadFactory)
        }
        return (primary as ThreadPoolExecutor?)!!
    }

    /**
     * Scans tertiary before secondary and returns the first call whose host matches. A call held
     * in tertiary wins over one in secondary, and null comes back when neither has that host.
     * dispatchCalls uses the match so that calls to one host share a single counter.
     */
    fun findCallForHost(host: String): l_2? {
        for (call in tertiary as ArrayDeque<l_2>) {
            if ((call.c.b_2.b as u_2).d == host) {
                return call
            }
        }
        for (call in secondary as ArrayDeque<l_2>) {
            if ((call.c.b_2.b as u_2).d == host) {
                return call
            }
        }
        return null
    }

    @Throws(org.acra.sender.e::class)
    fun distribute(report: org.acra.data.a_2) {
        val senders = secondary as ArrayList<org.acra.sender.d>
        val config = tertiary as hb.e
        val context = primary as Context
        val packageManager = context.packageManager
        // If the package lookup fails, flags stays null. The debuggable check below is then
        // skipped and the report is sent.
        val flags: Int? = try {
            packageManager.getApplicationInfo(context.packageName, 0).flags
        } catch (ex: PackageManager.NameNotFoundException) {
            null
        }
        // Debuggable builds send only when the configuration allows it.
        if (flags != null && (flags and 2) > 0 && !config.n) {
            return
        }
        // Every sender is tried even after another fails. Only org.acra.sender.e is collected
        // here; any other exception leaves this method at once and reaches sendReport's
        // RuntimeException handler.
        val failures = LinkedList<hb.k>()
        for (sender in senders) {
            try {
                if (ACRA.DEV_LOGGING) {
                    Log.d(ACRA.LOG_TAG, "Sending report using " + sender.javaClass.name)
                }
                sender.a(context, report)
                if (ACRA.DEV_LOGGING) {
                    Log.d(ACRA.LOG_TAG, "Sent report using " + sender.javaClass.name)
                }
            } catch (ex: org.acra.sender.e) {
                failures.add(hb.k(sender, ex))
            }
        }
        if (failures.isEmpty()) {
            if (ACRA.DEV_LOGGING) {
                Log.d(ACRA.LOG_TAG, "Report was sent by all senders")
            }
        } else {
            // The policy class is made by reflection. If it cannot be instantiated or accessed,
            // the failure is logged and hb.g() is used in its place.
            val policyClass = config.x
            var policy: Any? = policyClass
            try {
                policy = policyClass.newInstance()
            } catch (ex: InstantiationException) {
                Log.e(ACRA.LOG_TAG, "Failed to create instance of class " + policyClass.name, ex)
                policy = null
            } catch (ex: IllegalAccessException) {
                Log.e(ACRA.LOG_TAG, "Failed to create instance of class " + policyClass.name, ex)
                policy = null
            }
            val retryPolicy = (policy ?: hb.g()) as hb.g
            // The report counts as unsent only when every sender failed. Then the first failure's
            // cause is rethrown inside org.acra.sender.e. For example, with three senders: three
            // failures throw, while one failure only logs a warning that names that sender's
            // class.
            if (senders.size == failures.size && !senders.isEmpty()) {
                val cause = failures[0].b
                throw org.acra.sender.e(
                    "Policy marked this task as incomplete. ACRA will try to send this report again.",
                    cause
                )
            }
            val builder = StringBuilder("ReportSenders of classes [")
            for (failure in failures) {
                builder.append(failure.a.javaClass.name)
                builder.append(", ")
            }
            val message = builder.append("] failed, but Policy marked this task as complete. ACRA will not send this report again.")
            Log.w(ACRA.LOG_TAG, message.toString())
        }
    }

    fun dispatch(request: zzapu, response: zzaqa) {
        // A null entry, or one whose zze is earlier than the current time in milliseconds, is not
        // delivered. resendRequest runs instead, so a waiting request goes back to the queue.
        val entry = response.zzb
        if (entry == null || entry.zze < System.currentTimeMillis()) {
            resendRequest(request)
            return
        }
        val cacheKey = request.zzi()
        // The entry is removed under the lock, and the waiters are told outside it. After this the
        // key is absent, so the next enqueueOrHold for that key sends to the network. For example,
        // key K with [r2, r3] delivers the same response to r2 and then r3.
        val waiting = synchronized(this) { (primary as HashMap<String, MutableList<zzapu>?>).remove(cacheKey) }
        if (waiting != null) {
            if (zzaqg.zzb) zzaqg.zza("Releasing %d waiting requests for cacheKey=%s.", waiting.size, cacheKey)
            for (listener in waiting) {
                (quaternary as zzapl).zza(listener, response, null)
            }
        }
    }

    @Synchronized
    fun resendRequest(request: zzapu) {
        val waiting = primary as HashMap<String, MutableList<zzapu>?>
        val cacheKey = request.zzi()
        val listeners = waiting.remove(cacheKey)
        if (listeners != null && !listeners.isEmpty()) {
            if (zzaqg.zzb) zzaqg.zza("%d waiting requests for cacheKey=%s; resend to network", listeners.size, cacheKey)
            val next = listeners.removeAt(0)
            waiting[cacheKey] = listeners
            next.zzu(this)
            try {
                (tertiary as BlockingQueue<zzapu>).put(next)
            } catch (ex: InterruptedException) {
                // On interrupt, the interrupt flag is set again for callers and zza is called on
                // the zzapg in secondary. The request that was taken off the list is not queued.
                zzaqg.zzc("Couldn't add request to queue. %s", ex.toString())
                Thread.currentThread().interrupt()
                (secondary as zzapg).zza()
            }
        }
    }

    @Synchronized
    fun enqueueOrHold(request: zzapu): Boolean {
        val waiting = primary as HashMap<String, MutableList<zzapu>?>
        val cacheKey = request.zzi()
        if (waiting.containsKey(cacheKey)) {
            var list = waiting[cacheKey]
            // A null value means no request has waited yet, so the first held request starts a new
            // list here.
            if (list == null) {
                list = ArrayList()
            }
            request.zzc("waiting-for-response")
            list.add(request)
            waiting[cacheKey] = list
            if (zzaqg.zzb) zzaqg.zzb("Request for cacheKey=%s is in flight, putting on hold.", cacheKey)
            return true
        }
        waiting[cacheKey] = null
        request.zzu(this)
        if (zzaqg.zzb) zzaqg.zzb("new request, sending to network %s", cacheKey)
        return false
    }

    override fun toString(): String {
        return when (kind) {
            // Only kind 1 shows its socket; every other kind falls back to Any.toString.
            1 -> (primary as Socket).toString()
            else -> super.toString()
        }
    }

    override fun zza(rendererIndex: Int, group: zzbg, support: IntArray): List<*> {
        zzyi.j
        // A viewport Point in tertiary overrides the size in params. If either dimension is
        // Int.MAX_VALUE, the size loop is skipped, maxPixels stays Int.MAX_VALUE and every format
        // is marked within the viewport below.
        val viewport = tertiary as Point?
        (secondary as IntArray)[rendererIndex]
        val params = primary as zzxt
        val width = if (viewport != null) viewport.x else params.zzi
        val height = if (viewport != null) viewport.y else params.zzj
        val allowOrientationChange = params.zzl
        // Smallest format that still covers 98% of the viewport; bigger formats are flagged as exceeding it.
        var maxPixels = Int.MAX_VALUE
        if (width != Int.MAX_VALUE && height != Int.MAX_VALUE) {
            for (index in 0 until group.zza) {
                val format = group.zza(index)
                val formatWidth = format.zzv
                if (formatWidth > 0) {
                    val formatHeight = format.zzw
                    if (formatHeight > 0) {
                        val viewportWidth: Int
                        val viewportHeight: Int
                        // When orientation change is allowed and the format's
                        // landscape-or-portrait shape differs from the viewport's, the viewport
                        // sides are swapped before fitting.
                        if (allowOrientationChange && (formatWidth > formatHeight) != (width > height)) {
                            viewportWidth = height
                            viewportHeight = width
                        } else {
                            viewportHeight = height
                            viewportWidth = width
                        }
                        val widthProduct = formatWidth * viewportHeight
                        val heightProduct = formatHeight * viewportWidth
                        val point: Point
                        // The comparison of the cross products picks the side the format fills.
                        // The other side is scaled with a rounded-up division, (a + b - 1) / b.
                        // For example, a 1920x1080 viewport and a 1280x720 format give equal
                        // products, so the point is (1920, 1080).
                        if (widthProduct >= heightProduct) {
                            zzep.zza
                            point = Point(viewportWidth, (heightProduct + formatWidth - 1) / formatWidth)
                        } else {
                            zzep.zza
                            point = Point((widthProduct + formatHeight - 1) / formatHeight, viewportHeight)
                        }
                        val pixels = formatWidth * formatHeight
                        // In the 1920x1080 case, 1280x720 fails because 1280 is below 1881, which
                        // is 98% of 1920. 1920x1080 passes and sets maxPixels to 2073600.
                        // 3840x2160 also passes but is larger, so maxPixels stays at 2073600.
                        if (formatWidth >= (point.x * 0.98f).toInt() && formatHeight >= (point.y * 0.98f).toInt() && pixels < maxPixels) {
                            maxPixels = pixels
                        }
                    }
                }
            }
        }
        zzgpe.b
        val builder = zzgpb<c30>()
        for (index in 0 until group.zza) {
            val pixelCount = group.zza(index).zzc()
            // Uses the format's zzc() value rather than width times height. A value of -1 counts
            // as not within when a limit exists. In the example, 1280x720 is within the limit and
            // 3840x2160 is not.
            val withinViewport = maxPixels == Int.MAX_VALUE || pixelCount != -1 && pixelCount <= maxPixels
            val language = quaternary as String?
            val formatSupport = support[index]
            // Builds one c30 per format in group order, so support must have at least group.zza
            // entries. Every entry gets the same renderer index, params and quaternary language.
            builder.zzf(c30(rendererIndex, group, index, params, formatSupport, language, withinViewport))
        }
        return builder.zzi()
    }

    /**
     * Returns the ad config stored in primary by the kind-10 constructor.
     */
    override fun zzb_3(): zzffu = primary as zzffu

    /**
     * Success callback, chosen by kind. For kind 4, the result is the URL and quaternary names the
     * action, such as expand, webapp, a custom tab or an app or intent open. Params are read from
     * the mutable map in primary, which this method may also write to.
     */
    override fun zzb(result: Any?) {
        when (kind) {
            4 -> {
                val params = primary as MutableMap<String, String?>
                var url = result as String?
                if (zzbd.zzc().zzd(zzbeu.zzlc) as Boolean) {
                    params["u"] = url
                }
                val handler = tertiary as zzbmk
                val target = secondary as zza
                val action = quaternary as String?
                val attribution = handler.e
                val webView = target as zzcgy
                val adConfig = webView.zzC()
                val commonConfig = webView.zzaC()
                // Attribution needs both configs. When either is missing, commonId stays empty and
                // attributionEnabled is false, so every handler.c check below is skipped.
                var commonId: String? = ""
                val attributionEnabled: Boolean
                if (adConfig != null && commonConfig != null) {
                    commonId = commonConfig.zzb
                    attributionEnabled = adConfig.zzb()
                } else {
                    attributionEnabled = false
                }
                // scEnabled is false only when flag zzlK is on and the "sc" param is exactly "0".
                // With the flag off, "sc=0" still leaves it true. igClEnabled needs flag zznM and
                // an "ig_cl" param of exactly "true".
                val scEnabled = !(zzbd.zzc().zzd(zzbeu.zzlK) as Boolean && params.containsKey("sc") && params["sc"]!! == "0")
                val igClEnabled = zzbd.zzc().zzd(zzbeu.zznM) as Boolean && params.containsKey("ig_cl") && params["ig_cl"]!! == "true"
                if ("expand".equals(action, ignoreCase = true)) {
                    // Expanding an already expanded web view only logs a message, so handler.f is
                    // not called on that path.
                    if (webView.zzW()) {
                        zze.zza
                        zzo.zzi("Cannot expand WebView that is already expanded.")
                    } else {
                        handler.f(false)
                        (target as zzcio).zzaI(zzbmk.zzb(params), zzbmk.zzc(params), scEnabled)
                    }
                } else if ("webapp".equals(action, ignoreCase = true)) {
                    handler.f(false)
                    // A lock-screen launch needs both flag zzmU and an
                    // "is_allowed_for_lock_screen" param of "1". With no URL, the web app is built
                    // from the "html" and "baseurl" params.
                    val lockScreenAllowed = zzbd.zzc().zzd(zzbeu.zzmU) as Boolean &&
                        params["is_allowed_for_lock_screen"] == "1"
                    if (url != null) {
                        (target as zzcio).zzaJ(zzbmk.zzb(params), zzbmk.zzc(params), url, scEnabled, lockScreenAllowed)
                    } else {
                        (target as zzcio).zzaK(
                            zzbmk.zzb(params), zzbmk.zzc(params), params["html"],
                            params["baseurl"], scEnabled
                        )
                    }
                } else if ("chrome_custom_tab".equals(action, ignoreCase = true)) {
                    val context = webView.context
                    // Both the opt-out path (code 10) and the unavailable path (code 4) fall
                    // through to the handler.e call below, after "use_first_package" and
                    // "use_running_process" are set to "true".
                    if (zzbd.zzc().zzd(zzbeu.zzfo) as Boolean) {
                        zze.zza("User opt out chrome custom tab.")
                        handler.g(10)
                    } else {
                        val customTabsAvailable: Boolean
                        // With flag zzfi on, custom tabs count as available only when some package
                        // provides them and that package is not this app. Otherwise zzbfv.zza
                        // decides.
                        if (zzbd.zzc().zzd(zzbeu.zzfi) as Boolean) {
                            val packageName = CustomTabsClient.getPackageName(context, null)
                            customTabsAvailable = packageName != null && context.packageName != packageName
                        } else {
                            customTabsAvailable = zzbfv.zza(context)
                        }
                        if (customTabsAvailable) {
                            handler.f(true)
                            // An empty URL ends the action with code 7 and returns, so the
                            // handler.e fallback below is not used.
                            if (TextUtils.isEmpty(url)) {
                                zze.zza
                                zzo.zzi("Cannot open browser with null or empty url")
                                handler.g(7)
                                return
                            }
                            val uri = Uri.parse(url)
                            val resolved = zzbmk.b(
                                zzbmk.a(
                                    webView.context, webView.zzS(), uri, webView.zzE(),
                                    webView.zzj(), webView.zzT()
                                )
                            )
                            if (attributionEnabled && attribution != null && handler.c(target, webView.context, resolved.toString(), commonId)) {
                                return
                            }
                            // handler.h is replaced before the launch, so the h6_2 passed as a
                            // binder here is also the value that later actions read from
                            // handler.h.
                            handler.h = h6_2(handler)
                            val overlay = target as zzcio
                            val resolvedUrl = resolved.toString()
                            val listener = handler.h
                            val bundle = Bundle()
                            // With flag zzfn on, "cct_init_h" and "cct_bp" become the bundle ints
                            // "h" and "cbp". A param that is not a number is logged and reported,
                            // and only that key is left out.
                            if (zzbd.zzc().zzd(zzbeu.zzfn) as Boolean) {
                                if (params.containsKey("cct_init_h")) {
                                    try {
                                        bundle.putInt("h", Integer.parseInt(params["cct_init_h"]))
                                    } catch (ex: NumberFormatException) {
                                        zze.zzb("Invalid cct initial height parameter.", ex)
                                        zzt.zzh().zzg(ex, "OpenGmsgHandler.getChromeCustomTabConfigBundle")
                                    }
                                }
                                if (params.containsKey("cct_bp")) {
                                    try {
                                        bundle.putInt("cbp", Integer.parseInt(params["cct_bp"]))
                                    } catch (ex: NumberFormatException) {
                                        zze.zzb("Invalid cct close button position parameter.", ex)
                                        zzt.zzh().zzg(ex, "OpenGmsgHandler.getChromeCustomTabConfigBundle")
                                    }
                                }
                            }
                            val binder = ObjectWrapper.wrap(listener).asBinder()
                            overlay.zzaH(
                                zzc(null, resolvedUrl, null, null, null, null, null, null, binder, true, bundle),
                                scEnabled, igClEnabled, commonId
                            )
                            return
                        }
                        handler.g(4)
                    }
                    params["use_first_package"] = "true"
                    params["use_running_process"] = "true"
                    handler.e(target, params, attributionEnabled, commonId, scEnabled, igClEnabled)
                } else {
                    var intent: Intent? = null
                    // The else-if chain reaches the final branch for any other action, including
                    // "app" without system_browser set to "true".
                    if ("app".equals(action, ignoreCase = true) && "true".equals(params["system_browser"], ignoreCase = true)) {
                        handler.e(target, params, attributionEnabled, commonId, scEnabled, igClEnabled)
                    } else if ("open_app".equals(action, ignoreCase = true)) {
                        // open_app does nothing unless flag zzjd is on. With a missing "p" param
                        // it only logs, and when the package has no launch intent nothing is
                        // opened.
                        if (zzbd.zzc().zzd(zzbeu.zzjd) as Boolean) {
                            handler.f(true)
                            val packageName = params["p"]
                            if (packageName == null) {
                                zze.zza
                                zzo.zzi("Package name missing from open app action.")
                            } else if (!attributionEnabled || attribution == null || !handler.c(target, webView.context, packageName, commonId)) {
                                val packageManager = webView.context.packageManager
                                if (packageManager == null) {
                                    zze.zza
                                    zzo.zzi("Cannot get package manager from open app action.")
                                } else {
                                    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                                    if (launchIntent != null) {
                                        (target as zzcio).zzaH(zzc(launchIntent, handler.h), scEnabled, igClEnabled, commonId)
                                    }
                                }
                            }
                        }
                    } else {
                        handler.f(true)
                        val intentUrl = params["intent_url"]
                        var intentScEnabled = false
                        // A parse error is logged and intent stays null, so the URL path below
                        // builds the launch from the "i", "m", "p", "c", "f" and "e" params
                        // instead.
                        if (!TextUtils.isEmpty(intentUrl)) {
                            try {
                                intent = Intent.parseUri(intentUrl, 0)
                            } catch (ex: URISyntaxException) {
                                zze.zza
                                zzo.zzg("Error parsing the url: " + intentUrl, ex)
                            }
                        }
                        if (intent != null && intent.data != null) {
                            val data = intent.data
                            if (Uri.EMPTY != data) {
                                val uri = zzbmk.b(
                                    zzbmk.a(
                                        webView.context, webView.zzS(), data, webView.zzE(),
                                        webView.zzj(), webView.zzT()
                                    )
                                )
                                // Intent.setData clears any type already set. When the intent has
                                // a type and flag zzje is on, setDataAndType keeps that type with
                                // the rewritten URI.
                                if (!TextUtils.isEmpty(intent.type)) {
                                    if (zzbd.zzc().zzd(zzbeu.zzje) as Boolean) {
                                        intent.setDataAndType(uri, intent.type)
                                    } else {
                                        intent.data = uri
                                    }
                                } else {
                                    intent.data = uri
                                }
                            }
                        }
                        // The async mode needs flag zzjz, the action "intent_async" and an
                        // "event_id" param. In that mode handler.h becomes an i6_2 holding the
                        // results map, and intentScEnabled stays false instead of taking
                        // scEnabled.
                        val async = zzbd.zzc().zzd(zzbeu.zzjz) as Boolean && "intent_async".equals(action, ignoreCase = true) &&
                            params.containsKey("event_id")
                        if (zzbd.zzc().zzd(zzbeu.zznR) as Boolean) {
                            val tracker = handler.g
                            tracker?.zzl()
                        }
                        val results = HashMap<String?, Boolean>()
                        if (async) {
                            handler.h = i6_2(handler, scEnabled, target, results, params)
                        } else {
                            intentScEnabled = scEnabled
                        }
                        if (intent != null) {
                            if (attributionEnabled && attribution != null && handler.c(target, webView.context, intent.data!!.toString(), commonId)) {
                                // When attribution handles an async open, the event id is marked
                                // true and "openIntentAsync" is sent at once, without launching.
                                if (async) {
                                    results[params["event_id"]] = true
                                    (target as zzbot).zze("openIntentAsync", results)
                                }
                            } else {
                                (target as zzcio).zzaH(zzc(intent, handler.h), intentScEnabled, igClEnabled, commonId)
                            }
                        } else {
                            // The URL is rewritten through the same zzbmk.a and zzbmk.b steps as
                            // intent data, but only when it is not empty.
                            if (!TextUtils.isEmpty(url)) {
                                val uri = Uri.parse(url)
                                url = zzbmk.b(
                                    zzbmk.a(
                                        webView.context, webView.zzS(), uri, webView.zzE(),
                                        webView.zzj(), webView.zzT()
                                    )
                                ).toString()
                            }
                            if (attributionEnabled && attribution != null && handler.c(target, webView.context, url, commonId)) {
                                if (async) {
                                    results[params["event_id"]] = true
                                    (target as zzbot).zze("openIntentAsync", results)
                                }
                            } else {
                                (target as zzcio).zzaH(
                                    zzc(
                                        params["i"], url, params["m"], params["p"], params["c"],
                                        params["f"], params["e"], handler.h
                                    ),
                                    intentScEnabled, igClEnabled, commonId
                                )
                            }
                        }
                    }
                }
            }
            6 -> {
                // Kind 6 passes the parsed param map to the zzchj in tertiary, along with the
                // stored name and list.
                val map = result as Map<String, String>
                val list = primary as List<Any?>
                val name = quaternary as String?
                (tertiary as zzchj).e(name, map, list)
            }
            7 -> {
                val pinger = primary as zzfng
                // On success, kind 7 pings the URL from the result with the code 13. Its failure
                // path in zza(Throwable) queues a u8_2 that uses the URL stored in quaternary
                // instead.
                val url = result as String?
                val info = secondary as com.google.android.gms.ads.internal.util.client.zzv
                val task = a3.i0_2(pinger, url, info, 13, false)
                (tertiary as zzcpe).e.zza(task)
            }
            8 -> {
                val webView = result as zzcgy
                val adConfig = primary as zzffu
                // Kind 8 gives the web view the config and the zzffx first. The two engine calls
                // need flag zzlf and a non-null client; client.zzb needs flag zzob.
                webView.zzaD(adConfig, secondary as zzffx)
                val client = webView.zzP()
                if (zzbd.zzc().zzd(zzbeu.zzlf) as Boolean && client != null) {
                    val engine = tertiary as zzcpe
                    val ids = quaternary as zzdqt
                    client.zzd(engine, ids.i, ids.j)
                    client.zze(engine, ids.i, ids.d)
                }
                if (zzbd.zzc().zzd(zzbeu.zzob) as Boolean && client != null) {
                    client.zzb(adConfig)
                }
            }
            11 -> {
                val loader = quaternary as zzfci
                val ad: zzcto? = result as zzcrg?
                synchronized(loader) {
                    if (ad != null) {
                        ad.zzt()
                    }
                    if (loader.m) {
                        loader.zzc()
                    }
                    // A tracker is used only when zzbgn.zzc.zze() is true and primary is not null.
                    // Otherwise the event is filled in directly and sent through loader.i.
                    val tracker = if (zzbgn.zzc.zze() as Boolean) primary as zzflm? else null
                    if (tracker != null) {
                        tracker.zze(ad!!.zzr().zzb)
                        tracker.zzg(ad.zzn().zze())
                        val event = secondary as zzflc
                        event.zzd(true)
                        tracker.zza(event)
                        tracker.zzh()
                    } else {
                        val reporter = loader.i
                        val event = secondary as zzflc
                        event.zzg(ad!!.zzr().zzb)
                        event.zzi(ad.zzn().zze())
                        event.zzd(true)
                        reporter.zzb(event.zzm())
                    }
                }
            }
            13 -> {
                val pinger = tertiary as zzfng
                val url = result as String?
                val webView = primary as zzcgy
                val adConfig = webView.zzC()
                // A config that is present with zzai false takes the ping path. With flag zzlb on,
                // an engine present and zzcpe.zzc(url) true, the engine handles the URL and the
                // method returns.
                if (adConfig != null && !adConfig.zzai) {
                    val info = adConfig.zzax
                    if (zzbd.zzc().zzd(zzbeu.zzlb) as Boolean) {
                        val engine = secondary as zzcpe?
                        if (engine != null && zzcpe.zzc(url)) {
                            engine.zza(url, pinger, zzbb.zze(), info)
                            return
                        }
                    }
                    pinger.zzb(url, info, null, null)
                } else {
                    val commonConfig = webView.zzaC()
                    if (commonConfig == null) {
                        val error = IllegalArgumentException("Common configuration cannot be null")
                        zzt.zzh().zzg(error, "BufferingGmsgHandlers.getBufferingClickGmsgHandler")
                    } else {
                        val now = zzt.zzk().currentTimeMillis()
                        val inForeground = zzt.zzh().zzs(webView.context)
                        val flagged = zzbd.zzc().zzd(zzbeu.zzgN) as Boolean && adConfig != null && adConfig.zzS
                        val hasExtra = adConfig != null && adConfig.zzad != null
                        // Mode is 1 only when the app is not in the foreground, flag zzgN with zzS
                        // does not apply, and zzad is null. For example, a foreground click with
                        // no flags gives 2.
                        val mode = if (!inForeground && !flagged && !hasExtra) 1 else 2
                        val click = zzega(now, commonConfig.zzb, url, mode)
                        (quaternary as zzefy).zze(click)
                    }
                }
            }
            else -> {
                val pinger = quaternary as zzfng
                val event = primary as zzflc?
                val status = result as com.google.android.gms.ads.internal.util.client.zzt?
                if (event != null) {
                    // The event records success only for a SUCCESS status; a null status counts as
                    // not successful. It then goes to the tracker when one is stored, or else to
                    // pinger.f.
                    event.zzd(status == com.google.android.gms.ads.internal.util.client.zzt.SUCCESS)
                    val tracker = secondary as zzflm?
                    if (tracker == null) {
                        val report = event.zzm()
                        pinger.f.zzb(report)
                    } else {
                        tracker.zza(event)
                        tracker.zzh()
                    }
                }
                val listener = tertiary as zzdbd?
                if (listener != null) {
                    val json = pinger.d.zzb()
                    // An empty JSON string skips the listener. Missing keys read as empty strings,
                    // and a missing value reads as 0, so both map to code 0.
                    if (!TextUtils.isEmpty(json)) {
                        try {
                            val data = JSONObject(json)
                            com.google.android.gms.ads.internal.client.zzt.CREATOR
                            val type = data.optString("type")
                            val precision = data.optString("precision")
                            val currency = data.optString("currency")
                            var value = data.optLong("value", 0L)
                            // ONE_PIXEL divides the value by 1000 with integer division, so 2500
                            // becomes 2, and uses type code 3. CPM maps to 1, CPC to 2 and any
                            // other type to 0. Precision maps PRECISE to 3, ESTIMATED to 1,
                            // PUBLISHER_PROVIDED to 2 and anything else to 0.
                            val typeCode = when (type) {
                                "ONE_PIXEL" -> {
                                    value /= 1000L
                                    3
                                }
                                "CPM" -> 1
                                "CPC" -> 2
                                else -> 0
                            }
                            val precisionCode = when (precision) {
                                "PRECISE" -> 3
                                "ESTIMATED" -> 1
                                "PUBLISHER_PROVIDED" -> 2
                                else -> 0
                            }
                            listener.zza(com.google.android.gms.ads.internal.client.zzt(typeCode, precisionCode, currency, value))
                        } catch (ex: JSONException) {
                            // A JSON error is reported under "UrlPinger.pingUrl", and the listener
                            // is not called.
                            zzt.zzh().zzg(ex, "UrlPinger.pingUrl")
                        }
                    }
                }
            }
        }
    }

    /**
     * Each sub-builder is copied out with zzbp, changed and set back. Ad info gets primary;
     * mediation gets quaternary and secondary. tertiary goes on the outer builder last.
     */
    override fun zza(builder: zzbdz.zzt.zza) {
        val adInfo = builder.zzY().zzbp()
        adInfo.zzc(primary as zzbdz.zza.zza)
        builder.zzaa(adInfo)
        val mediation = builder.zzG().zzbp()
        mediation.zzd(quaternary as String?)
        mediation.zzs(secondary as zzbdz.zzar)
        builder.zzI(mediation)
        builder.zzh(tertiary as String?)
    }

    override fun zza(result: Any?) {
        val engine = result as zzbqc
        zze.zza("callJs > getEngine: Promise fulfilled")
        val args = secondary
        val future = tertiary as zzcca
        val js = quaternary as zzbqt
        val lock = primary as zzbpv
        try {
            zzt.zzc()
            // The y6 is stored under a fresh random id before the engine is called, so anything
            // that answers for that id can find its future. The request JSON carries the id and
            // the converted args.
            val id = UUID.randomUUID().toString()
            zzblw.zzo_2.zzb(id, y6(js, lock, future))
            val json = JSONObject()
            json.put("id", id)
            json.put("args", js.b.zzb_3(args))
            engine.zzb(js.d, json)
        } catch (ex: Exception) {
            // Any failure completes the future with that exception and logs it. lock.zza() runs in
            // the finally block, so it runs even if failing the future throws. On success the lock
            // is handed to the stored y6 instead.
            try {
                future.zzd(ex)
                zze.zza
                zzo.zzg("Unable to invokeJavascript", ex)
            } finally {
                lock.zza()
            }
        }
    }

    /**
     * Failure callback, chosen by kind. Kinds 8 and 13 ignore the error. For kind 6 a null Uri is
     * logged as the text "null", because Kotlin's toString on a nullable gives that.
     */
    override fun zza(error: Throwable) {
        when (kind) {
            4 -> zzt.zzh().zzg(error, "OpenGmsgHandler.attributionReportingManager")
            6 -> {
                val uri = (secondary as Uri?).toString()
                zze.zza
                zzo.zzi("Failed to parse gmsg params for: " + uri)
            }
            7 -> {
                val task = u8_2(
                    this, error, primary as zzfng, quaternary as String?,
                    secondary as com.google.android.gms.ads.internal.util.client.zzv, 1
                )
                (tertiary as zzcpe).e.zza(task)
            }
            8 -> return
            // With flag zzgq on, the failure is logged first. Under the loader's monitor, the
            // error becomes an ad error through the components, is stored in loader.n, and is sent
            // to their listener and to zzfhk.
            11 -> {
                if (zzbd.zzc().zzd(zzbeu.zzgq) as Boolean) {
                    zze.zzb("Banner ad failed to load", error)
                }
                val loader = quaternary as zzfci
                synchronized(loader) {
                    val components = tertiary as zzcsl
                    val adError = components.zzc().zzg(error)
                    loader.n = adError
                    components.zzb().zzdN(adError)
                    zzfhk.zza(adError.zza, error, "BannerAdLoader.onFailure")
                    // When loader.m is set, loader.a() runs and zzd is called on loader.h with
                    // loader.j.zzc(). The success path instead calls zzc() on the loader.
                    if (loader.m) {
                        loader.a()
                        loader.h.zzd(loader.j.zzc())
                    }
                    // The same tracker-or-reporter choice as on success, but the event records the
                    // ad error and the throwable and is marked not successful.
                    val tracker = if (zzbgn.zzc.zze() as Boolean) primary as zzflm? else null
                    if (tracker != null) {
                        tracker.zzf(adError)
                        val event = secondary as zzflc
                        event.zzj(error)
                        event.zzd(false)
                        tracker.zza(event)
                        tracker.zzh()
                    } else {
                        val reporter = loader.i
                        val event = secondary as zzflc
                        event.zzh(adError)
                        event.zzj(error)
                        event.zzd(false)
                        reporter.zzb(event.zzm())
                    }
                }
            }
            13 -> {
            }
            else -> {
                // Default kinds mark the stored event as failed and send it to the tracker or to
                // pinger.f. The listener and JSON steps of the success path are skipped.
                val event = primary as zzflc?
                if (event != null) {
                    event.zzd(false)
                    val tracker = secondary as zzflm?
                    if (tracker == null) {
                        val pinger = quaternary as zzfng
                        val report = event.zzm()
                        pinger.f.zzb(report)
                    } else {
                        tracker.zza(event)
                        tracker.zzh()
                    }
                }
            }
        }
    }

    @Throws(zzdjk::class)
    override fun zza(z: Boolean, context: Context, callback: zzczb) {
        val adapter = secondary as zzbti
        // The format's ordinal picks the adapter method: 1 maps to zzk, 2 to zzm and 5 to zzt, and
        // any other ordinal counts as not shown. Anything thrown by the adapter is wrapped in
        // zzdjk.
        val shown = try {
            AdFormat.BANNER
            when ((tertiary as AdFormat).ordinal) {
                1 -> adapter.zzk(ObjectWrapper.wrap(context))
                2 -> adapter.zzm(ObjectWrapper.wrap(context))
                5 -> adapter.zzt(ObjectWrapper.wrap(context))
                else -> false
            }
        } catch (ex: Throwable) {
            throw zzdjk(ex)
        }
        if (!shown) {
            throw zzdjk("Adapter failed to show.")
        }
        val listener = quaternary as zzczg?
        if (listener != null) {
            // The listener is called only when flag zzbN is off and the config's zzY is 2.
            if (!(zzbd.zzc().zzd(zzbeu.zzbN) as Boolean) && (primary as zzffu).zzY == 2) {
                listener.zza()
            }
        }
    }

    companion object {

        /**
         * Removes finished calls, queues a new one, then moves ready calls into the running set
         * and hands them to the dispatcher's executor.
         */
        @JvmStatic
        fun dispatchCalls(dispatcher: TaskHandler, enqueued: l_2?, finishedCall: o_2?, finishedAsyncCall: l_2?, defaults: Int) {
            // The bits of defaults drop arguments: 1 drops enqueued, 2 drops finishedCall and 4
            // drops finishedAsyncCall. For example, the recursive calls below pass 3, which keeps
            // only the finished async call.
            val readyCall = if ((defaults and 1) != 0) null else enqueued
            val doneCall = if ((defaults and 2) != 0) null else finishedCall
            val doneAsyncCall = if ((defaults and 4) != 0) null else finishedAsyncCall
            ka.e.a
            // Read before taking the lock. This call also creates the pool on first use.
            val shutdown = (dispatcher.dispatchExecutor() as ThreadPoolExecutor).isShutdown
            val executable = synchronized(dispatcher) {
                // A finished call that is not found in its running deque throws
                // IllegalStateException. An async call's shared counter is decremented before its
                // removal is checked.
                if (doneCall != null && !(dispatcher.quaternary as ArrayDeque<o_2>).remove(doneCall)) {
                    throw IllegalStateException("Call wasn't in-flight!")
                }
                if (doneAsyncCall != null) {
                    doneAsyncCall.b.decrementAndGet()
                    if (!(dispatcher.tertiary as ArrayDeque<l_2>).remove(doneAsyncCall)) {
                        throw IllegalStateException("Call wasn't in-flight!")
                    }
                }
                // A new call joins secondary. If a call to the same host is already known, the new
                // call takes that call's counter, so all calls to one host count against one
                // number.
                if (readyCall != null) {
                    (dispatcher.secondary as ArrayDeque<l_2>).add(readyCall)
                    val existing = dispatcher.findCallForHost((readyCall.c.b_2.b as u_2).d)
                    if (existing != null) {
                        readyCall.b = existing.b
                    }
                }
                if ((doneCall != null || doneAsyncCall != null) && (shutdown || (dispatcher.tertiary as ArrayDeque<l_2>).isEmpty())) {
                    (dispatcher.quaternary as ArrayDeque<o_2>).isEmpty()
                }
                if (!shutdown) {
                    val list = ArrayList<l_2>()
                    val iterator = (dispatcher.secondary as ArrayDeque<l_2>).iterator()
                    while (iterator.hasNext()) {
                        val call = iterator.next()
                        // Promotion stops once 64 calls are in tertiary. A call whose host counter
                        // is already at 5 stays in secondary while later calls for other hosts
                        // move on. For example, a host with 5 running calls keeps its sixth
                        // queued.
                        if ((dispatcher.tertiary as ArrayDeque<l_2>).size >= 64) {
                            break
                        }
                        if (call.b.get() < 5) {
                            iterator.remove()
                            call.b.incrementAndGet()
                            list.add(call)
                            (dispatcher.tertiary as ArrayDeque<l_2>).add(call)
                        }
                    }
                    p_2(list)
                } else {
                    // After shutdown, every ready call is taken out of secondary and the deque is
                    // cleared. These calls are failed outside the lock and are never added to
                    // tertiary.
                    val list = s8.l_2.Z(dispatcher.secondary as ArrayDeque<l_2>)
                    (dispatcher.secondary as ArrayDeque<l_2>).clear()
                    p_2(list)
                }
            }
            // The selected calls are started or failed outside the lock. After a shutdown, each
            // gets an "executor rejected" InterruptedIOException passed first to call.c.e and then
            // to call.a.i.
            val size = executable.a.size
            for (index in 0 until size) {
                val call = executable.a[index] as l_2
                if (call !== readyCall) {
                    call.c
                }
                if (shutdown) {
                    val rejected = InterruptedIOException("executor rejected")
                    rejected.initCause(null)
                    call.c.e(rejected)
                    call.a.i(rejected)
                } else {
                    val service = dispatcher.dispatchExecutor()
                    val owner = call.c
                    // A successful execute continues to the next call. On a rejection, the call is
                    // failed the same way as after a shutdown. After a rejection or any other
                    // throwable, dispatchCalls runs again on the dispatcher found through
                    // call.c.a.a with the call as finished, so its running slot and host count are
                    // released. Any other throwable is then rethrown.
                    try {
                        try {
                            (service as ThreadPoolExecutor).execute(call)
                            continue
                        } catch (ex: RejectedExecutionException) {
                            val rejected = InterruptedIOException("executor rejected")
                            rejected.initCause(ex)
                            call.c.e(rejected)
                            call.a.i(rejected)
                        }
                    } catch (ex: Throwable) {
                        val owningDispatcher = owner.a.a
                        dispatchCalls(owningDispatcher, null, null, call, 3)
                        throw ex
                    }
                    val owningDispatcher = owner.a.a
                    dispatchCalls(owningDispatcher, null, null, call, 3)
                }
            }
        }
    }
}
