/*
 * Merges many unrelated jobs into one class, choosing the job by the integer kind and keeping its
 * state in three untyped slots that every method casts. Each constructor fixes the kind and fills
 * the slots in the order that kind's methods expect. The slot order changes between kinds, so the
 * same method reads different slots per kind. Image header parsing and bitmap decoding use kinds
 * 18 to 20. Error reports use kind 10, which builds senders and then sends saved report files.
 * Consent wiring uses kind 22, and callbacks from the measurement, ads and task libraries pass
 * straight into the objects held in the slots.
 */
package app.tasks

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.ViewGroup

import bundles.SignalBundle

import bytes.ByteStrings

import cancellation.CancelHandler

import com.bumptech.glide.load.ImageHeaderParser.ImageType
import com.bumptech.glide.load.data.h_2
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.ads.ba_2
import com.google.android.gms.internal.ads.bw
import com.google.android.gms.internal.ads.k00
import com.google.android.gms.internal.consent_sdk.zzap
import com.google.android.gms.internal.consent_sdk.zzat
import com.google.android.gms.internal.consent_sdk.zzav
import com.google.android.gms.internal.consent_sdk.zzax
import com.google.android.gms.internal.consent_sdk.zzbc
import com.google.android.gms.internal.consent_sdk.zzbd
import com.google.android.gms.internal.consent_sdk.zzbq
import com.google.android.gms.internal.consent_sdk.zzbw
import com.google.android.gms.internal.consent_sdk.zzby
import com.google.android.gms.internal.consent_sdk.zzcc
import com.google.android.gms.internal.consent_sdk.zzdm
import com.google.android.gms.internal.consent_sdk.zzdn
import com.google.android.gms.internal.consent_sdk.zzdo
import com.google.android.gms.internal.consent_sdk.zzdp
import com.google.android.gms.internal.consent_sdk.zzdr
import com.google.android.gms.internal.tasks.zza
import com.google.android.gms.measurement.internal.zzaf
import com.google.android.gms.measurement.internal.zzfy
import com.google.android.gms.measurement.internal.zzlj
import com.google.android.gms.measurement.internal.zzlr
import com.google.android.gms.measurement.internal.zzom
import com.google.android.gms.measurement.internal.zzpg
import com.google.android.gms.measurement.internal.zzpj
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

import components.ActivityTracker
import components.ButtonMeasure

import config.ReportingConfig

import consent.ConsentComponent
import consent.ParserModule
import consent.RequestModule

import converters.Converters

import dispatch.Distributor

import events.DelayedBannerRunnable
import events.EventValue
import events.Listener

import files.ReportFiles

import headers.HeaderParsers

import http.MixedContent

import imageparser.HeaderParser

import imaging.BitmapDecoding
import imaging.MarkableInputStream

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.Arrays
import java.util.Objects
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Matcher

import org.acra.ACRA
import org.acra.interaction.ReportInteraction
import org.acra.sender.NullSender
import org.acra.sender.ReportSender
import org.acra.sender.ReportSenderFactory
import org.acra.util.BundleWrapper
import org.jsoup.parser.k3_2

import pipeline.PipelinePass
import pipeline.PipelineState

import plugins.PluginLoading

import pool.BytePool

import providers.ValueProvider

import regex.MatchGroupList

import rendering.RenderSettings

import app.concurrent.TaskRunnableLibraryKinds

import signals.SignalSource

import storage.ReportLocator

import streams.DataSink
import streams.DataSource
import streams.DogsAndBikesParamCreator
import streams.SinkHandle
import streams.SourceHandle

import util.ByteBufferInputStream
import util.ByteBuffers
import util.Checks

import values.ValueSink
import values.ValueSource

import webviews.WebSignal

/**
 * One holder serves many behaviours. The meaning of primary, secondary and tertiary depends on
 * kind, and each method casts them for the kinds it expects. Calling a method on an instance built
 * for another kind ends in ClassCastException.
 *
 * Every kind here is library-internal (ACRA report senders, consent SDK, Glide image header
 * parsing, Play services measurement and ads). The app creates none of them and their libraries
 * are not served, so the whole file stays out of the build.
 */
