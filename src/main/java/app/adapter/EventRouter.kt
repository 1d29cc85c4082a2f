/*
 * Routes callbacks from several screens and stores to the object held in target, with kind
 * choosing the branch in the methods that serve more than one caller. The ticket detail kinds hop
 * twice: the view's own callback or listener is itself an EventRouter whose target is the
 * TicketDetailFragment that gets the event. The departures form actions cast target to
 * FdParamFragment and call applyParam with different flags. The store methods write and read
 * favourites and then history in the same order, and both run methods hand this router to the task
 * they start.
 */
package app.adapter

import android.database.Cursor
import android.content.Intent
import android.view.View
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import app.favorites.FdParamsStore
import app.log.DataStreamable
import com.google.common.collect.ImmutableList
import cz.aldetor.cpsk.activity.PassengersActivity
import cz.aldetor.cpsk.common.TaggedDelegate
import cz.aldetor.cpsk.cpp.AcSuggestionsTask
import cz.aldetor.cpsk.cpp.AlgTask
import cz.aldetor.cpsk.cpp.CppAcAlgClasses
import cz.aldetor.cpsk.cpp.CppDataFileClasses
import cz.aldetor.cpsk.cpp.CppNatObjects
import cz.aldetor.cpsk.cpp.CppTtAlg
import cz.aldetor.cpsk.cpp.CppVehicles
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
import cz.aldetor.cpsk.view.FjResultJourney
import cz.aldetor.cpsk.view.ParamsDbItemActions
import cz.aldetor.cpsk.view.TicketsCallback
import java.io.IOException

/**
 * Shared callback implementation: [kind] selects the behaviour of the methods that serve
 * several callers, and [target] is the object the callbacks act on. Kind 5 is a passengers
 * activity, 8 the departures form (its history and favourite lines), 10 a journey result, 11 the
 * departures params store, 21, 24 and 26 the ticket detail views, and 0 a timetable param or the
 * products database.
 */
class EventRouter : TicketsCallback, ParamsDbItemActions, DataStreamable, AlgTask, DataFileTask {
    @JvmField
    val kind: Int

    @JvmField
    val target: Any

    constructor(target: Any, kind: Int) {
        this.kind = kind
        this.target = target
    }

    override fun onError(errorMsg: String) {
        // Only kind 10 forwards errors; every other kind drops the message.
        when (kind) {
            10 -> (target as FjResultJourney).listener.onError(errorMsg)
        }
    }

    override fun onCancel() {
        when (kind) {
            10 -> (target as FjResultJourney).listener.onCancel()
            // Kinds 21 and 24 differ only in the view type and in whether the view holds its
            // router as callback or listener; both end by opening the main activity's options
            // menu.
            21 -> (((target as IdsJmkTicketDetailView).callback as EventRouter).target as TicketDetailFragment).mainActivity.openOptionsMenu()
            24 -> (((target as IdsOkTicketDetailView).listener as EventRouter).target as TicketDetailFragment).mainActivity.openOptionsMenu()
            else -> {
                // Any kind other than 10, 21 or 24 lands here and casts target to
                // IdzkTicketDetailView; a null listener makes the call a no-op.
                val listener = (target as IdzkTicketDetailView).listener
                if (listener != null) {
                    ((listener as EventRouter).target as TicketDetailFragment).mainActivity.openOptionsMenu()
                }
            }
        }
    }

    override fun addToFavorites(item: ParamsDbItem) {
        val fragment: FdParamFragment = target as FdParamFragment
        // The item is sent to PrefsManagerService only when there is an active profile; the
        // shortcut update and the review call below run either way.
        if (fragment.session.getSettings().hasActiveProfile()) {
            val intent = Intent(fragment.session.context, PrefsManagerService::class.java)
            intent.putParcelableArrayListExtra("paramsDbFavItems", arrayListOf(item))
            PrefsManagerService.startServiceSafely(fragment.activity, intent, "FdParamFragment", "addToPrefsFavorite")
        }
        // getInstance() must not return null here, or the !! throws before the review call runs.
        TaggedDelegate.getInstance()!!.updateShortcuts(fragment.requireActivity(), true)
        com.bumptech.glide.InAppReview.w(fragment.activity, "Departures", "AppReviewFavorite")
    }

