/*
 * Shows the seat places of a train ticket, one ViewPager page per vehicle, with a horizontal strip
 * of vehicle tabs when there is more than one vehicle. onCreate restores a ShowPlacesBgState from
 * the view model and binds the views. Once gridLayout has a width, it calls showTrainSchema, then
 * selects the computed page and centers its tab. showTrainSchema resets the pager and list,
 * rebuilds the selected places and sizes the tabs to the screen. It then picks the vehicle to
 * show. The refresh menu item runs TASK_GET_TICKET_TRAIN_SCHEMA, and onTaskCompleted redraws with
 * the new schema while keeping the vehicle that was on screen. onPause writes the state back to
 * the view model.
 */
package cz.aldetor.cpsk.activity

import android.content.res.Configuration
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import app.callback.CallbackDispatcher
import app.container.BaseTaskHost
import app.log.CommonUtils
import app.state.ShowPlacesBgState
import app.util2.CommonUtils as TrainSchemaUtils
import app.ranges2.indexOfItemWithValue

import com.circlegate.roboto.RobotoButton

import cz.aldetor.cpsk.R
import cz.aldetor.cpsk.esws.EswsTicket.EswsGetTicketTrainSchemaResult
import cz.aldetor.cpsk.esws.EswsTicket.EswsTicketPlacesDescInfo
import cz.aldetor.cpsk.esws.EswsTicket.EswsTicketTrainSchemaInfo
import cz.aldetor.cpsk.esws.EswsTicket.EswsTicketVehicleBgSchemaInfo
import cz.aldetor.cpsk.lib.view.PaddedLinearLayout
import cz.aldetor.cpsk.lib.task.TaskCompletionListener
import cz.aldetor.cpsk.lib.task.TaskResult
import cz.aldetor.cpsk.view.SwipeRefreshLayout
import cz.aldetor.cpsk.common.AppSession
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar
import viewmodel.JourneyViewModel as ShowPlacesViewModel

import java.util.ArrayList
import java.util.Objects
import kotlin.math.floor

class ShowPlacesBgActivity : BaseActivityWithActionBar(), TaskCompletionListener {
    @JvmField
    var error_translator: AppSession? = null
    /**
     * Holds trainSchemaInfo, refreshRequest, selectedPlaces and the selected and previous vehicle
     * positions. A null value here makes onCreate finish the activity.
     */
    @JvmField
    var uiState: ShowPlacesBgState? = null
    /**
     * The same list instance is given to VehicleTabsAdapter and later assigned as its items, so
     * clearing or filling it changes what the tab strip shows.
     */
    @JvmField
    var vehicleSchemas: ArrayList<EswsTicketVehicleBgSchemaInfo>? = null
    @JvmField
    var recyclerView: RecyclerView? = null
    @JvmField
    var viewPager: ViewPager? = null
    /**
     * Set to this in onCreate; used as the context for the inflater and the layout manager.
     */
    @JvmField
    var activity: ShowPlacesBgActivity? = null
    @JvmField
    var horizontalPlaceView: View? = null
    @JvmField
    var horizontalBackground: View? = null
    @JvmField
    var horizontalShadow: View? = null
    /**
     * screenWidth and itemWidth are set only when a schema has two or more vehicles.
     * scrollToSelectedPosition uses them to center a tab.
     */
    @JvmField
    var screenWidth = 0
    @JvmField
    var adapter: VehicleTabsAdapter? = null
    @JvmField
    var pagerAdapter: PlacesBgLoader? = null
    @JvmField
    var itemWidth = 0
    @JvmField
    var gridLayout: PaddedLinearLayout? = null
    @JvmField
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    @JvmField
    var viewModel: ShowPlacesViewModel? = null
    /**
     * Reset to -1 whenever a schema is shown.
     */
    @JvmField
    var lastPagePosition = -1

    override fun getScreenName(): String {
        return "ShowPlaces"
    }

