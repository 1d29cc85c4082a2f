/*
 * One object plays one of many library callback roles, picked by tag, with two untyped slots,
 * first and second, holding whatever that role casts them to; methods shared by several roles
 * branch on tag, and the rest assume their own role's slot types. The no-argument constructor
 * makes a task sequencer: enqueue links each task after the future left by the previous call,
 * through a tag-3 wrapper that lets the task body start at most once. Other roles scan
 * program-stream bytes for a seek point, read a program association table, send billing log
 * records and relay custom-event ad callbacks.
 */
package cz.aldetor.cpsk.common

import app.concurrent.AsyncSupplier
import app.container.BaseTaskHost
import app.concurrent.CancelledFuture
import app.concurrent.CompletedFuture
import app.concurrent.FutureUtils
import app.concurrent.InlineExecutor
import app.concurrent.ListenableTask
import app.concurrent.PendingFuture
import app.concurrent.RunState
import app.concurrent.SequenceCleanup
import app.concurrent.TaskBody
import app.concurrent.TaskDispatcher
import app.format.PayloadFormat
import app.io.ServiceFactory
import app.log.CommonUtils
import app.sdk.SdkException
import app.shared.TaggedTransform
import app.target.Destinations
import app.web.WebDialogListener

import android.content.Context
import android.os.Bundle
import android.os.RemoteException
import android.view.View

import com.android.billingclient.api.t_2
import com.android.billingclient.api.v_2
import com.facebook.login.LoginClient
import com.facebook.login.WebLoginMethodHandler
import com.facebook.login.WebViewLoginMethodHandler
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.internal.client.zzbd
import com.google.android.gms.ads.internal.util.client.zze
import com.google.android.gms.ads.internal.util.client.zzf
import com.google.android.gms.ads.internal.util.client.zzo
import com.google.android.gms.ads.internal.util.client.zzt
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerListener
import com.google.android.gms.ads.mediation.MediationNativeListener
import com.google.android.gms.ads.mediation.UnifiedNativeAdMapper
import com.google.android.gms.ads.mediation.customevent.CustomEventAdapter
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener
import com.google.android.gms.common.api.internal.zaad
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.ads.a2_2
import com.google.android.gms.internal.ads.b9_2
import com.google.android.gms.internal.ads.ea_2
import com.google.android.gms.internal.ads.gx
import com.google.android.gms.internal.ads.h3_2
import com.google.android.gms.internal.ads.l0_2
import com.google.android.gms.internal.ads.x8_2
import com.google.android.gms.internal.ads.zzack
import com.google.android.gms.internal.ads.zzacl
import com.google.android.gms.internal.ads.zzacu
import com.google.android.gms.internal.ads.zzada
import com.google.android.gms.internal.ads.zzadb
import com.google.android.gms.internal.ads.zzadd
import com.google.android.gms.internal.ads.zzanq
import com.google.android.gms.internal.ads.zzanr
import com.google.android.gms.internal.ads.zzaoa
import com.google.android.gms.internal.ads.zzaoe
import com.google.android.gms.internal.ads.zzapy
import com.google.android.gms.internal.ads.zzaqd
import com.google.android.gms.internal.ads.zzaqp
import com.google.android.gms.internal.ads.zzbel
import com.google.android.gms.internal.ads.zzbes
import com.google.android.gms.internal.ads.zzbeu
import com.google.android.gms.internal.ads.zzbpv
import com.google.android.gms.internal.ads.zzbqe
import com.google.android.gms.internal.ads.zzbrp
import com.google.android.gms.internal.ads.zzbsw
import com.google.android.gms.internal.ads.zzcca
import com.google.android.gms.internal.ads.zzccc
import com.google.android.gms.internal.ads.zzcce
import com.google.android.gms.internal.ads.zzcft
import com.google.android.gms.internal.ads.zzcgg
import com.google.android.gms.internal.ads.zzcpq
import com.google.android.gms.internal.ads.zzcxi
import com.google.android.gms.internal.ads.zzdbd
import com.google.android.gms.internal.ads.zzdll
import com.google.android.gms.internal.ads.zzeda
import com.google.android.gms.internal.ads.zzedb
import com.google.android.gms.internal.ads.zzef
import com.google.android.gms.internal.ads.zzeg
import com.google.android.gms.internal.ads.zzehf
import com.google.android.gms.internal.ads.zzem
import com.google.android.gms.internal.ads.zzep
import com.google.android.gms.internal.ads.zzfw
import com.google.android.gms.internal.ads.zzga
import com.google.android.gms.internal.ads.zzgb
import com.google.android.gms.internal.ads.zzgmv
import com.google.android.gms.internal.ads.zzguf
import com.google.android.gms.internal.ads.zzifp
import com.google.android.gms.internal.play_billing.zzb
import com.google.android.gms.internal.play_billing.zzge
import com.google.android.gms.internal.play_billing.zzgu
import com.google.android.gms.internal.play_billing.zzhd
import com.google.android.gms.internal.play_billing.zzhe
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.util.concurrent.ListenableFuture


