package cz.aldetor.cpsk.activity

import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PatternItem
import com.google.android.gms.maps.model.PolylineOptions
import app.container.ApiCreator
import app.container.ApiDataOutput
import app.container.BaseTaskHost
import app.container.ParcelReader
import cz.aldetor.cpsk.R
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar
import cz.aldetor.cpsk.common.AppSession
import cz.aldetor.cpsk.common.CustomApplication
import cz.aldetor.cpsk.cpp.CppAcAlgClasses
import cz.aldetor.cpsk.cpp.CppDataFileClasses
import cz.aldetor.cpsk.crws.CrwsAutocomplete
import cz.aldetor.cpsk.crws.CrwsConnections
import cz.aldetor.cpsk.crws.CrwsDelay
import cz.aldetor.cpsk.crws.CrwsDepartures
import cz.aldetor.cpsk.crws.CrwsPlaces
import cz.aldetor.cpsk.crws.CrwsTrains
import cz.aldetor.cpsk.crws.TripForMap
import cz.aldetor.cpsk.db.CommonDb
import cz.aldetor.cpsk.dialog.ConnectionReleasedCallback
import cz.aldetor.cpsk.dialog.ConnectionReleasedDialog
import cz.aldetor.cpsk.dialog.LegendDialog
import cz.aldetor.cpsk.fragment.TripDetailFragment
import cz.aldetor.cpsk.lib.base.ApiBase
import cz.aldetor.cpsk.lib.base.Exceptions
import cz.aldetor.cpsk.lib.location.LocPoint
import cz.aldetor.cpsk.lib.task.TaskCommon
import cz.aldetor.cpsk.lib.task.TaskCompletionListener
import cz.aldetor.cpsk.lib.task.TaskResult
import cz.aldetor.cpsk.style.TrainTextFormatter
import cz.aldetor.cpsk.view.SlowerViewPager
import cz.aldetor.cpsk.view.SwipeRefreshLayout
import display.DisplayMode
import cz.aldetor.cpsk.lib.utils.ObjectUtils
import app.log.CommonUtils
import util.LanguageCodeUtil
import app.state.JourneyMapState
import state.TripDetailState
import serialization.LinkHintSerializer
import display.DisplayUtils
import app.ui.AppUtils
import app.ui.TimeFormats
import viewmodel.JourneyViewModel
import java.util.ArrayList
import java.util.Arrays
import java.util.HashMap
import java.util.HashSet
import com.google.common.collect.ImmutableList
import org.joda.time.DateTime
import org.joda.time.Interval

/**
 * The activity is its own map, marker-click, map-click and camera listener, so onMapReady wires it
 * in by passing this. onChoice answers the ConnectionReleasedDialog that onTaskCompleted shows
 * when a journey load fails with one of two specific error ids.
 */
