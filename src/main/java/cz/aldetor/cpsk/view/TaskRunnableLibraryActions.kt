/*
 * Runs one deferred action against a target object, picked by the integer action code given at
 * construction. Each branch of run casts target to the type its code expects, so a mismatched pair
 * fails with ClassCastException only when run is called. Most branches act once and return. Action
 * 15 drains a task queue on the calling thread through runTasks, and action 16 blocks in a loop
 * until its thread is interrupted. The two secondary constructors fix the code from the argument's
 * type, so those pairs always match.
 */
package cz.aldetor.cpsk.view

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentValues
import android.database.sqlite.SQLiteException
import android.util.Log
import android.view.View
import androidx.customview.widget.ViewDragHelper
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.common.util.DefaultClock
import com.google.android.gms.internal.ads.e1_2
import com.google.android.gms.internal.appset.zzl
import com.google.android.gms.measurement.internal.zzfy
import com.google.android.gms.measurement.internal.zzhk
import com.google.android.gms.measurement.internal.zzht
import com.google.android.gms.measurement.internal.zzic
import com.google.android.gms.measurement.internal.zzlj
import com.google.android.gms.measurement.internal.zznf
import com.google.android.gms.measurement.internal.zznl
import com.google.android.gms.measurement.internal.zznn
import com.google.android.gms.measurement.internal.zzoc
import com.google.android.gms.measurement.internal.zzok
import com.google.android.gms.measurement.internal.zzpg
import com.google.android.gms.measurement.internal.zzph
import com.google.android.gms.measurement.internal.zzpp
import com.google.android.gms.measurement.internal.zzr
import com.google.android.gms.measurement.internal.zzw
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.squareup.picasso.DataHelpers
import cz.aldetor.cpsk.ids.duk.view.DukTicketDetailView
import app.dispatch.TaskHandler
import eu.rekisoft.android.numberpicker.NumberPicker
import logging.HttpHeaderUtil
import measurement.AppStore
import measurement.BackgroundEvent
import measurement.BatchSender
import measurement.EventDatabase
import measurement.PendingRequest
import measurement.ScheduledTask
import measurement.ServiceTask
import measurement.Throttle
import measurement.TriggerUriTask
import measurement.UploadBridge
import measurement.UploadScheduler
import reference.TrackedReference
import sheet.SideSheetController
import taskrunner.QueuedTask
import taskrunner.TaskDefinition
import taskrunner.TaskQueue
import tasks.CancelableTask
import java.lang.ref.ReferenceQueue
import java.util.concurrent.TimeoutException
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Library-internal actions that were merged into cz.aldetor.cpsk.view.TaskRunnable (Play services
 * measurement upload, OkHttp task runner, Glide reference queue, app set id, side sheet, number
 * picker). The app starts none of them and their libraries are not served, so this file stays out
 * of the build; TaskRunnable keeps the app's own actions.
 */
class TaskRunnableLibraryActions(val target: Any?, val action: Int) : Runnable {

    /**
     * Pins action 9; the options argument is not kept.
     */
    constructor(uploadController: zzpg, options: zzph) : this(uploadController, 9)

    /**
     * Pins action 5; the flag argument is not kept.
     */
    constructor(bridge: UploadBridge, flag: Boolean) : this(bridge, 5)

