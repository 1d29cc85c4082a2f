/*
 * Shows the user's ticket history as a scrolling list and keeps it current through background
 * tasks run on the host activity's TaskFragment. Every task result, whether the history load,
 * older tickets, live delay data, activation or a seat schema, arrives in onTaskCompleted, which
 * dispatches on the task id. Raw tickets live in the flat `tickets` list; buildItems groups them
 * into `items` rows, and setTickets hands those rows to the adapter, so the two lists have to be
 * rebuilt together. A copy saved in the billing history is shown before the network answers and
 * when a load fails, and the session cache carries `tickets` across view recreation. onViewCreated
 * sets appState, taskFragment, taskOwnerId and refreshLayout, which most other methods dereference
 * without checks, so it has to run first.
 */
package cz.aldetor.cpsk.fragment

import android.animation.AnimatorSet
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.util.Pair
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import com.circlegate.roboto.RobotoTextView

import cz.aldetor.cpsk.R
import cz.aldetor.cpsk.activity.ActivityTask
import cz.aldetor.cpsk.activity.GlobalLayoutHandler
import cz.aldetor.cpsk.activity.ShowPlacesBgActivity
import cz.aldetor.cpsk.activity.base.BaseActivity
import cz.aldetor.cpsk.common.AppSession
import cz.aldetor.cpsk.common.MultiCallback
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppDataFile
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppTtInfo
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionTrainInfo
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsMapConnectionAuxDescParam
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsMapConnectionAuxDescResult
import cz.aldetor.cpsk.db.TicketsHistoryDb.TicketHistory
import cz.aldetor.cpsk.dialog.ActivationFailureDialog
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsThereAndBackInfo
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsTrainsInfo
import cz.aldetor.cpsk.esws.EswsCustomer.EswsGetTicketHistoryResult
import cz.aldetor.cpsk.esws.EswsCustomer.EswsGetTicketsParam
import cz.aldetor.cpsk.esws.EswsCustomer.EswsGetTicketsResult
import cz.aldetor.cpsk.esws.EswsTicket.EswsActivateTicketResult
import cz.aldetor.cpsk.esws.EswsTicket.EswsGetTicketTrainSchemaResult
import cz.aldetor.cpsk.lib.base.ApiBase.ApiParcelable
import cz.aldetor.cpsk.lib.task.TaskCompletionListener
import cz.aldetor.cpsk.lib.task.TaskFragment
import cz.aldetor.cpsk.lib.task.TaskResult
import cz.aldetor.cpsk.lib.view.CustomListView
import cz.aldetor.cpsk.lib.view.PaddedListView
import cz.aldetor.cpsk.model.TicketTrainSchemaRequest
import cz.aldetor.cpsk.view.SearchResultListener
import cz.aldetor.cpsk.view.SwipeRefreshLayout

import java.util.Date

import app.container.ApiDataOutput
import app.container.BaseTaskHost
import app.container.ParcelReader
import app.fragment.MainFragment
import cz.aldetor.cpsk.lib.utils.LogUtils
import app.util2.CommonUtils
import app.state.ShowPlacesBgState
import serialization.LinkHintSerializer
import app.ui.TimeFormats
import display.DisplayUtils
import com.google.common.collect.ImmutableList
import org.joda.time.DateTime

open class TicketHistoryFragment : MainFragment(), TaskCompletionListener {

    companion object Statics {
        /**
         * Log tag used by the LogUtils calls in buildItems and in the train-schema branch of
         * onTaskCompleted.
         */
        val TAG = TicketHistoryFragment::class.java.simpleName
        /**
         * Bundle key under which a TicketTrainSchemaRequest travels with the schema task;
         * onTaskCompleted reads it back from extraParam with the same key.
         */
        @JvmField val schemaBundleKey = "${TicketHistoryFragment::class.java.name}_get_schema"

        /**
         * A direction of 3 on either side matches any nonzero direction on the other side;
         * otherwise the two values must be equal. For example, 3 against 1 matches, 3 against 0
         * does not, and 0 against 0 matches through the equality clause.
         */
        fun directionsMatch(info: EswsBasketTicketsInfo, s: ItemBase): Boolean {
            return info.direction == 3 && s.ticket.direction != 0 ||
                    s.ticket.direction == 3 && info.direction != 0 ||
                    info.direction == s.ticket.direction
        }

        /**
         * Walks the first list by index and reads the same index in the second, so the second list
         * must be at least as long as the first. Inside buildItems, an index error from a shorter
         * list lands in its catch block and stops the build.
         */
        fun vehiclesMatch(trainsInfo: ImmutableList<EswsBasketTicketsTrainsInfo>, trainsInfo1: ImmutableList<EswsBasketTicketsTrainsInfo>): Boolean {
            var i = 0
            while (i < trainsInfo.size) {
                // A pair conflicts only when both vehicles are non-null, non-empty and different.
                // A missing or empty vehicle on either side counts as compatible, so two lists
                // that have no vehicles at all always match.
                if (trainsInfo[i].vehicle != null && "" !=
                        trainsInfo[i].vehicle && trainsInfo1[i].vehicle != null && "" != trainsInfo1[i].vehicle
                                && trainsInfo[i].vehicle != trainsInfo1[i].vehicle) return false; i++
            }; return true
        }
    }

    /**
     * One list row. `ticket` is the first ticket that started the group, `trains` holds the
     * connection trains that ticket's legs point at, and `listOfTicketsToJoin` holds every ticket
     * merged into the row, including `ticket` itself. buildItems later reorders that list.
     */
    class ItemBase(
            @JvmField val ticket: EswsBasketTicketsInfo,
            @JvmField var trains: List<@JvmSuppressWildcards CrwsConnectionTrainInfo>?,
            @JvmField val callbacks: SearchResultListener,
            @JvmField var shouldJoin: Boolean,
            @JvmField var fromLoadMore: Boolean,
            @JvmField var listOfTicketsToJoin: MutableList<EswsBasketTicketsInfo>
    )

