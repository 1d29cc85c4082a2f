/*
 * Shows the departures or arrivals board for one stop, with a list, a departures/arrivals spinner,
 * favorites, a legend and pull-to-refresh. Its input arrives as an FdResultActivityParam in the
 * arguments, and onViewCreated turns it into result, currentParam and searchTimeRange; after
 * recreation a SavedState supplies those values instead. Refreshes run on the shared TaskFragment
 * under this fragment's owner tag and come back to onTaskCompleted, which swaps in the new result
 * and rebuilds both params. restoreNavigation and unregister work as a pair: the first registers
 * helpers and may start auto-refresh, and the second writes scroll position and favorite guid back
 * into history and tears those helpers down. onViewCreated sets the lateinit fields that the other
 * callbacks read, so it has to run before them.
 */
package cz.aldetor.cpsk.fragment

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat
import app.fragment.MainFragment
import app.container.ApiCreator
import app.container.ApiDataOutput
import app.container.BaseTaskHost
import app.container.ParcelReader
import cz.aldetor.cpsk.R
import cz.aldetor.cpsk.activity.ActivityTask
import cz.aldetor.cpsk.activity.MainActivity
import cz.aldetor.cpsk.common.AppSession
import cz.aldetor.cpsk.common.TaggedDelegate
import cz.aldetor.cpsk.cpp.CppDataFileClasses
import cz.aldetor.cpsk.crws.CrwsDepartures
import cz.aldetor.cpsk.crws.CrwsPlaces
import cz.aldetor.cpsk.db.FdParamsDb
import cz.aldetor.cpsk.dialog.LegendDialog
import cz.aldetor.cpsk.esws.EswsPrefs
import cz.aldetor.cpsk.lib.base.ApiBase
import cz.aldetor.cpsk.lib.task.TaskCompletionListener
import cz.aldetor.cpsk.lib.task.TaskFragment
import cz.aldetor.cpsk.lib.task.TaskResult
import cz.aldetor.cpsk.lib.view.CustomListView
import cz.aldetor.cpsk.service.PrefsManagerService
import cz.aldetor.cpsk.view.FdResultTrip
import cz.aldetor.cpsk.view.SwipeRefreshLayout
import cz.aldetor.cpsk.view.FdResultTripCallbacks
import serialization.LinkHintSerializer
import state.TripDetailState
import org.joda.time.Interval
import app.log.CommonUtils
import app.log.TimeConstants
import org.joda.time.DateTime

open class FdResultFragment : MainFragment(), FdResultTripCallbacks, TaskCompletionListener, AdapterView.OnItemClickListener {
    lateinit var appComponent: AppSession
    @JvmField var fragmentContext: Context? = null
    lateinit var taskFragment: TaskFragment
    /**
     * Owner id from TaskFragment.createTaskOwnerId; every update task is started, cancelled and
     * looked up under this tag, so results from other owners are not mixed in.
     */
    lateinit var taskTag: String
    lateinit var activityParam: FdResultActivityParam
    /**
     * The param the fragment was opened with; unregister uses it as the key for the history entry
     * it replaces.
     */
    @JvmField var savedParam: FdParamsDb.FdParam? = null
    @JvmField var fromHistory = false
    @JvmField var canFilterStops = false
    @JvmField var result: CrwsDepartures.CrwsSearchDepartureTableResult? = null
    /**
     * The param matching the result on screen; it decides the favorite star and goes into
     * SavedState, while activityParam is the one rebuilt and written to history.
     */
    lateinit var currentParam: FdParamsDb.FdParam
    lateinit var adapter: FdResultTrainAdapter
    /**
     * One calendar day around the result's search time, rebuilt in updateResult.
     */
    @JvmField var searchTimeRange: Interval? = null
    val optionsMenuInvalidator = FdResultOptionsMenuInvalidator(this)
    val activityTask = ActivityTask(this, 3)

    // UI elements
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var stopNameText: TextView
    @JvmField var directionSpinner: Spinner? = null
    lateinit var listView: CustomListView
    /**
     * Set together with refreshRunnable only when restoreNavigation starts auto-refresh, so a
     * non-null handler implies refreshRunnable is set too.
     */
    @JvmField var handler: Handler? = null
    @JvmField var refreshRunnable: FragmentActionRunnable? = null
    /**
     * Returns true so the back press is consumed after the fragment is popped.
     */
    override fun onBackPressed(): Boolean {
        mainActivity.popFragment()
        return true
    }