    /**
     * The offset puts the tab's left edge half an item left of the screen center, which centers
     * the tab. With screenWidth 1080 and itemWidth 245, the offset is 540 - 122 = 418, so the tab
     * spans 418 to 663 around 540.
     */
    fun scrollToSelectedPosition(position: Int) {
        (recyclerView!!.getLayoutManager() as LinearLayoutManager?)!!.setSmoothScrollbarEnabled(true)
        (recyclerView!!.getLayoutManager() as LinearLayoutManager?)!!.scrollToPositionWithOffset(
            position,
            screenWidth / 2 - itemWidth / 2
        )
    }

    fun showTrainSchema(
        trainSchemaInfo: EswsTicketTrainSchemaInfo,
        prevVehicleNumber: String?,
        schemaChanged: Boolean
    ) {
        // The previous pager adapter is cleared and detached and the shared list emptied before
        // anything new is added. The tab strip starts hidden and is shown again only for several
        // vehicles.
        gridLayout!!.setVisibility(View.VISIBLE)
        pagerAdapter?.clearAll()
        viewPager!!.clearOnPageChangeListeners()
        viewPager!!.setAdapter(null)
        vehicleSchemas!!.clear()
        lastPagePosition = -1
        recyclerView!!.setVisibility(View.GONE)
        horizontalBackground!!.setVisibility(View.GONE)
        horizontalShadow!!.setVisibility(View.GONE)
        horizontalPlaceView!!.setVisibility(View.GONE)
        // Rebuilt only when the schema changed or nothing was selected yet. Otherwise places
        // restored with the state survive a redraw. Past this point selectedPlaces is never null,
        // which the later non-null reads rely on.
        if (schemaChanged || uiState!!.selectedPlaces == null) {
            uiState!!.selectedPlaces = BoundedList2(trainSchemaInfo.getPlaceDescs().size, 1)
            uiState!!.selectedPlaces!!.addAll(trainSchemaInfo.getPlaceDescs())
        }
        // With a null or empty vehicle schema, gridLayout is shown but the pager keeps no adapter
        // and the strip stays hidden.
        if (trainSchemaInfo.getVehicleBgSchema() != null && !trainSchemaInfo.getVehicleBgSchema().isEmpty()) {
            when (trainSchemaInfo.getVehicleBgSchema().size) {
                // A single vehicle needs no tab strip, so screenWidth and itemWidth keep their old
                // values.
                1 -> vehicleSchemas!!.add(trainSchemaInfo.getVehicleBgSchema().get(0))
                else -> {
                    vehicleSchemas!!.addAll(trainSchemaInfo.getVehicleBgSchema())
                    recyclerView!!.setVisibility(View.VISIBLE)
                    horizontalBackground!!.setVisibility(View.VISIBLE)
                    horizontalShadow!!.setVisibility(View.VISIBLE)
                    horizontalPlaceView!!.setVisibility(View.VISIBLE)
                    val vehicleSchemaInfos = vehicleSchemas
                    val mLayoutInflater = LayoutInflater.from(activity)
                    val cItem = mLayoutInflater.inflate(
                        R.layout.places_horizontal_recycleview_item,
                        null,
                        false
                    ) as RelativeLayout
                    val btnVehicleNumber =
                        cItem.findViewById<RobotoButton>(R.id.btn_vehicle_number)!!
                    // Finds the longest tab label. The strict comparison keeps the first of
                    // equally long labels.
                    var longestNamedVehicle = ""
                    var maxLength = 0
                    var i = 0
                    while (i < vehicleSchemaInfos!!.size) {
                        val vehicleSchemaInfo = vehicleSchemaInfos.get(i)
                        val buttonText = getResources().getString(
                            R.string.show_places_horizontal_list_item,
                            vehicleSchemaInfo.getNum()
                        )
                        if (maxLength < buttonText.length) {
                            maxLength = buttonText.length
                            longestNamedVehicle = buttonText
                        }
                        i++
                    }
                    // The label is measured with the button's typeface and text size. Item width
                    // is the text width plus twice the button's left and right padding plus the
                    // item's own padding.
                    val bounds = Rect()
                    val paint = Paint()
                    paint.setTypeface(btnVehicleNumber.getTypeface())
                    paint.setAntiAlias(true)
                    paint.setTextSize(btnVehicleNumber.getTextSize())
                    paint.getTextBounds(longestNamedVehicle, 0, maxLength, bounds)
                    val width = bounds.width()
                    var width_dp = width + 2.times(btnVehicleNumber.getPaddingLeft())
                    width_dp += 2.times(btnVehicleNumber.getPaddingRight())
                    width_dp += cItem.getPaddingLeft()
                    width_dp += cItem.getPaddingRight()
                    itemWidth = width_dp
                    val display = getWindowManager().getDefaultDisplay()
                    val size = Point()
                    display.getSize(size)
                    screenWidth = size.x
                    // Integer division gives the count of whole items that fit. Adding 0.4 leaves
                    // part of the next tab showing. With screenWidth 1080 and a measured 250, 1080
                    // / 250 = 4, and 1080 / 4.4 gives itemWidth 245.
                    val totalItems: Double = floor((screenWidth / itemWidth).toDouble())
                    itemWidth = (screenWidth / (totalItems + 0.4)).toInt()
                }
            }
            // After a refresh, the vehicle that was on screen is looked up again. The place-based
            // lookup is tried only when the first selected place lies in that vehicle. Otherwise,
            // or if it finds nothing, the vehicle number is matched by a linear scan.
            if (prevVehicleNumber != null) {
                var firstPlaceVehicleIndex = -1
                if (uiState!!.selectedPlaces != null && !uiState!!.selectedPlaces!!.isEmpty()) {
                    val place = uiState!!.selectedPlaces!!.get(0) as EswsTicketPlacesDescInfo
                    if (prevVehicleNumber == place.getVehicleNum()) {
                        firstPlaceVehicleIndex = indexOfItemWithValue(
                            vehicleSchemas!!,
                            VehicleInfoExtractor(4),
                            VehicleInfoExtractor(5),
                            PlaceNumExtractor(2),
                            place.getVehicleNum(),
                            place.getNum()
                        )
                    }
                }
                if (firstPlaceVehicleIndex == -1) {
                    var vi = 0
                    while (vi < vehicleSchemas!!.size) {
                        if (prevVehicleNumber == vehicleSchemas!!.get(vi).getNum()) {
                            firstPlaceVehicleIndex = vi
                            break
                        }
                        vi++
                    }
                }
                uiState!!.selectedVehiclePosition = firstPlaceVehicleIndex
                // previousVehiclePosition is updated only when a match was found.
                if (uiState!!.selectedVehiclePosition >= 0) {
                    uiState!!.previousVehiclePosition = firstPlaceVehicleIndex
                }
            }
            // Reached with -1 both when no previous vehicle was given and when the lookup above
            // found no match. The first selected place decides the vehicle if there is one.
            if (uiState!!.selectedVehiclePosition == -1) {
                if (!uiState!!.selectedPlaces!!.isEmpty()) {
                    val place = uiState!!.selectedPlaces!!.get(0) as EswsTicketPlacesDescInfo
                    uiState!!.selectedVehiclePosition = indexOfItemWithValue(
                        vehicleSchemas!!,
                        VehicleInfoExtractor(4),
                        VehicleInfoExtractor(5),
                        PlaceNumExtractor(2),
                        place.getVehicleNum(),
                        place.getNum()
                    )
                    uiState!!.previousVehiclePosition = uiState!!.selectedVehiclePosition
                } else {
                    // pick the vehicle with the most places whose flags are not 1
                    var maxFreeVehicleIndex = 0
                    var maxFreeSeats = 0
                    var vi = 0
                    while (vi < vehicleSchemas!!.size) {
                        val vehicleSchemaInfo = vehicleSchemas!!.get(vi)
                        var freePlacesInVehicle = 0
                        val it = vehicleSchemaInfo.getPlaceDescs().listIterator(0)
                        while (it.hasNext()) {
                            val desc = it.next() as EswsTicketPlacesDescInfo
                            if (desc.getFlags() != 1) {
                                freePlacesInVehicle += 1
                            }
                        }
                        if (freePlacesInVehicle > maxFreeSeats) {
                            maxFreeVehicleIndex = vi
                            maxFreeSeats = freePlacesInVehicle
                        }
                        vi++
                    }
                    uiState!!.selectedVehiclePosition = maxFreeVehicleIndex
                    uiState!!.previousVehiclePosition = maxFreeVehicleIndex
                }
            }
            adapter!!.items = vehicleSchemas
            adapter!!.notifyDataSetChanged()
            // A new loader is made for each redraw; the old one was cleared at the start of this
            // method.
            pagerAdapter = PlacesBgLoader(this, this)
            viewPager!!.setAdapter(pagerAdapter)
            viewPager!!.addOnPageChangeListener(ShowPlacesBgPageChangeListener(this))
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_show_places)
        setTitle(getResources().getString(R.string.show_places_title_activity))
        if (getSupportActionBar() != null) {
            getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
            getSupportActionBar()!!.setHomeButtonEnabled(true)
        }
        val vmFactory = SavedStateViewModelFactory(
            getApplication(),
            this
        )
        viewModel = ViewModelProvider(
            this,
            vmFactory
        ).get(
            ShowPlacesViewModel::class.java
        )
        // If no state comes back, the activity reports the error and finishes before any view is
        // bound.
        uiState = viewModel!!.state as ShowPlacesBgState?
        if (uiState == null) {
            CommonUtils.reportError(
                SHOW_PLACES_BG_ACTIVITY,
                "Could not restore state. ViewModel returned null."
            )
            finish()
            return
        }
        Objects.toString(uiState)
        activity = this
        error_translator = BaseTaskHost.instance
        vehicleSchemas = ArrayList<EswsTicketVehicleBgSchemaInfo>()
        viewPager = findViewById(R.id.viewpager)
        recyclerView = findViewById(R.id.recyclerview)
        horizontalPlaceView = findViewById(R.id.view_hor_place)
        horizontalBackground = findViewById(R.id.hor_lv_background)
        horizontalShadow = findViewById(R.id.hor_lv_shadow)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        gridLayout = findViewById(R.id.gridLinLayout)
        // Pull-to-refresh is turned off; the layout is still used as a spinner while the refresh
        // task runs.
        swipeRefreshLayout!!.setEnabled(false)
        applyPaddingInsets(swipeRefreshLayout)
        adapter = VehicleTabsAdapter(
            this,
            vehicleSchemas,
            CallbackDispatcher(this, 19)
        )
        recyclerView!!.setAdapter(adapter)
        val layoutManager = LinearLayoutManager(activity)
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL)
        recyclerView!!.setLayoutManager(layoutManager)
        // Disable over scroll in landscape orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            viewPager!!.setOverScrollMode(View.OVER_SCROLL_NEVER)
        }
        // Keeps one page on each side of the current one alive.
        viewPager!!.setOffscreenPageLimit(1)
        // A zero width means layout has not happened yet, so drawing is deferred to a global
        // layout listener instead of being done now.
        if (gridLayout!!.width != 0) {
            showTrainSchema(uiState!!.trainSchemaInfo, null, false)
            // This must follow showTrainSchema, which sets the pager adapter and computes
            // selectedVehiclePosition.
            viewPager!!.setCurrentItem(uiState!!.selectedVehiclePosition)
            // The tab strip is scrolled only when a position was found.
            if (uiState!!.previousVehiclePosition != -1) scrollToSelectedPosition(
                uiState!!.previousVehiclePosition
            )
        } else gridLayout!!.getViewTreeObserver()
            .addOnGlobalLayoutListener(GlobalLayoutHandler(this, 5))
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        getMenuInflater().inflate(R.menu.show_places_activity_menu, menu)
        val item = menu.findItem(R.id.refresh)
        if (item != null) {
            // The refresh item is shown only when there is a request that can be sent again.
            item.setVisible(uiState!!.refreshRequest != null)
        }
        return true
    }

    public override fun onDestroy() {
        super.onDestroy()
        // pagerAdapter exists only after a schema with vehicles was shown; in that case the
        // adapters are cleared and detached from their views.
        if (pagerAdapter != null) {
            pagerAdapter!!.clearAll()
            viewPager!!.setAdapter(null)
            recyclerView!!.setAdapter(null)
        }
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.refresh -> {
                // The task tag must match the one checked in onTaskCompleted. The spinner started
                // here is stopped there. The item is consumed even when no request exists.
                val request = uiState!!.refreshRequest
                if (request != null) {
                    swipeRefreshLayout!!.setRefreshing(true)
                    getTaskFragment().executeTask(
                        "TASK_GET_TICKET_TRAIN_SCHEMA",
                        TrainSchemaUtils.buildTrainSchemaParam(this, request),
                        null,
                        false,
                        null
                    )
                }
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    public override fun onPause() {
        super.onPause()
        // The state is saved to the view model so onCreate can read it back through its state.
        val model = viewModel
        if (model != null) {
            val state = uiState
            if (state != null) {
                model.saveState(state)
            }
        }
    }

    override fun onTaskCompleted(tag: String, task: TaskResult?, additionalData: Bundle?) {
        if ("TASK_GET_TICKET_TRAIN_SCHEMA" == tag) {
            // The spinner stops for every outcome of the refresh.
            swipeRefreshLayout!!.setRefreshing(false)
            if (task!!.isValidResult()) {
                val result = task as EswsGetTicketTrainSchemaResult
                if (result.getInfo() != null) {
                    val info =
                        TrainSchemaUtils.normalizeTrainSchemaInfo(result.getInfo(), uiState!!.refreshRequest)
                    if (TrainSchemaUtils.hasVehicleBgSchema(info)) {
                        // The number of the vehicle on screen is read before showTrainSchema
                        // empties vehicleSchemas. The bounds check covers a pager with no pages.
                        val curItem = viewPager!!.getCurrentItem()
                        var oldVehicleBackup: String? = null
                        if (curItem >= 0 && curItem < vehicleSchemas!!.size) oldVehicleBackup =
                            vehicleSchemas!!.get(curItem).getNum()
                        uiState!!.trainSchemaInfo = info
                        // Passing true rebuilds selectedPlaces from the new schema. The page and
                        // the tab are then selected in the same order as in onCreate.
                        showTrainSchema(info, oldVehicleBackup, true)
                        viewPager!!.setCurrentItem(uiState!!.selectedVehiclePosition)
                        if (uiState!!.previousVehiclePosition != -1) {
                            scrollToSelectedPosition(uiState!!.previousVehiclePosition)
                        }
                        // Returning here skips the error toast that the other branches fall
                        // through to.
                        return
                    } else CommonUtils.reportError(
                        SHOW_PLACES_BG_ACTIVITY,
                        "onTaskCompleted: TASK_GET_TICKET_TRAIN_SCHEMA: empty data or unsupported schema"
                    )
                } else CommonUtils.reportError(
                    SHOW_PLACES_BG_ACTIVITY,
                    "onTaskCompleted: TASK_GET_TICKET_TRAIN_SCHEMA: empty data"
                )
                showTextToast(
                    getString(R.string.show_places_bg_empty_error_placeholder),
                    Toast.LENGTH_LONG
                )
            } else {
                CommonUtils.reportError(
                    SHOW_PLACES_BG_ACTIVITY,
                    "onTaskCompleted: TASK_GET_TICKET_TRAIN_SCHEMA failed with: " + task.getError()
                )
                // Without an error object a generic placeholder is shown; otherwise the error
                // message is translated through error_translator.
                if (task.getError() == null) {
                    showTextToast(
                        getString(R.string.show_places_bg_empty_error_placeholder),
                        Toast.LENGTH_LONG
                    )
                } else {
                    showTextToast(task.getError().getMsg(error_translator), Toast.LENGTH_LONG)
                }
            }
        }
    }

    companion object {
        private const val SHOW_PLACES_BG_ACTIVITY = "ShowPlacesBgActivity"

        @JvmField
        val DEFAULT_SELECTION = 0
    }
}