open class MultiTaskHolder : ServerTimeListener, Listener, EventValue, OnCompleteListener<Any?>,
    DogsAndBikesParamCreator, zzax, ValueProvider {
    /** Selects which of the merged behaviours this instance carries. */
    @JvmField
    val kind: Int

    /**
     * Its meaning depends on kind. Kind 10 keeps a Context here, kind 18 a ByteBuffer, kind 19 the
     * object built from mode and pool, and kind 20 the BytePool.
     */
    @JvmField
    var primary: Any? = null

    /**
     * Its meaning depends on kind. For example, kind 10 keeps the ReportingConfig here, kind 18
     * the parser list, and kind 20 the parser list as well, while kind 19 keeps its BytePool here.
     */
    @JvmField
    var secondary: Any? = null

    /**
     * Its meaning depends on kind. For example, kind 10 keeps the ReportLocator here, kind 19 the
     * parser list, kind 20 the object built from the descriptor, and kind 22 the consent delegate.
     */
    @JvmField
    var tertiary: Any? = null

    /**
     * Leaves all three slots null. Because the fields are public, they must be assigned before any
     * method that casts them is called.
     */
    constructor(kind: Int) {
        this.kind = kind
    }

    /**
     * The argument order differs from the slot order. The first argument goes to tertiary and the
     * second to primary, so (a, b, c, k) stores primary = b, secondary = c and tertiary = a.
     */
    constructor(third: Any?, first: Any?, second: Any?, kind: Int) {
        this.kind = kind
        tertiary = third
        primary = first
        secondary = second
    }

    /**
     * Here the slots are stored in argument order. The Boolean is never read. Without it, this
     * constructor would have the same signature as the four-argument one above it.
     */
    constructor(first: Any?, second: Any?, third: Any?, kind: Int, ordered: Boolean) {
        this.kind = kind
        primary = first
        secondary = second
        tertiary = third
    }

    /**
     * Kind 22 builds a consent object graph. The delegate is created empty and handed to the
     * loader first. Only at the end does it receive the object that needs formLoader, which is
     * built on that same loader. This breaks the circular need between the two, and zza() later
     * reads through the same delegate.
     */
    constructor(task: ConsentComponent, request: zzbq) {
        kind = 22
        val application: zzdo = task.application
        val sessionInfo: zzdr = zzdn.zzb(zzby(application))
        primary = sessionInfo
        val sdkRequest: zzdo = zzdp.zzb(request)
        secondary = sdkRequest
        val delegate = zzdm()
        tertiary = delegate
        val app: zzdo = task.application
        val requestFactory: zzat = RequestModule.instance
        val responseParser: zzav = ParserModule.instance
        val consentInformation: zzdr = task.storeProvider
        val userProperties: zzap = task.threadProvider
        val publicStackTrace: zzdr = task.handlerProvider
        val loader = zzcc(
            app,
            sessionInfo,
            requestFactory,
            responseParser,
            consentInformation,
            userProperties,
            delegate,
            publicStackTrace
        )
        val formLoader = zzbw(sessionInfo, requestFactory, loader)
        val pixelTrackingInterceptor: zzdr = task.executorProvider
        // The delegate must be filled last, because its target depends on formLoader and so on the
        // loader already built. Calling zza() before this step would reach an empty delegate.
        zzdm.zzb(
            delegate,
            zzdn.zzb(
                zzbd(
                    app,
                    pixelTrackingInterceptor,
                    sessionInfo,
                    publicStackTrace,
                    sdkRequest,
                    formLoader
                )
            )
        )
    }

    constructor(settingsProvider: k3_2) {
        // Kind 11 keeps the provider in primary, the result of its d() call in tertiary, and a
        // freshly built d0 in secondary.
        kind = 11
        primary = settingsProvider
        tertiary = settingsProvider.d()
        secondary = org.jsoup.parser.d0(0)
    }

    /**
     * Kind 9 wraps the client's source and sink once, here. getSource() and d() then return these
     * wrappers cast to SourceHandle and SinkHandle, so the Converters helpers must return those
     * types.
     */
    constructor(client: Distributor) {
        kind = 9
        primary = client
        secondary = Converters.wrapSource(client.source as ValueSource)
        tertiary = Converters.wrapSink(client.sink as ValueSink)
    }

    /**
     * Kind 10 is the state that createReportSenders and sendReports need: a Context in primary, a
     * config in secondary, and a report locator in tertiary.
     */
    constructor(context: Context, config: ReportingConfig) {
        kind = 10
        primary = context
        secondary = config
        tertiary = ReportLocator(context, 1)
    }

    constructor(application: Application, config: ReportingConfig, kind: Int) {
        this.kind = kind
        // Only kind 15 takes the first branch. Every other kind value stores the enabled
        // ReportInteraction plugins in primary, and sendFilesConcurrently reads that list.
        when (kind) {
            15 -> {
                primary = application
                secondary = config
                tertiary = ActivityTracker(application)
            }
            else -> {
                secondary = application
                tertiary = config
                primary = PluginLoading.loadEnabled(config, ReportInteraction::class.java)
            }
        }
    }

    constructor(string: String?) {
        // Kind 17 backs toString(). The same head node goes into both secondary and tertiary, and
        // toString starts printing from the node after the head, so the head's own value is never
        // printed.
        kind = 17
        val head = org.joda.time.format.q_2(10, false)
        secondary = head
        tertiary = head
        primary = string
    }

    /** Constructor for bitmap by input stream  */
    constructor(mode: bw, bw2: ArrayList<*>, aRGB8888: BytePool) {
        // Kind 19 checks each argument before storing it, so a null pool or null parser list fails
        // here, not later inside a decode call.
        kind = 19
        Checks.checkNotNull(aRGB8888, "Argument must not be null")
        secondary = aRGB8888
        Checks.checkNotNull(bw2, "Argument must not be null")
        tertiary = bw2
        primary = h_2(mode, aRGB8888)
    }

    constructor() {
        // Kind 5 starts with an empty part list and a fresh random UUID as its boundary, stored as
        // UTF-8 bytes, so no two instances share a boundary.
        kind = 5
        val boundary = UUID.randomUUID().toString()
        primary = ByteStrings.fromUtf8(boundary)
        secondary = MixedContent.defaultType
        tertiary = ArrayList<Any?>()
    }

    /** Constructor for bitmap by file descriptor */
    constructor(descriptor: ParcelFileDescriptor, bw2: ArrayList<*>, aRGB8888: BytePool) {
        // Kind 20 uses a different slot order from kind 19: the pool goes in primary, the parsers
        // in secondary, and the descriptor-based object in tertiary. This is why the else branches
        // below read the slots differently.
        kind = 20
        Checks.checkNotNull(aRGB8888, "Argument must not be null")
        primary = aRGB8888
        Checks.checkNotNull(bw2, "Argument must not be null")
        secondary = bw2
        tertiary = h_2(descriptor)
    }

    constructor(matcher: Matcher, sequence: CharSequence) {
        // The sequence argument is not stored. Primary is set before MatchGroupList receives this,
        // so the group list can already reach the matcher when it is built.
        kind = 8
        primary = matcher
        secondary = MatchGroupList(this)
    }

    constructor(anonymousTask: PipelineState, settings: RenderSettings, firstRenderPasses: PipelinePass) {
        // Kind 14 stores its arguments in reverse order: the passes go in primary and the state in
        // tertiary.
        kind = 14
        tertiary = anonymousTask
        secondary = settings
        primary = firstRenderPasses
    }

    private fun reset() {}

    private fun clearState() {}

    /**
     * Kind 18 rewinds its buffer and kind 19 resets its stream, so every call decodes from the
     * start of the data, even after a header check has read part of it. Every other kind decodes
     * from the descriptor kept in tertiary.
     */
    fun decodeBitmap(optionsContainer: BitmapFactory.Options): Bitmap? {
        when (kind) {
            18 -> {
                val buffer = ByteBuffers.rewind(primary as ByteBuffer)
                return BitmapDecoding.decodeStream(ByteBufferInputStream(buffer), optionsContainer, this)
            }
            19 -> {
                val stream = (primary as h_2).b as MarkableInputStream
                stream.reset()
                return BitmapDecoding.decodeStream(stream, optionsContainer, this)
            }
            else -> {
                val fileDescriptor = (tertiary as h_2).d().fileDescriptor
                var bitmap: Bitmap? = null
                // This path runs only on SDK level 34, and only when the options ask for a
                // hardware config and BitmapDecoding says this source needs a software decode.
                if (Build.VERSION.SDK_INT == 34 && BitmapDecoding.isHardwareConfig(optionsContainer) &&
                    BitmapDecoding.needsSoftwareDecode(this)
                ) {
                    // Decode in software first, then convert to a hardware bitmap
                    Checks.checkArgument(optionsContainer.inPreferredConfig == Bitmap.Config.HARDWARE, "")
                    // The caller's options object is changed only for this decode. The finally
                    // block restores HARDWARE even when decoding throws, so the caller sees the
                    // options as it passed them.
                    optionsContainer.inPreferredConfig = Bitmap.Config.ARGB_8888
                    var decoded: Bitmap? = null
                    try {
                        decoded = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, optionsContainer)
                        if (decoded != null) {
                            bitmap = BitmapDecoding.toHardwareBitmap(decoded)
                        }
                        return bitmap
                    } finally {
                        // The software bitmap is recycled on every path out of this block. What
                        // the caller gets back is the result of toHardwareBitmap, or null if the
                        // decode returned nothing.
                        decoded?.recycle()
                        optionsContainer.inPreferredConfig = Bitmap.Config.HARDWARE
                    }
                }
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, optionsContainer)
                return bitmap
            }
        }
    }

    /**
     * Handles the result of one upload. Status 200, 204 or 304 with no exception counts as
     * SUCCESS. Any other result is BACKOFF if its status appears in the flag list, and FAILURE
     * otherwise. The result is queued for storage and then handed to whoever waits on the
     * reference in secondary.
     */
    override fun b(i: Int, e: Throwable?, bArr: ByteArray?) {
        val client = primary as zzlj
        client.zzg()
        val taskRunnable = tertiary as zzom
        val status = i
        val zzlr: zzlr
        if ((status == 200 || status == 204 || status == 304) && e == null) {
            client.a.zzaW().zzk().zzb("[sgtm] Upload succeeded for row_id", taskRunnable.zza)
            zzlr = com.google.android.gms.measurement.internal.zzlr.SUCCESS
        } else {
            client.a.zzaW().zze()
                .zzd("[sgtm] Upload failed for row_id. response, exception", taskRunnable.zza, status, e)
            // Status codes listed in the flag are retried later
            zzlr = if ((zzfy.zzt.zzb(null) as String).split(",").contains(status.toString())) {
                com.google.android.gms.measurement.internal.zzlr.BACKOFF
            } else {
                com.google.android.gms.measurement.internal.zzlr.FAILURE
            }
        }
        val reference = secondary as AtomicReference<Any?>
        val nVar = client.a.zzt()
        val rowId = taskRunnable.zza
        // The stored record pairs the numeric result code with the row id and the row's zzf value.
        val update = zzaf(zzlr.zza(), rowId, taskRunnable.zzf)
        nVar.zzg()
        nVar.a()
        val appInfo = nVar.j(true)
        Preconditions.checkNotNull(appInfo)
        // The update is handed to nVar.h inside a runnable and is not written inline. The app info
        // is checked for null first, so a missing one throws before anything is scheduled.
        nVar.h(DelayedBannerRunnable(nVar, appInfo, update, 2))
        client.a.zzaW().zzk().zzc("[sgtm] Updated status for row_id", rowId, zzlr)
        // The value is set and notifyAll is called while holding the reference's own monitor. A
        // thread that waits on that same object wakes only after the final status is visible to
        // it.
        synchronized(reference) {
            reference.set(zzlr)
            (reference as java.lang.Object).notifyAll()
        }
    }

    /**
     * Asks each parser in list order and returns the first type that is not UNKNOWN. If no parser
     * knows the type, or the list is empty, the result is UNKNOWN. For example, with parsers [A,
     * B], where A gives UNKNOWN and B gives JPEG, the result is JPEG.
     */
    @Throws(IOException::class)
    fun readImageType(): ImageType {
        when (kind) {
            18 -> return HeaderParsers.getTypeFromBuffer(secondary as List<*>, ByteBuffers.rewind(primary as ByteBuffer))
            19 -> {
                val parsers = tertiary as List<*>
                val stream = (primary as h_2).b as MarkableInputStream
                stream.reset()
                return HeaderParsers.getTypeFromStream(parsers, stream, secondary as BytePool)
            }
            else -> {
                val parsers = secondary as List<*>
                val rewinder = tertiary as h_2
                val pool = primary as BytePool
                val size = parsers.size
                var i = 0
                while (i < size) {
                    val parser = parsers[i] as HeaderParser
                    var stream: MarkableInputStream? = null
                    val type = try {
                        // Each parser gets its own stream over the descriptor. The finally block
                        // releases that stream and calls d() on the rewinder, so the next parser
                        // also reads from the start.
                        stream = MarkableInputStream(FileInputStream(rewinder.d().fileDescriptor), pool)
                        parser.getType(stream)
                    } finally {
                        stream?.release()
                        rewinder.d()
                    }
                    if (type != ImageType.UNKNOWN) {
                        return type
                    }
                    i++
                }
                return ImageType.UNKNOWN
            }
        }
    }

    override fun d(): DataSink {
        // Used by kind 9. It returns the sink wrapper built in that constructor.
        return tertiary as SinkHandle
    }

    override fun e(): Int {
        return (tertiary as ExtendedFloatingActionButton).b0
    }

    /**
     * Builds one sender per factory. Factories come from the configured classes when that list is
     * non-empty, and from enabled plugins otherwise. When old is true, every factory is still
     * asked to create a sender, but none is added, so the returned list is empty.
     */
    fun createReportSenders(old: Boolean): ArrayList<ReportSender> {
        val config = secondary as ReportingConfig
        val factoryClasses = config.senderFactoryClasses
        if (ACRA.DEV_LOGGING) {
            Log.d(ACRA.LOG_TAG, "config#reportSenderFactoryClasses : $factoryClasses")
        }
        val reportSenderFactories: List<*>
        if (!factoryClasses.items.isEmpty()) {
            if (ACRA.DEV_LOGGING) {
                Log.d(ACRA.LOG_TAG, "Creating reportSenderFactories for reportSenderFactory config")
            }
            val factories = ArrayList<Any>()
            val iterator = factoryClasses.iterator()
            while (iterator.hasNext()) {
                val factoryClass = iterator.next() as Class<*>
                var instance: Any?
                try {
                    // This needs a no-argument constructor. Only instantiation and access errors
                    // are caught, logged and skipped. Any exception thrown by the constructor
                    // itself propagates up to the catch in sendReports.
                    instance = factoryClass.newInstance()
                } catch (e: InstantiationException) {
                    Log.e(ACRA.LOG_TAG, "Failed to create instance of class " + factoryClass.name, e)
                    instance = null
                } catch (e: IllegalAccessException) {
                    Log.e(ACRA.LOG_TAG, "Failed to create instance of class " + factoryClass.name, e)
                    instance = null
                }
                if (instance != null) {
                    factories.add(instance)
                }
            }
            reportSenderFactories = factories
        } else {
            // No factory classes configured: pick the reportSenderFactories through the plugin loader
            if (ACRA.DEV_LOGGING) {
                Log.d(ACRA.LOG_TAG, "Using PluginLoader to find ReportSender factories")
            }
            reportSenderFactories = PluginLoading.loadEnabled(config, ReportSenderFactory::class.java)
        }
        if (ACRA.DEV_LOGGING) {
            Log.d(ACRA.LOG_TAG, "reportSenderFactories : $reportSenderFactories")
        }
        val reportSenders = ArrayList<ReportSender>()
        for (factory in reportSenderFactories) {
            val sender = (factory as ReportSenderFactory).create(primary as Context, config)
            if (ACRA.DEV_LOGGING) {
                Log.d(ACRA.LOG_TAG, "Adding reportSender : $sender")
            }
            if (!old) {
                reportSenders.add(sender)
            }
        }
        return reportSenders
    }

    /** True if any header parser reports a match */
    @Throws(IOException::class)
    fun containsMatchingParser(): Boolean {
        when (kind) {
            18 -> {
                val parsers = secondary as List<*>
                val buffer = ByteBuffers.rewind(primary as ByteBuffer)
                val pool = tertiary as BytePool
                if (buffer != null) {
                    val size = parsers.size
                    for (i in 0 until size) {
                        val parser = parsers[i] as HeaderParser
                        val found = try {
                            parser.hasMarkerInBuffer(buffer, pool)
                        } finally {
                            buffer.position(0)
                        }
                        if (found) {
                            return true
                        }
                    }
                    return false
                }
                return false
            }
            19 -> {
                val parsers = tertiary as List<*>
                val stream = (primary as h_2).b as MarkableInputStream
                // The reset comes before mark, so the mark sits at the start of the stream. Each
                // later reset in the loop then returns there, not to wherever an earlier call left
                // the stream.
                stream.reset()
                val pool = secondary as BytePool
                // Allow up to 5 MiB to be read again after each parser
                stream.mark(5242880)
                val size = parsers.size
                for (i in 0 until size) {
                    val parser = parsers[i] as HeaderParser
                    val found = try {
                        parser.hasMarker(stream, pool)
                    } finally {
                        stream.reset()
                    }
                    if (found) {
                        return true
                    }
                }
                return false
            }
            else -> {
                val parsers = secondary as List<*>
                val rewinder = tertiary as h_2
                val pool = primary as BytePool
                val size = parsers.size
                var i = 0
                while (i < size) {
                    val parser = parsers[i] as HeaderParser
                    var stream: MarkableInputStream? = null
                    val found = try {
                        // As in readImageType, a new stream is opened for each parser, and the
                        // rewinder is called in finally, so a parser that throws still releases
                        // its stream.
                        stream = MarkableInputStream(FileInputStream(rewinder.d().fileDescriptor), pool)
                        parser.hasMarker(stream, pool)
                    } finally {
                        stream?.release()
                        rewinder.d()
                    }
                    if (found) {
                        return true
                    }
                    i++
                }
                return false
            }
        }
    }

    /**
     * Reads each of the three providers in the slots and builds a new bundle. The two fixed client
     * values come first, then the values from primary, secondary and tertiary, in that order.
     */
    override fun get(): Any? {
        val adManagerInternalSignal = com.google.android.gms.ads.internal.client.e(21)
        val alpha = com.google.android.gms.ads.internal.client.e(20)
        val omSdkMetadata =
            (primary as com.google.android.gms.ads.nonagon.signalgeneration.b).get() as SignalSource
        val webView = (secondary as ba_2).get() as WebSignal
        val webViewSignal = (tertiary as Distributor).get() as Distributor
        return SignalBundle(adManagerInternalSignal, alpha, omSdkMetadata, webView, webViewSignal)
    }

    /**
     * A configured height of -1 (MATCH_PARENT) takes the height from primary. A height of 0 or -2
     * (WRAP_CONTENT) falls back to the measured height of the button. Any other value is used as
     * it is, so 48 returns 48 and 0 returns the measured height.
     */
    override fun getHeight(): Int {
        val height = (tertiary as ExtendedFloatingActionButton).i0
        if (height == -1) {
            return (primary as k00).getHeight()
        }
        if (height != 0 && height != -2) {
            return height
        }
        return ((secondary as ButtonMeasure).button as ExtendedFloatingActionButton).measuredHeight
    }

    override fun getLayoutParams(): ViewGroup.LayoutParams {
        val button = tertiary as ExtendedFloatingActionButton
        val configuredWidth = button.h0
        // An unset size of 0 becomes -2, which is WRAP_CONTENT. Other values, including -1
        // (MATCH_PARENT), pass through unchanged, so h0 = 0 and i0 = 120 give WRAP_CONTENT by 120.
        val width = if (configuredWidth == 0) -2 else configuredWidth
        val configuredHeight = button.i0
        val height = if (configuredHeight != 0) configuredHeight else -2
        return ViewGroup.LayoutParams(width, height)
    }

    override fun getSource(): DataSource {
        return secondary as SourceHandle
    }

    /**
     * Follows the same rules as getHeight, using h0. The fallback for 0 and -2 is the width
     * reported by the ButtonMeasure in secondary.
     */
    override fun getWidth(): Int {
        val width = (tertiary as ExtendedFloatingActionButton).h0
        if (width == -1) {
            return (primary as k00).getWidth()
        }
        if (width != 0 && width != -2) {
            return width
        }
        return (secondary as ButtonMeasure).getWidth()
    }

    /** Runs all report interactions for the file concurrently */
    fun sendFilesConcurrently(file: File): Boolean {
        val executorService = Executors.newCachedThreadPool()
        val arrayList = ArrayList<Future<*>>()

        for (report in primary as ArrayList<*>) {
            arrayList.add(
                executorService.submit(
                    androidx.work.impl.a_2(
                        this,
                        report as ReportInteraction, file, 1
                    )
                )
            )
        }

        var z = true
        for (future in arrayList) {
            do {
                try {
                    z = z and (future.get() as Boolean)
                } catch (unused: InterruptedException) {
                } catch (unused: ExecutionException) {
                    break
                }
            } while (!future.isDone)
        }

        return z
    }

    /**
     * Builds the senders, falling back to a NullSender when there are none, and passes saved
     * reports to a Distributor. The loop stops once five reports were sent. For example, with
     * seven reports that all send, five are sent. Any exception inside is logged and does not
     * reach the caller.
     */
    fun sendReports(old: Boolean, reportingAdministrator: BundleWrapper) {
        val config = secondary as ReportingConfig
        if (ACRA.DEV_LOGGING) {
            Log.d(ACRA.LOG_TAG, "About to start sending reports from SenderService")
        }
        try {
            val reportSenders = createReportSenders(old)

            if (reportSenders.isEmpty()) {
                if (ACRA.DEV_LOGGING) {
                    Log.d(ACRA.LOG_TAG, "No ReportSenders configured - adding NullSender")
                }
                reportSenders.add(NullSender())
            }

            val unapprovedReports = (tertiary as ReportLocator).listReports()

            val proxy = Distributor(primary as Context, config, reportSenders, reportingAdministrator)

            var sendCount = 0
            var discardOldUnapprovedReports = false

            for (reportFile in unapprovedReports) {
                // A file counts as approved only when its name carries the silent marker. When
                // onlySendSilentReports is set, only those files are considered.
                val approved = reportFile.name.contains(ReportFiles.silentMarker)
                val notSilent = !approved
                if (!reportingAdministrator.getBoolean("onlySendSilentReports") || approved) {
                    // The flag is set before the limit check. So a non-silent file met after five
                    // sends still sets it, even though that file itself is not sent.
                    discardOldUnapprovedReports = discardOldUnapprovedReports or notSilent
                    if (sendCount >= 5) break
                    if (proxy.distribute(reportFile)) sendCount++
                }
            }

            // Prevent toast if only silent report sender reports were sent
            if (discardOldUnapprovedReports) {
                // Determine which kind of Toast message to display
                val toastText = if (sendCount > 0) config.successToastText else config.failureToastText

                if (toastText != null) {
                    if (ACRA.DEV_LOGGING) {
                        Log.d(
                            ACRA.LOG_TAG,
                            StringBuilder().append("About to show ").append(if (sendCount > 0) "success" else "failure")
                                .append(" toast").toString()
                        )
                    }
                    // The toast is posted to the main looper, so it is shown on the main thread
                    // and not on the thread sending reports.
                    Handler(Looper.getMainLooper()).post(TaskRunnableLibraryKinds(27, this, toastText))
                }
            }
        } catch (e: Exception) {
            Log.e(ACRA.LOG_TAG, "", e)
        }
        if (ACRA.DEV_LOGGING) {
            Log.d(ACRA.LOG_TAG, "Finished sending reports from SenderService")
        }
    }

    /**
     * Kind 3 forwards the whole response to u() with true, passing the stored app id and list.
     * Other kinds treat 200 or 204 with no throwable as success. Anything else logs the first 32
     * characters of the body and treats the batch as failed. The finally block clears service.u
     * and calls I() on every path, including the early returns.
     */
    override fun m(str: String?, i: Int, th: Throwable?, bArr: ByteArray?, map: Map<*, *>?) {
        when (kind) {
            3 -> {
                (tertiary as zzpg).u(true, i, th, bArr, primary as String, secondary as ArrayList<*>, map)
                return
            }
            else -> {
                val batch = secondary as zzpj
                val service = tertiary as zzpg
                val appId = primary as String
                service.zzaX().zzg()
                service.Y()
                try {
                    // A null body becomes an empty array, so building the log prefix below never
                    // meets null. A 100-character body logs its first 32 characters, and an empty
                    // body logs an empty prefix.
                    val body = bArr ?: ByteArray(0)
                    if ((i == 200 || i == 204) && th == null) {
                        service.zzj().e(batch.zzc())
                        service.zzaW().zzk()
                            .zzc("Successfully uploaded batch from upload queue. appId, status", appId, i)
                        if (service.zzi().zzb() && service.zzj().zzD(appId)) {
                            service.o(appId)
                            return
                        }
                        service.H()
                        return
                    }
                    val text = String(body, StandardCharsets.UTF_8)
                    val prefix = text.substring(0, Math.min(32, text.length))
                    service.zzaW().zzh()
                        .zzd(
                            "Network upload failed. Will retry later. appId, status, error", appId, i,
                            if (th == null) prefix else th
                        )
                    service.zzj().j(batch.zzc())
                    service.H()
                } finally {
                    service.u = false
                    service.I()
                }
            }
        }
    }

    /**
     * First removes every pending callback and message from the handler in primary. Success and
     * failure then settle the completion source with try calls, which do nothing if it was already
     * settled. Cancellation leaves the source alone and finishes the cancel handler's delegate
     * with null.
     */
    override fun onComplete(task: Task<Any?>) {
        (primary as zza).removeCallbacksAndMessages(null)
        val emptyResult = secondary as TaskCompletionSource<Any?>
        if (task.isSuccessful) {
            emptyResult.trySetResult(task.result)
            return
        }
        if (task.isCanceled) {
            (tertiary as CancelHandler).delegate.finish(null)
            return
        }
        val exception = task.exception
        // A failed task is expected to carry an exception. A null here throws NullPointerException
        // and the completion source is left unset.
        Objects.requireNonNull(exception)
        emptyResult.trySetException(exception!!)
    }

    override fun t(): Int {
        return (tertiary as ExtendedFloatingActionButton).a0
    }

    /**
     * Kind 17 prints the stored name followed by each linked value inside braces. The walk starts
     * after the head node and follows b until it reaches null. For example, the values "a" and an
     * int array [1, 2] print as name{a, [1, 2]}, and a null value prints as null.
     */
    override fun toString(): String {
        when (kind) {
            17 -> {
                val builder = StringBuilder(32)
                builder.append(primary as String?)
                builder.append('{')
                var holder = (secondary as org.joda.time.format.q_2).b as org.joda.time.format.q_2?
                var separator = ""
                while (holder != null) {
                    val value = holder.c
                    builder.append(separator)
                    if (value != null && value.javaClass.isArray) {
                        // The value is wrapped in a one-element array and the outer brackets are
                        // trimmed. An int array [1, 2] becomes "[[1, 2]]" and then "[1, 2]", and
                        // nested arrays print in full the same way.
                        val text = Arrays.deepToString(arrayOf(value))
                        builder.append(text, 1, text.length - 1)
                    } else {
                        builder.append(value)
                    }
                    holder = holder.b as org.joda.time.format.q_2?
                    separator = ", "
                }
                return builder.append('}').toString()
            }
            else -> return super.toString()
        }
    }

    /**
     * Used by kind 22. It reads through the delegate that the constructor filled last.
     */
    override fun zza(): zzbc {
        return (tertiary as zzdm).zza() as zzbc
    }
}