    class FdResultActivityParam : ApiBase.ApiParcelable {
        @JvmField val canFilterStops: Boolean
        @JvmField val fdParam: FdParamsDb.FdParam

        /**
         * Reads the fields in the same order save writes them, canFilterStops first and then
         * fdParam; changing one side without the other corrupts the parcel.
         */
        constructor(reader: ParcelReader) {
            canFilterStops = reader.readBoolean()
            fdParam = reader.readObject<FdParamsDb.FdParam>(FdParamsDb.FdParam.CREATOR)
        }

        constructor(canFilterStops: Boolean, fdParam: FdParamsDb.FdParam) {
            this.canFilterStops = canFilterStops
            this.fdParam = fdParam
        }

        override fun save(output: ApiDataOutput, flags: Int) {
            output.write(canFilterStops)
            output.write(fdParam, flags)
        }

        companion object {
            @JvmField
            val CREATOR: ApiCreator<*> = FdResultActivityParamCreator()
        }
    }

    /**
     * Snapshot saved in onSaveInstanceState and read back in onViewCreated;
     * tripIndWithPopupMenuShown is a visible child index, or -1 when no popup menu was open.
     */
    class SavedState : ApiBase.ApiParcelable {
        @JvmField val result: CrwsDepartures.CrwsSearchDepartureTableResult
        @JvmField val fdParam: FdParamsDb.FdParam
        @JvmField val tripIndWithPopupMenuShown: Int
        @JvmField val firstVisiblePosition: Int
        @JvmField val firstVisiblePositionOffset: Int

        /**
         * Field order here has to match save below: result, fdParam, then the three ints.
         */
        constructor(reader: ParcelReader) {
            result = reader.readObject<CrwsDepartures.CrwsSearchDepartureTableResult>(CrwsDepartures.CrwsSearchDepartureTableResult.CREATOR)
            fdParam = reader.readObject<FdParamsDb.FdParam>(FdParamsDb.FdParam.CREATOR)
            tripIndWithPopupMenuShown = reader.readInt()
            firstVisiblePosition = reader.readInt()
            firstVisiblePositionOffset = reader.readInt()
        }

        constructor(result: CrwsDepartures.CrwsSearchDepartureTableResult, fdParam: FdParamsDb.FdParam, tripIndWithPopupMenuShown: Int, firstVisiblePosition: Int, firstVisiblePositionOffset: Int) {
            this.result = result
            this.fdParam = fdParam
            this.tripIndWithPopupMenuShown = tripIndWithPopupMenuShown
            this.firstVisiblePosition = firstVisiblePosition
            this.firstVisiblePositionOffset = firstVisiblePositionOffset
        }

        override fun save(output: ApiDataOutput, flags: Int) {
            output.write(result, flags)
            output.write(fdParam, flags)
            output.write(tripIndWithPopupMenuShown)
            output.write(firstVisiblePosition)
            output.write(firstVisiblePositionOffset)
        }

        companion object {
            @JvmField
            val CREATOR: ApiCreator<*> = FdResultSavedStateCreator()
        }
    }

    /**
     * Saves state back only when the fragment is ready, attached, has a context and has
     * appComponent and activityParam initialized; if any check fails it falls through to the error
     * report at the end.
     */
    override fun unregister() {
        super.unregister()
        val localContext = fragmentContext
        if (isReady() && activity != null && localContext != null && ::appComponent.isInitialized) {
            val localAppComponent = appComponent
            if (::activityParam.isInitialized && activityParam!!.fdParam != null) {
                val sameFavDbParam: FdParamsDb.FdParam? = localAppComponent.getDbHelper().findFavorite(activityParam!!.fdParam) as FdParamsDb.FdParam?
                val oldParam: FdParamsDb.FdParam = activityParam!!.fdParam
                // A guid of -1 means the param has no stored favorite id; when a matching favorite
                // has a real guid, the param takes that guid so the history entry points at the
                // same favorite.
                if (oldParam.guid == -1 && sameFavDbParam != null && sameFavDbParam.guid != -1) {
                    val newParamWithoutScrollPosition2: FdParamsDb.FdParam = oldParam
                        .withGuid(sameFavDbParam.guid)
                    activityParam = FdResultActivityParam(false, newParamWithoutScrollPosition2)
                }
                val newParam: FdParamsDb.FdParam = activityParam!!.fdParam
                // Stores the list's first visible position and its pixel offset, for example {12,
                // -40}, so reopening from history can scroll back to the same row.
                val scrollPosition: IntArray? = intArrayOf(listView.firstVisiblePosition, listView.firstVisiblePositionOffset)
                // Copies every field of newParam unchanged except the scroll position;
                // canFilterStops is reset to false in the new activityParam.
                val newParamWithoutScrollPosition: FdParamsDb.FdParam = FdParamsDb.FdParam(newParam.combId, newParam.ttType, newParam.from, newParam.timeStamp, newParam.stationKey, newParam.line, newParam.searchTime, newParam.arrival, newParam.result, scrollPosition, newParam.guid)
                activityParam = FdResultActivityParam(false, newParamWithoutScrollPosition)
                // savedParam is the param the fragment was opened with. Its history entry is
                // replaced with the updated param.
                if (savedParam != null) {
                    localAppComponent.getDbHelper().replaceInHistory(savedParam!!, activityParam!!.fdParam)
                }
                optionsMenuInvalidator.unregister(localContext)
                activityTask.unregister(localContext)
                if (handler != null) {
                    // Drops any pending auto-refresh so it does not fire after the fragment stops
                    // showing.
                    handler!!.removeCallbacks(refreshRunnable!!)
                }
                return
            }
        }
        CommonUtils.reportError("FdResultFragment", "onFragmentHidden() called after fragment removed.")
    }

