/*
 * Performs one fixed action chosen by kind. Before it acts, target and argument are cast to the
 * types that action needs, so a kind paired with objects of other types fails with
 * ClassCastException when run is called. Most kinds pass both objects straight to a static helper
 * of a library class. The others carry their own logic: mirroring a future into a FutureWaiters,
 * sending or queueing app events, setting an error under a date field, showing a toast, or merging
 * a refreshed access token. Any kind without its own branch, including negative ones, falls into
 * the app-event queueing branch at the end.
 */
package app.concurrent

import android.app.job.JobParameters
import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.Pair
import android.view.View
import android.widget.Toast

import androidx.browser.trusted.TrustedWebActivityServiceConnectionPool
import androidx.constraintlayout.motion.widget.ViewTransition
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.strictmode.FragmentStrictMode
import androidx.fragment.app.strictmode.Violation
import androidx.room.TransactionExecutor
import androidx.window.embedding.ExtensionEmbeddingBackend
import androidx.window.layout.SidecarWindowBackend
import androidx.window.layout.WindowLayoutInfo
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.greedy.TimeLimiter
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.utils.CancelWorkRunnable

import com.facebook.AccessToken
import com.facebook.login.u_2
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.material.datepicker.h_2
import com.google.android.material.datepicker.m0_2
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.crashlytics.internal.metadata.UserMetadata
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.`RemoteConfigKt$configUpdates$1$registration$1`


import analytics.events.AppEventType
import analytics.events.CustomEventsSender
import analytics.events.EventTrackingGate
import app.channels.RemoteConfigListener
import app.graph.AccessTokenRefreshEntry
import app.graph.ApiResponse
import app.graph.GraphRequestBatch
import app.graph.GraphRequestCallback
import app.graph.TokenManager
import app.layout.FeatureLogger
import app.material.StringRes
import app.results.ResultState
import app.safety.CrashGuard
import app.tasks.MultiTaskHolder
import app.tokens.AccessTokenManagerHolder
import app.transform.LanguageCodeUtil
import app.util2.AccessTokenAppIdPair
import app.util2.AppEvent
import app.util2.AppEventQueue
import app.util2.FlushBehavior
import app.util2.FlushReason

import java.util.Date
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

import org.acra.ACRA

/**
 * Library-internal actions that were merged into app.concurrent.TaskRunnable (Guava futures,
 * androidx browser, constraintlayout, room, window and work internals, Facebook app events and
 * login, material date picker, Firebase, fragment strict mode, data transport, ACRA toast). The
 * app starts none of them and their libraries are not served, so this file stays out of the
 * build; TaskRunnable keeps the app's own kinds (17 to 22).
 */