    /**
     * Rows currently given to the adapter; null until setTickets or the activation branch first
     * assigns it.
     */
    var items: ArrayList<ItemBase>? = null
    /**
     * Reference time returned with the last history or older-tickets result. It is stored here and
     * not read anywhere in this class.
     */
    @JvmField var historyReferenceTime: DateTime? = null
    @JvmField var adapter: TicketHistoryAdapter? = null
    /**
     * When set, onBackPressed switches to tab 0 and restoreNavigation forces a reload.
     * onViewCreated also passes its negation as the reinitialize flag.
     */
    var reloadPending = false
    /**
     * Id of a ticket to scroll to. buildItems turns it into highlightPosition, and setTickets
     * clears it once the scroll has been posted.
     */
    var highlightTicketId: String? = null
    @JvmField var handler: Handler? = null
    @JvmField var refreshRunnable: FragmentActionRunnable? = null
    @JvmField var hasPendingUpdate = false
    @JvmField var taskFragment: TaskFragment? = null
    @JvmField var activityResultLauncher: ActivityResultLauncher<Intent>? = null
    @JvmField var taskOwnerId: String? = null
    /**
     * Wall-clock millis of the last successful history load, mirrored in
     * appState.ticketsUpdateTime. restoreNavigation uses it to skip reloads within two minutes and
     * to build the "updated ... ago" message.
     */
    var lastUpdateTime = 0L
    @JvmField var appState: AppSession? = null
    var cppDataFile: CppDataFile? = null
    @JvmField var refreshLayout: SwipeRefreshLayout? = null
    @JvmField var timestamp = 0L
    @JvmField var listView: PaddedListView? = null
    var noHistoryText: RobotoTextView? = null
    var userNameText: RobotoTextView? = null
    var userMailText: RobotoTextView? = null
    var rootView: View? = null
    @JvmField var headerView: View? = null
    @JvmField var shadowView: View? = null
    @JvmField var fakeBarView: View? = null
    @JvmField var animatorSet: AnimatorSet? = null
    @JvmField var headerHeight = 0
    @JvmField var scrollThreshold = 0
    @JvmField var autoScroll = true
    /**
     * Set by the refresh menu action and cleared at the end of the history branch of
     * onTaskCompleted. While it is set, a completed load leaves the header alone and reports
     * errors as text instead of the last-update time.
     */
    var manualRefresh = false
    /**
     * Email, or "anonymous", that the last history load ran for. It starts as "" and is restored
     * from SavedState. restoreNavigation compares it with the current profile to detect a login or
     * logout.
     */
    var lastRefreshUserId: String? = ""
    /**
     * Flat list of every ticket shown, in row order and each row's joined order. Activation,
     * updateTicket and onSaveInstanceState all work on this list rather than on `items`.
     */
    @JvmField var tickets: ImmutableList<EswsBasketTicketsInfo> = ImmutableList.of<EswsBasketTicketsInfo>()
    @JvmField var newTicketIndex = -1
    @JvmField var highlightPosition = 0
    /**
     * Number of rows buildItems has created since the last reset. A highlighted ticket that forms
     * a new row takes this count as its row index, so the count has to be zeroed before each full
     * rebuild.
     */
    var newTicketCount = 0

    val timeUpdater = ActivityTask(this, 8)

    final override fun getTitleRes(): Int = R.string.title_tickets
    final override fun getScreenTag(): String = "Tickets"

    /**
     * Returns false in every case, so normal back handling still runs. The only side effect is
     * leaving a pending reload by switching to tab 0.
     */
    final override fun onBackPressed(): Boolean {
        if (this.reloadPending) {
            this.reloadPending = false
            this.mainActivity.selectTab(0)
        }
        return false
    }

    /**
     * Undoes what restoreNavigation registers. handler and refreshRunnable are assigned together
     * there, so a non-null handler implies a runnable to remove.
     */
    final override fun unregister() {
        super.unregister()
        this.reloadPending = false
        this.timeUpdater.unregister(this.context)
        if (this.handler != null) {
            this.handler!!.removeCallbacks(this.refreshRunnable!!)
        }
    }

    final override fun restoreNavigation() {
        super.restoreNavigation()
        if (activity != null) {
            this.timeUpdater.register(this.context, true)
            // A pending reload refreshes unconditionally. Without a task fragment, session or
            // settings, or while a history load for this owner is already running, only the user
            // header is updated.
            if (this.reloadPending) {
                this.updateUserInfo()
                this.loadTickets(true)
            } else if (this.taskFragment == null || this.appState == null || this.appState!!.settings == null || this.taskFragment!!.containsTask("TASK_GET_TICKET_HISTORY", this.taskOwnerId)) {
                this.updateUserInfo()
            } else if (System.currentTimeMillis() - this.lastUpdateTime <= 120000L && (this.appState!!.settings.userProfile == null || this.lastRefreshUserId != "anonymous")) {
                // Inside the two-minute window, a profile that has gone away since a named load
                // triggers a reload, and so does a different email. A missing previous id, a
                // missing profile, or the same email keeps the current list. When a profile exists
                // and the last load was anonymous, control falls to the final else and reloads.
                if (this.appState!!.settings.userProfile == null && this.lastRefreshUserId != null && this.lastRefreshUserId != "anonymous") {
                    this.loadTickets(true)
                } else if (this.appState!!.settings.userProfile == null || this.lastRefreshUserId == null || this.appState!!.settings.userProfile.email == this.lastRefreshUserId) {
                    this.updateUserInfo()
                } else {
                    this.loadTickets(true)
                }
            } else {
                this.loadTickets(true)
            }
            // A nonzero refreshLevel starts periodic work: FragmentActionRunnable with 3 runs once
            // right away on a fresh Handler bound to the calling thread's looper, and unregister
            // later removes it from that handler.
            if (this.appState != null && this.appState!!.settings.refreshLevel != 0) {
                this.handler = Handler()
                this.refreshRunnable = FragmentActionRunnable(this, 3)
                this.refreshRunnable!!.run()
            }
            if (this.lastUpdateTime != 0L) {
                // Whole minutes since lastUpdateTime pick the text. Zero gives the "now" string.
                // Under 360, it reads before_time then hours and leftover minutes, so 135 gives 2,
                // hour_abbrev, 15, minute_abbrev, and 120 gives only 2, hour_abbrev. At 360 or
                // more, it shows the day, date and time reached by subtracting those minutes from
                // now.
                val msg = if ((if (this.lastUpdateTime == 0L) 0 else ((Date().time - this.lastUpdateTime) / 60000L).toInt()) == 0) {
                    this.resources.getString(R.string.tickets_history_actualize_now)
                } else {
                    val context = this.hostContext
                    val minutes = if (this.lastUpdateTime == 0L) 0 else ((Date().time - this.lastUpdateTime) / 60000L).toInt()
                    val builder = StringBuilder()
                    if (minutes < 360) {
                        builder.append(context.getString(R.string.before_time))
                        builder.append(" ")
                        if (minutes >= 60) {
                            builder.append(minutes / 60)
                            builder.append(" ")
                            builder.append(context.getString(R.string.hour_abbrev))
                            // The separating space is added only when a minutes part will follow,
                            // so 120 minutes does not end with a trailing space.
                            if (minutes % 60 != 0) {
                                builder.append(" ")
                            }
                        }
                        val restMinutes = minutes % 60
                        if (restMinutes > 0) {
                            builder.append(restMinutes)
                            builder.append(" ")
                            builder.append(context.getString(R.string.minute_abbrev))
                        }
                    } else {
                        TimeFormats.initRanges()
                        val time = DateTime().minusMinutes(minutes)
                        builder.append(TimeFormats.formatDayAndDate(context, time, false, true, true))
                        builder.append(" ")
                        builder.append(TimeFormats.formatTime(time, false, false))
                    }
                    builder.toString()
                }
                this.showMessage(0, this.resources.getString(R.string.tickets_history_actualize_info) + " " + msg)
            }
        }
    }

    /**
     * Needs taskFragment from onViewCreated. Cancelling both history tasks before a new load means
     * a stale full or older-tickets result cannot arrive after the new one.
     */
    fun cancelTasks() {
        this.taskFragment!!.cancelTask("TASK_GET_TICKET_HISTORY", this.taskOwnerId)
        this.taskFragment!!.cancelTask("TASK_GET_OLDER_TICKETS", this.taskOwnerId)
    }