    // Runs queued tasks one after another on the current thread until the queue is empty
    private fun runTasks() {
        // Precondition: when action is 15, target must be a TaskQueue.
        val taskQueue = target as TaskQueue
        // The count is raised and the first task taken under one hold of the queue's lock, so
        // other threads see both together. A null poll ends the method at once.
        var currentTask: QueuedTask = synchronized(taskQueue) {
            taskQueue.activeCount++
            taskQueue.poll()
        } ?: return
        // The thread takes each task's name while that task runs. oldName lets finally put the
        // name back however the loop ends, including by return or by exception.
        val currentThread = Thread.currentThread()
        val oldName = currentThread.name
        try {
            while (true) {
                currentThread.name = currentTask.name
                val logger: Logger = taskQueue.logger
                val task: TaskDefinition = currentTask.definition!!
                val loggingEnabled = logger.isLoggable(Level.FINE)
                // -1 only marks that no start time was taken. Elapsed times are computed only when
                // loggingEnabled is true, and in that case nanoTime has already been set.
                var nanoTime: Long = -1
                if (loggingEnabled) {
                    nanoTime = System.nanoTime()
                    HttpHeaderUtil.log(logger, currentTask, task, "starting")
                }
                val newDelayNs: Long
                try {
                    // The returned delay is passed unchanged to TaskQueue.finish once the run has
                    // been logged.
                    newDelayNs = currentTask.execute()
                } catch (th: Throwable) {
                    if (loggingEnabled) {
                        HttpHeaderUtil.log(logger, currentTask, task, "failed a run in " + HttpHeaderUtil.formatNanos(System.nanoTime() - nanoTime))
                    }
                    // Rethrown so the outer catch can finish the task as failed and restore the
                    // thread's interrupt state.
                    throw th
                }
                if (loggingEnabled) {
                    HttpHeaderUtil.log(logger, currentTask, task, "finished run in " + HttpHeaderUtil.formatNanos(System.nanoTime() - nanoTime))
                }
                // Finishing this task and polling the next share one lock hold, so no other thread
                // can act on the queue between them. A null poll returns from runTasks, and
                // finally still restores the name.
                synchronized(taskQueue) {
                    TaskQueue.finish(taskQueue, currentTask, newDelayNs, true)
                    currentTask = taskQueue.poll() ?: return
                }
            }
        } catch (th: Throwable) {
            synchronized(taskQueue) {
                // A failed task is finished with -1 and false, where a successful one gets its
                // returned delay and true.
                TaskQueue.finish(taskQueue, currentTask, -1L, false)
            }
            // Any throwable other than an interruption propagates after the task is finished. An
            // interruption is swallowed, but the thread's interrupt flag is set again so code
            // further up can still see it.
            if (th !is InterruptedException) {
                throw th
            }
            Thread.currentThread().interrupt()
        } finally {
            currentThread.name = oldName
        }
    }