open class JourneyMapActivity : BaseActivityWithActionBar(), OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
    TaskCompletionListener, GoogleMap.OnMapClickListener, GoogleMap.OnCameraChangeListener, ConnectionReleasedCallback {
    /**
     * The connections the pager pages through, with connIdsInd pointing at the one shown. It stays
     * null when the activity was opened without a connection list, and then there is no pager.
     * Each change replaces the whole object, because JourneyMapConnIdsList is immutable.
     */
    @JvmField var connIdsList: JourneyMapConnIdsList? = null
    /**
     * Live positions, each paired with an index into journeyResult.tripsForMap. This is null
     * before the positions task finishes, when that task fails, and after a journey load that had
     * no delay queries.
     */
    @JvmField var tripPositions: ImmutableList<TripWithPos>? = null
    /**
     * Either a TripStopId or a TripPosId, holding indexes rather than a Marker, so the selection
     * survives redrawMap re-creating every marker. Null means nothing is selected, and then the
     * bottom card is hidden and the map padding is zero.
     */
    @JvmField var selectedMarkerId: IMarkerId? = null
    /**
     * Set to the position of the last tapped marker and saved into the ViewModel state.
     */
    @JvmField var myLocation: LocPoint? = null
    /**
     * redrawMap reads this to decide whether the camera can be fitted to the route bounds at once
     * or only on the next global layout of rootContent. onCreate resets it to false.
     */
    @JvmField var layoutReady = false
    lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * The running slide-down animation of the bottom card. updateBottomCard ends it before
     * building a new card, so a hide still in progress cannot leave a freshly shown card pushed
     * off screen.
     */
    @JvmField var positionAnimator: ObjectAnimator? = null
    @JvmField var rootContent: View? = null
    /**
     * A camera move put off while waitingForLayout is set, stored by onMarkerClick and redrawMap
     * instead of being run at once. A later request overwrites an earlier one, and redrawMap sets
     * it to null when it can act without waiting.
     */
    @JvmField var pendingLayoutAction: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Set by updateMapPadding when the map padding has to wait for the bottom card to be laid out.
     * While it is set, camera moves go into pendingLayoutAction so they use the final padding.
     */
    @JvmField var waitingForLayout = false
    lateinit var bottomCard: View
    /**
     * One-shot guard, so the scrim fade in fadeOutScrim starts at most once per activity instance.
     */
    @JvmField var scrimFaded = false
    lateinit var rootTrip1Line1: View
    /**
     * The zoom from the previous camera change. onCameraChange compares it with the new zoom to
     * detect a crossing of the 11.8 visibility threshold.
     */
    @JvmField var currentZoom: Float = 0.0f
    lateinit var vehIconText1: TextView
    @JvmField var journeyPager: SlowerViewPager? = null
    lateinit var vehNameText1: TextView
    @JvmField var btnTrainLocation: View? = null
    @JvmField var backTicket: CommonDb.Ticket? = null
    @JvmField var fromQuery: String? = null
    lateinit var btnClose: View
    @JvmField var toQuery: String? = null
    lateinit var rootTrip1Line2: View
    /**
     * The journey's time in milliseconds. It sets timeRange, decides in onResume whether automatic
     * refresh runs, and becomes the date passed to the trip detail screen.
     */
    @JvmField var timestamp: Long = 0
    @JvmField var trafficEnabled: Boolean = false
    lateinit var circleIcon1: ImageView
    @JvmField var ttInfo: CppDataFileClasses.CppTtInfo? = null
    lateinit var stopText1: TextView
    /**
     * Both refreshHandler and refreshRunnable are created in onResume only for journeys near the
     * current time; onPause removes the runnable's pending callbacks from the handler.
     */
    @JvmField var refreshHandler: Handler? = null
    lateinit var timeText1: TextView
    @JvmField var refreshRunnable: JourneyMapRunnable? = null
    lateinit var delayIndicator1: ImageView
    @JvmField var pagerIndex: Int = 0
    lateinit var rootTrip2Line1: View
    lateinit var vehIconText2: TextView
    @JvmField var viewModel: JourneyViewModel? = null
    lateinit var vehNameText2: TextView
    @JvmField var viewState: JourneyMapState? = null
    @JvmField var btnTrainLocation2: View? = null
    /**
     * The index into tripsForMap of the trip in the card's first row; a null value hides
     * btnTrainLocation. nextTripInd does the same for the second row, which appears only at a
     * transfer stop.
     */
    @JvmField var currentTripInd: Int? = null
    @JvmField var nextTripInd: Int? = null
    lateinit var transferIconText: TextView
    lateinit var transferText: TextView
    lateinit var rootTransfer: View
    lateinit var rootTrip2Line2: View
    lateinit var circleIcon2: ImageView
    lateinit var stopText2: TextView
    lateinit var timeText2: TextView
    lateinit var delayIndicator2: ImageView
    lateinit var rootMyLocation: View
    lateinit var myLocationText: TextView
    @JvmField var hintView: ViewGroup? = null
    lateinit var trafficButton: ImageView
    @JvmField var scrimView: View? = null
    /**
     * True while a TripDetailFragment covers the map. In that mode onCreateOptionsMenu inflates
     * nothing, and the Up button pops the fragment instead of leaving.
     */
    @JvmField var inDetailMode: Boolean = false
    lateinit var activityParam: JourneyMapActivityParam
    lateinit var appSession: AppSession
    @JvmField var googleMap: GoogleMap? = null
    @JvmField var mainToast: Toast? = null
    @JvmField var backToast: Toast? = null
    @JvmField var timeRange: Interval? = null
    @JvmField var journeyResult: CrwsTrains.ICrwsGetJourneyForMapResult? = null
    /**
     * Every marker added by the last redrawMap; onCameraChange walks this set to toggle visibility
     * by zoom.
     */
    @JvmField val markers = HashSet<Marker>()
    /**
     * Maps Marker.id to the selection it stands for. It is cleared and refilled in redrawMap,
     * because clearing the map invalidates the old marker ids.
     */
    @JvmField val markerIdMap = HashMap<String, IMarkerId>()
    @JvmField var isBackTicket: Boolean = false
    /**
     * Display names for the start and destination markers, shown in the bottom card. They are
     * filled when a query is turned into "#loc:" coordinates or a walking path to the stop is
     * drawn; while empty, the card falls back to the generic my-location string.
     */
    @JvmField var fromName: String = ""
    @JvmField var toName: String = ""
    @JvmField var ignorePageChange = true
    /**
     * Created once so that both lines of a trip row share one listener instance, and so both close
     * buttons share closeClickHandler. resumeHandler is registered in onResume and unregistered in
     * onPause.
     */
    @JvmField val backClickHandler = JourneyMapClickListener(this, 2)
    @JvmField val nextClickHandler = JourneyMapClickListener(this, 3)
    @JvmField val closeClickHandler = JourneyMapClickListener2(this, 1)
    @JvmField val resumeHandler = ActivityTask(this, 0)

    companion object {
        @JvmField
        val defaultInd: Int = 0

        // Chooses what to select after a fresh load. It returns the first position core of the
        // first entry in tripPositions when showFirst is set and that entry has any core, and
        // otherwise returns null so the card stays hidden. For example, with positions
        // [TripWithPos(tripInd = 2, two cores)] it returns TripPosId(0, 0): index 0 is the entry
        // in tripPositions, not trip 2.
        @JvmStatic
        fun findInitialMarkerId(showFirst: Boolean, tripPositions: ImmutableList<TripWithPos>?): IMarkerId? {
            if (showFirst && tripPositions != null && tripPositions.size > 0
                && (tripPositions[0] as TripWithPos).pos.info.size > 0
            ) {
                return TripPosId(0, 0)
            }
            return null
        }

        // Every polyline built in redrawMap passes through this check before addPolyline, so a
        // single null point drops the whole line rather than handing a null coordinate to the map.
        @JvmStatic
        fun hasNoNullPoints(polylineOptions: PolylineOptions): Boolean {
            for (point in polylineOptions.points) {
                if (point == null) {
                    return false
                }
            }
            return true
        }

        @JvmStatic
        fun toLatLng(coor: LocPoint): LatLng {
            return LatLng(coor.latitude, coor.longitude)
        }

        // Fills one trip row of the bottom card. The vehicle glyph comes from the trip's type id,
        // and the name has its fixed codes appended; both take the trip colour for the current day
        // or night mode, as does the circle. For a vehicle-position row with empty position text,
        // the delay text takes the stop name's place and the circle is hidden, because the row
        // then describes no stop.
        @JvmStatic
        fun bindTripRow(
            activity: JourneyMapActivity, trip: TripForMap, name: CharSequence, delay: Int, vehIcon: TextView,
            vehName: TextView, circleIcon: ImageView, nameView: TextView, isPosition: Boolean
        ) {
            val textMode = DisplayMode.NONE
            val isDaytime = BaseTaskHost.instance.isDaytime
            val trInfo = trip.trip.info
            vehIcon.text = TrainTextFormatter.htmlToSpanned(
                activity,
                TrainTextFormatter.ttSymbol(CrwsTrains.CrwsTrainInfo.getTrTypeFromTrTypeId(trInfo.id))
            )
            vehIcon.setTextColor(trInfo.getColor(isDaytime))
            vehName.text = TrainTextFormatter.appendFixedCodesColored(
                activity, trip.trip.name, trInfo.fixedCodes, DisplayMode.NONE
            )
            vehName.setTextColor(trInfo.getColor(isDaytime))
            // The drawable is wrapped so that DrawableCompat.setTint also works on platform
            // versions without native drawable tinting.
            val circle: Drawable = DrawableCompat.wrap(activity.resources.getDrawable(R.drawable.icon_circle))
            DrawableCompat.setTint(circle, trInfo.getColor(isDaytime))
            circleIcon.setImageDrawable(circle)
            if (name.length == 0 && isPosition) {
                nameView.text = TrainTextFormatter.htmlToSpanned(
                    activity,
                    TrainTextFormatter.delayText(activity, delay, "", false, true, BaseTaskHost.instance.isDaytime)
                )
                circleIcon.visibility = View.INVISIBLE
                return
            }
            nameView.text = name
            circleIcon.visibility = View.VISIBLE
        }
    }

    /**
     * Receives the ConnectionReleasedDialog answer: yes closes only this activity, and no goes
     * back to the main screen through AppUtils.returnToMain.
     */
    final override fun onChoice(yes: Boolean) {
        if (yes) {
            finish()
            return
        }
        AppUtils.returnToMain(this, this)
    }

    /**
     * Reuses mainToast or backToast by putting the text into their tv_toast_message view.
     * Toast.view can be null (toasts made by makeText have no view on newer Android versions), so
     * the lookup may find nothing. In that case the fallback toast keeps the duration the reused
     * toast was created with: long for backToast and short otherwise.
     */
    fun showToastMessage(toast: Toast?, resId: Int) {
        if (toast == null) return
        val toastView: View? = toast.view
        val textView: TextView? = toastView?.findViewById(R.id.tv_toast_message)
        if (textView != null) {
            textView.setText(resId)
            toast.show()
            return
        }
        // The custom toast layout is missing, so show a new toast instead.
        Toast.makeText(this, resId, if (toast === backToast) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    /**
     * Each train-location button is shown only while its trip has a live position with valid
     * coordinates. Both buttons are optional in the layout, because they are looked up with
     * findViewById.
     */
    fun updateNavButtons() {
        val locationButton = btnTrainLocation
        if (locationButton != null) {
            val tripInd = currentTripInd
            val visible = tripInd != null && findPositionForTrip(tripInd) != null
            locationButton.visibility = if (visible) View.VISIBLE else View.GONE
        }
        val locationButton2 = btnTrainLocation2
        if (locationButton2 != null) {
            val tripInd = nextTripInd
            val visible = tripInd != null && findPositionForTrip(tripInd) != null
            locationButton2.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * The name passed to analytics logAction calls: the TripMapActivity subclass reports itself
     * under a different name.
     */
    final override fun getScreenName(): String {
        if (this is TripMapActivity) {
            return "TrainMap"
        }
        return "ConnectionMap"
    }

    final override fun getHintWidthDp(hintId: Int): Int {
        return -100
    }

    /**
     * The foreground is hidden while a hint is on screen and shown again when the hint goes away.
     */
    final override fun onHintShown(hintId: Int) {
        setForegroundVisible(false)
    }

    final override fun onHintHidden(hintId: Int) {
        setForegroundVisible(true)
    }

    /**
     * A connection's map pages through the neighbouring connections: the pager's first selection
     * only records its position (JourneyPageChangeListener).
     */
    fun initConnectionMode() {
        ignorePageChange = false
    }

    /**
     * Allows stepping only for a connection parameter with a loaded journey and a neighbour inside
     * the current list. With three connections and connIdsInd 2, forward is false and backward is
     * true. allowPrev and allowNext are not consulted here, so this answers only for already
     * loaded connections.
     */
    fun canNavigate(forward: Boolean): Boolean {
        if (journeyResult != null) {
            val list = connIdsList
            if (list != null && activityParam.param is CrwsConnections.CrwsGetConnectionParam
                && (if (forward) list.connIdsInd + 1 < list.connections!!.size else list.connIdsInd > 0)
            ) {
                return true
            }
        }
        return false
    }

    /** Looks up the real station locations when the journey ends are given by name only. */
    fun requestStationSuggestions() {
        // The boarding station of the first trip and the alighting station of the last trip are
        // compared with the queries, after removing the region from each query name. A search
        // starts only for an end whose name differs, and its result is handled in the
        // TASK_GET_SUGG_ONLINE branch of onTaskCompleted.
        val firstTrip = journeyResult!!.tripsForMap[0] as TripForMap
        val name = (firstTrip.trip.route[firstTrip.from] as CrwsTrains.CrwsTrainRouteInfo).station.name
        val lastTrip = journeyResult!!.tripsForMap[journeyResult!!.tripsForMap.size - 1] as TripForMap
        // Clamps the alighting index to the route: a route of 10 stops with to = 12 uses index 9.
        val toInd = if (lastTrip.to <= lastTrip.trip.route.size - 1) lastTrip.to else lastTrip.trip.route.size - 1
        val name1 = (lastTrip.trip.route[toInd] as CrwsTrains.CrwsTrainRouteInfo).station.name
        val from = fromQuery
        if (from != null && CrwsPlaces.CrwsObjectName.getNameWithoutRegion(from) != name) {
            val param = CrwsAutocomplete.CrwsSearchTimetableObjectParam(
                CppAcAlgClasses.CppAcAlgId(appSession.settings.combId).ttId,
                CrwsPlaces.CrwsObjectName.getListId(fromQuery),
                CrwsPlaces.CrwsObjectName.getNameWithCountryAndRegionShortcuts(fromQuery), -1, -1, -1
            )
            val bundle = androidx.constraintlayout.motion.widget.StringHelpers.e("fromTo", "from")
            taskFragment.executeTask("TASK_GET_SUGG_ONLINE", param, bundle, true, null)
        }
        val to = toQuery
        if (to != null && CrwsPlaces.CrwsObjectName.getNameWithoutRegion(to) != name1) {
            val param = CrwsAutocomplete.CrwsSearchTimetableObjectParam(
                CppAcAlgClasses.CppAcAlgId(appSession.settings.combId).ttId,
                CrwsPlaces.CrwsObjectName.getListId(toQuery),
                CrwsPlaces.CrwsObjectName.getNameWithCountryAndRegionShortcuts(toQuery), -1, -1, -1
            )
            val bundle = androidx.constraintlayout.motion.widget.StringHelpers.e("fromTo", "to")
            taskFragment.executeTask("TASK_GET_SUGG_ONLINE", param, bundle, true, null)
        }
    }

    /**
     * Returns the first valid coordinate found among the first cores of the entries for this trip,
     * and null when there is none. Later cores of an entry are not looked at.
     */
    fun findPositionForTrip(tripInd: Int): LocPoint? {
        val positions = tripPositions
        if (positions != null) {
            for (trip in positions) {
                if (trip.tripInd == tripInd && trip.pos.info.size > 0) {
                    val core = trip.pos.info[0] as CrwsDelay.CrwsTrainPositionCore
                    if (core.coor.isValid) {
                        return core.coor
                    }
                }
            }
        }
        return null
    }

    /**
     * Stop markers are hidden below zoom 11.8 and shown again at or above it. The loops run only
     * when the zoom crosses the threshold, so zooming from 11.0 to 11.5 changes nothing. Markers
     * tagged "alwaysVisible" are forced visible after every change, so going from 12 to 11 hides
     * all markers and then restores those.
     */
    final override fun onCameraChange(position: CameraPosition) {
        val oldZoom = currentZoom.toDouble()
        currentZoom = position.zoom
        val newZoom = currentZoom
        // oldZoom is a double widened from a float, and 11.800000190734863 is the exact double
        // value of 11.8f, so both checks use the same threshold as the float comparison on
        // newZoom.
        if (newZoom < 11.8f && oldZoom >= 11.800000190734863) {
            for (marker in markers) {
                marker.isVisible = false
            }
        }
        if (currentZoom >= 11.8f && oldZoom < 11.800000190734863) {
            for (marker in markers) {
                marker.isVisible = true
            }
        }
        for (marker in markers) {
            if (marker.tag != null && marker.tag == "alwaysVisible") {
                marker.isVisible = true
            }
        }
    }

    /**
     * The order matters here: views must be bound before the state restore, because
     * updateBottomCard and the pager setup use them. The map is requested only after the state is
     * in place, because onMapReady draws from it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.journey_map_activity)
        title = resources.getString(R.string.journey_map_title)
        swipeRefresh = requireViewById(R.id.swipe_refresh_layout)
        rootContent = findViewById(R.id.root_content)
        bottomCard = requireViewById(R.id.root_card)
        rootTrip1Line1 = requireViewById(R.id.root_trip1_line1)
        vehIconText1 = requireViewById(R.id.txt_veh_icon1)
        vehNameText1 = requireViewById(R.id.txt_veh_name1)
        btnTrainLocation = findViewById(R.id.btn_train_location)
        btnClose = requireViewById(R.id.btn_close)
        val btnClose2: View = requireViewById(R.id.btn_close2)
        rootTrip1Line2 = requireViewById(R.id.root_trip1_line2)
        circleIcon1 = requireViewById(R.id.icon_circle1)
        stopText1 = requireViewById(R.id.txt_stop1)
        timeText1 = requireViewById(R.id.txt_time1)
        delayIndicator1 = requireViewById(R.id.iv_delay_indicator1)
        rootTrip2Line1 = requireViewById(R.id.root_trip2_line1)
        vehIconText2 = requireViewById(R.id.txt_veh_icon2)
        vehNameText2 = requireViewById(R.id.txt_veh_name2)
        btnTrainLocation2 = findViewById(R.id.btn_train_location2)
        transferIconText = requireViewById(R.id.txt_transfer_icon)
        transferText = requireViewById(R.id.txt_transfer)
        rootTransfer = requireViewById(R.id.root_transfer)
        rootTrip2Line2 = requireViewById(R.id.root_trip2_line2)
        circleIcon2 = requireViewById(R.id.icon_circle2)
        stopText2 = requireViewById(R.id.txt_stop2)
        timeText2 = requireViewById(R.id.txt_time2)
        delayIndicator2 = requireViewById(R.id.iv_delay_indicator2)
        rootMyLocation = requireViewById(R.id.root_my_location)
        myLocationText = requireViewById(R.id.txt_my_location)
        hintView = findViewById(R.id.hint)
        trafficButton = requireViewById(R.id.iv_google_traffic)
        scrimView = findViewById(R.id.v_map_scrim)
        // Insets move the traffic button and the bottom card clear of the system bars.
        BaseActivityWithActionBar.applyBottomMarginInsets(trafficButton)
        applyPaddingInsets(bottomCard)

        rootTrip1Line1.setOnClickListener(backClickHandler)
        rootTrip1Line2.setOnClickListener(backClickHandler)
        rootTrip2Line1.setOnClickListener(nextClickHandler)
        rootTrip2Line2.setOnClickListener(nextClickHandler)
        btnTrainLocation?.setOnClickListener(JourneyMapClickListener(this, 0))
        btnTrainLocation2?.setOnClickListener(JourneyMapClickListener(this, 1))

        // SavedStateViewModelFactory is given the intent extras as default arguments, so on first
        // launch the ViewModel state can come from the intent and after recreation from the saved
        // state.
        val factory = SavedStateViewModelFactory(application, this, intent.extras)
        viewModel = ViewModelProvider(this, factory).get(JourneyViewModel::class.java)
        appSession = BaseTaskHost.instance
        // The two toasts are created once here and then reused by showToastMessage.
        mainToast = Toast.makeText(this, "", Toast.LENGTH_SHORT)
        backToast = Toast.makeText(this, "", Toast.LENGTH_LONG)

        val actionToolbar: Toolbar = actionBar
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        actionToolbar.setNavigationContentDescription(R.string.main_activity_navigate_up)
        // The swipe gesture is switched off; the layout is used only as a progress indicator
        // through isRefreshing.
        swipeRefresh.isEnabled = false
        pendingLayoutAction = null
        waitingForLayout = false
        layoutReady = false
        DisplayUtils.addOnGlobalLayoutListener(rootContent, JourneyMapLayoutListener(this, 2))
        btnClose.setOnClickListener(closeClickHandler)
        btnClose2.setOnClickListener(closeClickHandler)

        // Without a restored state there is nothing to show, so the activity finishes before any
        // field that needs the state is read.
        val state = viewModel!!.state as JourneyMapState?
        viewState = state
        if (state == null) {
            CommonUtils.logWarning("JourneyMapActivity", "Could not restore state. ViewModel returned null.")
            finish()
            return
        }
        activityParam = state.activityParam
        isBackTicket = state.isBackTicket
        backTicket = state.backTicket
        fromQuery = state.fromQuery
        toQuery = state.toQuery
        timestamp = state.timestamp
        // The window runs from the start of the journey's day, in the default time zone, to the
        // start of the next day. For example, a timestamp at 14:30 gives 00:00 of that day to
        // 00:00 of the following day.
        val dayStart = DateTime(timestamp).withTimeAtStartOfDay()
        timeRange = Interval(dayStart, dayStart.plusDays(1))
        // activityParam is declared non-null, but the state can still hand a null through a
        // platform type, hence the check with the warning suppressed.
        @Suppress("SENSELESS_COMPARISON")
        if (activityParam == null) {
            CommonUtils.logWarning("JourneyMapActivity", "Could not restore activityParam. activityParam is null.")
            finish()
            return
        }
        // ttInfo stays null unless a data file is loaded and the parameter has a combId.
        // openTripDetail reads one of its flag bits.
        val dataFile = appSession.cppManager.dataFile
        ttInfo = if (dataFile != null && activityParam.param.combId != null)
            dataFile.getTtInfo(activityParam.param.combId)
        else null

        if (activityParam.param is CrwsConnections.CrwsGetConnectionParam) {
            initConnectionMode()
        }

        journeyResult = state.journeyResult
        // A list saved in the state wins over the one in the launch parameter, so the paging
        // position survives recreation.
        var connIds = state.connIdsList
        if (connIds == null) {
            connIds = activityParam.optConnIdsList
        }
        connIdsList = connIds
        tripPositions = state.tripPositions
        selectedMarkerId = state.selectedMarkerId
        myLocation = state.myLocation
        trafficEnabled = state.trafficEnabled

        // Setup pager
        if (connIds != null) {
            // The pager shows the same index as connIdsInd, and pagerIndex records it for the page
            // change listener.
            val pager = requireViewById<SlowerViewPager>(R.id.viewpager)
            journeyPager = pager
            pager.visibility = View.VISIBLE
            pager.adapter = JourneyMapPagerAdapter(this, this)
            pagerIndex = connIds.connIdsInd
            pager.currentItem = pagerIndex
            pager.addOnPageChangeListener(JourneyPageChangeListener(this))
            // The first page is selected above, before the listener: the user's next selection
            // loads its connection.
            ignorePageChange = true
        }

        // Setup map fragment
        val mapFragment: SupportMapFragment = SupportMapFragment.newInstance()
        // A new map fragment replaces any previous one on every onCreate, and getMapAsync leads to
        // onMapReady once the map can be used.
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.map, mapFragment)
        fragmentTransaction.commit()
        mapFragment.getMapAsync(this)

        // Called before the map exists to set up the card for the restored selection without
        // animation. With no selection it is hidden at once.
        updateBottomCard(false)
        // The journey is fetched only when none is held and the task fragment is not already
        // running that task, because the fragment may have survived recreation. A pending
        // positions task is cancelled because its result would belong to an older journey.
        // AUTOMATIC_REFRESH false makes the result refit the camera.
        if (journeyResult == null && !taskFragment.containsTask("TASK_GET_JOURNEY", null)) {
            taskFragment.cancelTask("TASK_GET_TRIP_POSITIONS", null)
            swipeRefresh.isRefreshing = true
            val bundle = Bundle()
            bundle.putBoolean("AUTOMATIC_REFRESH", false)
            taskFragment.executeTask("TASK_GET_JOURNEY", activityParam.param, bundle, true, null)
        } else if (journeyResult != null) {
            requestStationSuggestions()
        }
        trafficButton.setOnClickListener(JourneyMapClickListener2(this, 0))
    }

    /**
     * The menu is empty in detail mode. Prev and next follow canNavigate, and the legend item
     * appears only when the first connection has legends.
     */
    final override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        if (!inDetailMode) {
            if (journeyResult != null) {
                menuInflater.inflate(R.menu.journey_map_activity_menu, menu)
                menu.findItem(R.id.prev).isVisible = canNavigate(false)
                menu.findItem(R.id.next).isVisible = canNavigate(true)
            }
            val result = journeyResult
            if (result != null && result.firstConnLegends.size > 0) {
                menu.findItem(R.id.legend).isVisible = true
            }
        }
        return true
    }

    /**
     * A tap on empty map clears the selection; the redraw drops the highlighted label colour
     * without refitting the camera, and the card slides away.
     */
    final override fun onMapClick(latLng: LatLng) {
        if (selectedMarkerId != null) {
            selectedMarkerId = null
            redrawMap(false, false)
            updateBottomCard(true)
        }
    }

    /**
     * The camera starts from a fixed wide view until redrawMap(true, …) fits it to the route.
     * Padding is set first so that fit already accounts for the bottom card. setMyLocationEnabled
     * throws SecurityException without location permission; that is only logged, and the map works
     * without the blue dot.
     */
    final override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(54.0, 15.0), 4.0f))
        if (!appSession.isDaytime) {
            LanguageCodeUtil.applyNightMapStyle(googleMap, this)
        }
        googleMap.setOnMarkerClickListener(this)
        googleMap.setOnMapClickListener(this)
        googleMap.setOnCameraChangeListener(this)
        googleMap.uiSettings.setMyLocationButtonEnabled(false)
        googleMap.uiSettings.setMapToolbarEnabled(false)
        googleMap.uiSettings.setRotateGesturesEnabled(false)
        try {
            googleMap.setMyLocationEnabled(true)
        } catch (e: SecurityException) {
            CommonUtils.logException("JourneyMapActivity", "onMapReady: location can not be displayed", e)
        }
        updateMapPadding(false)
        redrawMap(true, false)
        // A false result from showHint does not mean no hint is on screen: if hintView is already
        // visible, the foreground still stays hidden.
        if (!showHint(16, resources.getString(R.string.journey_map_next_prev_journey), false, false, false, false)) {
            val hint = hintView
            if (hint == null || hint.visibility != View.VISIBLE) {
                setForegroundVisible(true)
            } else {
                setForegroundVisible(false)
            }
        } else {
            setForegroundVisible(false)
        }
        trafficButton.setImageResource(if (trafficEnabled) R.drawable.ic_traffic_lights_active else R.drawable.ic_traffic_lights)
        googleMap.isTrafficEnabled = trafficEnabled
    }

    /**
     * The tap is always consumed by returning true, which suppresses the map's default marker
     * behaviour. A marker missing from markerIdMap only updates myLocation. Reselecting an equal
     * id skips the card update and redraw but still recentres the camera over 500 ms, or stores
     * the move in pendingLayoutAction while the padding waits for layout.
     */
    final override fun onMarkerClick(marker: Marker): Boolean {
        val markerId: IMarkerId? = markerIdMap[marker.id]
        myLocation = LocPoint(marker.position)
        if (markerId != null) {
            if (!ObjectUtils.isEqual(selectedMarkerId, markerId)) {
                selectedMarkerId = markerId
                updateBottomCard(true)
                redrawMap(false, false)
            }
            val map = googleMap
            if (map != null) {
                if (!waitingForLayout) {
                    map.animateCamera(CameraUpdateFactory.newLatLng(marker.position), 500, null)
                    return true
                }
                pendingLayoutAction = JourneyMapCameraListener(this, marker.position)
            }
        }
        return true
    }

    /**
     * Up in detail mode pops the TripDetailFragment that openTripDetail put on the back stack and
     * shows the map content again. In detail mode every other item goes to the base class.
     */
    final override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home && inDetailMode) {
            supportFragmentManager.popBackStack()
            val content = rootContent
            if (content != null) {
                content.visibility = View.VISIBLE
            }
            inDetailMode = false
            title = resources.getString(R.string.journey_map_title)
            supportInvalidateOptionsMenu()
            return true
        }
        if (inDetailMode) return super.onOptionsItemSelected(item)
        when (item.itemId) {
            R.id.legend -> {
                val result = journeyResult
                if (result != null && result.firstConnLegends.size > 0) {
                    LegendDialog.newInstance(LegendDialog.LegendDialogParam(journeyResult!!.firstConnLegends, null))
                        .show(supportFragmentManager, "cz.aldetor.cpsk.dialog.LegendDialog")
                    appSession.analyticsTracker.logAction(getScreenName(), getScreenName(), "OnTap:Action", "Legend")
                }
            }

            R.id.next -> {
                // The hint view receives a click before paging. The pager then moves one page with
                // animation, and only when canNavigate allows it; otherwise the item is consumed
                // with no effect.
                hintView!!.performClick()
                if (canNavigate(true)) {
                    appSession.analyticsTracker.logAction(getScreenName(), getScreenName(), "OnTap:Next", "Next")
                    val pager: ViewPager = journeyPager!!
                    pager.setCurrentItem(pager.currentItem + 1, true)
                    return true
                }
            }

            R.id.prev -> {
                hintView!!.performClick()
                if (canNavigate(false)) {
                    appSession.analyticsTracker.logAction(getScreenName(), getScreenName(), "OnTap:Previous", "Previous")
                    val pager: ViewPager = journeyPager!!
                    pager.setCurrentItem(pager.currentItem - 1, true)
                    return true
                }
            }

            R.id.update -> {
                // A manual update, so AUTOMATIC_REFRESH is false: the camera is refitted and the
                // selection is recomputed.
                reloadJourney(false)
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Stops periodic refresh and task callbacks before saving, so nothing changes the fields after
     * the state is written.
     */
    final override fun onPause() {
        super.onPause()
        val handler = refreshHandler
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable!!)
        }
        resumeHandler.unregister(this)
        saveViewState()
    }

    final override fun onResume() {
        super.onResume()
        val now = DateTime()
        // Automatic refresh only runs for journeys within a day of now.
        if (DateTime(timestamp).isAfter(now.minusDays(1)) && DateTime(timestamp).isBefore(now.plusDays(1))) {
            // The runnable runs at once, so an automatic cycle starts on every resume. A timestamp
            // 20 hours ago qualifies and one 30 hours ago does not.
            refreshHandler = Handler()
            val runnable = JourneyMapRunnable(this, 1)
            refreshRunnable = runnable
            runnable.run()
        }
        resumeHandler.register(this, true)
    }

    final override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveViewState()
    }

    /**
     * Handles four task names. Each branch first switches off the refresh spinner, because each of
     * those tasks switched it on when it started.
     */
    final override fun onTaskCompleted(taskName: String, taskResult: TaskResult, additionalInfo: Bundle?) {
        if (taskName == "TASK_GET_JOURNEY") {
            swipeRefresh.isRefreshing = false
            // A nonzero BUNDLE_JOURNEY_TYPE marks the result as a neighbouring connection: 1 moves
            // connIdsInd forward by one, and any other nonzero value moves it back. For example,
            // index 3 with -1 becomes 2.
            val journeyOffset = additionalInfo?.getInt("BUNDLE_JOURNEY_TYPE", 0) ?: 0
            if (taskResult.isValidResult) {
                val result = taskResult as CrwsTrains.ICrwsGetJourneyForMapResult
                val list = connIdsList
                if (list != null && journeyOffset != 0) {
                    connIdsList = list.cloneWithConnIdsInd(list.connIdsInd + if (journeyOffset == 1) 1 else -1)
                    supportInvalidateOptionsMenu()
                }
                // The freshly loaded connection replaces the list entry with the same id, so the
                // pager and trip detail see current data. The list is rebuilt with the same index
                // and flags even when no entry matches.
                if (connIdsList != null && result.connection != null) {
                    var connections = connIdsList!!.connections
                    val newConn = result.connection
                    if (connections != null && newConn != null) {
                        var replaceInd = 0
                        while (true) {
                            if (replaceInd >= connections.size) {
                                replaceInd = -1
                                break
                            }
                            if ((connections[replaceInd] as CrwsConnections.CrwsConnectionInfo).id == newConn.id) {
                                break
                            }
                            replaceInd++
                        }
                        if (replaceInd != -1) {
                            // Update existing item in connIdsList.
                            val copy = ArrayList<CrwsConnections.CrwsConnectionInfo>(connections)
                            copy[replaceInd] = newConn
                            connections = ImmutableList.copyOf(copy)
                        }
                    }
                    val old = connIdsList!!
                    connIdsList = JourneyMapConnIdsList(connections, old.connIdsInd, old.allowPrev, old.allowNext)
                }

                // A single-train result is checked only over the boarded part, from trip.from to
                // trip.to.
                val canShowOnMap: Boolean
                if (result is CrwsConnections.CrwsGetConnectionTrainResult) {
                    val trip = result.tripsForMap[0] as TripForMap
                    canShowOnMap = result.canShowOnMap(trip.from, trip.to)
                } else {
                    canShowOnMap = result.canShowOnMap()
                }
                // The train map cannot fall back to an empty map, so it shows a message and
                // nothing else is updated.
                if (this is TripMapActivity && !canShowOnMap) {
                    dialogsFragment.showMessage(
                        getString(R.string.trip_map_cant_show_trip), CustomApplication.textPrimaryColor,
                        CustomApplication.dialogButtonColor, CustomApplication.dialogBackgroundColor,
                        CustomApplication.secondaryColor
                    )
                } else {
                    val tripsForMap = result.tripsForMap
                    // One delay query per trip that has one, with positionTripInds recording which
                    // trip each query belongs to, since the batch results come back in query
                    // order. For trips 0–2 where only 0 and 2 have queries, tripInds is [0, 2],
                    // and result 1 belongs to trip 2.
                    val positionQueries = ArrayList<CrwsDelay.CrwsDelayQueryParam>()
                    val positionTripInds = ArrayList<Int>()
                    val combId: String? = (result.param as CrwsTrains.ICrwsGetJourneyForMapParam).combId
                    for (i in 0 until tripsForMap.size) {
                        val tripForMap = tripsForMap[i] as TripForMap
                        if (!TextUtils.isEmpty(tripForMap.delayQuery)) {
                            positionQueries.add(CrwsDelay.CrwsDelayQueryParam(combId, tripForMap.delayQuery))
                            positionTripInds.add(i)
                        }
                    }
                    if (!positionQueries.isEmpty()) {
                        // The journey is not installed yet: it travels in the bundle and is
                        // applied in the positions branch, so route and vehicles appear together.
                        // The journey task is always started with a bundle here, hence
                        // additionalInfo!!.
                        val newAdditionalInfo = Bundle()
                        newAdditionalInfo.putParcelable("journeyResult", result)
                        newAdditionalInfo.putIntegerArrayList("tripInds", positionTripInds)
                        newAdditionalInfo.putInt("BUNDLE_JOURNEY_TYPE", journeyOffset)
                        newAdditionalInfo.putBoolean("AUTOMATIC_REFRESH", additionalInfo!!.getBoolean("AUTOMATIC_REFRESH"))
                        val batchTaskParam = TaskCommon.BatchTaskParam(ImmutableList.copyOf(positionQueries))
                        swipeRefresh.isRefreshing = true
                        taskFragment.executeTask("TASK_GET_TRIP_POSITIONS", batchTaskParam, newAdditionalInfo, true, null)
                    } else {
                        // With no positions to wait for, the result is applied now. An automatic
                        // refresh keeps the user's selection; otherwise findInitialMarkerId with
                        // null positions returns null, so a manual load clears it.
                        val autoRefresh = additionalInfo!!.getBoolean("AUTOMATIC_REFRESH")
                        val oldSelectedMarkerId = selectedMarkerId
                        tripPositions = null
                        if (autoRefresh && oldSelectedMarkerId != null) {
                            selectedMarkerId = oldSelectedMarkerId
                        } else {
                            selectedMarkerId = findInitialMarkerId(activityParam.showFirstTripPos, null)
                        }
                        journeyResult = result
                        updateBottomCard(true)
                        updateNavButtons()
                        // Only a manual load refits the camera, so periodic refreshes leave the
                        // user's view where it is.
                        redrawMap(!additionalInfo.getBoolean("AUTOMATIC_REFRESH"), true)
                        supportInvalidateOptionsMenu()
                        if (!journeyResult!!.canShowOnMap()) {
                            showToastMessage(mainToast, R.string.journey_map_cant_show_journey)
                        }
                    }
                }
                // This runs whenever some journey is held, which can still be the previous one
                // while the positions for the new one load.
                if (journeyResult != null) {
                    requestStationSuggestions()
                    return
                }
            } else {
                // For these two error ids the connection can no longer be loaded, so a
                // ConnectionReleasedDialog asks what to do. commitAllowingStateLoss avoids an
                // exception when the result arrives after the state was saved.
                if (taskResult.error.id == 22 || taskResult.error.id == 1003) {
                    swipeRefresh.isRefreshing = false
                    val dialog = ConnectionReleasedDialog()
                    val transaction = supportFragmentManager.beginTransaction()
                    transaction.add(dialog, ConnectionReleasedDialog.TAG)
                    transaction.commitAllowingStateLoss()
                    return
                }
                // When the first load fails there is nothing to show, so a full error dialog
                // appears. Later failures only toast and keep the old map.
                if (journeyResult == null) {
                    dialogsFragment.showTaskError(
                        appSession, taskResult, true, CustomApplication.textPrimaryColor,
                        CustomApplication.dialogButtonColor, CustomApplication.dialogBackgroundColor,
                        CustomApplication.secondaryColor
                    )
                    return
                }
                showTextToast(taskResult.error.getMsg(appSession), Toast.LENGTH_SHORT)
                val list = connIdsList
                // A failed neighbour load disables that direction: offset -1 clears allowPrev and
                // offset 1 clears allowNext.
                if (list != null && journeyOffset != 0) {
                    connIdsList = list.cloneWithAllowPrevNext(
                        journeyOffset != -1 && list.allowPrev,
                        journeyOffset != 1 && list.allowNext
                    )
                    supportInvalidateOptionsMenu()
                    return
                }
            }
        } else if (taskName == "TASK_GET_CONNECTIONS_PAGE") {
            swipeRefresh.isRefreshing = false
            val pageResult = taskResult as CrwsConnections.CrwsGetConnectionsPageResult
            // Mode 1 is treated as a page of earlier connections and any other mode as later ones.
            val isPrev = (pageResult.param as CrwsConnections.CrwsGetConnectionsPageParam).mode == 1
            val error: Boolean
            if (taskResult.isValidResult) {
                // For a back ticket, a page with no connection usable with the outbound connection
                // counts as an error, even if it has other connections.
                if (isBackTicket && pageResult.info.getConnectionsForBackTicket(backTicket!!.outboundConnection).isEmpty()) {
                    if (isPrev) showToastMessage(backToast, R.string.fj_result_back_ticket_no_prev_journeys)
                    error = true
                } else if (!pageResult.info.connections.isEmpty()) {
                    // Add the loaded connections before or after the current ones.
                    val builder = ImmutableList.builder<CrwsConnections.CrwsConnectionInfo>()
                    // Earlier pages are put before the current list and later pages after it. For
                    // example, 5 connections at index 2 plus a previous page of 3 give 8
                    // connections with connIdsInd 5.
                    if (!isPrev) builder.addAll(connIdsList!!.connections!!)
                    for (connection in pageResult.info.connections) {
                        builder.add(connection as CrwsConnections.CrwsConnectionInfo)
                    }
                    if (isPrev) builder.addAll(connIdsList!!.connections!!)
                    val newConnections = builder.build()
                    val list = connIdsList!!
                    val newConnIdsInd: Int
                    if (isPrev) {
                        newConnIdsInd = pageResult.info.connections.size + list.connIdsInd
                    } else {
                        newConnIdsInd = list.connIdsInd
                    }
                    val allowPrev = if (isPrev) pageResult.info.allowPrev else connIdsList!!.allowPrev
                    val allowNext = if (!isPrev) pageResult.info.allowNext else connIdsList!!.allowNext
                    connIdsList = JourneyMapConnIdsList(newConnections, newConnIdsInd, allowPrev, allowNext)
                    journeyPager!!.adapter!!.notifyDataSetChanged()
                    // Inserting pages before the current one shifts its position, so the pager
                    // jumps by the page size without animation and the same connection stays on
                    // screen.
                    if (isPrev) {
                        // Keep the current page visible after inserting pages before it.
                        pagerIndex = pageResult.info.connections.size + pagerIndex + 1
                        ignorePageChange = false
                        val pager: ViewPager = journeyPager!!
                        val currentItem = pager.currentItem
                        pager.setCurrentItem(pageResult.info.connections.size + currentItem, false)
                    }
                    error = false
                } else {
                    Toast.makeText(
                        this,
                        if (isPrev) R.string.fj_result_no_prev_journeys else R.string.fj_result_no_next_journeys,
                        Toast.LENGTH_SHORT
                    ).show()
                    error = true
                }
            } else {
                pageResult.error.showToast(appSession)
                // Connection errors keep both directions enabled so the user can retry; other
                // failures disable the direction that was asked for.
                error = !pageResult.isConnectionError
            }
            // Prev failures clear allowPrev and next failures clear allowNext, keeping the other
            // flag.
            if (error) {
                val list = connIdsList!!
                connIdsList = list.cloneWithAllowPrevNext(!isPrev && list.allowPrev, isPrev && list.allowNext)
                supportInvalidateOptionsMenu()
                return
            }
        } else if (taskName == "TASK_GET_TRIP_POSITIONS") {
            swipeRefresh.isRefreshing = false
            if (taskResult.isValidResult) {
                // Only valid results are kept; tripInds maps each batch result index back to its
                // trip, so failed queries leave gaps without shifting the others. A failed batch
                // sets positions to null, but the journey from the bundle is still shown.
                val positionsResult = taskResult as TaskCommon.BatchTaskResult
                val validPositions = ImmutableList.builder<TripWithPos>()
                val tripInds = additionalInfo!!.getIntegerArrayList("tripInds")
                for (i in 0 until positionsResult.results.size) {
                    val delayResult = positionsResult.results[i] as CrwsDelay.CrwsDelayQueryResult
                    if (delayResult.isValidResult) {
                        val tripInd: Int = tripInds!![i]
                        val info = delayResult.info
                        validPositions.add(TripWithPos(tripInd, info))
                    }
                }
                tripPositions = validPositions.build()
            } else {
                tripPositions = null
            }
            val autoRefresh = additionalInfo!!.getBoolean("AUTOMATIC_REFRESH")
            val oldSelectedMarkerId = selectedMarkerId
            val newJourneyResult =
                additionalInfo.getParcelable<Parcelable>("journeyResult") as CrwsTrains.ICrwsGetJourneyForMapResult?
            if (autoRefresh && oldSelectedMarkerId != null) {
                selectedMarkerId = oldSelectedMarkerId
            } else {
                // After a manual load this may select the first vehicle position when the
                // parameter asks for that.
                selectedMarkerId = findInitialMarkerId(activityParam.showFirstTripPos, tripPositions)
            }
            // The journey carried in the bundle replaces the held one here, so route and vehicles
            // are updated together.
            journeyResult = newJourneyResult
            if (newJourneyResult != null) {
                requestStationSuggestions()
            }
            updateBottomCard(true)
            updateNavButtons()
            redrawMap(!additionalInfo.getBoolean("AUTOMATIC_REFRESH"), true)
            supportInvalidateOptionsMenu()
            if (!journeyResult!!.canShowOnMap()) {
                showToastMessage(mainToast, R.string.journey_map_cant_show_journey)
                return
            }
        } else if (taskName == "TASK_GET_SUGG_ONLINE") {
            if (taskResult.isValidResult) {
                // The item whose name equals the query for the side named by "fromTo" is chosen,
                // the last match winning; without a match the first item is used.
                val searchResult = taskResult as CrwsAutocomplete.CrwsSearchTimetableObjectResult
                var selectedItem: CrwsPlaces.CrwsTimetableObjectInfo? = null
                for (item in searchResult.items) {
                    val candidate = item as CrwsPlaces.CrwsTimetableObjectInfo
                    if (if (additionalInfo!!.getString("fromTo") == "from") candidate.item.name == fromQuery
                        else additionalInfo.getString("fromTo") == "to" && candidate.item.name == toQuery
                    ) {
                        selectedItem = candidate
                    }
                }
                if (selectedItem == null && searchResult.items.size > 0) {
                    selectedItem = searchResult.items[0] as CrwsPlaces.CrwsTimetableObjectInfo
                }
                var place: CrwsPlaces.CrwsTimetableObjectInfo? = null
                // Items without valid coordinates cannot be placed on the map.
                if (selectedItem == null || selectedItem.hasValidTimetableCoor() || selectedItem.item.hasValidCoor()) {
                    place = selectedItem
                }
                if (place != null) {
                    val coorX: Double
                    // Timetable coordinates are preferred unless they are 0 or NaN, and in that
                    // case the item's own coordinates are used.
                    if (place.coorX != 0.0 && !java.lang.Double.isNaN(place.coorX)) {
                        coorX = place.coorX
                    } else {
                        coorX = place.item.coorX
                    }
                    val coorY: Double
                    if (place.coorY != 0.0 && !java.lang.Double.isNaN(place.coorY)) {
                        coorY = place.coorY
                    } else {
                        coorY = place.item.coorY
                    }
                    // The query becomes "#loc: x y" with six decimals (14.4212345678 becomes
                    // 14.421235), which redrawMap parses by splitting on whitespace. The first
                    // number is coorX and the second coorY, and redrawMap passes them to LocPoint
                    // in that order. The original name is kept for display in fromName or toName.
                    if (additionalInfo!!.getString("fromTo") == "from") {
                        fromName = CrwsPlaces.CrwsObjectName.getNameWithoutRegion(fromQuery)
                        fromQuery = "#loc: " + Math.round(coorX * 1E06) / 1E06 + " " + Math.round(coorY * 1E06) / 1E06
                    } else if (additionalInfo.getString("fromTo") == "to") {
                        toName = CrwsPlaces.CrwsObjectName.getNameWithoutRegion(toQuery)
                        toQuery = "#loc: " + Math.round(coorX * 1E06) / 1E06 + " " + Math.round(coorY * 1E06) / 1E06
                    }
                    updateBottomCard(true)
                    redrawMap(true, true)
                }
            } else {
                showTextToast(taskResult.error.getMsg(appSession), Toast.LENGTH_SHORT)
            }
            swipeRefresh.isRefreshing = false
        }
    }

    /**
     * Counts whole minutes from now, truncated to the minute, until the given time. Differences
     * from 0 to 29 minutes use the relative format and everything else is absolute. For example,
     * at 10:00 a time of 10:29 is relative and 10:30 is absolute. Division truncates toward zero,
     * so 59 seconds in the past still counts as minute 0.
     */
    fun formatTimeText(realtime: Boolean, time: DateTime): String {
        val currentTime = DateTime().withSecondOfMinute(0).withMillisOfSecond(0)
        val diffInMillis: Long
        if (currentTime === time) {
            diffInMillis = 0L
        } else {
            val millisProvider = org.joda.time.DateTimeUtils.SYSTEM_MILLIS_PROVIDER
            val currentMillis = currentTime.millis
            // Joda's FieldUtils.safeSubtract throws ArithmeticException instead of wrapping on
            // long overflow.
            diffInMillis = org.joda.time.field.FieldUtils.safeSubtract(time.millis, currentMillis)
        }
        val diffInMin = diffInMillis / 60000L
        if (diffInMin >= 0L && diffInMin < 30L) {
            return TimeFormats.formatRelativeTime(this, time, realtime, null, false, false, true)
        }
        return TimeFormats.formatTime(time, realtime, false)
    }

    /**
     * Search tripPositions for given trip index and return its delay or Integer.MIN_VALUE when not found.
     */
    fun parseDelayForTrip(tripInd: Int): Int {
        // Only the first entry for the trip that has a core is used. If its delay does not parse,
        // the method returns MIN_VALUE without trying later entries. The value is treated as
        // minutes by every caller through plusMinutes.
        val positions = tripPositions
        if (positions != null) {
            for (trip in positions) {
                if (trip.tripInd == tripInd && !trip.pos.info.isEmpty()) {
                    try {
                        return Integer.parseInt((trip.pos.info[0] as CrwsDelay.CrwsTrainPositionCore).delay)
                    } catch (e: NumberFormatException) {
                        return Int.MIN_VALUE
                    }
                }
            }
        }
        return Int.MIN_VALUE
    }

    /** Hide scrim (overlay over the MapView) if currently visible. */
    fun fadeOutScrim() {
        // The flag is set even when the scrim is not visible, so later calls skip. redrawMap calls
        // this when a held journey cannot be drawn.
        if (!scrimFaded) {
            scrimFaded = true
            val scrim = scrimView
            if (scrim != null && scrim.visibility == View.VISIBLE) {
                scrim.animate().alpha(0.0f).setDuration(100L).withEndAction(JourneyMapRunnable(this, 0)).start()
            }
        }
    }

    fun openTripDetail(journeyIndex: Int?) {
        // Works only for a connection parameter. The connection comes from the pager's current
        // page, or from connIdsInd without a pager, and falls back to journeyResult.connection
        // when the index is outside the list.
        if (journeyResult != null && activityParam.param is CrwsConnections.CrwsGetConnectionParam && journeyIndex != null) {
            val connection: CrwsConnections.CrwsConnectionInfo? = run {
                val list = connIdsList
                if (list != null && list.connections != null) {
                    var connInd = list.connIdsInd
                    val pager: ViewPager? = journeyPager
                    if (pager != null) {
                        connInd = pager.currentItem
                    }
                    if (connInd >= 0 && connInd < connIdsList!!.connections!!.size) {
                        return@run connIdsList!!.connections!![connInd] as CrwsConnections.CrwsConnectionInfo
                    }
                }
                val result = journeyResult
                if (result != null) result.connection else null
            }
            if (connection != null && journeyIndex < connection.trains.size) {
                val connParam = activityParam.param as CrwsConnections.CrwsGetConnectionParam
                val ttInfo = this.ttInfo
                val trip = connection.trains[journeyIndex] as CrwsConnections.CrwsConnectionTrainInfo
                // A train with selectedTrainIndex 0 is loaded through the connection handle. Any
                // other train is loaded from its boarding station, departure time, aux description
                // and number of stops ridden (to − from). One bit of ttInfo.flags is passed to
                // both as the last boolean.
                val param: CrwsTrains.ICrwsGetTripDetailParam = if (trip.selectedTrainIndex == 0)
                    CrwsConnections.CrwsGetConnectionTrainParam(
                        connParam.combId, connParam.handle, connection.id, journeyIndex,
                        (connection.trains[journeyIndex] as CrwsConnections.CrwsConnectionTrainInfo).delayQuery, false,
                        ttInfo != null && (ttInfo.flags and 0x100) != 0
                    )
                else
                    CrwsDepartures.CrwsMapTrainDataAuxDescParam(
                        connParam.combId,
                        (trip.trainData.route[trip.from] as CrwsTrains.CrwsTrainRouteInfo).station.station,
                        trip.dateTime1, false,
                        (connection.trains[journeyIndex] as CrwsConnections.CrwsConnectionTrainInfo).delayQuery, false,
                        ttInfo != null && (ttInfo.flags and 0x100) != 0,
                        trip.currentTrain.trainData.auxDesc, trip.to - trip.from
                    )
                val dateTime = DateTime(timestamp)
                val auxDesc = trip.currentTrain.trainData.auxDesc
                // The map content is hidden and the fragment is added on top of the base content
                // frame with a back stack entry, which the Up handling in onOptionsItemSelected
                // later pops. The state reaches the fragment as a serialized id in its arguments.
                rootContent!!.visibility = View.GONE
                inDetailMode = true
                title = resources.getString(R.string.trip_detail_title)
                supportInvalidateOptionsMenu()
                val transaction = supportFragmentManager.beginTransaction()
                val stateId = LinkHintSerializer.serialize(TripDetailState(param, trip, dateTime, auxDesc))
                val fragment: Fragment = TripDetailFragment()
                val arguments = Bundle()
                arguments.putString("state_id", stateId)
                arguments.putBoolean("ARG_RETURN_TO_MAP", false)
                arguments.putString("ARG_MAP_STATE_ID", null)
                fragment.arguments = arguments
                transaction.add(R.id.base_activity_content_frame, fragment, TripDetailFragment::class.java.name)
                transaction.addToBackStack(null)
                transaction.commit()
            }
        }
    }

    /**
     * Must be called on UI thread.
     *
     * @param animate Whether to animate the bottom card shown/hidden based on whether marker is selected (true -> selected, false -> not selected)
     */
    fun updateBottomCard(animate: Boolean) {
        val animator = positionAnimator
        var nextInd: Int? = null
        // Ending the animator applies its final frame at once, so the translation reset below is
        // not overwritten by a hide still in progress.
        if (animator != null) {
            animator.end()
            positionAnimator = null
        }
        val isDaytime = appSession.isDaytime
        val markerId = selectedMarkerId
        if (markerId != null && journeyResult != null) {
            if (markerId.getType() == TripStopId.TYPE) {
                val tripStopInd = (selectedMarkerId as TripStopId).tripStopInd
                // The start and destination markers show only a place name. Their circle is tinted
                // with the first trip's colour for the start and the last trip's colour for the
                // destination.
                if (tripStopInd == TripStopId.TRIP_STOP_MY_LOCATION || tripStopInd == TripStopId.TRIP_STOP_MY_TO_LOCATION) {
                    currentTripInd = null
                    nextTripInd = null
                    btnTrainLocation?.visibility = View.GONE
                    btnTrainLocation2?.visibility = View.GONE
                    if ((selectedMarkerId as TripStopId).tripStopInd == TripStopId.TRIP_STOP_MY_LOCATION && fromName.length > 0) {
                        myLocationText.text = fromName
                    } else if ((selectedMarkerId as TripStopId).tripStopInd == TripStopId.TRIP_STOP_MY_TO_LOCATION && toName.length > 0) {
                        myLocationText.text = toName
                    } else {
                        myLocationText.text = resources.getString(R.string.journey_map_my_location)
                    }
                    btnClose.visibility = View.GONE
                    rootTrip1Line1.visibility = View.GONE
                    rootTrip1Line2.visibility = View.GONE
                    rootTransfer.visibility = View.GONE
                    rootTrip2Line1.visibility = View.GONE
                    rootTrip2Line2.visibility = View.GONE
                    rootMyLocation.visibility = View.VISIBLE
                    val tripsForMap = journeyResult!!.tripsForMap
                    val selectedStopInd = (selectedMarkerId as TripStopId).tripStopInd
                    if (selectedStopInd == TripStopId.TRIP_STOP_MY_LOCATION) {
                        if (tripsForMap.size > 0) {
                            val circle: Drawable = DrawableCompat.wrap(resources.getDrawable(R.drawable.icon_circle))
                            DrawableCompat.setTint(circle, (tripsForMap[0] as TripForMap).trip.info.getColor(isDaytime))
                            circleIcon1.setImageDrawable(circle)
                        }
                    } else if (selectedStopInd == TripStopId.TRIP_STOP_MY_TO_LOCATION && tripsForMap.size > 0) {
                        val circle: Drawable = DrawableCompat.wrap(resources.getDrawable(R.drawable.icon_circle))
                        DrawableCompat.setTint(
                            circle, (tripsForMap[tripsForMap.size - 1] as TripForMap).trip.info.getColor(isDaytime)
                        )
                        circleIcon1.setImageDrawable(circle)
                    }
                    // The hide animation leaves the card moved down by its height, so the
                    // translation is reset before showing it again.
                    bottomCard.translationY = 0.0f
                    // The entrance animation needs the card's laid-out height, so it is started
                    // from a layout listener. While the card is showing, the traffic button is no
                    // longer pinned to the parent's bottom; addRule with 0 clears that rule.
                    if (bottomCard.visibility != View.VISIBLE) {
                        bottomCard.visibility = View.VISIBLE
                        if (animate) {
                            DisplayUtils.addOnGlobalLayoutListener(bottomCard, JourneyMapLayoutListener(this, 0))
                        }
                        (trafficButton.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
                    }
                    updateMapPadding(true)
                    return
                }
            }
            rootTrip1Line1.visibility = View.VISIBLE
            rootTrip1Line2.visibility = View.VISIBLE
            rootTransfer.visibility = View.VISIBLE
            rootTrip2Line1.visibility = View.VISIBLE
            rootTrip2Line2.visibility = View.VISIBLE
            btnClose.visibility = View.VISIBLE
            rootMyLocation.visibility = View.GONE
            val type = selectedMarkerId!!.getType()
            if (type == TripStopId.TYPE) {
                val stopId = selectedMarkerId as TripStopId
                val tripsForMap = journeyResult!!.tripsForMap
                // A stop that is a trip's boarding or alighting point shows the whole transfer.
                // With trips [A, B], selecting TripStopId(1, B.from) or TripStopId(0, A.to) both
                // give A arriving at A.to in the first row and B departing at B.from in the
                // second, with nextInd 1. Other stops show only their own trip.
                var trip = tripsForMap[stopId.tripInd] as TripForMap
                val currentStop: CrwsTrains.CrwsTrainRouteInfo
                val nextStop: CrwsTrains.CrwsTrainRouteInfo?
                val tripInd: Int
                val nextTrip: TripForMap?
                if (trip.from == stopId.tripStopInd && stopId.tripInd > 0) {
                    // The selected stop is a transfer: the previous trip arrives here.
                    tripInd = stopId.tripInd - 1
                    nextInd = stopId.tripInd
                    val prevTrip = tripsForMap[tripInd] as TripForMap
                    currentStop = prevTrip.trip.route[prevTrip.to] as CrwsTrains.CrwsTrainRouteInfo
                    nextStop = trip.trip.route[trip.from] as CrwsTrains.CrwsTrainRouteInfo
                    nextTrip = trip
                    trip = prevTrip
                } else if (trip.to == stopId.tripStopInd && stopId.tripInd + 1 < tripsForMap.size) {
                    // The selected stop is a transfer: the next trip departs here.
                    tripInd = stopId.tripInd
                    val followingInd = tripInd + 1
                    nextInd = followingInd
                    currentStop = trip.trip.route[trip.to] as CrwsTrains.CrwsTrainRouteInfo
                    nextTrip = tripsForMap[followingInd] as TripForMap
                    nextStop = nextTrip.trip.route[nextTrip.from] as CrwsTrains.CrwsTrainRouteInfo
                } else {
                    tripInd = stopId.tripInd
                    currentStop = trip.trip.route[stopId.tripStopInd] as CrwsTrains.CrwsTrainRouteInfo
                    nextTrip = null
                    nextStop = null
                }
                currentTripInd = tripInd
                nextTripInd = nextInd
                updateNavButtons()
                val name = currentStop.station.name
                val fixedCodes = currentStop.station.fixedCodes
                val fixedCodes1 = currentStop.fixedCodes
                val textMode = DisplayMode.NONE
                bindTripRow(
                    this, trip, TrainTextFormatter.appendFixedCodes(this, name, fixedCodes, fixedCodes1, textMode), 0,
                    vehIconText1, vehNameText1, circleIcon1, stopText1, false
                )
                if (nextTrip == null) {
                    rootTrip2Line1.visibility = View.GONE
                    rootTrip2Line2.visibility = View.GONE
                    rootTransfer.visibility = View.GONE
                    // The delay of the trip's first live position is applied to this stop's time.
                    val delay = parseDelayForTrip(tripInd)
                    val stopDateTime = if (currentStop.arrDateTimeValid != null) {
                        currentStop.arrDateTimeValid
                    } else {
                        currentStop.depDateTimeValid
                    }
                    val now = DateTime().withSecondOfMinute(0).withMillisOfSecond(0)
                    val shownDelay: Int
                    // A delay is applied only while the delayed time has not passed, and early
                    // running is shown as 0. For a 10:00 stop with delay 5, it is shown at 10:03
                    // and dropped at 10:06; a delay of -2 shows as 0.
                    if (delay != Int.MIN_VALUE && stopDateTime != null && !stopDateTime.plusMinutes(delay).isBefore(now)) {
                        shownDelay = Math.max(delay, 0)
                    } else {
                        shownDelay = 0
                    }
                    // The indicator stays only until the stop time plus the shown delay has
                    // passed.
                    if (stopDateTime != null && !stopDateTime.plusMinutes(shownDelay).isBefore(now)) {
                        tintDelayIndicator(delayIndicator1, delay)
                    } else {
                        delayIndicator1.visibility = View.GONE
                    }
                    delayIndicator2.visibility = View.GONE
                    // Arrival is preferred over departure when both exist, and the first
                    // formatTimeText argument differs between the two.
                    if (currentStop.optArrDateTime != null) {
                        val timeText = formatTimeText(true, currentStop.optArrDateTime.plusMinutes(shownDelay))
                        timeText1.text = TrainTextFormatter.htmlToSpanned(this, timeText)
                    } else if (currentStop.optDepDateTime != null) {
                        val timeText = formatTimeText(false, currentStop.optDepDateTime.plusMinutes(shownDelay))
                        timeText1.text = TrainTextFormatter.htmlToSpanned(this, timeText)
                    } else {
                        timeText1.text = ""
                    }
                } else {
                    rootTrip2Line1.visibility = View.VISIBLE
                    rootTrip2Line2.visibility = View.VISIBLE
                    bindTripRow(
                        this, nextTrip,
                        TrainTextFormatter.appendFixedCodes(
                            this, nextStop!!.station.name, nextStop.station.fixedCodes, nextStop.fixedCodes, textMode
                        ), 0, vehIconText2, vehNameText2, circleIcon2, stopText2, false
                    )
                    // At a transfer, the arrival uses the arriving trip's delay and the departure
                    // uses the departing trip's delay, each with the same past-time rule as a
                    // single stop.
                    val arrDelay = parseDelayForTrip(tripInd)
                    val arrDateTime = currentStop.arrDateTimeValid
                    val now = DateTime().withSecondOfMinute(0).withMillisOfSecond(0)
                    val shownArrDelay: Int
                    if (arrDelay != Int.MIN_VALUE && arrDateTime != null && !arrDateTime.plusMinutes(arrDelay).isBefore(now)) {
                        shownArrDelay = Math.max(arrDelay, 0)
                    } else {
                        shownArrDelay = 0
                    }
                    val depDelay = parseDelayForTrip(nextInd!!)
                    val depDateTime = nextStop.depDateTimeValid
                    val shownDepDelay: Int
                    if (depDelay != Int.MIN_VALUE && depDateTime != null && !depDateTime.plusMinutes(depDelay).isBefore(now)) {
                        shownDepDelay = Math.max(depDelay, 0)
                    } else {
                        shownDepDelay = 0
                    }
                    if (arrDateTime != null && !arrDateTime.plusMinutes(shownArrDelay).isBefore(now)) {
                        tintDelayIndicator(delayIndicator1, arrDelay)
                    } else {
                        delayIndicator1.visibility = View.GONE
                    }
                    if (depDateTime != null && !depDateTime.plusMinutes(shownDepDelay).isBefore(now)) {
                        tintDelayIndicator(delayIndicator2, depDelay)
                    } else {
                        delayIndicator2.visibility = View.GONE
                    }
                    val arrText = formatTimeText(true, arrDateTime.plusMinutes(shownArrDelay))
                    timeText1.text = TrainTextFormatter.htmlToSpanned(
                        this, getString(R.string.journey_map_arrival_prefix, arrText)
                    )
                    val depText = formatTimeText(false, depDateTime.plusMinutes(shownDepDelay))
                    timeText2.text = TrainTextFormatter.htmlToSpanned(
                        this, getString(R.string.journey_map_departure_prefix, depText)
                    )
                    rootTransfer.visibility = View.GONE
                    // The walking row appears only for a positive link distance, showing the
                    // distance and its formatted description.
                    if (nextTrip.linkDist > 0) {
                        rootTransfer.visibility = View.VISIBLE
                        transferIconText.text = TrainTextFormatter.htmlToSpanned(this, TrainTextFormatter.ttFontSpan(248))
                        transferText.text = getString(R.string.transfer_cca, nextTrip.linkDist, nextTrip.formattedLinkDesc)
                    }
                }
            } else {
                // Only the two marker id types exist; any other type throws.
                if (selectedMarkerId!!.getType() != TripPosId.TYPE) {
                    throw Exceptions.NotImplementedException()
                }
                val posId = selectedMarkerId as TripPosId
                val tripPosInd = posId.tripPosInd
                val positions = tripPositions
                if (positions == null || tripPosInd >= positions.size) {
                    // The refreshed positions no longer contain the selected marker.
                    selectedMarkerId = null
                    return
                }
                // tripPosInd indexes tripPositions and coreInd indexes that entry's positions; the
                // trip row comes from the entry's own tripInd.
                val tripPos = positions[tripPosInd] as TripWithPos
                val pos = tripPos.pos.info[posId.coreInd] as CrwsDelay.CrwsTrainPositionCore
                val trip = journeyResult!!.tripsForMap[tripPos.tripInd] as TripForMap
                currentTripInd = tripPos.tripInd
                nextTripInd = null
                updateNavButtons()
                rootTransfer.visibility = View.GONE
                // For a vehicle, the position text takes the stop's place, and an unparsable delay
                // is passed as -1.
                bindTripRow(
                    this, trip, pos.position, pos.delay.toIntOrNull() ?: -1, vehIconText1, vehNameText1, circleIcon1,
                    stopText1, true
                )
                rootTrip2Line1.visibility = View.GONE
                rootTrip2Line2.visibility = View.GONE
                delayIndicator1.visibility = View.GONE
                delayIndicator2.visibility = View.GONE
                val delay: Int = try {
                    Integer.parseInt(pos.delay)
                } catch (nfe: NumberFormatException) {
                    CommonUtils.logWarning("JourneyMapActivity", "core.getDelay() parsing failed")
                    Int.MIN_VALUE
                }
                // An empty position text leaves the time empty, because bindTripRow already showed
                // the delay there. Otherwise the delay is shown, with "??" when it could not be
                // parsed.
                if (pos.position.isEmpty()) {
                    timeText1.text = ""
                } else {
                    val delayText = TrainTextFormatter.delayText(
                        this, if (delay == Int.MIN_VALUE) -1 else delay,
                        if (delay == Int.MIN_VALUE) "??" else "", false, true, appSession.isDaytime
                    )
                    timeText1.text = TrainTextFormatter.htmlToSpanned(this, delayText)
                }
            }
            // Same reveal as in the location branch. The traffic rule is recomputed from the
            // card's visibility after the reveal.
            bottomCard.translationY = 0.0f
            if (bottomCard.visibility != View.VISIBLE) {
                bottomCard.visibility = View.VISIBLE
                if (animate) {
                    DisplayUtils.addOnGlobalLayoutListener(bottomCard, JourneyMapLayoutListener(this, 1))
                }
            }
            (trafficButton.layoutParams as RelativeLayout.LayoutParams).addRule(
                RelativeLayout.ALIGN_PARENT_BOTTOM, if (bottomCard.visibility != View.VISIBLE) 1 else 0
            )
        } else {
            btnTrainLocation?.visibility = View.GONE
            btnTrainLocation2?.visibility = View.GONE
            currentTripInd = null
            nextTripInd = null
            // Nothing is selected, hide bottom card
            if (!animate) {
                bottomCard.visibility = View.GONE
                (trafficButton.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1)
            } else {
                val card = bottomCard
                val hideAnimator = ObjectAnimator.ofFloat(card, View.TRANSLATION_Y, card.height.toFloat())
                positionAnimator = hideAnimator
                hideAnimator.setDuration(250L)
                hideAnimator.addListener(com.google.android.gms.ads.internal.overlay.SlideEndListener(this, 7))
                hideAnimator.start()
            }
        }
        // Reached after every branch except the location and stale-position returns, so the
        // padding follows the new card state.
        updateMapPadding(true)
    }

    /**
     * Does nothing until a journey is loaded, because it reuses that journey's parameter. All
     * three loading tasks are cancelled first so a stale result cannot arrive after the new one.
     * The automatic flag decides whether the selection is kept and the camera left alone.
     */
    fun reloadJourney(automatic: Boolean) {
        val result = journeyResult
        if (result != null) {
            taskFragment.cancelTask("TASK_GET_JOURNEY", null)
            taskFragment.cancelTask("TASK_GET_CONNECTIONS_PAGE", null)
            taskFragment.cancelTask("TASK_GET_TRIP_POSITIONS", null)
            swipeRefresh.isRefreshing = true
            val bundle = Bundle()
            bundle.putBoolean("AUTOMATIC_REFRESH", automatic)
            taskFragment.executeTask("TASK_GET_JOURNEY", result.param, bundle, true, null)
            appSession.analyticsTracker.logAction(getScreenName(), getScreenName(), "OnTap:Action", "Update")
        }
    }

    /**
     * Clears the map and rebuilds it in order: per trip the dashed link, stop markers and route
     * segments, then the start and end locations, then vehicle markers, and finally an optional
     * camera fit. Selection is shown only through label and inner dot colours, so redrawing with a
     * new selectedMarkerId is enough to move the highlight.
     */
    fun redrawMap(redrawMarkers: Boolean, scrollToMap: Boolean) {
        val map = googleMap
        if (map != null) {
            map.clear()
            markers.clear()
            markerIdMap.clear()
            val isDaytime = appSession.isDaytime
            val result = journeyResult
            // A journey that cannot be drawn only fades out the scrim, with no markers.
            val validResult = result != null && result.canShowOnMap()
            // A 14 dp dash with a 7 dp gap, converted to whole pixels, shared by all walking and
            // transfer lines.
            val lineDash: List<PatternItem> = Arrays.asList<PatternItem>(
                Dash(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14.0f, resources.displayMetrics).toInt().toFloat()),
                Gap(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7.0f, resources.displayMetrics).toInt().toFloat())
            )
            if (validResult) {
                val tripsForMap = journeyResult!!.tripsForMap
                val mapPins = appSession.getMapPins()
                // The last stop coordinate drawn within a trip's ridden range. It carries over
                // from trip to trip as the start of the next dashed link and of the destination
                // line.
                var lastCoor: LocPoint = LocPoint.INVALID
                val mapBounds = LatLngBounds.builder()
                val lineWidth = DisplayUtils.dpToPx(this, 4.0f).toFloat()
                val selectedTripInd: Int
                val selectedStopInd: Int
                val markerId = selectedMarkerId
                if (markerId != null && markerId.getType() == TripStopId.TYPE) {
                    val selectedPos = selectedMarkerId as TripStopId
                    selectedTripInd = selectedPos.tripInd
                    selectedStopInd = selectedPos.tripStopInd
                } else {
                    selectedStopInd = -1
                    selectedTripInd = -1
                }
                val connection = journeyResult!!.connection
                for (i in 0 until tripsForMap.size) {
                    val trip = tripsForMap[i] as TripForMap
                    val beginStopCoor: LocPoint =
                        (trip.trip.route[trip.from] as CrwsTrains.CrwsTrainRouteInfo).station.coor
                    // A trip whose boarding stop has no route coordinates draws no link, stops or
                    // segments, but can still get start and end location markers.
                    if ((trip.trip.route[trip.from] as CrwsTrains.CrwsTrainRouteInfo).coors.size > 0) {
                        if (lastCoor.isValid && beginStopCoor.isValid && lastCoor != beginStopCoor) {
                            // Dashed connecting line between the previous trip and this one.
                            val polylineOpts = PolylineOptions()
                            // The connection's transfer path is preferred, and otherwise a
                            // straight dashed line joins the previous alighting stop to this
                            // boarding stop.
                            if (!trip.transferCoors.isEmpty()) {
                                for (coor in trip.transferCoors) {
                                    polylineOpts.add(coor as LatLng)
                                }
                            } else {
                                polylineOpts.add(toLatLng(lastCoor))
                                polylineOpts.add(toLatLng(beginStopCoor))
                            }
                            polylineOpts.pattern(lineDash)
                            polylineOpts.color(resources.getColor(R.color.secondary_normal))
                            polylineOpts.width(lineWidth)
                            if (hasNoNullPoints(polylineOpts)) {
                                map.addPolyline(polylineOpts)
                            }
                        }
                        var addPrevPoint = false
                        var lastLatLng: LatLng? = null
                        for (j in 0..trip.trip.route.size - 1) {
                            if (j <= trip.trip.route.size - 1) {
                                val stopCoor: LocPoint =
                                    (trip.trip.route[j] as CrwsTrains.CrwsTrainRouteInfo).station.coor
                                // Do not draw repeated markers on the same location.
                                if (stopCoor.isValid && !ObjectUtils.isEqual(lastCoor, stopCoor)) {
                                    // lastCoor advances only up to the alighting stop, so stops
                                    // after it do not move the dashed link's start.
                                    if (j <= trip.to) {
                                        lastCoor = stopCoor
                                    }
                                    // 1 marks the journey's first boarding stop and 3 a trip's
                                    // alighting stop, overridden to 2 on the last trip. For a
                                    // one-trip journey the alighting stop gets 2. Marked stops
                                    // draw above plain ones via zIndex 1.
                                    var markerType = if (i == 0 && j == trip.from) 1 else 0
                                    if (i < tripsForMap.size && j == trip.to) {
                                        markerType = 3
                                    }
                                    if (i + 1 == tripsForMap.size && j == trip.to) {
                                        markerType = 2
                                    }
                                    val labelMapColor: Int
                                    // Only the selected stop gets its trip's colour as label
                                    // colour; all others pass 0.
                                    if (selectedTripInd == i && selectedStopInd == j) {
                                        labelMapColor = trip.trip.info.getColor(isDaytime)
                                    } else {
                                        labelMapColor = 0
                                    }
                                    val zoom = map.cameraPosition.zoom
                                    val googleMarker = map.addMarker(
                                        mapPins.createMarkerOptions(labelMapColor, markerType).position(toLatLng(stopCoor))
                                    )!!
                                    if (markerType != 0) {
                                        googleMarker.zIndex = 1.0f
                                    }
                                    // Marked stops and the route's first and last entries are
                                    // tagged "alwaysVisible" and stay on screen at any zoom. Plain
                                    // intermediate stops are tagged "normal" and follow the 11.8
                                    // zoom threshold.
                                    if (markerType != 1 && markerType != 3 && markerType != 2 && j != 0
                                        && j != trip.trip.route.size - 1
                                    ) {
                                        googleMarker.tag = "normal"
                                    } else {
                                        googleMarker.tag = "alwaysVisible"
                                    }
                                    googleMarker.isVisible = map.cameraPosition.zoom >= 11.8f
                                            || googleMarker.tag == "alwaysVisible"
                                    // The id stores the route index j, which updateBottomCard
                                    // compares with trip.from and trip.to to detect transfers.
                                    markerIdMap[googleMarker.id] = TripStopId(i, j)
                                    markers.add(googleMarker)
                                }
                            }
                            // Segment j covers the coordinates stored at route[j]. Segments from
                            // the boarding stop up to the one before alighting are opaque and
                            // extend the camera bounds; the rest of the route is drawn at alpha 50
                            // of 255.
                            val inTripRange = j >= trip.from && j < trip.to
                            val poly = PolylineOptions()
                            poly.width(lineWidth)
                            var color = trip.trip.info.getColor(isDaytime)
                            if (!inTripRange) {
                                color = ColorUtils.setAlphaComponent(color, 50)
                            }
                            poly.color(color)
                            // A stop with zero or one coordinate cannot draw a line alone, so the
                            // last point drawn before is prepended to the next points. For
                            // example, a single point P after a previous point Q gives the segment
                            // Q→P.
                            if ((trip.trip.route[j] as CrwsTrains.CrwsTrainRouteInfo).coors.isEmpty()
                                || (trip.trip.route[j] as CrwsTrains.CrwsTrainRouteInfo).coors.size == 1
                            ) {
                                addPrevPoint = true
                            }
                            // Without a previous point the segment is not drawn.
                            var missingPoint = false
                            for (k in 0..(trip.trip.route[j] as CrwsTrains.CrwsTrainRouteInfo).coors.size - 1) {
                                if (addPrevPoint) {
                                    val prevLatLng = lastLatLng
                                    if (prevLatLng != null) {
                                        poly.add(prevLatLng)
                                    } else {
                                        missingPoint = true
                                    }
                                    addPrevPoint = false
                                }
                                val latLng = toLatLng(
                                    (trip.trip.route[j] as CrwsTrains.CrwsTrainRouteInfo).coors[k] as LocPoint
                                )
                                lastLatLng = latLng
                                if (inTripRange) {
                                    mapBounds.include(latLng)
                                }
                                poly.add(latLng)
                            }
                            if (!missingPoint && hasNoNullPoints(poly)) {
                                map.addPolyline(poly)
                            }
                        }
                    }
                    // For the first trip only: a "#loc:" start becomes its own marker, and a
                    // connection walking path adds the dashed walk line. The location marker has
                    // no tag, so it follows the zoom threshold with the plain stops.
                    val from = fromQuery
                    if (from != null && i == 0
                        && (from.startsWith("#loc:") || connection != null && !connection.moveCoorsStart.isEmpty())
                    ) {
                        val fromCoor: LocPoint?
                        if (fromQuery!!.startsWith("#loc:")) {
                            // Semicolons are removed and commas become dots before splitting on
                            // whitespace, so "#loc: 14.421235 50.087451" gives the tokens "#loc:",
                            // "14.421235" and "50.087451", with tokens 1 and 2 as coordinates.
                            val coordinates = fromQuery!!.replace(";", "").replace(",", ".").split("\\s".toRegex())
                                .dropLastWhile { it.isEmpty() }.toTypedArray()
                            fromCoor = LocPoint(coordinates[1].toDouble(), coordinates[2].toDouble())
                            val currentMarkerId = selectedMarkerId
                            val labelMapColor = if (currentMarkerId != null && currentMarkerId.getType() == TripStopId.TYPE
                                && (selectedMarkerId as TripStopId).tripStopInd == TripStopId.TRIP_STOP_MY_LOCATION
                            ) trip.trip.info.getColor(isDaytime) else 0
                            val zoom = map.cameraPosition.zoom
                            val googleMarker = map.addMarker(
                                mapPins.createMarkerOptions(labelMapColor, 0).position(toLatLng(fromCoor))
                            )!!
                            googleMarker.isVisible = map.cameraPosition.zoom >= 11.8f
                            markerIdMap[googleMarker.id] = TripStopId(i, TripStopId.TRIP_STOP_MY_LOCATION)
                            markers.add(googleMarker)
                            mapBounds.include(LatLng(fromCoor.latitude, fromCoor.longitude))
                        } else {
                            fromCoor = null
                        }
                        val poly = PolylineOptions()
                        // The walking path wins over the straight dashed line. When the start is a
                        // name rather than coordinates, a start marker is put at the path's first
                        // point and fromName is set.
                        if (connection != null && !connection.moveCoorsStart.isEmpty()) {
                            for (coor in connection.moveCoorsStart) {
                                poly.add(coor as LatLng)
                            }
                            val fromText = fromQuery
                            if (fromText != null && !fromText.startsWith("#loc:")) {
                                val startLatLng = connection.moveCoorsStart[0] as LatLng
                                fromName = CrwsPlaces.CrwsObjectName.getNameWithoutRegion(fromQuery)
                                val labelMapColor = if (selectedTripInd == i && selectedStopInd == TripStopId.TRIP_STOP_MY_LOCATION)
                                    trip.trip.info.getColor(isDaytime) else 0
                                val zoom = map.cameraPosition.zoom
                                val googleMarker = map.addMarker(
                                    mapPins.createMarkerOptions(labelMapColor, 0).position(startLatLng)
                                )!!
                                googleMarker.isVisible = map.cameraPosition.zoom >= 11.8f
                                markerIdMap[googleMarker.id] = TripStopId(i, TripStopId.TRIP_STOP_MY_LOCATION)
                                markers.add(googleMarker)
                                mapBounds.include(startLatLng)
                            }
                        } else if (fromCoor != null) {
                            poly.add(toLatLng(fromCoor))
                            poly.add(toLatLng(beginStopCoor))
                        }
                        poly.pattern(lineDash)
                        poly.color(resources.getColor(R.color.secondary_normal))
                        poly.width(lineWidth)
                        if (hasNoNullPoints(poly)) {
                            map.addPolyline(poly)
                        }
                    }
                    // The destination mirrors the start for the last trip. A "#loc:" destination
                    // also needs a valid lastCoor, because its straight line starts there.
                    if (toQuery != null && i == tripsForMap.size - 1 && (toQuery!!.startsWith("#loc:") && lastCoor.isValid
                                || connection != null && !connection.moveCoorsEnd.isEmpty())
                    ) {
                        val toCoor: LocPoint?
                        if (toQuery!!.startsWith("#loc:")) {
                            val coordinates = toQuery!!.replace(";", "").replace(",", ".").split("\\s".toRegex())
                                .dropLastWhile { it.isEmpty() }.toTypedArray()
                            toCoor = LocPoint(coordinates[1].toDouble(), coordinates[2].toDouble())
                            val currentMarkerId = selectedMarkerId
                            val labelMapColor = if (currentMarkerId != null && currentMarkerId.getType() == TripStopId.TYPE
                                && (selectedMarkerId as TripStopId).tripStopInd == TripStopId.TRIP_STOP_MY_TO_LOCATION
                            ) trip.trip.info.getColor(isDaytime) else 0
                            val zoom = map.cameraPosition.zoom
                            val googleMarker = map.addMarker(
                                mapPins.createMarkerOptions(labelMapColor, 0).position(toLatLng(toCoor))
                            )!!
                            googleMarker.isVisible = map.cameraPosition.zoom >= 11.8f
                            markerIdMap[googleMarker.id] = TripStopId(i, TripStopId.TRIP_STOP_MY_TO_LOCATION)
                            markers.add(googleMarker)
                            mapBounds.include(LatLng(toCoor.latitude, toCoor.longitude))
                        } else {
                            toCoor = null
                        }
                        val poly = PolylineOptions()
                        if (connection != null && !connection.moveCoorsEnd.isEmpty()) {
                            for (coor in connection.moveCoorsEnd) {
                                poly.add(coor as LatLng)
                            }
                            val toText = toQuery
                            if (toText != null && !toText.startsWith("#loc:")) {
                                val endLatLng = connection.moveCoorsEnd[0] as LatLng
                                toName = CrwsPlaces.CrwsObjectName.getNameWithoutRegion(toQuery)
                                val labelMapColor = if (selectedTripInd == i && selectedStopInd == TripStopId.TRIP_STOP_MY_TO_LOCATION)
                                    trip.trip.info.getColor(isDaytime) else 0
                                val zoom = map.cameraPosition.zoom
                                val googleMarker = map.addMarker(
                                    mapPins.createMarkerOptions(labelMapColor, 0).position(endLatLng)
                                )!!
                                googleMarker.isVisible = map.cameraPosition.zoom >= 11.8f
                                markerIdMap[googleMarker.id] = TripStopId(i, TripStopId.TRIP_STOP_MY_TO_LOCATION)
                                markers.add(googleMarker)
                                mapBounds.include(endLatLng)
                            }
                        } else if (toCoor != null) {
                            poly.add(toLatLng(lastCoor))
                            poly.add(toLatLng(toCoor))
                        }
                        poly.pattern(lineDash)
                        poly.color(resources.getColor(R.color.secondary_normal))
                        poly.width(lineWidth)
                        if (hasNoNullPoints(poly)) {
                            map.addPolyline(poly)
                        }
                    }
                }
                // One bitmap marker per valid position core. Entries whose trip index lies outside
                // tripsForMap are skipped, and the selected core gets a nonzero innerColor for an
                // inner dot.
                if (tripPositions != null) {
                    val selectedTripPosInd: Int
                    val selectedCoreInd: Int
                    val currentMarkerId = selectedMarkerId
                    if (currentMarkerId != null && currentMarkerId.getType() == TripPosId.TYPE) {
                        val selectedPosId = selectedMarkerId as TripPosId
                        selectedTripPosInd = selectedPosId.tripPosInd
                        selectedCoreInd = selectedPosId.coreInd
                    } else {
                        selectedCoreInd = -1
                        selectedTripPosInd = -1
                    }
                    var i = 0
                    while (i < tripPositions!!.size) {
                        val tripPos = tripPositions!![i] as TripWithPos
                        if (tripPos.tripInd < tripsForMap.size) {
                            val tripForMap = tripsForMap[tripPos.tripInd] as TripForMap
                            for (j in 0 until tripPos.pos.info.size) {
                                val pos = tripPos.pos.info[j] as CrwsDelay.CrwsTrainPositionCore
                                if (pos.coor.isValid) {
                                    val destination = toLatLng(pos.coor)
                                    val combId = activityParam.param.combId
                                    val color = tripForMap.trip.info.getColor(isDaytime)
                                    val innerColor = if (selectedTripPosInd == i && selectedCoreInd == j) -1 else 0
                                    val trainData: CrwsTrains.CrwsTrainDataInfo = tripForMap.trip
                                    // Vehicle marker: a label with the trip name above a dot.
                                    val density = resources.displayMetrics.density
                                    // Layout in dp: a 24 dp label, a 6 dp gap and a 16 dp dot
                                    // area; the width is the text width plus 8 dp padding on each
                                    // side, at least 24. At density 2 the label is 48 px, the gap
                                    // 12 and the dot area 32, so the height is 92, the dot centre
                                    // is at 76 and the radius 16 px.
                                    val labelHeight = (density * 24.0f).toInt()
                                    val dotAreaHeight = (density * 16.0f).toInt()
                                    val gap = (density * 6.0f).toInt()
                                    val padding = (density * 8.0f).toInt()
                                    val nameForMap = trainData.getNameForMap(combId)
                                    val textPaint = Paint(1)
                                    textPaint.textSize = density * 14.0f
                                    textPaint.color = if (appSession.isDaytime) -1 else -16777216
                                    textPaint.isFakeBoldText = true
                                    val align = Paint.Align.CENTER
                                    textPaint.textAlign = align
                                    val labelWidth = (textPaint.measureText(nameForMap) + padding * 2).toInt()
                                    val bitmapWidth = Math.max(labelWidth, labelHeight)
                                    val dotTop = labelHeight + gap
                                    val bitmapHeight = dotTop + dotAreaHeight
                                    val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
                                    val canvas = Canvas(bitmap)
                                    val fillPaint = Paint(1)
                                    fillPaint.color = color
                                    val fill = Paint.Style.FILL
                                    fillPaint.style = fill
                                    val strokePaint = Paint(1)
                                    strokePaint.color = if (appSession.isDaytime) -1 else -16777216
                                    strokePaint.style = Paint.Style.STROKE
                                    strokePaint.strokeWidth = density * 1.0f
                                    val labelLeft = (bitmapWidth - labelWidth) / 2
                                    val labelLeftF = labelLeft.toFloat()
                                    val labelHeightF = labelHeight.toFloat()
                                    val labelRect = RectF(labelLeftF, 0.0f, (labelLeft + labelWidth).toFloat(), labelHeightF)
                                    val cornerRadius = gap.toFloat()
                                    canvas.drawRoundRect(labelRect, cornerRadius, cornerRadius, fillPaint)
                                    canvas.drawRoundRect(labelRect, cornerRadius, cornerRadius, strokePaint)
                                    val labelText = if (nameForMap != null) nameForMap.trim { it <= ' ' } else ""
                                    textPaint.textAlign = align
                                    val fontMetrics = textPaint.fontMetrics
                                    // The baseline is placed so the text is vertically centred in
                                    // the label: half the label height minus half of ascent plus
                                    // descent.
                                    canvas.drawText(
                                        labelText, labelWidth / 2.0f + labelLeftF,
                                        labelHeightF / 2.0f - (fontMetrics.ascent + fontMetrics.descent) / 2.0f, textPaint
                                    )
                                    val dotX = bitmapWidth / 2.0f
                                    val dotY = dotAreaHeight / 2.0f + dotTop
                                    val dotPaint = Paint(1)
                                    dotPaint.color = color
                                    dotPaint.style = fill
                                    val dotRadius = padding.toFloat()
                                    canvas.drawCircle(dotX, dotY, dotRadius, dotPaint)
                                    if (innerColor != 0) {
                                        val innerPaint = Paint(1)
                                        innerPaint.color = innerColor
                                        innerPaint.style = fill
                                        canvas.drawCircle(dotX, dotY, dotRadius / 2.0f, innerPaint)
                                    }
                                    // The anchor puts the dot centre on the position, not the
                                    // bitmap centre: 76 / 92 ≈ 0.83 in the density-2 example.
                                    val anchorY = dotY / bitmapHeight
                                    val anchor = floatArrayOf(0.5f, anchorY)
                                    val markerOptions = MarkerOptions().position(destination)
                                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                                        .anchor(anchor[0], anchor[1])
                                    val googleMarker = map.addMarker(markerOptions)!!
                                    googleMarker.tag = "alwaysVisible"
                                    googleMarker.isVisible = true
                                    googleMarker.zIndex = 1.0f
                                    markerIdMap[googleMarker.id] = TripPosId(i, j)
                                    markers.add(googleMarker)
                                    // Vehicle positions widen the camera bounds only when the
                                    // parameter asks to show the first position.
                                    if (activityParam.showFirstTripPos) {
                                        mapBounds.include(destination)
                                    }
                                }
                            }
                        }
                        i++
                    }
                }
                // The bounds fit is put off while the padding waits for the card. It runs at once
                // once the layout is ready, and otherwise on the next layout of rootContent.
                if (redrawMarkers) {
                    val bounds = mapBounds.build()
                    val layoutListener = MapBoundsLayoutListener(this, bounds, scrollToMap)
                    if (waitingForLayout) {
                        pendingLayoutAction = layoutListener
                        return
                    }
                    pendingLayoutAction = null
                    if (layoutReady) {
                        layoutListener.onGlobalLayout()
                        return
                    }
                    DisplayUtils.addOnGlobalLayoutListener(rootContent, layoutListener)
                    return
                }
                return
            }
            if (journeyResult != null) {
                fadeOutScrim()
                return
            }
        }
    }

    /**
     * Without a selection the padding is zero. With a known card height and no animation the card
     * height is used at once; otherwise waitingForLayout is set and the padding is applied after
     * the card's next layout.
     */
    fun updateMapPadding(withAnimation: Boolean) {
        val map = googleMap
        if (map != null) {
            if (selectedMarkerId == null) {
                map.setPadding(0, 0, 0, 0)
                return
            }
            if (!withAnimation && bottomCard.height > 0) {
                map.setPadding(0, 0, 0, bottomCard.height)
                return
            }
            // Set the padding once the bottom card has been laid out.
            waitingForLayout = true
            DisplayUtils.addOnGlobalLayoutListener(bottomCard, JourneyMapLayoutListener2(this))
        }
    }

    /** Saves current view state in ViewModel. */
    fun saveViewState() {
        if (viewModel != null) {
            val state = viewState
            if (state != null) {
                state.activityParam = activityParam
                state.isBackTicket = isBackTicket
                state.backTicket = backTicket
                state.fromQuery = fromQuery
                state.toQuery = toQuery
                state.timestamp = timestamp
                state.journeyResult = journeyResult
                state.connIdsList = connIdsList
                state.tripPositions = tripPositions
                state.selectedMarkerId = selectedMarkerId
                state.myLocation = myLocation
                val map = googleMap
                // The traffic setting is read from the live map when there is one, and otherwise
                // the value already in the state is kept.
                val isTrafficEnabled = if (map != null) map.isTrafficEnabled else state.trafficEnabled
                state.trafficEnabled = isTrafficEnabled
                viewModel!!.saveState(state)
            }
        }
    }

    /**
     * @param view delayIndicator view, hidden if the delay is [Integer.MIN_VALUE].
     * @param delay Delay in minutes, `Integer.MIN_VALUE` when no delay is available.
     */
    fun tintDelayIndicator(view: ImageView, delay: Int) {
        if (delay == Int.MIN_VALUE) {
            view.visibility = View.GONE
            return
        }
        view.visibility = View.VISIBLE
        // mutate keeps the colour filter from changing other views that share this drawable.
        // SRC_IN keeps the icon's shape and replaces its colour.
        val color: Int = TrainTextFormatter.connectionDelayColor(this, null, delay, "", true, appSession.isDaytime)
        view.drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    /**
     * The activity's launch parameter: the journey query, whether to select the first vehicle
     * position, and an optional connection list for paging. The parcel constructor must read the
     * fields in the order save writes them.
     */
    class JourneyMapActivityParam : ApiBase.ApiParcelable {
        @JvmField
        val param: CrwsTrains.ICrwsGetJourneyForMapParam

        @JvmField
        val showFirstTripPos: Boolean

        @JvmField
        val optConnIdsList: JourneyMapConnIdsList?

        constructor(
            param: CrwsTrains.ICrwsGetJourneyForMapParam, showFirstTripPos: Boolean,
            optConnIdsList: JourneyMapConnIdsList?
        ) : super() {
            this.param = param
            this.showFirstTripPos = showFirstTripPos
            this.optConnIdsList = optConnIdsList
        }

        override fun save(out: ApiDataOutput, flags: Int) {
            out.writeWithName(param, flags)
            out.write(showFirstTripPos)
            out.writeOpt(optConnIdsList, flags)
        }

        constructor(`in`: ParcelReader) : super() {
            param = `in`.readParcelableWithName() as CrwsTrains.ICrwsGetJourneyForMapParam
            showFirstTripPos = `in`.readBoolean()
            optConnIdsList = `in`.readOptObject(JourneyMapConnIdsList.CREATOR) as JourneyMapConnIdsList?
        }

        companion object {
            @JvmField
            val CREATOR: ApiCreator<JourneyMapActivityParam> = JourneyMapParamCreator() as ApiCreator<JourneyMapActivityParam>
        }
    }

    /**
     * Immutable: every change in the activity builds a new list through the clone methods or the
     * constructor. allowPrev and allowNext say whether more pages may be loaded in that direction;
     * they are cleared after failures and taken from the page result when a page is merged.
     */
    class JourneyMapConnIdsList : ApiBase.ApiParcelable {
        @JvmField
        val connections: ImmutableList<CrwsConnections.CrwsConnectionInfo>?

        @JvmField
        val connIdsInd: Int

        @JvmField
        val allowPrev: Boolean

        @JvmField
        val allowNext: Boolean

        constructor(
            connections: ImmutableList<CrwsConnections.CrwsConnectionInfo>?, connIdsInd: Int, allowPrev: Boolean,
            allowNext: Boolean
        ) : super() {
            this.connections = connections
            this.connIdsInd = connIdsInd
            this.allowPrev = allowPrev
            this.allowNext = allowNext
        }

        fun cloneWithAllowPrevNext(allowPrev: Boolean, allowNext: Boolean): JourneyMapConnIdsList {
            return JourneyMapConnIdsList(connections, connIdsInd, allowPrev, allowNext)
        }

        fun cloneWithConnIdsInd(connIdsInd: Int): JourneyMapConnIdsList {
            return JourneyMapConnIdsList(connections, connIdsInd, allowPrev, allowNext)
        }

        override fun save(out: ApiDataOutput, flags: Int) {
            out.write(connections, flags)
            out.write(connIdsInd)
            out.write(allowPrev)
            out.write(allowNext)
        }

        constructor(`in`: ParcelReader) : super() {
            connections = `in`.readImmutableList(CrwsConnections.CrwsConnectionInfo.CREATOR)
            connIdsInd = `in`.readInt()
            allowPrev = `in`.readBoolean()
            allowNext = `in`.readBoolean()
        }

        companion object {
            @JvmField
            val CREATOR: ApiCreator<JourneyMapConnIdsList> = JourneyMapConnIdsCreator() as ApiCreator<JourneyMapConnIdsList>
        }
    }

    /**
     * getType tells TripStopId (0) from TripPosId (1); the card and map code cast the selection
     * according to this value.
     */
    interface IMarkerId : ApiBase.IApiParcelable {
        fun getType(): Int
    }

    /**
     * tripInd points into the journey's tripsForMap, and pos holds that trip's position cores,
     * whose first entry the lookup helpers use.
     */
    class TripWithPos : ApiBase.ApiParcelable {
        @JvmField
        val tripInd: Int

        @JvmField
        val pos: CrwsDelay.CrwsTrainPositionInfo

        constructor(tripInd: Int, pos: CrwsDelay.CrwsTrainPositionInfo) : super() {
            this.tripInd = tripInd
            this.pos = pos
        }

        override fun save(out: ApiDataOutput, flags: Int) {
            out.write(tripInd)
            out.write(pos, flags)
        }

        constructor(`in`: ParcelReader) : super() {
            tripInd = `in`.readInt()
            pos = `in`.readObject(CrwsDelay.CrwsTrainPositionInfo.CREATOR) as CrwsDelay.CrwsTrainPositionInfo
        }

        companion object {
            @JvmField
            val CREATOR: ApiCreator<TripWithPos> = TripWithPosCreator() as ApiCreator<TripWithPos>
        }
    }

    /**
     * A stop marker is a trip index plus a route index, or one of the two location constants.
     * Value equality lets onMarkerClick treat a tap on the same stop after a redraw as no change.
     */
    class TripStopId : ApiBase.ApiParcelable, IMarkerId {
        @JvmField
        val tripInd: Int

        @JvmField
        val tripStopInd: Int

        constructor(tripInd: Int, tripStopInd: Int) : super() {
            this.tripInd = tripInd
            this.tripStopInd = tripStopInd
        }

        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o !is TripStopId) return false
            val tripStopId = o
            return tripInd == tripStopId.tripInd && tripStopInd == tripStopId.tripStopInd
        }

        override fun getType(): Int {
            return TYPE
        }

        /**
         * Combines both indexes with the 17/29 scheme, matching equals. For example, (1, 2) gives
         * 29 × (29 × 17 + 1) + 2 = 14328.
         */
        override fun hashCode(): Int {
            var result = 17
            result = 29 * result + tripInd
            result = 29 * result + tripStopInd
            return result
        }

        override fun save(out: ApiDataOutput, flags: Int) {
            out.write(tripInd)
            out.write(tripStopInd)
        }

        constructor(`in`: ParcelReader) : super() {
            tripInd = `in`.readInt()
            tripStopInd = `in`.readInt()
        }

        companion object {
            /** Stop index of the journey's start location marker. */
            const val TRIP_STOP_MY_LOCATION: Int = 8888

            /** Stop index of the journey's destination location marker. */
            const val TRIP_STOP_MY_TO_LOCATION: Int = 9999
            /**
             * The type of stop and location markers, returned by getType.
             */
            const val TYPE: Int = 0

            @JvmField
            val CREATOR: ApiCreator<TripStopId> = TripStopIdCreator() as ApiCreator<TripStopId>
        }
    }

    /**
     * Identifies a vehicle marker by its index in tripPositions, not in tripsForMap, and the index
     * of the core within that entry.
     */
    class TripPosId : ApiBase.ApiParcelable, IMarkerId {
        @JvmField
        val tripPosInd: Int

        @JvmField
        val coreInd: Int

        constructor(tripPosInd: Int, coreInd: Int) : super() {
            this.tripPosInd = tripPosInd
            this.coreInd = coreInd
        }

        override fun getType(): Int {
            return TYPE
        }

        override fun save(out: ApiDataOutput, flags: Int) {
            out.write(tripPosInd)
            out.write(coreInd)
        }

        constructor(`in`: ParcelReader) : super() {
            tripPosInd = `in`.readInt()
            coreInd = `in`.readInt()
        }

        companion object {
            const val TYPE: Int = 1

            @JvmField
            val CREATOR: ApiCreator<TripPosId> = TripPosIdCreator() as ApiCreator<TripPosId>
        }
    }
}