    /**
     * Starts one delay lookup for a connection. The extras written here are read back in the
     * TASK_MAP_CONNECTION_AUX_DESC branch of onTaskCompleted to pick the row and leg to update.
     */
    fun requestConnectionAuxDesc(combId: String?, desc: String?, trainName: String?, forBackConnection: Boolean) {
        var ttInfo: CppTtInfo? = null
        if (this.cppDataFile != null && combId != null) {
            ttInfo = this.cppDataFile!!.getTtInfo(combId)
        }
        // A null combId falls back to the combId from settings, and ttInfo is then never looked
        // up. The fourth argument is true only when ttInfo was found and has bit 256 set in its
        // flags.
        val param = CrwsMapConnectionAuxDescParam(if (combId == null) this.appState!!.settings.getCombId() else combId, desc, false, ttInfo != null && (ttInfo.flags and 256) != 0, -1)
        this.refreshLayout!!.setRefreshing(true)
        val bundle = Bundle()
        bundle.putString("firstTrainFullName", trainName)
        bundle.putBoolean("forBackConnection", forBackConnection)
        this.taskFragment!!.executeTask("TASK_MAP_CONNECTION_AUX_DESC", param, bundle, true, this.taskOwnerId)
    }

    /**
     * Requests live data only for rows that came from a full load, have trains on the leg, and
     * whose first train's dateTime1 is still in the future. Each qualifying leg adds one task, and
     * onTaskCompleted waits for the last one before repainting.
     */
    fun requestAuxDescriptions() {
        if (this.items != null) {
            for (item in this.items!!) {
                if (item.ticket.there.trains != null && !item.ticket.there.trains.isEmpty() && !item.fromLoadMore && item.trains != null && !item.trains!!.isEmpty() && DateTime().isBefore(item.trains!![0].dateTime1!!)) {
                    this.requestConnectionAuxDesc(item.ticket.there.conn!!.combId, item.ticket.there.conn!!.auxDesc, item.trains!![0].trainData!!.name, false)
                }
                // The back leg also passes the name of the row's first train. The completion
                // branch compares that name against the row's first train, not against the back
                // leg's own trains.
                if (item.ticket.back.trains != null && !item.ticket.back.trains.isEmpty() && !item.fromLoadMore && item.trains != null && !item.trains!!.isEmpty() && DateTime().isBefore(item.trains!![0].dateTime1!!)) {
                    this.requestConnectionAuxDesc(item.ticket.back.conn!!.combId, item.ticket.back.conn!!.auxDesc, item.trains!![0].trainData!!.name, true)
                }
            }
        }
    }

    /**
     * When the fragment is not yet added and forceLogin is set, the attempt is handed to
     * TicketHistoryRunnable with 1, posted 200 ms later. When neither holds, the call does
     * nothing.
     */
    fun loadTickets(forceLogin: Boolean) {
        if (this.isAdded) {
            this.updateUserInfo()
            if (this.refreshLayout != null) {
                this.refreshLayout!!.isEnabled = true
                this.refreshLayout!!.setRefreshing(true)
                this.cancelTasks()
                // The lower bound is one day before now in the default time zone, formatted
                // without zone: 10:00 today becomes yesterday's date with T10:00:00. A missing
                // profile sends "anonymous" as the account, which restoreNavigation and
                // onTaskCompleted compare against.
                val param = EswsGetTicketsParam(if (this.appState!!.settings.userProfile != null) this.appState!!.settings.userProfile.email else "anonymous", this.appState!!.userId, DateTime(System.currentTimeMillis()).minusDays(1).toString("yyyy-MM-dd'T'HH:mm:ss"), false, true)
                this.taskFragment!!.executeTask("TASK_GET_TICKET_HISTORY", param, null as Bundle?, true, this.taskOwnerId)
            }
        } else if (forceLogin) {
            Handler().postDelayed(TicketHistoryRunnable(this, 1), 200L)
        }
    }

    fun updateUserInfo() {
        if (this.userNameText != null) {
            if (this.appState != null && this.appState!!.settings != null && this.appState!!.settings.userProfile != null) {
                this.userNameText!!.text = this.appState!!.settings.userProfile.name + " " + this.appState!!.settings.userProfile.surname
                this.userMailText!!.text = this.appState!!.settings.userProfile.getEmailOrDefault(this.context)
                this.userMailText!!.visibility = View.VISIBLE
            } else {
                this.userNameText!!.setText(R.string.login_normal)
                this.userMailText!!.visibility = View.GONE
            }
        }
    }

    /**
     * Replaces both tickets and items, then repaints. `tickets` is rebuilt from each row's joined
     * list, so row order and joined order decide the flat order used by activation and saving. The
     * restoreOldTickets flag is not read, and the fourth flag only controls the delay requests.
     */
    fun setTickets(newItems: ArrayList<ItemBase>, reinitialize: Boolean, restoreOldTickets: Boolean, noHistoryTextHint: Boolean) {
        val tmp = ArrayList<EswsBasketTicketsInfo>()
        for (item in newItems) {
            tmp.addAll(item.listOfTicketsToJoin)
        }
        this.tickets = ImmutableList.copyOf(tmp)
        this.items = newItems
        this.adapter!!.clear()
        this.adapter!!.setItems(this.items, 1)
        // The check-code hint is offered only when the last row's refTime lies in the future and
        // settings still allow hint 256.
        if (!newItems.isEmpty() && newItems[newItems.size - 1].ticket.refTime.isAfterNow && this.appState!!.settings.shouldShowHint(256)) {
            this.navigate(256, this.resources.getString(R.string.code_for_check_hint), false, false)
        }
        // Zeroing here makes the next buildItems count new rows from 0, which keeps
        // highlightPosition equal to a real row index.
        this.newTicketCount = 0
        if (this.newTicketIndex != -1 && reinitialize && this.highlightTicketId == null) {
            this.autoScroll = true
            this.listView!!.post(TicketHistoryRunnable(this, 2))
        }
        // Scrolling to a highlighted ticket needs a nonzero highlightPosition and the reinitialize
        // flag. A ticket that lands in row 0 is therefore not scrolled to, and its id stays set
        // for the next build.
        if (this.highlightTicketId != null && this.highlightPosition != 0 && reinitialize) {
            this.autoScroll = true
            this.highlightTicketId = null
            this.listView!!.post(TicketHistoryRunnable(this, 0))
        }
        if (noHistoryTextHint) {
            this.requestAuxDescriptions()
        }
    }

