/*
 * One object plays many callback, factory and loader roles at once. Each constructor fixes kind
 * and target, and each override casts target to the type that role needs before delegating to it.
 * A method called on an instance built for another role therefore fails with a ClassCastException.
 * Inside the methods, only build branches on kind. The constructors set fixed kinds: 13 for a
 * measurement target, 15 for a referrer client, 18 for a report locator, 19 for a
 * shared-preferences file, 20 for a context store, and any other kind gets an empty concurrent
 * map.
 */
package app.adapter

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.database.Cursor
import android.os.RemoteException
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.DBUtil
import com.android.billingclient.api.ProxyBillingActivityV2
import com.android.installreferrer.api.ReferrerDetails
import com.google.android.gms.ads.nonagon.signalgeneration.zzau
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.ListenerHolder
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.common.api.internal.zabe
import com.google.android.gms.common.internal.ICancelToken
import com.google.android.gms.common.internal.zaj
import com.google.android.gms.internal.ads.zzgtp
import com.google.android.gms.internal.location.zzdz
import com.google.android.gms.internal.play_billing.zzb
import com.google.android.gms.measurement.internal.zzgm
import com.google.android.gms.measurement.internal.zzic
import com.google.android.gms.measurement.internal.zzjs
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnTokenCanceledListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.common.util.concurrent.ListenableFuture
import crashshield.CrashGuard
import cz.aldetor.cpsk.activity.PassengersActivity
import cz.aldetor.cpsk.common.TaggedDelegate
import cz.aldetor.cpsk.cpp.CppAcAlgClasses
import cz.aldetor.cpsk.cpp.CppDataFileClasses
import cz.aldetor.cpsk.cpp.CppNatObjects
import cz.aldetor.cpsk.cpp.CppVehicles
import cz.aldetor.cpsk.cpp.AlgTask
import cz.aldetor.cpsk.cpp.CppTtAlg
import cz.aldetor.cpsk.cpp.AcSuggestionsTask
import cz.aldetor.cpsk.cpp.DataFileTask
import cz.aldetor.cpsk.cpp.TtVehiclesTask
import cz.aldetor.cpsk.db.FdParamsDb
import cz.aldetor.cpsk.db.ParamsDbItem
import cz.aldetor.cpsk.esws.EswsBasket
import cz.aldetor.cpsk.esws.EswsPrefs
import cz.aldetor.cpsk.fragment.FdParamFragment
import cz.aldetor.cpsk.fragment.TicketDetailFragment
import cz.aldetor.cpsk.ids.duk.models.CustomerProfileTranslation
import cz.aldetor.cpsk.ids.idsjmk.view.IdsJmkTicketDetailView
import cz.aldetor.cpsk.ids.idsok.view.IdsOkTicketDetailView
import cz.aldetor.cpsk.ids.idzk.view.IdzkTicketDetailView
import cz.aldetor.cpsk.lib.base.ApiDataIO
import cz.aldetor.cpsk.lib.task.TaskErrors
import cz.aldetor.cpsk.service.PrefsManagerService
import cz.aldetor.cpsk.view.ActionListener
import cz.aldetor.cpsk.view.FjResultJourney
import cz.aldetor.cpsk.view.OptionsMenuListener
import cz.aldetor.cpsk.view.TicketsInfoListener
import departures.DepartureDefaults
import departures.DepartureListener
import immutables.ArrayBackedList
import inject.ProviderFactory
import loader.DataLoader
import loader.DataOpener
import loader.LoaderFactory
import loader.LoaderRegistry
import loader.ResourceDataLoader
import loader.StreamLoaders
import org.acra.ACRA
import paramlist.ParamItemListener
import providers.ValueProvider
import referrer.ReferrerClient
import referrerstate.ReferrerCallback
import reports.ReportLocator
import rest.CallFuture
import rest.FutureAdapter
import rest.HttpCall
import results.StatusResultHolder
import sdk.AppContextProvider
import storage.ContextStore
import app.favorites.FavoritesStore
import text.StringUtils
import transport.EventSchemaManager
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap

/**
 * Library-internal kinds that were merged into EventRouter (Play services ads and measurement,
 * billing proxy activity, ACRA reports, install referrer, data transport, Glide loaders, REST
 * call adapters). The app calls none of them, and the libraries they belong to are not served,
 * so this file stays out of the build; EventRouter keeps the app's own kinds.
 */