    @Throws(TaskErrors.TaskException::class)
    override fun runWithAlg(alg: CppTtAlg): Any {
        // The task receives this router and runs through CppDisposer.runThrows; a TaskException
        // from it propagates, and the result is cast to the suggestions result type.
        return CppNatObjects.CppDisposer.runThrows(AcSuggestionsTask(this, alg)) as CppAcAlgClasses.CppAcGetSuggestionsResult
    }

    override fun searchReversed(item: ParamsDbItem) {
        val fragment: FdParamFragment = target as FdParamFragment
        // Searches the stop in the other direction than the stored search (its arrival flag
        // becomes the departures flag).
        val param: FdParamsDb.FdParam = item as FdParamsDb.FdParam
        fragment.applyParam(param, true, param.arrival, null)
    }

    @Throws(TaskErrors.TaskException::class)
    override fun runWithDataFile(file: CppDataFileClasses.CppDataFile): Any {
        // Same pattern as runWithAlg, but with a vehicles task over the given data file.
        return CppNatObjects.CppDisposer.runThrows(TtVehiclesTask(this, file)) as CppVehicles.CppGetTtVehiclesResult
    }

    override fun init() {
        val store: FdParamsStore = target as FdParamsStore
        // Both fields point at the same empty immutable list, and since it is immutable neither
        // can change it through the other.
        store.favorites = ImmutableList.of<Any>()
        store.history = store.favorites
    }

    /**
     * Passes the negated arrival flag to applyParam, the opposite of searchReversed, so a stored
     * flag of true reaches applyParam as false.
     */
    override fun searchJourney(item: ParamsDbItem) {
        val fragment: FdParamFragment = target as FdParamFragment
        val param: FdParamsDb.FdParam = item as FdParamsDb.FdParam
        // A saved arrivals search stays an arrivals search.
        fragment.applyParam(param, true, !param.arrival, null)
    }

    override fun readData(wrp: ApiDataIO.ApiDataInputStreamWrp) {
        val store: FdParamsStore = target as FdParamsStore
        // Favourites must be read before history, the order in which writeData writes them;
        // reading in any other order swaps the two lists.
        store.favorites = wrp.readImmutableList(FdParamsDb.FdParam.CREATOR)
        store.history = wrp.readImmutableList(FdParamsDb.FdParam.CREATOR)
    }

    override fun fillIn(item: ParamsDbItem) {
        val fragment: FdParamFragment = target as FdParamFragment
        // The third argument is fixed at true whatever the stored arrival flag is.
        val param: FdParamsDb.FdParam = item as FdParamsDb.FdParam
        // Only fills the form: no search starts.
        fragment.applyParam(param, false, true, null)
    }

    override fun removeFromFavorites(item: ParamsDbItem) {
        val fragment: FdParamFragment = target as FdParamFragment
        // The server delete needs an active profile and a guid other than -1; without them no task
        // runs, but shortcuts are updated in every case.
        if (fragment.session.getSettings().hasActiveProfile() && item.getGuid() != -1) {
            fragment.taskFragment.executeTask("TASK_DELETE_PREFS_FAVORITE", EswsPrefs.EswsDeletePrefsFavoriteParam(fragment.session.getSettings().userProfile.getId(), item.getGuid()), null, true, fragment.sessionId)
        }
        TaggedDelegate.getInstance()!!.updateShortcuts(fragment.requireActivity(), true)
    }