    /**
     * Groups tickets into rows and, as a side effect, replaces `tickets` with the grouped,
     * refund-sorted flat order. When fromLoadMore is set, the previous tickets follow the new
     * ones. Any exception ends the grouping early but keeps the rows built so far.
     */
    fun buildItems(newTicketsInfo: ImmutableList<EswsBasketTicketsInfo>, fromLoadMore: Boolean): ArrayList<ItemBase> {
        this.newTicketIndex = -1
        val list = ArrayList<ItemBase>()
        try {
            val iter = newTicketsInfo.listIterator(0)
            // A null entry keeps the connection of the previous ticket
            var ticket: EswsBasketTicketsThereAndBackInfo? = null
            var show = true
            while (iter.hasNext()) {
                val info = iter.next()
                // mustUpdate is false only for the back half of a round trip (direction 3 with
                // isBack) and for null entries. That half is then compared only against existing
                // rows' back legs; every other ticket is tried against there legs first and back
                // legs second.
                val mustUpdate = if (info != null) {
                    if (info.direction == 3) {
                        if (info.isBack) {
                            ticket = info.back
                            false
                        } else {
                            ticket = info.there
                            true
                        }
                    } else {
                        ticket = info.there
                        true
                    }
                } else {
                    false
                }
                val trains = ArrayList<CrwsConnectionTrainInfo>()
                if (ticket != null && ticket.trains != null) {
                    // Each ticket train holds a connIndex into the connection's own train list, so
                    // a connIndex outside that list throws and ends the build through the catch
                    // below.
                    val crwsTrains = ticket.conn!!.trains
                    if (crwsTrains != null && !crwsTrains.isEmpty()) {
                        val listIterator = ticket.trains!!.listIterator(0)
                        while (listIterator.hasNext()) {
                            trains.add(crwsTrains[listIterator.next().connIndex])
                        }
                        val listIterator2 = list.iterator()
                        var matchFound = false
                        var matchIndex = -1
                        var index = 0
                        while (listIterator2.hasNext()) {
                            val item = listIterator2.next()
                            // Joining needs equal auxDesc on the compared leg, equal refTime,
                            // equal non-null classTicketInfo, compatible vehicles and compatible
                            // directions. A ticket can be added to several rows if it matches more
                            // than one, and matchIndex keeps the last of them.
                            if (mustUpdate) {
                                if (ticket.conn!!.auxDesc == item.ticket.there?.conn!!.auxDesc && info.refTime == item.ticket.refTime && info.classTicketInfo != null && info.classTicketInfo == item.ticket.classTicketInfo && TicketHistoryFragment.vehiclesMatch(ticket.trains!!, item.ticket.there?.trains!!) && TicketHistoryFragment.directionsMatch(info, item)) {
                                    item.shouldJoin = true
                                    matchFound = true
                                    item.listOfTicketsToJoin.add(info)
                                    matchIndex = index
                                } else if (ticket.conn!!.auxDesc == item.ticket.back?.conn!!.auxDesc && info.refTime == item.ticket.refTime && info.classTicketInfo != null && info.classTicketInfo == item.ticket.classTicketInfo && TicketHistoryFragment.vehiclesMatch(ticket.trains!!, item.ticket.back?.trains!!) && TicketHistoryFragment.directionsMatch(info, item)) {
                                    item.shouldJoin = true
                                    matchFound = true
                                    item.listOfTicketsToJoin.add(info)
                                    matchIndex = index
                                }
                            } else if (ticket.conn!!.auxDesc == item.ticket.back?.conn!!.auxDesc && info.refTime == item.ticket.refTime && info.classTicketInfo != null && info.classTicketInfo == item.ticket.classTicketInfo && TicketHistoryFragment.vehiclesMatch(ticket.trains!!, item.ticket.back?.trains!!) && TicketHistoryFragment.directionsMatch(info, item)) {
                                item.shouldJoin = true
                                matchFound = true
                                item.listOfTicketsToJoin.add(info)
                                matchIndex = index
                            }
                            index++
                        }
                        // Only the first ticket carrying highlightTicketId sets the position,
                        // through the `show` latch. A joined ticket uses its row's index; a ticket
                        // that starts a new row uses the count before the increment below, so the
                        // third new row gets 2.
                        if (info.id != null && info.id == this.highlightTicketId && show) {
                            if (!matchFound) {
                                matchIndex = newTicketCount
                            }
                            this.highlightPosition = matchIndex
                            show = false
                        }
                        if (!matchFound) {
                            ++this.newTicketCount
                        }
                        if (!matchFound) {
                            // Unmatched tickets start a new row whose joined list begins with the
                            // ticket itself, and later tickets can still join it within this same
                            // pass.
                            val listOfTicketsToJoin = ArrayList<EswsBasketTicketsInfo>()
                            listOfTicketsToJoin.add(info)
                            list.add(ItemBase(info, trains, MultiCallback(this, 10), false, fromLoadMore, listOfTicketsToJoin))
                        }
                    }
                }
            }
        } catch (exception: Exception) {
            // Only the exception is logged; the partial rows are still sorted and returned, and
            // `tickets` is rebuilt from them.
            LogUtils.log(TAG, "setupNewTicketsForHistoryAdapter: $exception")
        }
        val updated = ArrayList<EswsBasketTicketsInfo>()
        for (item in list) {
            val back = item.listOfTicketsToJoin
            val sortedItems = ArrayList<EswsBasketTicketsInfo>()
            // Tickets that are not refunded go before the refunded ones
            if (!back.isEmpty())
                // A stable partition, so order inside each group is kept. For [R1, A, R2, B],
                // where R marks refunded or refund in progress, A goes before R1, R2 is appended,
                // and B goes before R1, giving [A, B, R1, R2].
                for (i in 0 until back.size) {
                    var refundIndex: Int
                    val thisItem = item.listOfTicketsToJoin[i]
                    if (!item.listOfTicketsToJoin[i].isRefunded && !item.listOfTicketsToJoin[i].isRefundInProgress()) {
                        refundIndex = -1
                        for (j in sortedItems.indices) {
                            if (sortedItems[j].isRefunded || sortedItems[j].isRefundInProgress()) {
                                refundIndex = j
                                break
                            }
                        }
                        if (refundIndex == -1) refundIndex = sortedItems.size
                        sortedItems.add(refundIndex, thisItem)
                    } else {
                        sortedItems.add(sortedItems.size, thisItem)
                    }
                }
            item.listOfTicketsToJoin = sortedItems
            updated.addAll(sortedItems)
        }
        // In this mode `list` holds rows for the new, older tickets only, so they never join rows
        // already on screen. Their tickets are placed ahead of the existing ones to match the rows
        // being prepended above them.
        if (fromLoadMore) {
            updated.addAll(this.tickets)
        }
        this.tickets = ImmutableList.copyOf(updated)
        return list
    }

    fun showActivationError(errorText: String?) {
        val dialog = ActivationFailureDialog.newInstance(errorText)
        // The dialog's listener is a PlaceDescList bound to this fragment, the same helper type
        // used for the refresh and activity-result callbacks.
        dialog.listener = PlaceDescList(this)
        dialog.show(this.activity!!.supportFragmentManager, ActivationFailureDialog.TAG)
    }