class EventRouterLibraryKinds : zaj, ActivityResultCallback<ActivityResult>, zzgtp, DepartureListener, ProviderFactory,
    zzgm, FutureAdapter, Continuation<Any?, Task<ArrayList<Any?>>>, LoaderFactory, DataOpener, OnCompleteListener<Any?>,
    RemoteCall<zzdz, Boolean>, OnTokenCanceledListener {
    /**
     * Set once by a constructor; of all the methods, only build reads it.
     */
    @JvmField
    val kind: Int

    /**
     * Set once by a constructor and never null; its runtime type must match whichever interface
     * method is called.
     */
    @JvmField
    val target: Any

    private fun discard(s: String) {
    }

    private fun ignore(s: String) {
    }

    private fun skip(s: String) {
    }

    /**
     * Matches open, which hands out raw-resource InputStreams, and close, which casts back to
     * InputStream.
     */
    override fun getDataClass(): Class<InputStream> {
        return InputStream::class.java
    }

    /**
     * Asks the client to act on the held listener's key and complete source. When the holder has
     * no key, nothing is called and source is never completed here.
     */
    override fun accept(client: zzdz, source: TaskCompletionSource<Boolean>) {
        val key = (target as ListenerHolder<*>).getListenerKey()
        if (key != null) {
            client.zzD(key, source)
        }
    }

    override fun getType(): Type {
        return target as Type
    }

    /**
     * Builds a new EventSchemaManager on every call, from the Context the held provider returns; a
     * provider value that is not a Context throws a ClassCastException.
     */
    override fun get(): Any {
        val context = (target as ValueProvider).get() as Context
        return EventSchemaManager(context, EventSchemaManager.SCHEMA_VERSION, "com.google.android.datatransport.events")
    }

    override fun isConnected(): Boolean {
        return (target as zabe).isConnected()
    }

    /**
     * The theme is not used. The stream is opened as a raw resource and must later be passed to
     * close.
     */
    override fun open(resources: Resources, id: Int, theme: Resources.Theme?): Any {
        return resources.openRawResource(id)
    }

    /**
     * Approved reports come from the locator. Unapproved ones are listed straight from the app's
     * private directory, which getDir creates if missing. All listed files are sorted, then
     * deleted one by one.
     */
    fun deleteReports(approved: Boolean) {
        val locator: ReportLocator = target as ReportLocator
        var files: Array<File>
        if (approved) {
            files = locator.getApprovedReports()
        } else {
            // listFiles gives null when the directory cannot be listed; the empty array then makes
            // the loop below do nothing.
            files = locator.context.getDir("ACRA-unapproved", 0).listFiles() ?: arrayOf()
        }
        Arrays.sort(files, org.acra.file.a_2())
        for (f2 in files) {
            // A failed delete is only logged, so the remaining files are still tried and the
            // method never throws for them.
            if (!f2.delete()) {
                Log.w(ACRA.LOG_TAG, "Could not delete report : $f2")
            }
        }
    }

    /**
     * Reads the response code out of the result intent and passes it, with the intent's extras, to
     * the result receiver when one is held.
     */
    override fun onActivityResult(it: ActivityResult) {
        val thiz: ProxyBillingActivityV2 = target as ProxyBillingActivityV2
        val intent = it.data
        val responseCode: Int = zzb.zze(intent, "ProxyBillingActivityV2").a
        val resultReceiver = thiz.d
        if (resultReceiver != null) {
            resultReceiver.send(responseCode, intent?.extras)
        }
        // -1 is Activity.RESULT_OK. Only an OK result together with response code 0 skips the log
        // line.
        if (!(it.resultCode == -1 && responseCode == 0)) {
            zzb.zzk("ProxyBillingActivityV2", "External offer dialog finished with resultCode: " + it.resultCode + " and billing's responseCode: " + responseCode)
        }
        // Runs on every path, so the proxy activity closes whether the flow succeeded or not.
        thiz.finish()
    }

    override fun onCanceled() {
        val token = target as ICancelToken
        // A RemoteException from the remote token is dropped, so onCanceled never throws it.
        try {
            token.cancel()
        } catch (ignore: RemoteException) {
        }
    }

    /**
     * The checks run in order: success first, then cancellation, then the failure's exception.
     * Only an ApiException keeps its own status; any other failure becomes RESULT_INTERNAL_ERROR.
     */
    override fun onComplete(task: Task<Any?>) {
        val thiz: StatusResultHolder = target as StatusResultHolder
        if (task.isSuccessful()) {
            thiz.setResult(Status.RESULT_SUCCESS)
        } else if (task.isCanceled()) {
            thiz.setFailedResult(Status.RESULT_CANCELED)
        } else {
            val exception: Exception? = task.getException()
            if (exception is ApiException) {
                thiz.setFailedResult(exception.getStatus())
            } else {
                thiz.setFailedResult(Status.RESULT_INTERNAL_ERROR)
            }
        }
    }

    /**
     * The call is enqueued with an EventBridge of kind 17 that holds the future. The future is
     * returned at once, before the call has run.
     */
    override fun adapt(call: HttpCall): Any {
        val future = CallFuture(call)
        call.enqueue(EventBridge(future, 17))
        return future
    }

    @Throws(IOException::class)
    override fun close(data: Any) {
        (data as InputStream).close()
    }

    /**
     * Ignores the incoming task's result and returns an already completed task. Its list is a new
     * shallow copy of the target collection, so later changes to the target do not show in it.
     */
    override fun then(task: Task<Any?>): Task<ArrayList<Any?>> {
        val arrayList = ArrayList<Any?>()
        arrayList.addAll(target as Collection<Any?>)
        return Tasks.forResult(arrayList)
    }

    /**
     * Kind 22 loads through a Context, with this object as the opener. Every other kind expects
     * target to be Resources and uses the default stream loaders. The registry is not read.
     */
    override fun build(registry: LoaderRegistry): DataLoader {
        return when (kind) {
            22 -> ResourceDataLoader(target as Context, this)
            else -> ResourceDataLoader(target as Resources, StreamLoaders.DEFAULT)
        }
    }

    fun onInstallReferrerSetupFinished(responseCode: Int) {
        // An object already marked as crashing returns before any work. Any Throwable thrown below
        // is handed to CrashGuard instead of propagating.
        if (CrashGuard.isObjectCrashing(this)) {
            return
        }
        try {
            when (responseCode) {
                0 -> {
                    // A RemoteException while fetching the details returns early, so
                    // is_referrer_updated stays unset for response 0.
                    val details: ReferrerDetails = try {
                        (target as ReferrerClient).getInstallReferrer()
                    } catch (ignored: RemoteException) {
                        return
                    }
                    val referrer = details.a.getString("install_referrer")
                    // For example, a referrer of "utm_source=fb" contains "fb" and is stored. A
                    // null referrer, or one matching neither word, is not stored, but the updated
                    // flag below is still set.
                    if (referrer != null && (StringUtils.contains(referrer, "fb", false) || StringUtils.contains(referrer, "facebook", false))) {
                        AppContextProvider.getApplicationContext().getSharedPreferences("com.facebook.sdk.appEventPreferences", 0).edit().putString("install_referrer", referrer).apply()
                    }
                    val sharedPreferences = AppContextProvider.getApplicationContext().getSharedPreferences("com.facebook.sdk.appEventPreferences", 0)
                    sharedPreferences.edit().putBoolean("is_referrer_updated", true).apply()
                }
                // Response 2 marks the referrer as updated without reading it. Any code other than
                // 0 or 2 writes nothing.
                2 -> {
                    AppContextProvider.getApplicationContext().getSharedPreferences("com.facebook.sdk.appEventPreferences", 0).edit().putBoolean("is_referrer_updated", true).apply()
                }
            }
        } catch (throwable: Throwable) {
            CrashGuard.handleThrowable(this, throwable)
        }
    }

    override fun zza_4(): ListenableFuture<*> {
        return (target as zzau).zzs()
    }

    /**
     * The measurement argument is not kept; only target is stored, under kind 13.
     */
    constructor(measurement: zzjs, target: zzic) {
        this.kind = 13
        this.target = target
    }

    /**
     * 3 is Log.DEBUG, so this tests whether debug logging is on for the tag the target supplies.
     */
    override fun zza(): Boolean {
        return Log.isLoggable((target as zzic).zzaW().f(), 3)
    }

    /**
     * Kind 19 holds a shared-preferences file of the application context. Any other kind starts
     * with an empty ConcurrentHashMap.
     */
    constructor(kind: Int) {
        this.kind = kind
        this.target = when (kind) {
            19 -> AppContextProvider.getApplicationContext()
                .getSharedPreferences("com.facebook.AuthenticationTokenManager.SharedPreferences", 0)
            else -> ConcurrentHashMap<Any, Any>()
        }
    }

    constructor(context: Context) {
        this.kind = 20
        this.target = ContextStore(context)
    }

    /**
     * The callback is not kept; only the client is stored, under kind 15.
     */
    constructor(client: ReferrerClient, callback: ReferrerCallback) {
        this.kind = 15
        this.target = client
    }

    constructor(application: Application) {
        this.kind = 18
        this.target = ReportLocator(application, 1)
    }
}