import java.io.File
import java.lang.reflect.Constructor
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference


/**
 * Library-internal roles that were merged into cz.aldetor.cpsk.common.TaggedDelegate (Play
 * services ads mediation and media extractors, Play billing logger, Facebook web login dialog,
 * Guava execution sequencer). The app creates none of them and their libraries are not served,
 * so this file stays out of the build; TaggedDelegate keeps the app's launcher shortcuts and the
 * billing product params holder.
 */
class TaggedDelegateLibraryKinds : OnCompleteListener<Any?>, AsyncSupplier, t_2, WebDialogListener, zze, zzapy,
    CustomEventBannerListener, CustomEventNativeListener, zzacl, zzanq, zzaqp, zzgmv, zzccc,
    MediationAdLoadCallback<Any?, Any?>, zzguf, zzga, zzeda {

    /**
     * Fixed by the constructor; shared methods branch on it, such as 12 for the banner listener
     * and 24, 25 and 28 in the zza and zzb callbacks.
     */
    @JvmField
    val tag: Int

    /**
     * zza_6 fills this slot lazily with a File when it is still null, and zzb(Context) replaces
     * the second slot and returns this.
     */
    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    constructor(tag: Int) {
        this.tag = tag
    }

    constructor(tag: Int, first: Any?, second: Any?) {
        this.tag = tag
        this.first = first
        this.second = second
    }

    constructor(tag: Int, second: Any?, first: Any?, swapped: Boolean) {
        this.tag = tag
        this.second = second
        this.first = first
    }

    /**
     * Tag 20 keeps the Context in second and starts first as null, the layout zza_6 reads to build
     * its File.
     */
    constructor(context: Context) {
        tag = 20
        second = context
        first = null
    }

    /**
     * Tag 27 leaves second null; zza_5 uses second as a Context, so zzb(Context) has to set it
     * before zza_5 is called.
     */
    constructor(component: ea_2) {
        tag = 27
        first = component
    }

    constructor(unused: Any?, first: Any?, second: Any?, tag: Int) {
        this.tag = tag
        this.first = first
        this.second = second
    }

    constructor(context: Context, eventContext: zzgu) {
        tag = 7
        val logger = v_2()
        // Transport setup is attempted once here; any Throwable sets the logger's a flag instead
        // of escaping, so this constructor does not fail because of it.
        try {
            ServiceFactory.initialize(context)
            logger.b = ServiceFactory.getInstance().newFactory(Destinations.LEGACY)
                .getTransport("PLAY_BILLING_LIBRARY", PayloadFormat("proto"), TaggedTransform(24))
        } catch (e: Throwable) {
            logger.a = true
        }
        second = logger
        // The event context goes in first, where logApiEvent and logApiResult put it into every
        // record.
        first = eventContext
    }

    constructor(owner: com.google.android.gms.internal.ads.a_2) {
        tag = 15
        second = owner
    }

    constructor(extensionLoader: zzacu) {
        tag = 16
        first = extensionLoader
        // Starts false; newExtractor sets it once the class lookup throws ClassNotFoundException
        // and then stops trying.
        second = AtomicBoolean(false)
    }

    constructor(reader: zzaoa) {
        tag = 19
        second = reader
        // A bit reader over a 4-byte array, refilled by zzb(zzeg) with each program entry in turn.
        first = zzef(ByteArray(4), 4)
    }

    constructor(timestampAdjuster: zzem) {
        tag = 18
        first = timestampAdjuster
        second = zzeg()
    }

    constructor(transform: TaggedTransform) {
        tag = 5
        first = HashMap<Any?, Any?>()
        second = transform
    }

    constructor() {
        tag = 4
        // Starting from an already completed future means the first enqueued task has no earlier
        // task to wait for.
        first = AtomicReference<Any?>(CompletedFuture.EMPTY)
        second = BaseTaskHost(0)
    }

    override fun onDialogComplete(bundle: Bundle?, error: SdkException?) {
        // Passes the login request from second, with the dialog's bundle or error, to A on the
        // handler in first.
        val handler: WebLoginMethodHandler = first as WebViewLoginMethodHandler
        val request = second as LoginClient.Request
        handler.A(request, bundle, error)
    }

    override fun call(): ListenableFuture<*> {
        val dispatcher = first as TaskDispatcher
        val initToken = TaskDispatcher.initToken
        // Only the first move from NOT_RUN to STARTED runs the supplier; if the state had already
        // left NOT_RUN, the cached CancelledFuture, or a new one when none is cached, is returned
        // and the body is skipped.
        if (!dispatcher.compareAndSet(RunState.NOT_RUN, RunState.STARTED)) {
            val cancelled = CancelledFuture.cached
            if (cancelled != null) {
                return cancelled
            }
            return CancelledFuture()
        }
        return (second as AsyncSupplier).call()
    }

    /** Queues [task] so that it only starts after the previously queued task has finished. */
    fun enqueue(task: AsyncSupplier, executor: Executor): ListenableFuture<*> {
        // Each task gets its own dispatcher holding its run state, the executor and this
        // sequencer.
        val dispatcher = TaskDispatcher(RunState.NOT_RUN)
        dispatcher.executor = executor
        dispatcher.sequencer = this
        // Tag 3 wraps the task so it only runs through call, which checks the dispatcher's state
        // first.
        val guarded = TaggedDelegateLibraryKinds(3, dispatcher, task)
        val nextFuture = PendingFuture()
        // getAndSet makes concurrent calls each take a different predecessor and leave nextFuture
        // for the next call, so tasks form one chain with no gaps.
        val previous = (first as AtomicReference<Any?>).getAndSet(nextFuture) as ListenableFuture<*>
        val listenableTask = ListenableTask()
        listenableTask.body = TaskBody(listenableTask, guarded)
        // The task is started through the dispatcher, and only once the previous future completes.
        previous.addListener(listenableTask, dispatcher)
        val future = FutureUtils.shield(listenableTask)
        val cleanup = SequenceCleanup(listenableTask, nextFuture, previous, future, dispatcher, 0)
        val directExecutor = InlineExecutor.INSTANCE
        future.addListener(cleanup, directExecutor)
        listenableTask.addListener(cleanup, directExecutor)
        return future
    }

    /** Instantiates the optional extension, remembering when its class is missing. */
    fun newExtractor(vararg args: Any?): zzada? {
        val loadFailed = second as AtomicBoolean
        // The lookup runs under the flag's lock, so concurrent callers don't race on it; after a
        // ClassNotFoundException every later call returns null without looking again.
        val constructor: Constructor<*>? = synchronized(loadFailed) {
            if (!loadFailed.get()) {
                try {
                    (first as zzacu).zza_6()
                } catch (e: ClassNotFoundException) {
                    (second as AtomicBoolean).set(true)
                    null
                } catch (e: Exception) {
                    // Any other lookup failure is rethrown and leaves the flag false, so the next
                    // call tries the lookup again.
                    throw RuntimeException("Error instantiating extension", e)
                }
            } else {
                null
            }
        }
        if (constructor == null) {
            return null
        }
        try {
            // The varargs go straight to the constructor; a wrong argument list or a failing
            // constructor surfaces as IllegalStateException.
            return constructor.newInstance(*args) as zzada
        } catch (e: Exception) {
            throw IllegalStateException("Unexpected error creating extractor", e)
        }
    }

    fun logApiEvent(event: com.google.android.gms.internal.play_billing.zzga?) {
        // A null event is dropped; otherwise the record pairs the event context from first with
        // the event, goes out through the logger in second, and any Throwable is only logged,
        // never thrown.
        if (event == null) {
            return
        }
        try {
            val builder: zzhd = zzhe.zzy()
            builder.zzn(first as zzgu)
            builder.zzl(event)
            (second as v_2).l(builder.zzf() as zzhe)
        } catch (e: Throwable) {
            zzb.zzl("BillingLogger", "Unable to log.", e)
        }
    }

    fun logApiResult(result: zzge?) {
        if (result == null) {
            return
        }
        try {
            val builder: zzhd = zzhe.zzy()
            builder.zzn(first as zzgu)
            builder.zzm(result)
            (second as v_2).l(builder.zzf() as zzhe)
        } catch (e: Throwable) {
            zzb.zzl("BillingLogger", "Unable to log.", e)
        }
    }

    override fun onAdClicked() {
        // Tag 12 reports to the banner listener in second, every other tag to the native listener;
        // both pass the adapter in first. onAdClosed, onAdFailedToLoad, onAdLeftApplication and
        // onAdOpened split the same way.
        when (tag) {
            12 -> {
                zzo.zzd("Custom event adapter called onAdClicked.")
                (second as MediationBannerListener).onAdClicked(first as CustomEventAdapter)
            }
            else -> {
                zzo.zzd("Custom event adapter called onAdClicked.")
                (second as MediationNativeListener).onAdClicked(first as CustomEventAdapter)
            }
        }
    }

    override fun onAdClosed() {
        when (tag) {
            12 -> {
                zzo.zzd("Custom event adapter called onAdClosed.")
                (second as MediationBannerListener).onAdClosed(first as CustomEventAdapter)
            }
            else -> {
                zzo.zzd("Custom event adapter called onAdClosed.")
                (second as MediationNativeListener).onAdClosed(first as CustomEventAdapter)
            }
        }
    }

    override fun onAdFailedToLoad(errorCode: Int) {
        when (tag) {
            12 -> {
                zzo.zzd("Custom event adapter called onAdFailedToLoad.")
                (second as MediationBannerListener).onAdFailedToLoad(first as CustomEventAdapter, errorCode)
            }
            else -> {
                zzo.zzd("Custom event adapter called onAdFailedToLoad.")
                (second as MediationNativeListener).onAdFailedToLoad(first as CustomEventAdapter, errorCode)
            }
        }
    }

    override fun onAdImpression() {
        // No tag check: second is always used as the native listener, so a tag-12 object throws
        // ClassCastException here.
        zzo.zzd("Custom event adapter called onAdImpression.")
        (second as MediationNativeListener).onAdImpression(first as CustomEventAdapter)
    }

    override fun onAdLeftApplication() {
        when (tag) {
            12 -> {
                zzo.zzd("Custom event adapter called onAdLeftApplication.")
                (second as MediationBannerListener).onAdLeftApplication(first as CustomEventAdapter)
            }
            else -> {
                zzo.zzd("Custom event adapter called onAdLeftApplication.")
                (second as MediationNativeListener).onAdLeftApplication(first as CustomEventAdapter)
            }
        }
    }

    override fun onAdLoaded(view: View) {
        zzo.zzd("Custom event adapter called onAdLoaded.")
        val adapter = first as CustomEventAdapter
        adapter.zza(view)
        (second as MediationBannerListener).onAdLoaded(adapter)
    }

    override fun onAdOpened() {
        when (tag) {
            12 -> {
                zzo.zzd("Custom event adapter called onAdOpened.")
                (second as MediationBannerListener).onAdOpened(first as CustomEventAdapter)
            }
            else -> {
                zzo.zzd("Custom event adapter called onAdOpened.")
                (second as MediationNativeListener).onAdOpened(first as CustomEventAdapter)
            }
        }
    }

    /**
     * Whatever the task's result, the completion source in first is removed from the b collection
     * of the zaad in second.
     */
    override fun onComplete(task: Task<Any?>) {
        (second as zaad).b.remove(first as TaskCompletionSource<*>)
    }

    override fun onFailure(e: AdError) {
        try {
            (first as zzbsw).zzg(e.zza())
        } catch (e1: RemoteException) {
            zzo.zzg("", e1)
        }
    }

    override fun onSuccess(o: Any?): Any? {
        val callback = first as zzbsw
        // A null ad is reported through zzf and gives null. Otherwise the view goes out through
        // zze, and a new gx over the zzbrp in second is returned even when sending the view threw
        // RemoteException.
        val ad = o as MediationBannerAd?
        if (ad == null) {
            zzo.zzi("Adapter incorrectly returned a null ad. The onFailure() callback should be called if an adapter fails to load an ad.")
            try {
                callback.zzf("Adapter returned null.")
                return null
            } catch (e: RemoteException) {
                zzo.zzg("", e)
                return null
            }
        }
        try {
            callback.zze(ObjectWrapper.wrap(ad.view))
        } catch (e: RemoteException) {
            zzo.zzg("", e)
        }
        val adapter = second as zzbrp
        return gx(adapter, 19)
    }

    override fun toString(): String {
        return when (tag) {
            3 -> (second as AsyncSupplier).toString()
            else -> super.toString()
        }
    }

    override fun zza(timestampAdjuster: zzem, output: zzadd, idGenerator: zzaoe) {}

    /**
     * Keeps the context in second and returns this, so the call can be chained; zza(String) and
     * zza_5 read that context.
     */
    override fun zzb(context: Context): zzeda {
        second = context
        return this
    }

    override fun zza(s: String): zzt {
        // Starts a c_2 built from first, the Context in second and s, and returns SUCCESS right
        // away without waiting on it.
        com.google.android.gms.ads.internal.util.client.c_2(first as zzf, second as Context, s).start()
        return zzt.SUCCESS
    }

    override fun zzb() {
        val data = zzep.zzb
        val length = data.size
        (second as zzeg).zzb(data, 0)
    }

    override fun onFailure(s: String) {
        // Becomes an AdError with code 0, the message s and domain "undefined", then follows
        // onFailure(AdError).
        onFailure(AdError(0, s, "undefined"))
    }

    override fun onAdLoaded(mapper: UnifiedNativeAdMapper) {
        zzo.zzd("Custom event adapter called onAdLoaded.")
        (second as MediationNativeListener).onAdLoaded(first as CustomEventAdapter, mapper)
    }

    /** Scans the next bytes of a program stream for the pack header closest to [targetTimeUs]. */
    override fun zza(input: zzadb, targetTimeUs: Long): zzack {
        val position = input.zzn()
        // The window is at most 20000 bytes and never runs past input.zzo(): with zzo() at 1000000
        // and position at 990000 only 10000 bytes are read.
        val bytesToSearch = Math.min(20000L, input.zzo() - position).toInt()
        val buffer = second as zzeg
        buffer.zza(bytesToSearch)
        input.zzi(buffer.zzi(), 0, bytesToSearch)
        var lastEndOffset = -1
        var lastPackOffset = -1
        // -9223372036854775807 is the no-value mark here: a scr equal to it is skipped, and
        // lastTimestampUs equal to it means no timed pack has been seen yet.
        var lastTimestampUs = -9223372036854775807L
        while (buffer.zzd() >= 4) {
            val data = buffer.zzi()
            // Slides one byte at a time until l0_2.b gives 442 at the read position; the loop
            // condition keeps at least four bytes there.
            if (l0_2.b(buffer.zzg(), data) != 442) {
                buffer.zzk(1)
                continue
            }
            buffer.zzk(4)
            val scr = h3_2.a(buffer)
            if (scr != -9223372036854775807L) {
                val timestampUs = (first as zzem).zze(scr)
                // First time past the target: with no earlier timed pack, that time and the window
                // start are returned, else the last pack before the target. Target 5000000, a pack
                // at 4800000 (offset 100) then 5200000 gives zzc(position + 100).
                if (timestampUs > targetTimeUs) {
                    if (lastTimestampUs == -9223372036854775807L) {
                        return zzack.zza(timestampUs, position)
                    }
                    return zzack.zzc(position + lastPackOffset)
                }
                // A pack less than 100000 before the target is taken at once at the current read
                // position; e.g. 4950000 against 5000000, since 4950000 + 100000 is past it.
                if (100000L + timestampUs > targetTimeUs) {
                    return zzack.zzc(position + buffer.zzg())
                }
                lastPackOffset = buffer.zzg()
                lastTimestampUs = timestampUs
            }
            // limit is the end of the data; each truncated case below jumps there, which ends the
            // outer loop.
            val limit = buffer.zze()
            run packHeader@{
                if (buffer.zzd() < 10) {
                    buffer.zzh(limit)
                } else {
                    buffer.zzk(9)
                    // The low three bits of the byte after the nine skipped give stuffingLength, 0
                    // to 7 bytes to skip next.
                    val stuffingLength = buffer.zzs() and 7
                    if (buffer.zzd() < stuffingLength) {
                        buffer.zzh(limit)
                    } else {
                        buffer.zzk(stuffingLength)
                        if (buffer.zzd() >= 4) {
                            val header = buffer.zzi()
                            // A 443 header is skipped whole by its length value; a length longer
                            // than the data left jumps to limit.
                            if (l0_2.b(buffer.zzg(), header) == 443) {
                                buffer.zzk(4)
                                val headerLength = buffer.zzt()
                                if (buffer.zzd() < headerLength) {
                                    buffer.zzh(limit)
                                    return@packHeader
                                }
                                buffer.zzk(headerLength)
                            }
                            while (buffer.zzd() >= 4) {
                                val packet = buffer.zzi()
                                val startCode = l0_2.b(buffer.zzg(), packet)
                                // Packets are skipped until 442, 441, or a code whose value
                                // shifted right by 8 is not 1: 480 shifts to 1, so it is skipped
                                // as a packet, while 442 also shifts to 1 but is tested first.
                                if (startCode == 442 || startCode == 441 || (startCode ushr 8) != 1) {
                                    break
                                }
                                buffer.zzk(4)
                                if (buffer.zzd() < 2) {
                                    buffer.zzh(limit)
                                    break
                                }
                                val packetLength = buffer.zzt()
                                // The skip is clamped to the data end, so an oversized packet
                                // length cannot move the read position past it.
                                buffer.zzh(Math.min(buffer.zze(), buffer.zzg() + packetLength))
                            }
                        } else {
                            buffer.zzh(limit)
                        }
                    }
                }
            }
            lastEndOffset = buffer.zzg()
        }
        // Window exhausted before the target: the last timed pack's time with the end of the last
        // scanned pack, timed or not, or zzack.zza when no pack had a time.
        if (lastTimestampUs != -9223372036854775807L) {
            return zzack.zzb(lastTimestampUs, position + lastEndOffset)
        }
        return zzack.zza
    }

    /** Reads a program association table and registers a section reader for each program PID. */
    override fun zzb(data: zzeg) {
        val reader = second as zzaoa
        // Reads two bytes in turn: the first must be 0 and the second must have bit 0x80 set, or
        // the whole section is ignored.
        if (data.zzs() == 0 && (data.zzs() and 0x80) != 0) {
            data.zzk(6)
            // Each remaining four bytes is one entry: 12 bytes left give 3 entries, and up to 3
            // trailing bytes are left unread.
            val programCount = data.zzd() / 4
            for (i in 0 until programCount) {
                val bits = first as zzef
                // Copies one entry into the 4-byte bit reader in first: 16 bits of program number,
                // 3 bits skipped, then 13 bits.
                data.zzl(bits, 4)
                val programNumber = bits.zzj(16)
                bits.zzh(3)
                if (programNumber == 0) {
                    bits.zzh(13)
                } else {
                    val pid = bits.zzj(13)
                    // A PID that already has a reader keeps it, so a repeated table does not
                    // replace readers.
                    if (reader.g.get(pid) == null) {
                        val sectionReader = zzanr(a2_2(reader, pid))
                        reader.g.put(pid, sectionReader)
                    }
                }
            }
            reader.g.remove(0)
        }
    }

    override fun onAdFailedToLoad(e: AdError) {
        when (tag) {
            12 -> {
                zzo.zzd("Custom event adapter called onAdFailedToLoad.")
                (second as MediationBannerListener).onAdFailedToLoad(first as CustomEventAdapter, e)
            }
            else -> {
                zzo.zzd("Custom event adapter called onAdFailedToLoad.")
                (second as MediationNativeListener).onAdFailedToLoad(first as CustomEventAdapter, e)
            }
        }
    }

    override fun zzb(o: Any?) {
        // Tag 24 hands o to the zzcce in first; tag 28 reads first as the ad unit and o as the
        // response, sending the events from owner.g.zzb with owner.p to owner.h; other tags pass o
        // and the View in first to h on second.
        when (tag) {
            24 -> (first as zzcce).zza(o)
            28 -> {
                val adUnit = first as String
                val response = o as String
                val owner = second as zzcpq
                val list = owner.c()
                val q: zzcxi = owner.q
                val events = owner.g.zzb(owner.e, owner.f, false, adUnit, response, list, q)
                val p: zzdbd = owner.p
                owner.h.zza(events, p)
            }
            else -> {
                val owner = second as zzdll
                val view = first as View
                owner.h(o as zzehf, view)
            }
        }
    }

    override fun zza_5(): zzedb {
        zzifp.zzc(second as Context, Context::class.java)
        return BaseTaskHost(first as ea_2)
    }

    override fun zza(): zzgb {
        // The slots swap between branches: tag 25 reads the owner from first and the zzga from
        // second, other tags read the zzga from first and a byte array from second, whose full
        // length sizes the x8_2.
        when (tag) {
            25 -> {
                val owner = first as zzcgg
                val source = (second as zzga).zza()
                val listener = b9_2(owner)
                val r = owner.r
                val s = owner.s
                val context = owner.c
                return zzcft(context, source, r, s, owner, listener)
            }
            else -> {
                val zza = zzcgg.zza
                val source = (first as zzga).zza()
                val data = second as ByteArray
                val dataSource = zzfw(data)
                val length = data.size
                return x8_2(dataSource, length, source)
            }
        }
    }

    override fun zza_6(): File {
        // Built on the first call as a fixed-name child of the context's cache directory and
        // reused after; new File only names the path and creates nothing on disk.
        if ((first as File?) == null) {
            val context = second as Context
            first = File(context.cacheDir, "volley")
        }
        return first as File
    }

    override fun zza_3(): Any? {
        val state = first as zzbes
        return (second as zzbel).b(state.e)
    }

    override fun zza_4() {
        com.google.android.gms.ads.internal.util.zze.zza("callJs > getEngine: Promise rejected")
        val error = zzbqe("Unable to obtain a JavascriptEngine.")
        (first as zzcca).zzd(error)
        (second as zzbpv).zza()
    }

    override fun zza(error: zzaqd) {
        val url = first as String?
        val s = error.toString()
        val length = url.toString().length
        val length1 = s.length
        // Capacity 21 covers the 20 characters of "Failed to load URL: " plus the newline; a
        // 10-character URL and a 15-character error give 46. A null url prints as "null".
        val message = androidx.constraintlayout.motion.widget.StringHelpers.v(StringBuilder(length + 21 + length1),
            "Failed to load URL: ", url, "\n", s)
        val zza = com.google.android.gms.ads.internal.util.zze.zza
        zzo.zzi(message)
        (second as com.google.android.gms.ads.internal.util.l_2).zzc(null)
    }

    override fun zza(e: Throwable) {
        // Tag 24 calls zza_4 on the zzccc in second; tag 28 sends events built with a null
        // response to owner.h with null where zzb passes owner.p; other tags report e only when
        // the zzfX flag reads true.
        when (tag) {
            24 -> (second as zzccc).zza_4()
            28 -> {
                val owner = second as zzcpq
                val list = owner.g.zzb(owner.e, owner.f, false, first as String, null, owner.c(), owner.q)
                owner.h.zza(list, null)
            }
            else -> {
                val flag: zzbel = zzbeu.zzfX
                if (zzbd.zzc().zzd(flag) as Boolean) {
                    com.google.android.gms.ads.internal.zzt.zzh().zzh(e, "omid native display exp")
                }
            }
        }
    }
}