    /**
     * Swaps every ticket with the same id for `info` and rebuilds all rows. When the fragment is
     * detached and isReady is set, it retries once 200 ms later with isReady cleared, so it makes
     * at most one retry.
     */
    fun updateTicket(info: EswsBasketTicketsInfo, isReady: Boolean) {
        if (this.isAdded) {
            val updated = ArrayList<EswsBasketTicketsInfo>()
            val iter = this.tickets.listIterator(0)
            while (iter.hasNext()) {
                val ticket = iter.next()
                if (ticket.id == info.id) {
                    updated.add(info)
                } else {
                    updated.add(ticket)
                }
            }
            this.tickets = ImmutableList.copyOf(updated)
            this.setTickets(this.buildItems(this.tickets, false), true, false, true)
        } else if (isReady) {
            Handler().postDelayed({ this.updateTicket(info, false) }, 200L)
        }
    }

    /**
     * The first visible position is captured before the new layout and handed to
     * ScrollToSelectionListener, which is attached only when the list has rows to return to.
     */
    final override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val listView = this.rootView!!.findViewById<View>(R.id.list)
        val position = this.listView!!.firstVisiblePosition
        if (this.listView!!.childCount > 0) {
            DisplayUtils.addOnGlobalLayoutListener(listView, ScrollToSelectionListener(this, position))
        }
    }

    final override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.ticket_history_activity_menu, menu)
    }

    /**
     * Only inflates and finds views and wires the adapter; all listeners and data loading wait for
     * onViewCreated, which reads these fields.
     */
    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        this.rootView = inflater.inflate(R.layout.fragment_ticket_history, container, false)
        this.headerView = this.rootView!!.findViewById(R.id.root_header)
        this.shadowView = this.rootView!!.findViewById(R.id.shadow_tts)
        this.fakeBarView = this.rootView!!.findViewById(R.id.ll_fake_bar)
        this.userNameText = this.rootView!!.findViewById(R.id.tv_name)
        this.userMailText = this.rootView!!.findViewById(R.id.tv_mail)
        this.listView = this.rootView!!.findViewById(R.id.list)
        this.noHistoryText = this.rootView!!.findViewById(R.id.tv_no_history)
        this.adapter = TicketHistoryAdapter(this, this.listView!!)
        this.listView!!.adapter = this.adapter
        return this.rootView!!
    }

    final override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.actualize -> {
                // The flag makes the completion handler leave the header as it is and show a task
                // error as text instead of the last-update time.
                this.manualRefresh = true
                this.loadTickets(true)
                this.appState!!.analyticsTracker.logAction("Tickets", "Tickets", "OnTap:Action", "Refresh")
                return true
            }
            android.R.id.home -> {
                // Called for its side effect of leaving a pending reload; its false result is
                // ignored, and the superclass decides the return value.
                this.onBackPressed()
                return super.onOptionsItemSelected(item)
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    final override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The tickets go into the session object, not the bundle, which holds only the scroll
        // position and user id. onViewCreated reads both back on recreation, and once the session
        // is lost only the bundle part survives.
        this.appState!!.ttInfoCache = this.tickets
        val bundle = SavedState(this.listView!!.firstVisiblePosition, this.listView!!.firstVisiblePositionOffset, this.lastRefreshUserId)
        outState.putParcelable("cz.aldetor.cpsk.fragment.TicketHistoryFragment", bundle)
    }

    /**
     * Every task run for this owner reports here. Refreshing stops for any id, so a finished
     * aux-desc lookup also hides a spinner started by another request.
     */
    final override fun onTaskCompleted(taskId: String?, taskResult: TaskResult, extraParam: Bundle?) {
        this.refreshLayout!!.setRefreshing(false)
        if (taskId == "TASK_GET_TICKET_HISTORY") {
            if (!this.manualRefresh) {
                this.headerView!!.visibility = View.VISIBLE
                this.shadowView!!.visibility = View.VISIBLE
                this.fakeBarView!!.visibility = View.VISIBLE
                this.manualRefresh = false
            }
            // lastRefreshUserId is updated even when the load failed, so restoreNavigation treats
            // that account as already loaded.
            this.headerView!!.post(TicketHistoryPaddingRunnable(this))
            this.lastRefreshUserId = if (this.appState!!.settings.userProfile != null) this.appState!!.settings.userProfile.email else "anonymous"
            if (taskResult.isValidResult()) {
                lastUpdateTime = Date().time
                // The time is kept in three places: the field, the session for the next fragment
                // instance, and the saved settings stamp that the -3 error branch below formats.
                this.appState!!.ticketsUpdateTime = this.lastUpdateTime
                this.appState!!.settings.lastStamp = System.currentTimeMillis()
                this.appState!!.settings.save()
                this.showMessage(1, this.resources.getString(R.string.tickets_history_actualize_info) + " " + this.resources.getString(R.string.tickets_history_actualize_now))
                val result = taskResult as EswsGetTicketsResult
                this.tickets = ImmutableList.copyOf(result.getInfo().getTickets())
                this.historyReferenceTime = result.getHistoryReferenceTime()
                if (this.tickets.isEmpty()) {
                    this.adapter!!.clear()
                    this.adapter!!.notifyDataSetChanged()
                    this.noHistoryText!!.visibility = View.VISIBLE
                    this.noHistoryText!!.text = this.getString(R.string.tickets_history_no_actual)
                    this.headerView!!.visibility = View.VISIBLE
                    this.shadowView!!.visibility = View.VISIBLE
                    this.fakeBarView!!.visibility = View.VISIBLE
                    this.headerView!!.translationY = 0.0f
                    this.shadowView!!.translationY = 0.0f
                } else {
                    this.noHistoryText!!.visibility = View.GONE
                    this.setTickets(this.buildItems(result.getInfo().getTickets(), false), true, false, true)
                    // The billing history is rebuilt from this result so that onViewCreated and
                    // the failure branch can show it offline. Each ticket is appended by copying
                    // the current immutable list plus one entry and saving, so n tickets cause n
                    // saves.
                    this.appState!!.billing.clearHistory()
                    val it = result.getInfo().getTickets().listIterator(0)
                    while (it.hasNext()) {
                        val ticket = it.next()
                        val store = this.appState!!.billing
                        val history = TicketHistory(ticket)
                        // The lock on the store object keeps another thread holding the same
                        // monitor from swapping the history between the copy and the assignment.
                        synchronized(store) {
                            val list = ArrayList<TicketHistory>()
                            val historyIter = (store.history as ImmutableList<TicketHistory>).listIterator(0)
                            while (historyIter.hasNext()) {
                                list.add(historyIter.next())
                            }
                            list.add(history)
                            store.history = ImmutableList.copyOf(list)
                            store.saveHistory()
                        }
                    }
                }
            } else if (!this.appState!!.billing.loadHistory().isEmpty() && this.tickets.isEmpty()) {
                // On a failed load, the saved billing history is used only when nothing is shown
                // yet. A list already on screen stays untouched.
                this.noHistoryText!!.visibility = View.GONE
                val tickets = ArrayList<EswsBasketTicketsInfo>()
                val it = this.appState!!.billing.loadHistory().listIterator(0)
                while (it.hasNext()) {
                    tickets.add(it.next().ticket)
                }
                this.tickets = ImmutableList.copyOf(tickets)
                this.setTickets(this.buildItems(this.tickets, false), true, false, true)
            } else if (this.tickets.isEmpty()) {
                this.noHistoryText!!.visibility = View.VISIBLE
                this.noHistoryText!!.text = this.getString(R.string.tickets_history_no_actual)
                this.headerView!!.visibility = View.VISIBLE
                this.shadowView!!.visibility = View.VISIBLE
                this.fakeBarView!!.visibility = View.VISIBLE
                this.headerView!!.translationY = 0.0f
                this.shadowView!!.translationY = 0.0f
            }
            // An error id of -3 with no manual refresh shows how long ago the last successful
            // stamp was; with a manual refresh, the error's own text is shown.
            if (taskResult.error!!.getId() == -3) {
                if (!this.manualRefresh) {
                    if (this.appState!!.settings.lastStamp != 0L) {
                        val builder = StringBuilder().append(this.resources.getString(R.string.tickets_history_actualize_info)).append(" ")
                        val session = this.appState!!
                        val context = session.context
                        val stampTime = DateTime(session.settings.lastStamp)
                        val now = TimeFormats.truncateSeconds(DateTime())
                        val stamp = TimeFormats.truncateSeconds(stampTime)
                        // Both times are truncated to the minute first, so the difference is a
                        // whole number of minutes, for example 125 minutes for 10:05 against
                        // 12:10.
                        val diff = if (stamp === now) {
                            0L
                        } else {
                            val stampMillis = stamp.millis
                            now.millis - stampMillis
                        }
                        val minutes = diff / 60000L
                        // From 0 to 179 minutes the text is relative: 0 is "now", 45 is
                        // before_time 45 minute_abbrev, 120 is 2 hour_abbrev, and 125 is 2
                        // hour_abbrev 5 minute_abbrev. A negative difference, from a stamp in the
                        // future, or 180 and above falls back to the absolute day, date and time.
                        val text = if (minutes >= 0L && minutes < 180L) {
                            if (minutes == 0L) {
                                context.getString(R.string.tickets_history_actualize_now)
                            } else if (minutes < 60L) {
                                context.getString(R.string.before_time) + " " + minutes + " " + context.getString(R.string.minute_abbrev)
                            } else {
                                val restMinutes = minutes % 60L
                                if (restMinutes == 0L) {
                                    context.getString(R.string.before_time) + " " + minutes / 60L + " " + context.getString(R.string.hour_abbrev)
                                } else {
                                    context.getString(R.string.before_time) + " " + minutes / 60L + " " + context.getString(R.string.hour_abbrev) + " " + restMinutes + " " + context.getString(R.string.minute_abbrev)
                                }
                            }
                        } else {
                            TimeFormats.formatDayAndDate(context, stamp, false, true, true) + " " + TimeFormats.formatAtTime(context, stamp, false, false)
                        }
                        this.showMessage(1, builder.append(text).toString())
                    }
                } else {
                    this.showCharMessage(taskResult.error!!.getMsg(this.appState), 0)
                }
            }
            // Cleared here for every history result, so a manual refresh affects only the next
            // completion.
            this.manualRefresh = false
        } else {
            if (taskId == "TASK_GET_OLDER_TICKETS") {
                if (taskResult.isValidResult()) {
                    this.headerView!!.visibility = View.GONE
                    this.shadowView!!.visibility = View.GONE
                    this.fakeBarView!!.visibility = View.GONE
                    this.animatorSet = null
                    this.noHistoryText!!.visibility = View.GONE
                    val result = taskResult as EswsGetTicketHistoryResult
                    this.historyReferenceTime = result.getHistoryReferenceTime()
                    // The older tickets come back reversed before grouping. buildItems then places
                    // their tickets ahead of the current ones in `tickets`.
                    val newTickets = result.getInfo().getTickets().reverse()
                    // With nothing older, an empty screen gets the no-history text. A non-empty
                    // list instead disables pull-to-refresh and says there are no previous
                    // tickets; in both cases the adapter is told loading more is finished.
                    if (newTickets.size == 0) {
                        if (this.tickets.size == 0) {
                            this.noHistoryText!!.visibility = View.VISIBLE
                            this.noHistoryText!!.text = this.getString(R.string.tickets_history_no_history)
                            this.headerView!!.visibility = View.VISIBLE
                            this.shadowView!!.visibility = View.VISIBLE
                            this.fakeBarView!!.visibility = View.VISIBLE
                        }
                        if (this.tickets.size != 0) {
                            this.refreshLayout!!.isEnabled = false
                            this.showResMessage(R.string.tickets_history_no_prev_tickets, 0)
                        }
                        this.adapter!!.setLoadMoreFinished(true)
                    } else {
                        // The rows go to the adapter's own list below, while `items` keeps only
                        // the earlier rows and `tickets` already holds both.
                        val items = this.buildItems(newTickets, true)
                        // As setTickets does, so the next full build counts its rows from the top
                        this.newTicketCount = 0
                        if (items.isEmpty()) {
                            this.refreshLayout!!.isEnabled = false
                            this.showResMessage(R.string.tickets_history_no_prev_tickets, 0)
                            this.adapter!!.setLoadMoreFinished(true)
                        } else {
                            this.adapter!!.setLoadMoreFinished(false)
                            val tmpList = adapter!!.items
                            val listView: CustomListView = adapter!!.listView
                            val headerCount = listView.headerViewsCount
                            // Advances past the header rows to the first content row on screen:
                            // with one header, first visible 0 and last visible 5, the loop stops
                            // at 2. That row's top offset is the anchor kept during the insert.
                            var middle: Int = listView.firstVisiblePosition
                            while (middle < listView.lastVisiblePosition && middle <= headerCount) {
                                ++middle
                            }
                            // A null child, when the anchor row is not laid out, uses offset 0.
                            val childAt = listView.getChildAt(middle - listView.firstVisiblePosition)
                            val v4top = childAt?.top ?: 0
                            // Inserting at 0 moves every existing row down by items.size, which is
                            // why the selection below adds that amount to the anchor.
                            tmpList.addAll(0, items)
                            adapter!!.notifyDataSetChanged()
                            // Keep the visible rows in place after prepending the older tickets
                            listView.setSelectionFromTop(middle + items.size, v4top - listView.paddingTop)
                            // When the user was at the first content row, the list then scrolls
                            // smoothly over 500 ms so the last inserted row sits at the top; with
                            // one header and 3 new rows, that is position 3.
                            if (middle == headerCount + 1 && items.size != 0) {
                                listView.smoothScrollToPositionFromTop(headerCount + (items.size - 1), -listView.paddingTop, 500)
                            }
                        }
                    }
                } else {
                    this.adapter!!.setLoadMoreFinished(true)
                    this.showCharMessage(taskResult.error!!.getMsg(this.appState), 0)
                }
            } else if (taskId == "TASK_MAP_CONNECTION_AUX_DESC") {
                // The matching row is the one whose chosen leg has the queried auxDesc and whose
                // first train name equals the saved firstTrainFullName. Only the first such row is
                // updated, because of the break.
                this.refreshLayout!!.setRefreshing(false)
                if (taskResult.isValidResult()) {
                    val result = taskResult as CrwsMapConnectionAuxDescResult
                    for (item in this.items!!) {
                        // The forBackConnection extra written by requestConnectionAuxDesc picks
                        // which leg is compared, and a leg without trains never matches.
                        val isSelectedItem = if (extraParam!!.getBoolean("forBackConnection")) {
                            if (item.ticket.back.trains != null && !item.ticket.back.trains.isEmpty()) {
                                item.ticket.back?.conn!!.auxDesc == (taskResult.param as CrwsMapConnectionAuxDescParam).getAuxDesc()
                            } else {
                                false
                            }
                        } else if (item.ticket.there.trains != null && !item.ticket.there.trains.isEmpty()) {
                            item.ticket.there.conn!!.auxDesc == (taskResult.param as CrwsMapConnectionAuxDescParam).getAuxDesc()
                        } else {
                            false
                        }
                        if (isSelectedItem && item.trains!![0].trainData!!.name == extraParam.getString("firstTrainFullName")) {
                            for (train in item.trains!!) {
                                // Delay fields are copied from the result's first connection onto
                                // each row train with the same dateTime1. Trains with no equal
                                // time keep their old delay.
                                for (connTrainCheck in result.getInfo().connections!![0].trains!!) {
                                    if (train.dateTime1 == connTrainCheck.dateTime1) {
                                        train.delay = connTrainCheck.delay
                                        train.delayQuery = connTrainCheck.delayQuery
                                        train.delayText = connTrainCheck.delayText
                                        train.timestamp = connTrainCheck.timestamp
                                        break
                                    }
                                }
                            }
                            break
                        }
                    }
                    // The repaint waits until this owner has no aux-desc task left, so a batch
                    // from requestAuxDescriptions triggers one refresh at the end.
                    if (!this.taskFragment!!.containsTask("TASK_MAP_CONNECTION_AUX_DESC", this.taskOwnerId)) {
                        this.adapter!!.notifyDataSetChanged()
                    }
                }
            } else if (taskId == "TASK_ACTIVATE_TICKET") {
                this.refreshLayout!!.setRefreshing(false)
                // Error 3017 shows the server's message in the failure dialog; a missing error and
                // every other error show the dialog without text.
                if (!taskResult.isValidResult()) {
                    if (taskResult.error == null) {
                        this.showActivationError(null)
                    } else if (taskResult.error!!.getId() == 3017) {
                        this.showActivationError(taskResult.error!!.getMsg(this.appState).toString())
                    } else {
                        this.showActivationError(null)
                    }
                } else {
                    val result = taskResult as EswsActivateTicketResult
                    // A result that arrives without the activated flag is treated as a failure and
                    // changes no data.
                    if (!result.getTicket().isActivated) {
                        this.showActivationError(null)
                    } else {
                        // Every flat entry with the activated id is replaced by a clone that keeps
                        // that entry's own isBack and refTime, so a joined round-trip pair stays
                        // two distinct entries.
                        val indiciesToUpdate = ArrayList<Int>()
                        var i = 0
                        while (i < this.tickets.size) {
                            if (this.tickets[i].id == result.getTicket().id) {
                                indiciesToUpdate.add(i)
                            }
                            ++i
                        }
                        if (!indiciesToUpdate.isEmpty()) {
                            val currentTickets = ArrayList(this.tickets)
                            for (tmpInt in indiciesToUpdate) {
                                if (this.tickets[tmpInt].isBack) {
                                    currentTickets[tmpInt] = result.getTicket().cloneWithIsBackAndRefTime(true, this.tickets[tmpInt].getRefTime())
                                } else {
                                    currentTickets[tmpInt] = result.getTicket().cloneWithRefTime(this.tickets[tmpInt].getRefTime())
                                }
                            }
                            this.tickets = ImmutableList.copyOf(currentTickets)
                        }
                        // Collects (row, position in joined list) pairs for every occurrence of
                        // the id, so a ticket joined into several rows is updated in each of them.
                        val layersToUpdate = ArrayList<Pair<Int, Int>>()
                        var layer = 0
                        while (layer < this.items!!.size) {
                            val item = this.items!![layer]
                            var ticketLayer = 0
                            while (ticketLayer < item.listOfTicketsToJoin.size) {
                                if (item.listOfTicketsToJoin[ticketLayer].id == result.getTicket().id) {
                                    layersToUpdate.add(Pair(layer, ticketLayer))
                                }
                                ++ticketLayer
                            }
                            ++layer
                        }
                        if (!layersToUpdate.isEmpty()) {
                            val itemsCopy = ArrayList(this.items!!)
                            for (layer in layersToUpdate) {
                                // The new row shares the old row's joined list object, so
                                // replacing the entry changes that list in place. The row's main
                                // ticket and the joined entry both become clones that take isBack
                                // and refTime from the row's main ticket.
                                if (this.items!![layer.first].ticket.isBack) {
                                    val item = ItemBase(result.getTicket().cloneWithIsBackAndRefTime(true, this.items!![layer.first].ticket.getRefTime()), this.items!![layer.first].trains, this.items!![layer.first].callbacks, this.items!![layer.first].shouldJoin, this.items!![layer.first].fromLoadMore, this.items!![layer.first].listOfTicketsToJoin)
                                    item.listOfTicketsToJoin.removeAt(layer.second)
                                    item.listOfTicketsToJoin.add(layer.second, result.getTicket().cloneWithIsBackAndRefTime(true, this.items!![layer.first].ticket.getRefTime()))
                                    itemsCopy.set(layer.first, item)
                                } else {
                                    val item = ItemBase(result.getTicket().cloneWithRefTime(this.items!![layer.first].ticket.getRefTime()), this.items!![layer.first].trains, this.items!![layer.first].callbacks, this.items!![layer.first].shouldJoin, this.items!![layer.first].fromLoadMore, this.items!![layer.first].listOfTicketsToJoin)
                                    item.listOfTicketsToJoin.removeAt(layer.second)
                                    item.listOfTicketsToJoin.add(layer.second, result.getTicket().cloneWithRefTime(this.items!![layer.first].ticket.getRefTime()))
                                    itemsCopy.set(layer.first, item)
                                }
                            }
                            this.items = itemsCopy
                            this.adapter!!.clear()
                            this.adapter!!.setItems(this.items, 0)
                        }
                    }
                }
            } else if (taskId == "TASK_GET_TICKET_TRAIN_SCHEMA") {
                // Seats are shown only when the result is valid and isReady() holds; any other
                // case reports an error message instead of opening a screen.
                this.refreshLayout!!.setRefreshing(false)
                if (taskResult.isValidResult() && this.isReady()) {
                    val result = taskResult as EswsGetTicketTrainSchemaResult
                    // The request comes back through the extras under schemaBundleKey and may be
                    // null when no extras were passed.
                    val request: TicketTrainSchemaRequest? = if (extraParam != null) extraParam.getParcelable(TicketHistoryFragment.schemaBundleKey) else null
                    if (result.getInfo() != null) {
                        val places = CommonUtils.normalizeTrainSchemaInfo(result.getInfo(), request)
                        if (CommonUtils.hasVehicleBgSchema(places)) {
                            // The new activity receives the normalized places and request as one
                            // serialized state under "state_id", and only when a vehicle
                            // background schema is present.
                            this.startActivity(Intent(this.requireContext(), ShowPlacesBgActivity::class.java).putExtra("state_id", LinkHintSerializer.serialize(ShowPlacesBgState(places, request))))
                        } else {
                            this.showMessage(1, this.getString(R.string.show_places_bg_empty_error_placeholder))
                            LogUtils.log(TAG, "onTaskComplete: TASK_GET_TICKET_TRAIN_SCHEMA: empty data or unsupported schema")
                        }
                    } else {
                        this.showMessage(1, this.getString(R.string.show_places_bg_empty_error_placeholder))
                        LogUtils.log(TAG, "onTaskComplete: TASK_GET_TICKET_TRAIN_SCHEMA: empty data")
                    }
                } else {
                    LogUtils.log(TAG, "onTaskComplete: TASK_GET_TICKET_TRAIN_SCHEMA failed with: ${taskResult.error}")
                    if (taskResult.error == null) this.showMessage(1, this.getString(R.string.show_places_bg_empty_error_placeholder))
                    else this.showCharMessage(taskResult.error!!.getMsg(this.appState), 1)
                }
            }
        }
    }

    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters here: appState must be set before cppDataFile and lastUpdateTime, and
        // taskOwnerId before the containsTask check below.
        this.appState = BaseTaskHost.instance
        this.cppDataFile = this.appState!!.cppManager.getDataFile()
        this.refreshLayout = this.rootView!!.findViewById(R.id.swipe_refresh_layout)
        this.activityResultLauncher = this.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), PlaceDescList(this))
        this.taskOwnerId = TaskFragment.createTaskOwnerId(this)
        this.taskFragment = (this.activity as BaseActivity).getTaskFragment()
        this.animatorSet = null
        this.headerHeight = this.resources.getDimensionPixelOffset(R.dimen.line_height_large)
        this.lastUpdateTime = this.appState!!.ticketsUpdateTime
        DisplayUtils.addOnGlobalLayoutListener(this.refreshLayout, GlobalLayoutHandler(this, 8))
        this.listView!!.setOnScrollListener(ScrollAnimationListener(this, 1))
        this.headerView!!.setOnClickListener(ActionClickListener(this, 1))
        this.appState!!.pendingTicket = null
        this.timestamp = 0L
        val scrollOffset = DisplayUtils.dpToPx(this.context, -8.0f)
        this.listView!!.setOnScrollChangedListener(TicketHistoryScrollCommand(this, scrollOffset))
        this.refreshLayout!!.setOnRefreshListener(PlaceDescList(this))
        this.refreshLayout!!.setOnCanStartAnimListener(PlaceDescList(this))
        // After recreation, an older-tickets task still running for this owner keeps the spinner
        // on, since its result will arrive in onTaskCompleted.
        this.refreshLayout!!.setRefreshing(this.taskFragment!!.containsTask("TASK_GET_OLDER_TICKETS", this.taskOwnerId))
        // A fresh start shows the saved billing history at once, without the aux-desc requests,
        // and then starts a network load. Reinitialize is off when a reload is pending, so no
        // auto-scroll is posted in that case.
        if (savedInstanceState == null) {
            if (!this.appState!!.billing.loadHistory().isEmpty()) {
                this.noHistoryText!!.visibility = View.GONE
                val newTicketsInfo = ArrayList<EswsBasketTicketsInfo>()
                val iter = this.appState!!.billing.loadHistory().listIterator(0)
                while (iter.hasNext()) {
                    newTicketsInfo.add(iter.next().ticket)
                }
                this.tickets = ImmutableList.copyOf(newTicketsInfo)
                this.setTickets(this.buildItems(this.tickets, false), !this.reloadPending, true, false)
            }
            this.loadTickets(true)
        } else {
            val restoreState = savedInstanceState.getParcelable<SavedState>("cz.aldetor.cpsk.fragment.TicketHistoryFragment")
            this.highlightTicketId = null
            this.updateUserInfo()
            // The session cache set in onSaveInstanceState replaces `tickets` only when it is
            // non-empty; otherwise the empty default remains and the no-history text is shown.
            val cachedTickets = this.appState!!.ttInfoCache
            if (cachedTickets != null && !cachedTickets.isEmpty()) {
                this.tickets = cachedTickets as ImmutableList<EswsBasketTicketsInfo>
            }
            this.lastRefreshUserId = restoreState!!.lastRefreshUserId
            if (this.tickets.size > 0) {
                // Reinitialize is false and autoScroll is cleared so that
                // TicketHistoryRestoreRunnable, not the highlight logic, decides the scroll
                // position.
                this.setTickets(this.buildItems(this.tickets, false), false, false, false)
                this.autoScroll = false
                this.listView!!.post(TicketHistoryRestoreRunnable(this, restoreState))
                // The header is shown again only when the saved position is the top row and its
                // offset lies between scrollThreshold and headerHeight plus one pixel.
                if (restoreState.firstVisiblePosition == 0 && (restoreState.firstVisiblePositionOffset <= this.headerHeight + 1 && restoreState.firstVisiblePositionOffset >= this.scrollThreshold)) {
                    this.headerView!!.visibility = View.VISIBLE
                    this.shadowView!!.visibility = View.VISIBLE
                    this.fakeBarView!!.visibility = View.VISIBLE
                }
            } else {
                this.headerView!!.visibility = View.VISIBLE
                this.shadowView!!.visibility = View.VISIBLE
                this.fakeBarView!!.visibility = View.VISIBLE
                this.noHistoryText!!.visibility = View.VISIBLE
                this.noHistoryText!!.text = this.getString(R.string.tickets_history_no_actual)
            }
        }
        this.setHasOptionsMenu(true)
    }

    /**
     * Parcelable holder for the list scroll position and the account of the last load; the tickets
     * themselves travel through the session cache instead.
     */
    class SavedState : ApiParcelable {
        companion object {
            @JvmField
            val CREATOR = TicketHistorySavedStateCreator()
        }

        /**
         * Reads the fields in the same order that save writes them: int, int, string. A new field
         * has to be added to both in the same position.
         */
        constructor(reader: ParcelReader) {
            firstVisiblePosition = reader.readInt()
            firstVisiblePositionOffset = reader.readInt()
            lastRefreshUserId = reader.readString()
        }

        constructor(firstVisiblePosition: Int, firstVisiblePositionOffset: Int, lastRefreshUserId: String?) {
            this.firstVisiblePosition = firstVisiblePosition
            this.firstVisiblePositionOffset = firstVisiblePositionOffset
            this.lastRefreshUserId = lastRefreshUserId
        }

        /**
         * Writes position, offset and user id; a null lastRefreshUserId is passed to the writer as
         * it is.
         */
        override fun save(output: ApiDataOutput, flags: Int) {
            output.write(this.firstVisiblePosition)
            output.write(this.firstVisiblePositionOffset)
            output.write(this.lastRefreshUserId)
        }

        @JvmField val firstVisiblePosition: Int
        @JvmField val firstVisiblePositionOffset: Int
        val lastRefreshUserId: String?

    }

}