    override fun restoreNavigation() {
        super.restoreNavigation()
        // The menu is only invalidated when register reports that it newly registered.
        if (optionsMenuInvalidator.register(fragmentContext!!)) {
            optionsMenuInvalidator.onAction()
        }
        activityTask.register(fragmentContext, true)
        val now = DateTime()
        // Auto-refresh only runs for searches within one day of now; a search 20 hours ago
        // qualifies, one 30 hours ago or in two days does not. A refresh interval of 0 turns it
        // off.
        if (activityParam!!.fdParam.searchTime.isAfter(now.minusDays(1)) && activityParam!!.fdParam.searchTime.isBefore(now.plusDays(1))) {
            if (appComponent.getSettings().getRefreshInterval() != 0L) {
                handler = Handler()
                refreshRunnable = FragmentActionRunnable(this, 1)
                // Runs the refresh action once now; any later repeats go through handler, whose
                // callbacks unregister removes.
                refreshRunnable!!.run()
            }
        }
    }

    fun updateDepartures(param: CrwsDepartures.CrwsSearchDepartureTableParam?) {
        // Cancels any pending update for this owner first, so only the latest request can finish
        // and reach onTaskCompleted.
        taskFragment.cancelTask("TASK_UPDATE_DEPARTURES", taskTag)
        swipeRefreshLayout!!.isRefreshing = true
        taskFragment.executeTask("TASK_UPDATE_DEPARTURES", param, null, true, taskTag)
    }

    fun updateResult(newResult: CrwsDepartures.CrwsSearchDepartureTableResult) {
        // Compares by identity, so passing the object already shown leaves searchTimeRange
        // untouched.
        if (result !== newResult) {
            result = newResult
            val res_time: DateTime? = (newResult.param as CrwsDepartures.CrwsSearchDepartureTableParam?)!!.dateTime
            // An EPOCH time means no fixed time was set, so today is used. A search at 14:30 on
            // day D gives a range from D 00:00 to D+1 00:00.
            var searchTimeStartOfDay: DateTime? = (if (TimeConstants.EPOCH.equals(res_time)) DateTime() else res_time)!!.withTimeAtStartOfDay()
            // For an arrivals search the range moves one day back, from D-1 00:00 to D 00:00.
            if (!(result!!.param as CrwsDepartures.CrwsSearchDepartureTableParam?)!!.isDep) {
                searchTimeStartOfDay = searchTimeStartOfDay!!.minusDays(1)
            }
            searchTimeRange = Interval(searchTimeStartOfDay, searchTimeStartOfDay!!.plusDays(1))
        }
    }

    override fun getTitleRes(): Int {
        return R.string.title_empty
    }

    override fun getToolbarView(): View? {
        return directionSpinner
    }