class TaskRunnableLibraryKinds(
    val kind: Int,
    val target: Any?,
    val argument: Any?
) : Runnable {

    // The int argument is ignored; this constructor always uses kind 0.
    constructor(waitersTarget: FutureWaiters, futureArg: ListenableFuture<*>, @Suppress(
        "UNUSED_PARAMETER"
    ) unusedInt: Int) : this(kind = 0, target = waitersTarget, argument = futureArg)

    /**
     * Runs synchronously on the calling thread. Exceptions propagate to the caller from every
     * branch except those that catch them below: kinds 12, 13 and 27 and the final branch.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // Kind 0 copies the outcome of futureArg into the FutureWaiters target:
                // cancellation, failure, or plain completion.
                val waitersTarget = target as FutureWaiters
                val futureArg = argument as ListenableFuture<*>
                val localWrapper = waitersTarget
                try {
                    if (futureArg.isCancelled) {
                        // The input reference is cleared before cancel is called, so the wrapper
                        // no longer holds futureArg when it is cancelled.
                        localWrapper.inputFuture = null
                        localWrapper.cancel(false)
                    } else {
                        try {
                            // The value returned by getDone is not used; only the exceptions it
                            // throws matter here.
                            FutureUtils.getDone(futureArg)
                        } catch (th: ExecutionException) {
                            // An ExecutionException is unwrapped, so the wrapper fails with the
                            // original cause rather than with the wrapping exception; any other
                            // Throwable is passed on as it is.
                            localWrapper.fail(th.cause)
                        } catch (th2: Throwable) {
                            localWrapper.fail(th2)
                        }
                    }
                } finally {
                    // Runs on every path: after a cancel, after a failure, after a plain result,
                    // and also when cancel or fail throws.
                    localWrapper.complete(null)
                }
            }
            // Kind 1 completes the FutureWaiters target with the ResultState given as argument.
            1 -> (target as FutureWaiters).complete(argument as ResultState<*>)
            // Kinds 2 to 11, 15, 16, 24 and 25 do nothing but cast target and argument to the
            // parameter types of the static method named on their line and call it.
            2 -> TrustedWebActivityServiceConnectionPool.a(target as TrustedWebActivityServiceConnectionPool, argument as Uri)
            3 -> ViewTransition.a(target as ViewTransition, argument as Array<View>)
            4 -> ResourcesCompat.FontCallback.a(target as ResourcesCompat.FontCallback, argument as Typeface)
            // The order is reversed here: the Runnable comes in target and the executor in
            // argument, as also in kind 9, where the list is the target.
            5 -> TransactionExecutor.a(target as Runnable, argument as TransactionExecutor)
            6 -> ExtensionEmbeddingBackend.SplitListenerWrapper.a(target as ExtensionEmbeddingBackend.SplitListenerWrapper, argument as ArrayList<*>)
            7 -> SidecarWindowBackend.WindowLayoutChangeCallbackWrapper.a(target as SidecarWindowBackend.WindowLayoutChangeCallbackWrapper, argument as WindowLayoutInfo)
            8 -> TimeLimiter.a(target as TimeLimiter, argument as StartStopToken)
            9 -> ConstraintTracker.a(target as List<*>, argument as ConstraintTracker)
            10 -> CancelWorkRunnable.d(target as WorkManagerImpl, argument as UUID)
            11 -> CancelWorkRunnable.f(target as WorkDatabase, argument as WorkManagerImpl)
            12 -> {
                val localApplicationId = target as String
                val localEvent = argument as AppEvent
                // The two steps have separate guards. The EventTrackingGate guard covers
                // converting the event, and the nested CustomEventsSender guard covers sending it,
                // so a failure while sending is reported under CustomEventsSender and never
                // reaches the outer catch.
                if (!CrashGuard.isDisabled(EventTrackingGate::class.java)) {
                    try {
                        val events = LanguageCodeUtil.convert(localEvent)
                        if (!CrashGuard.isDisabled(CustomEventsSender::class.java)) {
                            try {
                                // The converted events go out as custom app events under
                                // localApplicationId; if CrashGuard has disabled
                                // CustomEventsSender, the conversion still runs but nothing is
                                // sent.
                                CustomEventsSender.instance.send(AppEventType.CUSTOM_APP_EVENTS, localApplicationId, events)
                            } catch (th3: Throwable) {
                                CrashGuard.handle(CustomEventsSender::class.java, th3)
                            }
                        }
                    } catch (th4: Throwable) {
                        CrashGuard.handle(EventTrackingGate::class.java, th4)
                    }
                }
            }
            13 -> {
                val loginLogger = target as u_2
                val bundle = argument as Bundle
                // Skipped entirely when CrashGuard has disabled u_2; any Throwable from logging
                // goes to CrashGuard.handle instead of escaping run.
                if (!CrashGuard.isDisabled(u_2::class.java)) {
                    try {
                        loginLogger.b.logEvent(bundle, "fb_mobile_login_heartbeat")
                    } catch (th: Throwable) {
                        CrashGuard.handle(u_2::class.java, th)
                    }
                }
            }
            14 -> {
                val watcher = target as h_2
                val pattern = argument as String
                val textInputLayout = watcher.a
                val dateFormat = watcher.c
                val context = textInputLayout.context
                // Builds a three-line error for the text field: the invalid-format message, the
                // expected pattern, and an example made from today's date.
                val invalidFormat = context.getString(StringRes.mtrl_picker_invalid_format)
                val useFormat = String.format(context.getString(StringRes.mtrl_picker_invalid_format_use),
                    pattern.replace(' ', '\u00a0'))
                val exampleFormat = context.getString(StringRes.mtrl_picker_invalid_format_example)
                val todayMillis = m0_2.h().timeInMillis
                textInputLayout.error = invalidFormat + "\n" + useFormat + "\n" +
                    String.format(exampleFormat, dateFormat.format(Date(todayMillis)).replace(' ', '\u00a0'))
                watcher.a()
            }
            15 -> UserMetadata.b(target as UserMetadata, argument as List<*>)
            16 -> `RemoteConfigKt$configUpdates$1$registration$1`.a(target as RemoteConfigListener, argument as ConfigUpdate)
            23 -> {
                val screenName = target as String
                val buttonText = argument as String

                // Logs the screen name and button text with an empty float array, so no numeric
                // values go with the entry.
                FeatureLogger.log(screenName, buttonText, FloatArray(0))
            }
            24 -> FragmentStrictMode.b(target as FragmentStrictMode.Policy, argument as Violation)
            25 -> FragmentStrictMode.a(target as String, argument as Violation)
            26 -> {
                val jobServiceTarget = target as JobInfoSchedulerService
                val jobParamsArg = argument as JobParameters
                // Passing false to jobFinished tells the platform that the job does not need to be
                // rescheduled.
                jobServiceTarget.jobFinished(jobParamsArg, false)
            }
            27 -> {
                val holder = target as MultiTaskHolder
                val message = argument as String
                // holder.primary must be a Context; otherwise this cast throws before any toast is
                // attempted.
                val context = holder.primary as Context
                try {
                    // A RuntimeException from creating or showing the toast, for example on a
                    // thread without a Looper, is only logged as a warning under the ACRA tag, and
                    // run returns normally.
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                } catch (exception: RuntimeException) {
                    Log.w(ACRA.LOG_TAG, "Could not send crash Toast", exception)
                }
            }
            28 -> {
                val batchCallbacks = target as ArrayList<Pair<GraphRequestCallback, ApiResponse>>
                val requests = argument as GraphRequestBatch
                // Every callback first receives its own paired response, in list order, before any
                // token refresh is applied.
                for (entry in batchCallbacks) {
                    val callback = entry.first
                    val apiResponse: ApiResponse = entry.second
                    callback.onCompleted(apiResponse)
                }
                // A refresh entry changes the current access token only when all three hold: a
                // token is set, it has the same userId as the entry's token, and the refresh
                // brought something new (fetched permissions, a new token string, or a nonzero
                // expiresAt).
                for (refreshEntry in requests.callbacks as ArrayList<AccessTokenRefreshEntry>) {
                    val refreshResult = refreshEntry.refreshResult
                    val currentToken = refreshEntry.accessToken
                    val pendingRefresh = refreshEntry.permissionsFetched
                    val refreshedGrantedPermissions = refreshEntry.permissions
                    val refreshedDeclinedPermissions = refreshEntry.declinedPermissions
                    val refreshedExpiredPermissions = refreshEntry.expiredPermissions
                    val isCompleted = refreshEntry.owner.refreshInProgress
                    val refreshedAccessToken = refreshResult.accessToken
                    val refreshedExpiresAt = refreshResult.expiresAt
                    val refreshedDataAccessExpiration = refreshResult.dataAccessExpirationTime
                    val refreshedGraphDomain = refreshResult.graphDomain

                    try {
                        val managerHolder = TokenManager.holder
                        if (managerHolder.manager().currentToken != null) {
                            if (managerHolder.manager().currentToken?.userId == currentToken.userId &&
                                (pendingRefresh.get() || refreshedAccessToken != null || refreshedExpiresAt != 0)) {
                                var expirationDate = currentToken.expires
                                // Expiry comes from expiresAt, read as seconds and multiplied by
                                // 1000 into milliseconds. If that is 0, expiresIn is added to the
                                // current time, so expiresIn 3600 gives now plus 3,600,000 ms. If
                                // both are 0, the old expiry stays.
                                if (refreshResult.expiresAt != 0) {
                                    expirationDate = Date(refreshResult.expiresAt * 1000L)
                                } else if (refreshResult.expiresIn != 0) {
                                    expirationDate = Date(Date().time + refreshResult.expiresIn * 1000L)
                                }

                                // A refresh without a new token string keeps the old one, so only
                                // the dates and permissions change.
                                var newToken = refreshedAccessToken
                                if (newToken == null) {
                                    newToken = currentToken.token
                                }
                                // The application id and user id are copied unchanged from the old
                                // token.
                                val newAppId = currentToken.applicationId
                                val newUserId = currentToken.userId
                                // The three permission sets come from the refresh only when
                                // permissions were fetched; otherwise the current token's sets are
                                // kept, even if a new token string arrived.
                                val grantedPermissions = if (pendingRefresh.get()) refreshedGrantedPermissions else currentToken.permissions
                                val declinedPermissions = if (pendingRefresh.get()) refreshedDeclinedPermissions else currentToken.declinedPermissions
                                val expiredPermissions = if (pendingRefresh.get()) refreshedExpiredPermissions else currentToken.expiredPermissions
                                val refreshTokenSource = currentToken.source
                                val updatedAt = Date()
                                // The data-access expiry is also given in seconds and converted to
                                // milliseconds; null keeps the current value, as a null graph
                                // domain does below.
                                val dataAccessExpiration = if (refreshedDataAccessExpiration != null) {
                                    Date(refreshedDataAccessExpiration * 1000L)
                                } else {
                                    currentToken.dataAccessExpirationTime
                                }

                                var finalGraphDomain = refreshedGraphDomain
                                if (finalGraphDomain == null) {
                                    finalGraphDomain = currentToken.graphDomain
                                }

                                val newAccessToken = AccessToken(
                                    newToken,
                                    newAppId,
                                    newUserId,
                                    grantedPermissions,
                                    declinedPermissions,
                                    expiredPermissions,
                                    refreshTokenSource,
                                    expirationDate,
                                    updatedAt,
                                    dataAccessExpiration,
                                    finalGraphDomain
                                )
                                managerHolder.manager().updateCurrentToken(newAccessToken, true)
                            }
                        }
                    } finally {
                        // Clears the owner's refreshInProgress flag on every path, including when
                        // the token was left untouched or when building or storing it threw. An
                        // exception still leaves run afterwards and skips the remaining entries.
                        isCompleted.set(false)
                    }
                }
            }
            else -> {
                // Every kind without its own branch, including 17 to 22 and values above 28 or
                // below 0, queues an app event for the given access token and app id pair.
                val accessTokenAppId = target as AccessTokenAppIdPair
                val localAppEvent = argument as AppEvent

                if (!CrashGuard.isDisabled(AppEventQueue::class.java)) {
                    try {
                        // The event is added under the eventCollection lock; if eventsFor gives
                        // null for the pair, the event is dropped.
                        synchronized(AppEventQueue.eventCollection) {
                            val sessionEventsInstance = AppEventQueue.eventCollection.eventsFor(accessTokenAppId)
                            sessionEventsInstance?.addEvent(localAppEvent)
                        }

                        // With EXPLICIT_ONLY, or with at most 100 queued events, only a delayed
                        // flush is arranged. Under any other behavior, once 101 events are queued,
                        // the queue flushes at once with EVENT_THRESHOLD.
                        if (AccessTokenManagerHolder.getFlushBehavior() == FlushBehavior.EXPLICIT_ONLY ||
                            AppEventQueue.eventCollection.eventCount() <= 100) {
                            // A flush is scheduled 15 seconds ahead only if none is pending yet,
                            // so a burst of events shares one scheduled flush.
                            if (AppEventQueue.scheduledFlush == null) {
                                AppEventQueue.scheduledFlush = AppEventQueue.executor.schedule(
                                    AppEventQueue.flushRunnable,
                                    15L,
                                    TimeUnit.SECONDS
                                )
                            }
                        } else {
                            AppEventQueue.flush(FlushReason.EVENT_THRESHOLD)
                        }
                    } catch (th5: Throwable) {
                        // Any Throwable here, including one from flush, goes to CrashGuard.handle
                        // and does not leave run.
                        CrashGuard.handle(AppEventQueue::class.java, th5)
                    }
                }
            }
        }
    }
}