    /**
     * Returns the profile's translation in lang and falls back to the 'cs' row when the profile
     * has none in lang; it reads only the first row and returns null when neither exists. For lang
     * "en" and profile 7 with only a cs row, the first SELECT is empty and NOT EXISTS holds, so
     * the cs row comes back; once an en row exists, NOT EXISTS fails and only the en row is left.
     */
    @Throws(IOException::class)
    fun getTranslation(lang: String, profileId: Int?): CustomerProfileTranslation? {
        val database: RoomDatabase = target as RoomDatabase
        val query = RoomSQLiteQuery.acquire(
            "SELECT DISTINCT  cpt1.id AS id, cpt1.customer_profile_id AS customer_profile_id, cpt1.lang AS lang, cpt1.name AS name, cpt1.short_name AS short_name FROM customer_profile_translation cpt1 WHERE cpt1.lang = ? AND cpt1.customer_profile_id = ? UNION ALL SELECT DISTINCT  cpt1.id AS id, cpt1.customer_profile_id AS customer_profile_id, cpt1.lang AS lang, cpt1.name AS name, cpt1.short_name AS short_name FROM customer_profile_translation cpt1 WHERE cpt1.lang = 'cs' AND cpt1.customer_profile_id = ? AND NOT EXISTS(SELECT 1 FROM customer_profile_translation cpt2 WHERE cpt2.customer_profile_id = cpt1.customer_profile_id AND cpt2.lang = ? AND cpt1.customer_profile_id = ?)",
            5
        )
        // The five placeholders follow the query text: lang and profile id for the first SELECT,
        // profile id for the fallback, then lang and profile id inside NOT EXISTS.
        query.bindString(1, lang)
        // profileId is required: a null value throws here before the query runs.
        query.bindLong(2, profileId!!.toLong())
        query.bindLong(3, profileId.toLong())
        query.bindString(4, lang)
        query.bindLong(5, profileId.toLong())
        // This query blocks, so it must not run inside a suspending transaction; the check throws
        // in that case.
        database.assertNotSuspendingTransaction()
        var translation: CustomerProfileTranslation? = null
        val cursor: Cursor = database.query(query, null)
        try {
            if (cursor.moveToFirst()) {
                // Column indexes follow the SELECT list (id, customer_profile_id, lang, name,
                // short_name), and the text columns map SQL NULL to null.
                val id = cursor.getInt(0)
                val customerProfileId = cursor.getInt(1)
                val translationLang = if (cursor.isNull(2)) null else cursor.getString(2)
                val name = if (cursor.isNull(3)) null else cursor.getString(3)
                val shortName = if (cursor.isNull(4)) null else cursor.getString(4)
                translation = CustomerProfileTranslation(id, customerProfileId, translationLang, name, shortName)
            }
        } finally {
            // The cursor is closed and the query goes back to Room's pool even when reading
            // throws.
            cursor.close()
            query.release()
        }
        return translation
    }

    override fun writeData(wrp: ApiDataIO.ApiDataOutputStreamWrp) {
        val store: FdParamsStore = target as FdParamsStore
        // Favourites are written before history, which is the order readData expects.
        wrp.write(store.favorites, 0)
        wrp.write(store.history, 0)
    }

    override fun onTicketsLoaded(info: EswsBasket.EswsBasketTicketsInfo) {
        // Routing matches onCancel: kind 10 passes the basket info to the journey listener, and
        // the ticket views reach their TicketDetailFragment through the nested router.
        when (kind) {
            10 -> (target as FjResultJourney).listener.onBasketTickets(info)
            21 -> TicketDetailFragment.showTicketsInfo(((target as IdsJmkTicketDetailView).callback as EventRouter).target as TicketDetailFragment, info)
            24 -> TicketDetailFragment.showTicketsInfo(((target as IdsOkTicketDetailView).listener as EventRouter).target as TicketDetailFragment, info)
            else -> {
                val listener = (target as IdzkTicketDetailView).listener
                if (listener != null) {
                    TicketDetailFragment.showTicketsInfo((listener as EventRouter).target as TicketDetailFragment, info)
                }
            }
        }
    }

    /**
     * Casts target without checking kind, so it works only when this router wraps a
     * PassengersActivity.
     */
    fun clearEditFocus(view: View) {
        (target as PassengersActivity).clearFocusOnEditText(view)
    }
}