    override fun getScreenTag(): String? {
        return "DeparturesResults"
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fd_result_activity_menu, menu)
        val isFav: Boolean = appComponent.getDbHelper().containsFavorite(currentParam)
        val addToFavIcon: Drawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_action_star_10))
        // Tints the star white when the current param is already a favorite and with the inactive
        // colour otherwise; the title changes to the remove text only in the favorite case.
        DrawableCompat.setTint(addToFavIcon, getResources().getColor(if (isFav) R.color.white else R.color.primary_normal_inactive))
        val addToFavMenuItem: MenuItem = menu.findItem(R.id.favorites)
        addToFavMenuItem.setIcon(addToFavIcon)
        if (isFav) {
            addToFavMenuItem.setTitle(R.string.remove_from_fav)
        }
        // The legend item is hidden when there is no result or the result has no legends, matching
        // the check in onOptionsItemSelected.
        if (result == null || result!!.info.legends.size == 0) {
            menu.findItem(R.id.legend).setVisible(false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fd_result_activity, container, false)
        swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)!!
        stopNameText = view.findViewById<TextView>(R.id.txt_stop)!!
        listView = view.findViewById<CustomListView>(R.id.list)!!
        return view
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // List positions include header rows; with one header, position 0 gives -1 and is ignored,
        // while position 3 opens record 2.
        val idx: Int = position - listView.headerViewsCount
        if (idx >= 0) {
            val currentResult: CrwsDepartures.CrwsSearchDepartureTableResult? = result
            val trainBase: CrwsDepartures.CrwsDepartureTrain? = currentResult!!.info.records.get(idx) as CrwsDepartures.CrwsDepartureTrain?
            val cppFile: CppDataFileClasses.CppDataFile? = appComponent.getCppManager().getDataFile()
            val ttInfo: CppDataFileClasses.CppTtInfo? = if (cppFile != null && currentResult.info.combId != null) cppFile.getTtInfo(currentResult.info.combId) else null
            // The direction flag passed is the inverse of the search's isDep, and the last flag is
            // true only when a timetable info exists and has bit 0x100 of its flags set.
            val p: CrwsDepartures.CrwsGetTrainDataParam? = CrwsDepartures.CrwsGetTrainDataParam(currentResult.info.combId, trainBase!!.info.ttIndex, trainBase.info.train, trainBase.station, trainBase.dateTime, !(currentResult.param as CrwsDepartures.CrwsSearchDepartureTableParam).isDep, trainBase.delayQuery, false, ttInfo != null && (ttInfo.flags and 0x100) != 0)
            val searchTime: DateTime = activityParam!!.fdParam.searchTime
            val headerText = null
            // The trip state goes into the arguments as a serialized string under "state_id"
            // rather than as a parcelable.
            val stateId: String? = LinkHintSerializer.serialize(TripDetailState(p, headerText, searchTime, null))
            val fragment: MainFragment = TripDetailFragment()
            val arguments: Bundle = Bundle()
            arguments.putString("state_id", stateId)
            arguments.putBoolean("ARG_RETURN_TO_MAP", false)
            arguments.putString("ARG_MAP_STATE_ID", null)
            fragment.setArguments(arguments)
            (connectionListener as MainActivity?)!!.pushFragment(fragment)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.favorites -> {
                // Get old param at first
                var param: FdParamsDb.FdParam? = appComponent.getDbHelper().findFavorite(activityParam!!.fdParam) as FdParamsDb.FdParam?
                if (param == null) param = activityParam!!.fdParam
                activityParam = FdResultActivityParam(activityParam!!.canFilterStops, param)
                if (appComponent.getDbHelper().containsFavorite(param!!)) {
                    // The server-side favorite is deleted only with an active profile and a real
                    // guid; the local favorite is always removed.
                    if (appComponent.getSettings().hasActiveProfile() && (appComponent.getDbHelper().findFavorite(param) as FdParamsDb.FdParam).guid != -1) {
                        val deletePrefsFavoriteParam: EswsPrefs.EswsDeletePrefsFavoriteParam =
                            EswsPrefs.EswsDeletePrefsFavoriteParam(appComponent.getSettings().userProfile.getId(), (appComponent.getDbHelper().findFavorite(param) as FdParamsDb.FdParam).guid)
                        taskFragment.executeTask("TASK_DELETE_PREFS_FAVORITE", deletePrefsFavoriteParam, null, true, null)
                    }
                    appComponent.getDbHelper().removeFavorite(param)
                    appComponent.analyticsTracker.logAction("DeparturesResults", "DeparturesResults", "OnTap:Action", "FavoriteRemove")
                } else {
                    appComponent.getDbHelper().addFavorite(param)
                    if (appComponent.getSettings().hasActiveProfile()) {
                        // With an active profile the new favorite is also handed to
                        // PrefsManagerService as a one-item list under "paramsDbFavItems".
                        val addFavIntent = Intent(appComponent.context, PrefsManagerService::class.java)
                        val paramToAdd: ArrayList<FdParamsDb.FdParam> = arrayListOf(param!!)
                        addFavIntent.putParcelableArrayListExtra("paramsDbFavItems", paramToAdd)
                        PrefsManagerService.startServiceSafely(mainActivity, addFavIntent, "FdResultFragment", "addToPrefsFavorite")
                    }
                    appComponent.analyticsTracker.logAction("DeparturesResults", "DeparturesResults", "OnTap:Action", "FavoriteAdd")
                    com.bumptech.glide.InAppReview.w(activity, "DeparturesResults", "AppReviewFavorite")
                }
                // Shortcuts are refreshed after both adding and removing.
                TaggedDelegate.getInstance()!!.updateShortcuts(fragmentContext!!, true)
                return true
            }
            R.id.legend -> {
                if (result != null && result!!.info.legends.size > 0) {
                    val legendDialog: LegendDialog = LegendDialog.newInstance(LegendDialog.LegendDialogParam(result!!.info.legends, null))
                    legendDialog.show(mainActivity.getSupportFragmentManager(), "cz.aldetor.cpsk.dialog.LegendDialog")
                    appComponent.analyticsTracker.logAction("DeparturesResults", "DeparturesResults", "OnTap:Action", "Legend")
                }
                return true
            }
            R.id.update -> {
                // Reruns the search with the request stored in the current activityParam's result.
                updateDepartures(activityParam!!.fdParam.result.param)
                appComponent.analyticsTracker.logAction("DeparturesResults", "DeparturesResults", "OnTap:Action", "Update")
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Find the shown popup menu
        var menuShownTripInd: Int = -1
        var i: Int = 0
        val count: Int = listView.childCount
        while (i < count) {
            val child: View? = listView.getChildAt(i)
            if (child is FdResultTrip && child.menuShown) {
                menuShownTripInd = i
                break
            }
            i++
        }
        // Requires result to be set, which onViewCreated makes sure of through updateResult.
        outState.putParcelable(FdResultFragment::class.java.name, SavedState(result!!, currentParam, menuShownTripInd, listView.firstVisiblePosition, listView.firstVisiblePositionOffset))
    }

    override fun onStart() {
        super.onStart()
        // Posted to the list so the scroll restore runs after the current main-thread work, once
        // the list can lay out its rows.
        listView!!.post(FdResultScrollRestorer(this))
    }

    override fun onTaskCompleted(taskTag: String, taskResult: TaskResult, extras: Bundle?) {
        if (taskTag == "TASK_UPDATE_DEPARTURES") {
            // The refresh indicator stops whether the task succeeded or failed.
            swipeRefreshLayout!!.isRefreshing = false
            if (taskResult.isValidResult) {
                val res: CrwsDepartures.CrwsSearchDepartureTableResult? = taskResult as CrwsDepartures.CrwsSearchDepartureTableResult?
                if (res!!.info.result == 0) {
                    this@FdResultFragment.updateResult(res)
                    val oldParam: FdParamsDb.FdParam? = activityParam!!.fdParam
                    // Rebuilds the param around the new result with timeStamp -1, the arrival flag
                    // taken from the response direction and the current scroll position, keeping
                    // the old guid.
                    val newParam: FdParamsDb.FdParam = FdParamsDb.FdParam(oldParam!!.combId, oldParam.ttType, oldParam.from, -1L, oldParam.stationKey, oldParam.line, oldParam.searchTime, !(res.param as CrwsDepartures.CrwsSearchDepartureTableParam).isDep, res, intArrayOf(listView.firstVisiblePosition, listView.firstVisiblePositionOffset), activityParam!!.fdParam.guid)
                    currentParam = newParam
                    activityParam = FdResultActivityParam(false, newParam)
                    adapter!!.notifyDataSetChanged()
                    fromHistory = false
                } else {
                    showResMessage(R.string.err_unknown_error, 1)
                }
            } else {
                showCharMessage(taskResult.error.getMsg(appComponent), 0)
            }
            // Resyncs the spinner with the result still on screen, with 0 for departures and 1 for
            // arrivals, so a failed switch shows the old direction again.
            directionSpinner!!.setSelection(if (result!!.param.isDep) 0 else 1)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These assignments come first because every later step and callback reads taskTag,
        // taskFragment, appComponent or activityParam.
        taskTag = TaskFragment.createTaskOwnerId(this)
        fragmentContext = context
        taskFragment = mainActivity.getTaskFragment()
        appComponent = BaseTaskHost.instance
        val args = arguments
        if (args != null) {
            activityParam = args.getParcelable<FdResultActivityParam>(FdResultFragment::class.java.name)!!
            savedParam = activityParam!!.fdParam
            System.currentTimeMillis()
            // fromHistory defaults to true when the arguments lack the flag.
            fromHistory = args.getBoolean("fromHistory", true)
        }
        if (fromHistory) {
            val fdParam: FdParamsDb.FdParam? = activityParam!!.fdParam
            val oldParam: CrwsDepartures.CrwsSearchDepartureTableParam? = fdParam!!.result.param
            // For a history entry, the stored search request is rebuilt so its date is the param's
            // searchTime, and the timeStamp is set to -1; the stored result's error and info are
            // kept.
            val newParam: FdParamsDb.FdParam = FdParamsDb.FdParam(fdParam.combId, fdParam.ttType, fdParam.from, -1L, fdParam.stationKey, fdParam.line, fdParam.searchTime, fdParam.arrival, CrwsDepartures.CrwsSearchDepartureTableResult(CrwsDepartures.CrwsSearchDepartureTableParam(oldParam!!.combId, oldParam.from, oldParam.stationKey, oldParam.isDep, fdParam.searchTime, oldParam.line, oldParam.listFrom), fdParam.result.error, fdParam.result.info), fdParam.scrollPos, activityParam!!.fdParam.guid)
            activityParam = FdResultActivityParam(activityParam!!.canFilterStops, newParam)
        }
        canFilterStops = (activityParam!!.canFilterStops)
        adapter = FdResultTrainAdapter(this)
        swipeRefreshLayout.setOnRefreshListener(FdResultRefreshListener(this))
        val stopName: String? = CrwsPlaces.CrwsObjectName.getNameWithoutRegion(activityParam!!.fdParam.from.item.name)
        // Names starting with "#loc:" stand for the user's location and are shown as the localized
        // "my location" string.
        stopNameText.setText(if (stopName!!.startsWith("#loc:")) getResources().getString(R.string.fj_param_my_location) else stopName)

        if (savedInstanceState != null) {
            // We have previously been destroyed before
            val state = savedInstanceState.getParcelable<SavedState>(FdResultFragment::class.java.name)
            this@FdResultFragment.updateResult(state!!.result)
            currentParam = state.fdParam
            // Posted so the scroll and popup state are restored after the list has its adapter and
            // can lay out rows.
            listView.post(FdResultRestoreRunnable(this, state))
        } else {
            this@FdResultFragment.updateResult(activityParam!!.fdParam.result)
            currentParam = activityParam!!.fdParam
        }
        listView.setAdapter(adapter)
        listView.setOnItemClickListener(this)
        val actionBar: Toolbar = mainActivity.actionBar
        // Reuses a spinner already present in the toolbar and only inflates and adds a new one
        // when none exists, so repeated openings do not stack spinners.
        if (actionBar.findViewById<View>(R.id.toolbar_spinner) != null) directionSpinner = actionBar.findViewById(R.id.toolbar_spinner) as Spinner? else {
            val spinnerContainer: View? = getLayoutInflater().inflate(R.layout.toolbar_spinner, actionBar, false)
            directionSpinner = spinnerContainer!!.findViewById(R.id.toolbar_spinner) as Spinner?
            actionBar.addView(spinnerContainer)
        }
        // Item order matters: index 0 is departures and index 1 is arrivals, matching every
        // setSelection call here.
        val spinnerArrayAdapter: ArrayAdapter<String?>? = ArrayAdapter<String?>(fragmentContext!!, R.layout.toolbar_spinner_item_actionbar, android.R.id.text1, arrayOf<String?>(getString(R.string.title_departures), getString(R.string.title_arrivals)))
        spinnerArrayAdapter!!.setDropDownViewResource(R.layout.toolbar_spinner_item_dropdown)
        directionSpinner!!.setAdapter(spinnerArrayAdapter)
        directionSpinner!!.setSelection(if (result!!.param.isDep) 0 else 1)
        directionSpinner!!.setOnItemSelectedListener(DepartureArrivalSpinnerListener(this))
        // After recreation the indicator shows again if an update for this owner tag is still
        // pending in the TaskFragment.
        swipeRefreshLayout!!.setRefreshing(taskFragment.containsTask("TASK_UPDATE_DEPARTURES", this@FdResultFragment.taskTag))
        this.setHasOptionsMenu(true)
    }

    companion object {
        const val DEFAULT_FLAGS: Int = 0
    }
}