    override fun run() {
        when (action) {
            4 -> {
                // Action 4 sets elapsed_time to 0 on every row of raw_events, because a null where
                // clause matches all rows. An SQLiteException is logged through the analytics
                // logger, not thrown.
                try {
                    (target as EventDatabase).writableDatabase().let { database ->
                        ContentValues().apply {
                            put("elapsed_time", 0L)
                            database.update("raw_events", this, null, null)
                        }
                    }
                } catch (e: SQLiteException) {
                    (target as EventDatabase).analytics.zzaW().zzb().zzb("Failed to remove elapsed times from raw events table", e)
                }
            }
            5 -> {
                (target as UploadBridge).service.H()
            }
            // Action 6 passes the connection a ComponentName built from the analytics context and
            // the measurement service class name.
            6 -> {
                val connection: zznl = (target as zznf).c
                val analytics = connection.a
                val context = analytics.zzaZ()
                analytics.zzaV()
                connection.e(ComponentName(context, "com.google.android.gms.measurement.AppMeasurementService"))
            }
            // Action 7 reaches the same connection through the scheduler's source and hands it,
            // wrapped in a ServiceTask with code 0, onward.
            7 -> {
                val connection: zznl = ((target as UploadScheduler).source as zznf).c
                connection.a.zzaX().zzj(ServiceTask(connection, 0))
            }
            // Action 8 handles one background event. It logs the transition, sets a flag in stored
            // state, marks the tracker's d as true, then may restart the timer, queue a request
            // and schedule a batch upload.
            8 -> {
                val event = target as BackgroundEvent
                val sessionTracker = event.owner.tracker as zzoc
                sessionTracker.zzg()
                val analytics = sessionTracker.a
                analytics.zzaW().zzj().zza("Application going to the background")
                analytics.zzd().s.zzb(true)
                sessionTracker.zzg()
                sessionTracker.d = true
                // The timer is restarted from the event's start time, and its throttle reset, only
                // when this check is false.
                if (!analytics.zzc().zzv()) {
                    val startTime = event.startTime
                    val sessionTimer: e1_2 = sessionTracker.f
                    sessionTimer.b(startTime, false, false)
                    (sessionTimer.c as Throttle).reset()
                }
                analytics.zzaW().zzi().zzb("Application backgrounded at: timestamp_millis", event.timestampMillis)
                val analyticsForApp: zzlj = analytics.zzj()
                analyticsForApp.zzg()
                val appAnalytics = analyticsForApp.a
                analyticsForApp.a()
                val zzt: zznl = appAnalytics.zzt()
                zzt.zzg()
                zzt.a()
                // The request with fresh app info is queued when the connection check fails, or
                // when the compared value is at least the fixed threshold.
                if (!zzt.c() || zzt.a.zzk().zzak() >= 242600) {
                    val zzt2: zznl = appAnalytics.zzt()
                    zzt2.zzg()
                    zzt2.a()
                    val appInfo: zzr = zzt2.j(true)
                    zzt2.h(PendingRequest(zzt2, appInfo, 2))
                }
                if (analytics.zzc().zzp(null, zzfy.zzaN)) {
                    // Worked case: when C holds for this package, latency is 1000 ms. Otherwise it
                    // is the per-package value read from settings. Either way, the value is logged
                    // and then scheduled.
                    val latency = if (analytics.zzk().C(analytics.zzaZ().packageName, analytics.zzc().zzz())) {
                        1000L
                    } else {
                        analytics.zzc().zzl(analytics.zzaZ().packageName, zzfy.zzD)
                    }
                    analytics.zzaW().zzk().zzb("[sgtm] Scheduling batch upload with minimum latency in millis", latency)
                    analytics.zzx().zzh(latency)
                }
            }
            // Action 9 builds the upload components in a fixed order, calling zzaz on each before
            // storing it on the controller. A mismatch between r and s is only logged. The m flag
            // is set once every component is stored, and only then does start-up continue.
            9 -> {
                (target as zzpg).let {
                    it.zzaX().zzg()
                    it.k_2 = zzhk(it)
                    val eventDatabase = EventDatabase(it)
                    eventDatabase.zzaz()
                    it.c = eventDatabase
                    val appContext: zzht = it.a
                    it.zzd().d = Preconditions.checkNotNull(appContext)
                    val uploadStore = zznn(it)
                    uploadStore.zzaz()
                    it.i = uploadStore
                    val appStore = AppStore(it)
                    appStore.zzaz()
                    it.f_2 = appStore
                    val batchSender = BatchSender(it)
                    batchSender.zzaz()
                    it.h = batchSender
                    val uploadWorker = zzok(it)
                    uploadWorker.zzaz()
                    it.e_2 = uploadWorker
                    it.d = UploadBridge(it)
                    if (it.r != it.s) {
                        it.zzaW().zzb().zzc("Not all upload components initialized", it.r, it.s)
                    }
                    it.m.set(true)
                    it.zzaW().zzk().zza("UploadController is now fully initialized")
                    it.zzaX().zzg()
                    it.zzj().start()
                    val eventStore: EventDatabase = it.zzj()
                    eventStore.zzg()
                    eventStore.init()
                    // Stale trigger URIs are deleted only when the table is enabled and the
                    // configured age is non-zero. The age test uses abs, so the distance counts in
                    // both directions. With an age of 1000 and a current time of 5000, rows
                    // stamped below 4000 or above 6000 are deleted.
                    if (eventStore.isTriggerTableEnabled() && zzfy.zzau.zzb(null as String?) as Long != 0L) {
                        val database = eventStore.writableDatabase()
                        val analytics = eventStore.analytics
                        val delete = database.delete("trigger_uris", "abs(timestamp_millis - ?) > cast(? as integer)", arrayOf(analytics.zzba().currentTimeMillis().toString(), zzfy.zzau.zzb(null as String?).toString()))
                        if (delete > 0) {
                            analytics.zzaW().zzk().zzb("Deleted stale trigger uris. rowsDeleted", delete)
                        }
                    }
                    val j2 = it.i
                    // A stored 0 counts as unset and is replaced with the current time; a non-zero
                    // value is kept.
                    if (j2.zzd.zza() == 0L) {
                        j2.zzd.zzb(it.zzba().currentTimeMillis())
                    }
                    it.H()
                }
            }
            10 -> {
                (target as zzw).a.zzx().zzh(zzfy.zzC.zzb(null as String?) as Long)
            }
            // Action 11 goes ahead only when the settings value is exactly 1. It first cancels any
            // pending scheduled task, then runs a TriggerUriTask with code 3 on a new thread
            // rather than the caller's. Any other value only logs the message.
            11 -> {
                (target as zzic).apply {
                    val settings: zzpp = zzk()
                    settings.zzg()
                    if (settings.u() == 1L) {
                        val lifecycle: zzlj = zzj()
                        lifecycle.zzg()
                        val pending: ScheduledTask? = lifecycle.l
                        pending?.cancel()
                        val triggerSource: zzlj = zzj()
                        Thread(TriggerUriTask(triggerSource, 3)).start()
                    } else {
                        DataHelpers.u(this, "registerTrigger called but app not eligible")
                    }
                }
            }
            // Action 12 fails the task with a TimeoutException. trySetException leaves a task that
            // has already completed unchanged and returns false.
            12 -> {
                (target as TaskCompletionSource<Any?>).trySetException(TimeoutException())
            }
            13 -> {
                (target as CancelableTask).apply {
                    // The listener is read and called under the task's lock; when it is null,
                    // nothing happens.
                    synchronized(lock) {
                        val canceledListener = listener as OnCanceledListener?
                        canceledListener?.onCanceled()
                    }
                }
            }
            15 -> {
                runTasks()
            }
            16 -> {
                val taskHandler = (target as TaskHandler)
                // The loop runs until the thread is interrupted. Each reference taken from the
                // queue is passed to evictReference.
                while (true) {
                    try {
                        // remove blocks until a reference is enqueued, so this thread spends most
                        // of its time waiting. Each reference is cast to TrackedReference before
                        // being passed on.
                        taskHandler.evictReference((taskHandler.tertiary as ReferenceQueue<*>).remove() as TrackedReference)
                    } catch (e: InterruptedException) {
                        // The interrupt flag is restored and the loop ends, which is the only way
                        // out of action 16.
                        Thread.currentThread().interrupt()
                        return
                    }
                }
            }
            17 -> {
                (target as NumberPicker).apply {
                    p()
                    e0 = true
                }
            }
            19 -> {
                val context = (target as zzl).a
                val lastUsedTime = zzl.a(context).getLong("app_set_id_last_used_time", -1L)
                // A missing value (-1) stays -1, so the ID never expires. Otherwise a fixed offset
                // is added to the last use time. The ID is cleared only once the current time
                // passes that sum.
                val expiryTime = if (lastUsedTime == -1L) -1L else lastUsedTime + 33696000000L
                if (expiryTime != -1L && DefaultClock.getInstance().currentTimeMillis() > expiryTime) {
                    // The two removals are committed separately, and each logs its own failure.
                    // The second goes straight to the app_set_id_storage preferences.
                    if (!zzl.a(context).edit().remove("app_set_id").commit()) Log.e("AppSet", "Failed to clear app set ID generated for App ${context.packageName}")
                    if (!context.getSharedPreferences("app_set_id_storage", 0).edit().remove("app_set_id_last_used_time").commit()) Log.e("AppSet", "Failed to clear app set ID last used time for App ${context.packageName}")
                }
            }
            else ->
                (target as SideSheetController).apply {
                    // Every action code not listed above lands here, so the target must then be a
                    // SideSheetController. The settling flag is cleared first. settleTo is called
                    // again while the helper still reports continued settling; otherwise p is
                    // applied with targetState only when W equals 2.
                    isSettling = false
                    val helper: ViewDragHelper? = (sheet as BottomSheetBehavior<*>).X
                    if (helper != null && helper.continueSettling(true)) {
                        settleTo(targetState)
                    } else {
                        val behavior = sheet as BottomSheetBehavior<*>
                        if (behavior.W == 2) {
                            behavior.p(targetState)
                        }
                    }
                }
        }
    }
}
