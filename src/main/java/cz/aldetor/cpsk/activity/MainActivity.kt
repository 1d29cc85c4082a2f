/*
 * Hosts the app's bottom-navigation tabs and routes shortcut, notification, ticket and payment
 * intents into them. A FragmentNavigator keeps one stack of fragment tags per tab. selectTab,
 * pushFragment and popFragment change those stacks and copy the navigator's current fragment into
 * currentFragment, which the lifecycle, save and ticket code read. onCreate builds or restores the
 * stacks, picks the starting tab from saved state, the intent or settings, and starts background
 * tasks. onTaskCompleted stores their results in settings, the sync manager and dbHelper, fetching
 * vehicles before preferences.
 */
package cz.aldetor.cpsk.activity

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import cz.aldetor.cpsk.R
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar
import cz.aldetor.cpsk.billing.BillingFragment
import cz.aldetor.cpsk.common.AppSession
import cz.aldetor.cpsk.common.MultiCallback
import cz.aldetor.cpsk.common.TaggedDelegate
import cz.aldetor.cpsk.cpp.CppVehicles.CppGetTtVehiclesParam
import cz.aldetor.cpsk.cpp.CppVehicles.CppGetTtVehiclesResult
import cz.aldetor.cpsk.cpp.CppVehicles.CppVehicle
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionInfo
import cz.aldetor.cpsk.crws.CrwsPassengerTypes.CrwsGetPassengerTypeListInfo
import cz.aldetor.cpsk.crws.CrwsPassengerTypes.CrwsGetPassengerTypeListParam
import cz.aldetor.cpsk.crws.CrwsPassengerTypes.CrwsGetPassengerTypeListResult
import cz.aldetor.cpsk.crws.CrwsPassengerTypes.CrwsPassengerTypesInfo
import cz.aldetor.cpsk.crws.CrwsPassengerTypes.CrwsReductionsInfo
import cz.aldetor.cpsk.crws.CrwsPlaces.CrwsObjectName
import cz.aldetor.cpsk.db.CommonDb.Passenger
import cz.aldetor.cpsk.db.CommonDb.PassengerGroup
import cz.aldetor.cpsk.db.CommonDb.PassengerName
import cz.aldetor.cpsk.db.CommonDb.PassengerReduction
import cz.aldetor.cpsk.db.CommonDb.PassengerType
import cz.aldetor.cpsk.db.CommonDb.Ticket
import cz.aldetor.cpsk.db.CommonDb.UsedEmailGroup
import cz.aldetor.cpsk.db.FdParamsDb.FdParam
import cz.aldetor.cpsk.db.ParamsDbItem
import cz.aldetor.cpsk.db.FjParamsDb.FjParam
import cz.aldetor.cpsk.db.FjParamsDb.Vehicle
import cz.aldetor.cpsk.dialog.ConnectionReleasedCallback
import cz.aldetor.cpsk.dialog.DialogCancelListener
import cz.aldetor.cpsk.dialog.DialogHostMarkerTwo
import cz.aldetor.cpsk.dialog.PassengerTypesChangedDialog
import cz.aldetor.cpsk.dialog.RefundDialogHost
import cz.aldetor.cpsk.dialog.RefundDialogListener
import cz.aldetor.cpsk.dialog.ResultCallback
import cz.aldetor.cpsk.dialog.RetryDialogListener
import cz.aldetor.cpsk.dialog.WaitingForLocationDialog
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersInfo
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo
import cz.aldetor.cpsk.esws.EswsBasket.EswsThrowBasketAwayParam
import cz.aldetor.cpsk.esws.EswsPrefs.EswsDeletePrefsParam
import cz.aldetor.cpsk.esws.EswsPrefs.EswsGetPrefsFormInfoWithPassengersParam
import cz.aldetor.cpsk.esws.EswsPrefs.EswsGetPrefsFormInfoWithPassengersResult
import cz.aldetor.cpsk.esws.EswsPrefs.EswsPrefsSearchItemInfo
import cz.aldetor.cpsk.esws.EswsPrefs.EswsPrefsShieldInfo
import cz.aldetor.cpsk.fragment.FdParamFragment
import cz.aldetor.cpsk.fragment.FjDetailFragment
import cz.aldetor.cpsk.fragment.FjParamFragment
import cz.aldetor.cpsk.fragment.FjResultFragment
import cz.aldetor.cpsk.fragment.MoreFragment
import cz.aldetor.cpsk.fragment.TicketHistoryFragment
import cz.aldetor.cpsk.lib.task.TaskCompletionListener
import cz.aldetor.cpsk.lib.task.TaskResult
import cz.aldetor.cpsk.service.OldHistoryFormatMigrator
import cz.aldetor.cpsk.service.PrefsManagerService
import app.container.BaseTaskHost
import app.callback.CallbackDispatcher
import app.connect.ConnectionRunnable
import app.connect.DelayedTabSelect
import history.PopController
import app.connection.CrwsConnectionListener
import listener.HintListener
import navigation.FragmentNavigator
import navigation.NavigationState
import app.favorites.SessionPrefs
import receiver.MigrateReceiver
import app.fragment.MainFragment
import app.log.CommonUtils
import app.log.TimeConstants
import eu.inmite.android.lib.dialogs.c_2
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Arrays
import java.util.Stack
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import com.google.common.collect.ImmutableList
import org.joda.time.DateTime

/**
 * Most listener interfaces are implemented by forwarding the call to the fragment on top of the
 * navigator. The root-fragment listener and task listener do their own work here.
 */
class MainActivity : BaseActivityWithActionBar(), DialogHostMarkerTwo,
    c_2, NavigationBarView.OnItemSelectedListener,
    NavigationBarView.OnItemReselectedListener,
    HintListener, DialogCancelListener,
    ConnectionReleasedCallback, RetryDialogListener, ResultCallback,
    RefundDialogHost, RefundDialogListener, CrwsConnectionListener,
    TaskCompletionListener, FragmentNavigator.RootFragmentListener {
    /**
     * Shared app state taken from BaseTaskHost.instance in onCreate. Several writes to its
     * settings, such as the default tab index and flags, are done inside synchronized blocks on
     * the settings object.
     */
    @JvmField var appContainer: AppSession? = null
    /**
     * Copy of the navigator's current fragment, refreshed after selectTab, pushFragment,
     * popFragment and the tab switch in refreshResults. onPause, onResume, the save and restore
     * methods and showTicketsHistory read it.
     */
    @JvmField var currentFragment: Fragment? = null
    /**
     * Cached tab roots. getRootFragment fills each one on first use and returns the same instance
     * afterwards. Shortcut handling may create one earlier so that its pending values land on the
     * instance that is later added.
     */
    @JvmField var fjParamFragment: FjParamFragment? = null
    @JvmField var fdParamFragment: FdParamFragment? = null
    @JvmField var ticketHistoryFragment: TicketHistoryFragment? = null
    /**
     * Root of tab 3, returned by getRootFragment for index 3.
     */
    @JvmField var passengerFragment: MoreFragment? = null
    /**
     * Set to true with a ticket intent in onNewIntent and cleared by a payment or refund result.
     * updateToolbar shows the root header only while it is true and the fragment has a fab
     * listener.
     */
    @JvmField var ticketMode = false
    /**
     * selectedTicket and combId are filled from the EXTRA_TICKET and EXTRA_COMBID extras that
     * getTicketIntent writes.
     */
    @JvmField var selectedTicket: Ticket? = null
    @JvmField var combId: String? = null
    /**
     * Run directly in onResume and removed from handler in onPause, so any post of it still
     * pending at pause is dropped.
     */
    @JvmField val resumeRunnable = ConnectionRunnable(this, 19)
    /**
     * Created in onCreate once the navigator and settings work is done.
     */
    @JvmField var handler: Handler? = null
    /**
     * Non-null exactly while the receiver is registered. It is set on registration and nulled
     * after unregistering in onStop, which lets registerMigrateReceiver skip a second
     * registration.
     */
    @JvmField var migrateReceiver: MigrateReceiver? = null
    /**
     * Filled by a valid TASK_GET_VEHICLES result and passed to FjParam.fromSearchItemInfo when
     * server favorites and history are converted. It stays null until such a result arrives and
     * keeps its old list after a failed call.
     */
    @JvmField var vehicles: ArrayList<Vehicle>? = null
    @JvmField var navigator: FragmentNavigator? = null
    @JvmField var bottomNav: BottomNavigationView? = null
    @JvmField var rootHeader: ViewGroup? = null
    @JvmField var gotoPassengersLayout: RelativeLayout? = null
    /**
     * Fragments in order of their last push. pushFragment removes an existing entry before
     * appending it, so each fragment appears once, with the most recent at the end.
     */
    @JvmField val recentFragments = ArrayList<Fragment>()

    /**
     * Reads the activity's current intent, which is why onNewIntent calls setIntent first. The
     * cases are tested in order: last history item, FJ parameter, FD parameter, then tickets; only
     * the first match acts. The tab switch is skipped when that kind of fragment is already shown.
     * A parameter string that is not valid JSON throws JSONException to the caller.
     */
    @Throws(JSONException::class)
    fun handleShortcutIntent() {
        if (intent.getBooleanExtra("EXTRA_LAST_HISTORY_ITEM", false)) {
            if (fjParamFragment == null) {
                fjParamFragment = FjParamFragment.newInstance(true)
            }
            if (currentFragment !is FjParamFragment) {
                selectTab(0)
            }
            // The last-history shortcut passes no parameter; it only sets skipReload on the FJ
            // param fragment.
            fjParamFragment!!.skipReload = true
        } else if (intent.getStringExtra("EXTRA_FJ_PARAM_SHORTCUT") != null) {
            if (fjParamFragment == null) {
                fjParamFragment = FjParamFragment.newInstance(true)
            }
            if (currentFragment !is FjParamFragment) {
                selectTab(0)
            }
            val fragment = fjParamFragment!!
            // The extra holds a JSON object string that FjParam parses. The null test on the
            // branch makes the !! hold.
            val param = FjParam(
                JSONObject(
                    intent.getStringExtra(
                        "EXTRA_FJ_PARAM_SHORTCUT"
                    )!!
                )
            )
            // The parsed parameter is stored on the fragment instance with pendingSearch set,
            // rather than being passed to a method.
            fragment.pendingSearch = true
            fragment.restoredParam = param
        } else if (intent.getStringExtra("EXTRA_FD_PARAM_SHORTCUT") != null) {
            if (fdParamFragment == null) {
                fdParamFragment = FdParamFragment.newInstance(true)
            }
            if (currentFragment !is FdParamFragment) {
                selectTab(1)
            }
            val fragment = fdParamFragment!!
            val param = FdParam(
                JSONObject(
                    intent.getStringExtra(
                        "EXTRA_FD_PARAM_SHORTCUT"
                    )!!
                )
            )
            // The FD fragment uses a different pair of fields, needsParamReload and pendingParam,
            // for the same purpose.
            fragment.needsParamReload = true
            fragment.pendingParam = param
        } else if (intent.getBooleanExtra("EXTRA_TICKETS_SHORTCUT", false)) {
            // The tickets shortcut carries no data and only switches to tab 2, unless ticket
            // history is already shown.
            if (currentFragment !is TicketHistoryFragment) {
                selectTab(2)
            }
        }
    }

    override fun getScreenName(): String? = "Main"

    /**
     * The root of each bottom-navigation tab, in menu order. The param and tickets fragments are
     * kept, so shortcuts, results and receivers reach the instance that is shown.
     */
    override fun getRootFragment(index: Int): Fragment {
        // Index 0 and any index outside 1..3 give the FJ param root; for example,
        // getRootFragment(7) returns fjParamFragment.
        return when (index) {
            1 -> fdParamFragment ?: FdParamFragment.newInstance(true).also { fdParamFragment = it }
            2 -> ticketHistoryFragment ?: TicketHistoryFragment().also { ticketHistoryFragment = it }
            3 -> passengerFragment ?: MoreFragment().also { passengerFragment = it }
            else -> fjParamFragment ?: FjParamFragment.newInstance(true).also { fjParamFragment = it }
        }
    }

    /**
     * A tap on a bottom-navigation item switches to its tab; the items stand in tab order.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Items are matched by id, and the position found is used as the tab index. An item that
        // is not in the menu returns false, which tells the NavigationBarView not to select it.
        val menu = bottomNav!!.menu
        for (i in 0 until menu.size()) {
            if (menu.getItem(i).itemId == item.itemId) {
                selectTab(i)
                updateToolbar()
                return true
            }
        }
        return false
    }

    /**
     * A tap on the selected item returns its tab to the root fragment.
     */
    override fun onNavigationItemReselected(item: MenuItem) {
        // selectTab resets a stack deeper than one entry, so sending a reselect through the same
        // path lands on the root. The Boolean result is discarded.
        onNavigationItemSelected(item)
    }

    /**
     * Back takes up to two extra steps before the default handling: first a pop within the tab,
     * then a jump to tab 0. For example, at the root of tab 2 Back selects tab 0, and a second
     * Back at tab 0's root returns false.
     */
    override fun hasCustomBackHandling(): Boolean {
        val nav = navigator
        // Above its root a tab steps back through its own stack
        if (nav != null && !nav.isRoot()) {
            popFragment()
            return true
        }
        if (nav != null && nav.currentTab != 0) {
            selectTab(0)
            return true
        }
        return false
    }

    /**
     * The callbacks from here to onDirectionChosen, and onCancelled further down, share one
     * pattern: the call goes to the navigator's current fragment only if it implements the
     * matching interface, and is dropped otherwise.
     */
    override fun onDialogCancel() {
        val fragment = navigator!!.currentFragment
        if (fragment != null && fragment is DialogCancelListener) {
            (fragment as DialogCancelListener).onDialogCancel()
        }
    }

    override fun onChoice(save: Boolean) {
        val fragment = navigator!!.currentFragment
        if (fragment != null && fragment is ConnectionReleasedCallback) {
            (fragment as ConnectionReleasedCallback).onChoice(save)
        }
    }

    override fun onRetryRequested() {
        val fragment = navigator!!.currentFragment
        if (fragment != null && fragment is RetryDialogListener) {
            (fragment as RetryDialogListener).onRetryRequested()
        }
    }

    /**
     * onDismissed goes to RetryDialogListener, the same interface as onRetryRequested.
     */
    override fun onDismissed() {
        val fragment = navigator!!.currentFragment
        if (fragment != null && fragment is RetryDialogListener) {
            (fragment as RetryDialogListener).onDismissed()
        }
    }

    override fun onResult(wasConnectionSame: Boolean) {
        val fragment = navigator!!.currentFragment
        if (fragment != null && fragment is ResultCallback) {
            (fragment as ResultCallback).onResult(wasConnectionSame)
        }
    }

    /**
     * onBothDirectionsChosen and onCancelled test for RefundDialogListener, while
     * onRefundCancelled and onDirectionChosen test for RefundDialogHost.
     */
    override fun onBothDirectionsChosen() {
        val fragment = navigator!!.currentFragment
        if (fragment != null && fragment is RefundDialogListener) {
            (fragment as RefundDialogListener).onBothDirectionsChosen()
        }
    }

    override fun onRefundCancelled() {
        val fragment = navigator!!.currentFragment
        if (fragment != null && fragment is RefundDialogHost) {
            (fragment as RefundDialogHost).onRefundCancelled()
        }
    }

    override fun onDirectionChosen(first: Boolean) {
        val fragment = navigator!!.currentFragment
        if (fragment != null && fragment is RefundDialogHost) {
            (fragment as RefundDialogHost).onDirectionChosen(first)
        }
    }

    /**
     * Request 1002 is the WelcomeActivity launch in onCreate. Flag 1 is set under the settings
     * lock whatever the result code, and this result is not passed to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1002) {
            val settings = appContainer!!.settings
            synchronized(settings) {
                settings.setFlag(1, true)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * The work runs in order: navigator setup and stack restore, receiver and analytics, one-time
     * migrations, tab choice, pending tasks, then passenger types and vehicles. Shortcuts and
     * detail intents are handled only after the tab is chosen, so they act on the selected tab.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An intent marked as brought to front closes this instance at once, unless it also comes
        // from a notification. On that path nothing below runs, so appContainer, navigator and
        // handler stay null.
        if (intent.getBooleanExtra("EXTRA_BROUGHT_TO_FRONT", false)
            && !(intent.extras != null && intent.getBooleanExtra(
                "EXTRA_FROM_NOTIFICATION", false
            ))
        ) {
            finish()
        } else {
            appContainer = BaseTaskHost.instance
            setContentView(R.layout.activity_main)
            // Remote config is fetched and activated without waiting, and its completion goes to a
            // CallbackDispatcher.
            val remoteConfig = FirebaseRemoteConfig.getInstance()
            remoteConfig.fetchAndActivate()
                .addOnCompleteListener(CallbackDispatcher(this, 17) as com.google.android.gms.tasks.OnCompleteListener<Boolean>)
            bottomNav = findViewById(R.id.bottom_nav_view)
            rootHeader = findViewById(R.id.root_header)
            gotoPassengersLayout = rootHeader!!.findViewById(R.id.rl_goto_passengers_without_back_ticket)
            // The navigator gets this activity as its listener before any stack is built, because
            // the listener check below throws when none is set.
            val newNavigator = FragmentNavigator(supportFragmentManager)
            navigator = newNavigator
            newNavigator.listener = this
            newNavigator.logger = com.google.gson.internal.MiscCallbacks(3)
            // With strategy 1, a fragment that leaves the screen is hidden rather than detached
            // (0) or removed (3). popFragment also passes false to showPreviousFragment for this
            // value.
            newNavigator.hideStrategy = 1
            // The options are built on one NavigationState and copied field by field into a second
            // one, which becomes transactionOptions: an empty shared-element list and
            // allowStateLoss set to true.
            val optionsBuilder = NavigationState()
            optionsBuilder.sharedElements = ArrayList()
            optionsBuilder.allowStateLoss = true
            val options = NavigationState()
            options.sharedElements = optionsBuilder.sharedElements
            options.allowStateLoss = optionsBuilder.allowStateLoss
            newNavigator.transactionOptions = options
            bottomNav!!.setOnItemSelectedListener(this)
            bottomNav!!.setOnItemReselectedListener(this)
            bottomNav!!.labelVisibilityMode = NavigationBarView.LABEL_VISIBILITY_LABELED
            val controller = navigator!!
            // startingIndex is the tab that selectTab last saved. The check below rejects only an
            // index larger than the number of stacks.
            val startingIndex = appContainer!!.settings.defaultTabIndex
            var manager = controller.fragmentManager
            val stacks = controller.stacks
            if (controller.listener == null) {
                throw IndexOutOfBoundsException("Either a root fragment(s) needs to be set, or a fragment listener")
            }
            // Restores the saved tab stacks; when there are none or they can't be read, the stacks start empty
            run restore@{
                if (savedInstanceState != null) {
                    // When restoring, tagCount defaults to 0 and the active fragment is found by
                    // the tag that onSaveInstanceState stored.
                    controller.tagCount = savedInstanceState.getInt(FragmentNavigator.EXTRA_TAG_COUNT, 0)
                    val currentTag = savedInstanceState.getString(FragmentNavigator.EXTRA_CURRENT_FRAGMENT)
                    if (currentTag != null) {
                        controller.activeFragment = controller.findFragment(currentTag)
                    }
                    try {
                        // The saved stack is a JSON array holding one array of tags per tab. A
                        // missing key fails the !! and, like a parse error, lands in the catch.
                        // The catch clears tagCount, activeFragment and the stacks, then falls
                        // through to the fresh setup.
                        val stackArrays = JSONArray(savedInstanceState.getString(FragmentNavigator.EXTRA_FRAGMENT_STACK)!!)
                        for (i in 0 until stackArrays.length()) {
                            val stackArray = stackArrays.getJSONArray(i)
                            // Entries that are empty or read back as the text null (any case) are
                            // dropped, so a null tag stored by JSONArray.put does not return as a
                            // tag.
                            val stack = Stack<String>()
                            (0 until stackArray.length())
                                .map { stackArray.getString(it) }
                                .filter { it != null && it.isNotEmpty() && !"null".equals(it, ignoreCase = true) }
                                .forEach { stack.add(it) }
                            stacks.add(stack)
                        }
                        val selectedIndex = savedInstanceState.getInt(FragmentNavigator.EXTRA_SELECTED_TAB_INDEX)
                        // A restored tab index is kept only within 0..19. Outside that range
                        // currentTab keeps the value it had.
                        if (selectedIndex >= 0 && 19 >= selectedIndex) {
                            controller.currentTab = selectedIndex
                        }
                        // A successful restore leaves the block here and skips the fresh setup.
                        return@restore
                    } catch (e: Throwable) {
                        controller.tagCount = 0
                        controller.activeFragment = null
                        stacks.clear()
                        if (controller.logger != null) {
                            CommonUtils.reportError("MainActivity", "Could not restore fragment state")
                        }
                    }
                }
                // The fresh setup creates four empty stacks, one per tab.
                stacks.clear()
                for (i in 0 until 4) {
                    stacks.add(Stack())
                }
                controller.currentTab = startingIndex
                if (startingIndex > stacks.size) {
                    throw IndexOutOfBoundsException("Starting index cannot be larger than the number of stacks")
                }
                controller.currentTab = startingIndex
                // Fragments still held by the fragment manager are removed and evicted from the
                // cache in one transaction, so the new stacks do not share the container with
                // them.
                val existingFragments = manager.fragments.toMutableList()
                if (existingFragments.isNotEmpty()) {
                    val transaction = controller.createTransaction(controller.transactionOptions, false, true)
                    for (fragment in existingFragments) {
                        val tag = fragment.tag
                        if (tag != null) {
                            controller.fragmentCache.remove(tag)
                        }
                        transaction.remove(fragment)
                    }
                    FragmentNavigator.commit(transaction, controller.transactionOptions)
                }
                // Open dialog fragments are dismissed. They are looked up in the current
                // fragment's child manager when that fragment is added, and in the activity's
                // manager otherwise.
                val current = controller.currentFragment
                if (current != null && current.isAdded) {
                    manager = current.childFragmentManager
                }
                for (fragment in manager.fragments) {
                    if (fragment is DialogFragment) {
                        fragment.dismiss()
                    }
                }
                // The loop covers the single index startingIndex. It pushes a generated tag,
                // caches the root through a WeakReference so the cache does not keep it alive,
                // adds it to fl_container and makes it the active fragment.
                if (startingIndex != -1) {
                    val transaction = controller.createTransaction(controller.transactionOptions, false, false)
                    for (index in startingIndex until startingIndex + 1) {
                        controller.currentTab = index
                        val root = controller.rootFragment(index)
                        val tag = controller.generateTag(root)
                        stacks[controller.currentTab].push(tag)
                        controller.fragmentCache[tag] = WeakReference<Fragment>(root)
                        transaction.add(R.id.fl_container, root, tag)
                        if (index != startingIndex) {
                            val strategy = controller.hideStrategy
                            if (strategy == 0) {
                                transaction.detach(root)
                            } else if (strategy == 3) {
                                transaction.remove(root)
                            } else {
                                transaction.hide(root)
                            }
                        } else {
                            controller.activeFragment = root
                        }
                    }
                    controller.currentTab = startingIndex
                    FragmentNavigator.commit(transaction, controller.transactionOptions)
                }
            }
            // The menu item for the saved tab is checked to match the tab the navigator started
            // on.
            bottomNav!!.menu.getItem(appContainer!!.settings.defaultTabIndex).isChecked =
                true
            currentFragment = navigator!!.currentFragment
            // The receiver is registered here and is unregistered and nulled in onStop. After
            // each stop onStart registers it again.
            if (migrateReceiver == null) {
                val intentFilter = IntentFilter("cz.aldetor.cpsk.intent.action.MIGRATE_SAVED_PARAMS")
                intentFilter.addCategory("android.intent.category.DEFAULT")
                val receiver = MigrateReceiver(this, 11)
                migrateReceiver = receiver
                // From API 33 the receiver is registered through ContextCompat with
                // RECEIVER_NOT_EXPORTED; older versions use plain registerReceiver. Because
                // migrateReceiver is now set, the registerMigrateReceiver call in the first
                // onStart does nothing.
                if (Build.VERSION.SDK_INT >= 33) {
                    ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
                } else {
                    registerReceiver(receiver, intentFilter)
                }
            }
            if (intent.getBooleanExtra("EXTRA_FROM_NOTIFICATION", false)) {
                appContainer!!.analyticsTracker.logAction(
                    "Main", "Main", "OnTap:Action",
                    "FromNotification"
                )
            }
            val container = appContainer!!
            // Two AppState events are logged on each create. cmpAnswered holds isConsentMissing,
            // so in both events a true value logs the No variant.
            container.analyticsTracker.logAction(
                "AppState",
                "AppState",
                "OnAppState",
                if (container.settings.isBlockedExpired) "AdsPurchasedNo" else "AdsPurchasedYes"
            )
            val cmpAnswered = isConsentMissing
            appContainer!!.analyticsTracker.logAction(
                "AppState",
                "AppState",
                "OnAppState",
                if (cmpAnswered) "CmpConfirmedNo" else "CmpConfirmedYes"
            )
            initHintViews()
            // Shortcuts are updated on every create. The second argument is true only when the
            // settings are dirty, and that mark is cleared afterwards.
            if (appContainer!!.settings.dirty) {
                TaggedDelegate.getInstance()!!.updateShortcuts(this, true)
                appContainer!!.settings.dirty = false
            } else {
                TaggedDelegate.getInstance()!!.updateShortcuts(this, false)
            }
            updateToolbar()
            // Consent is checked only while isBlockedExpired holds. For example, consent given 15
            // days ago gives a difference above 1209600000, so it is requested again.
            if (appContainer!!.settings.isBlockedExpired) {
                val settings = appContainer!!.settings
                // 1209600000 ms is 14 days. A consentTimeMillis of 0 means consent was never answered, so
                // consent is requested at once.
                if (settings.consentTimeMillis == 0L
                    || System.currentTimeMillis() - settings.consentTimeMillis > 1209600000L
                ) {
                    MultiCallback.getInstance().requestConsent(this, false)
                }
            }
            val flagSettings = appContainer!!.settings
            // Bit 0x10 of flags is read under the settings lock. While it is clear, one headless
            // BillingFragment is added, and the lookup by its tag keeps a recreated activity from
            // adding a second one.
            val flagSet = synchronized(flagSettings) {
                (flagSettings.flags and 0x10) != 0
            }
            if (!flagSet) {
                val manager2 =
                    supportFragmentManager
                val slowTag = BillingFragment.CLASS_NAME
                if (manager2.findFragmentByTag(slowTag) == null) {
                    supportFragmentManager.beginTransaction()
                        .add(BillingFragment(), slowTag).commit()
                }
            }
            // After recreation, fragmentIndex is the tab that onSaveInstanceState stored. On a
            // fresh start it comes from the intent or the settings.
            val fragmentIndex: Int
            if (savedInstanceState != null) {
                fragmentIndex = savedInstanceState.getInt("EXTRA_FRAGMENT_INDEX")
            } else {
                // The first-launch and migration steps below run only without saved state, so
                // recreation does not repeat them. The results of getSyncManager and
                // getCountryCode are discarded here.
                appContainer!!.getSyncManager()
                appContainer!!.getCountryCode()
                // While flag 1 is unset, the welcome screen starts with request 1002, and
                // onActivityResult sets the flag when it returns.
                if (!appContainer!!.settings.hasFlag1()) {
                    startActivityForResult(
                        Intent(this, WelcomeActivity::class.java), 1002
                    )
                }
                // The history format migrator service starts unless reloading is set.
                if (!appContainer!!.settings.reloading) {
                    startService(Intent(this, OldHistoryFormatMigrator::class.java))
                }
                // This step is guarded by pendingSync. A stored user profile is marked active,
                // then pendingSync is set and saved so the step does not run again.
                if (!appContainer!!.settings.pendingSync) {
                    if (appContainer!!.settings.userProfile != null) {
                        appContainer!!.settings.setActive(true)
                    }
                    val syncSettings = appContainer!!.settings
                    syncSettings.pendingSync = true
                    syncSettings.save()
                }
                // This step is guarded by pendingFlag. Refresh level 2 is lowered to 0, and
                // pendingFlag is set in memory with no save call here.
                if (!appContainer!!.settings.pendingFlag) {
                    if (appContainer!!.settings.refreshLevel == 2) {
                        appContainer!!.settings.setLevel(0)
                    }
                    appContainer!!.settings.pendingFlag = true
                }
                // Each stored used email becomes a PassengerName with empty text fields and the
                // EPOCH time, and these are merged into the saved names. Two emails give two new
                // names. The used-email group is then replaced by an empty one, so later starts
                // skip this step.
                if (!appContainer!!.settings.usedEmails.emails.isEmpty()) {
                    val passengerNames = ArrayList<PassengerName>()
                    for (item in appContainer!!.settings.usedEmails.emails) {
                        val email = item as String
                        passengerNames.add(
                            PassengerName(
                                "", "", TimeConstants.EPOCH, email, ""
                            )
                        )
                    }
                    val namesSettings = appContainer!!.settings
                    val nameGroup = appContainer!!.settings.passengerNames
                    val mergedNames = nameGroup.mergeNames(passengerNames)
                    namesSettings.setPassengerNameGroup(mergedNames)
                    val emailGroup = UsedEmailGroup(ImmutableList.copyOf(ArrayList<String>()))
                    namesSettings.usedEmailGroup = emailGroup
                }
                // An intent index above 4 falls back to 0. Without one, a data URI with a
                // non-empty desc query parameter opens tab 0, and otherwise the saved tab opens
                // under the same above-4 rule. For example, a notification URI carrying desc gives
                // 0.
                if (intent.getIntExtra("EXTRA_FRAGMENT_INDEX", -1) != -1) {
                    val index = intent.getIntExtra(
                        "EXTRA_FRAGMENT_INDEX", -1
                    )
                    fragmentIndex = if (index > 4) 0 else index
                } else {
                    val uri =
                        intent.data
                    fragmentIndex = if (TextUtils.isEmpty(
                            uri?.getQueryParameter("desc")
                        )
                    ) {
                        val savedIndex = appContainer!!.settings.defaultTabIndex
                        if (savedIndex > 4) 0 else savedIndex
                    } else 0
                }
            }
            // The tab is reselected here when restoring; a fresh start selects it only when it
            // differs from the starting tab selected during navigator setup.
            if (savedInstanceState != null || fragmentIndex != navigator!!.currentTab) {
                selectTab(fragmentIndex)
            }
            // The no-argument Handler binds to the looper of the calling thread, here the main
            // thread.
            handler = Handler()
            // The pending basket is consumed once. It is nulled after the throw-away task starts
            // so the basket is not discarded twice.
            if (appContainer!!.pendingMessage != null) {
                val throwAwayParam = EswsThrowBasketAwayParam(appContainer!!.pendingMessage)
                getTaskFragment().executeTask("TASK_THROW_BASKET_AWAY", throwAwayParam, null, false, null)
                appContainer!!.pendingMessage = null
            }
            // The detail screen from getFjDetailIntent is pushed before shortcut handling, onto
            // whichever tab is current.
            if (intent.getBooleanExtra("EXTRA_OPEN_FJ_DETAIL", false)) {
                openFjDetail(intent)
            }
            try {
                handleShortcutIntent()
            } catch (e: JSONException) {
                // A malformed shortcut parameter is ignored
            }
            // With no stored passenger types, the bundled asset is parsed and stored at once, and
            // the server list is still requested. With stored types older than 86400000 ms (one
            // day), only the server request runs. For example, types stored 25 hours ago trigger a
            // refresh.
            SessionPrefs.getPassengerTypes()
            if (SessionPrefs.getPassengerTypes().isEmpty) {
                // The language code replaces the ^s^ marker, so for code en the path becomes
                // inits/passenger_types.en.json.
                val path = "inits/passenger_types.^s^.json".replace(
                    "^s^", BaseTaskHost.instance!!.getLanguageCode()
                )
                var json: String?
                try {
                    // The buffer is sized by available() and filled by one read call. An
                    // IOException is reported and leaves json null, which skips the parse but not
                    // the server request.
                    val stream = assets.open(path)
                    val bytes = ByteArray(stream.available())
                    stream.read(bytes)
                    stream.close()
                    json = String(bytes, Charsets.UTF_8)
                } catch (e: IOException) {
                    CommonUtils.reportErrorWithCause("MainActivity", "Failed to load JSON from assets", e)
                    json = null
                }
                if (json != null) {
                    try {
                        val crwsResult = CrwsGetPassengerTypeListInfo(JSONObject(json))
                        val crwsPassengerTypes = crwsResult.getPassengerTypes()
                        // This growable array starts with 4 slots. When it is full it grows to
                        // size + size/2 + 1 (4, then 7, then 11), and the final copy trims it to
                        // typeCount, so requireNoNulls holds. Each PassengerType gets a
                        // one-element reduction list.
                        var typeArray = arrayOfNulls<Any>(4)
                        var typeCount = 0
                        for (i in crwsPassengerTypes.indices) {
                            val passengerType = crwsPassengerTypes[i] as CrwsPassengerTypesInfo
                            val passengerTypeList = PassengerType(
                                passengerType.getPassengerId().toLong(), passengerType.getDescription(),
                                ImmutableList.of(passengerType.getReductionId()), passengerType.getFlags()
                            )
                            val newCount = typeCount + 1
                            if (typeArray.size < newCount) {
                                typeArray = Arrays.copyOf(typeArray, maxOf(newCount, typeArray.size + (typeArray.size shr 1) + 1))
                            }
                            typeArray[typeCount] = passengerTypeList
                            typeCount = newCount
                        }
                        val psgTypes = ImmutableList.copyOf(java.util.Arrays.copyOf(typeArray, typeCount).requireNoNulls())
                        val crwsReductions = crwsResult.getReductions()
                        // Reductions are converted with the same growable array, with ids widened
                        // to Long.
                        var reductionArray = arrayOfNulls<Any>(4)
                        var reductionCount = 0
                        for (i in crwsReductions.indices) {
                            val reduction = crwsReductions[i] as CrwsReductionsInfo
                            val passengerReduction = PassengerReduction(
                                reduction.getReductionId().toLong(), reduction.getDescription(),
                                reduction.getFlags()
                            )
                            val newCount = reductionCount + 1
                            if (reductionArray.size < newCount) {
                                reductionArray = Arrays.copyOf(
                                    reductionArray,
                                    maxOf(newCount, reductionArray.size + (reductionArray.size shr 1) + 1)
                                )
                            }
                            reductionArray[reductionCount] = passengerReduction
                            reductionCount = newCount
                        }
                        val psgReductions = ImmutableList.copyOf(java.util.Arrays.copyOf(reductionArray, reductionCount).requireNoNulls())
                        // The asset data is stored with the current time, so the next age check
                        // measures from this load until a server result replaces it.
                        appContainer!!.settings
                            .setPassengerTypes(
                                psgTypes,
                                psgReductions,
                                DateTime().millis,
                                crwsResult.getDefaultPassengerId(),
                                crwsResult.getMaxPassengers()
                            )
                    } catch (e: JSONException) {
                        CommonUtils.reportErrorWithCause(
                            "MainActivity",
                            "Failed to save passenger types and reductions",
                            e
                        )
                    }
                }
                // The server request runs whether or not the asset loaded, and its result reaches
                // onTaskCompleted under this tag.
                val param = CrwsGetPassengerTypeListParam(
                    appContainer!!.settings.combId
                )
                getTaskFragment().executeTask(
                    "TASK_GET_PASSENGER_TYPES_AND_CARDS",
                    param, null, true, null
                )
            } else if (DateTime().millis - SessionPrefs.getPassengerTypes().timestamp > 86400000L) {
                val param = CrwsGetPassengerTypeListParam(
                    appContainer!!.settings.combId
                )
                getTaskFragment().executeTask(
                    "TASK_GET_PASSENGER_TYPES_AND_CARDS",
                    param, null, true, null
                )
            }
            // requestVehicles starts the vehicles-then-preferences chain in onTaskCompleted, and
            // only with an active profile.
            appContainer!!.settings.touchTimestamp()
            requestVehicles()
        }
    }

    /**
     * Intents without extras are ignored. A navigation-only intent switches tabs without replacing
     * the stored intent. Any other intent becomes the current one through setIntent, then the
     * first matching case acts: shortcut, ticket history, result refresh, ticket, or FJ detail.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.extras != null) {
            if (intent.getBooleanExtra("EXTRA_NAVIGATION_ONLY", false)) {
                val idx = intent.getIntExtra("EXTRA_FRAGMENT_INDEX", -1)
                // A navigation-only intent with index -1 does nothing; getNavigationIntent always
                // sends 0.
                if (idx != -1) selectTab(idx)
            } else {
                setIntent(intent)
                if (intent.getStringExtra("EXTRA_FJ_PARAM_SHORTCUT") != null
                    || intent.getStringExtra("EXTRA_FD_PARAM_SHORTCUT") != null
                    || intent.getBooleanExtra("EXTRA_LAST_HISTORY_ITEM", false)
                ) {
                    try {
                        handleShortcutIntent()
                    } catch (e: JSONException) {
                        CommonUtils.reportErrorWithCause(
                            "MainActivity", "Failed to handle shortcut intent", e
                        )
                    }
                } else if (intent.getIntExtra("EXTRA_FRAGMENT_INDEX", -1) == 2) {
                    // The reset acts on the tab shown when the intent arrives. selectTab(2) below
                    // then resets tab 2 itself if it is deeper than its root.
                    val nav = navigator!!
                    nav.resetStack(nav.currentTab, nav.transactionOptions)
                    if (intent.getBooleanExtra(
                            "EXTRA_FROM_PAYMENT_OR_REFUND", false
                        )
                    ) {
                        ticketMode = false
                        selectedTicket = null
                        updateToolbar()
                    }
                    // Without a cached ticket history fragment, the reload and highlight marks are
                    // skipped and only the tab switch runs.
                    val fragment = ticketHistoryFragment
                    if (fragment != null) {
                        val ticketId = intent.getStringExtra("EXTRA_TICKET_ID")
                        fragment.reloadPending = true
                        fragment.highlightTicketId = ticketId
                    }
                    selectTab(2)
                } else if (intent.getBooleanExtra("EXTRA_REFRESH_RESULTS", false)) {
                    refreshResults()
                } else if (intent.getParcelableExtra<Parcelable>("EXTRA_TICKET") != null) {
                    // A ticket intent stores the ticket and combId, enters ticket mode and pushes
                    // a non-root FJ param fragment, newInstance(false), onto the current tab.
                    selectedTicket = intent.getParcelableExtra<Ticket>("EXTRA_TICKET")
                    combId = intent.getStringExtra("EXTRA_COMBID")
                    ticketMode = true
                    pushFragment(FjParamFragment.newInstance(false))
                } else {
                    if (intent.getBooleanExtra(
                            "EXTRA_OPEN_FJ_DETAIL",
                            false
                        )
                    ) {
                        openFjDetail(intent)
                    }
                }
            }
        }
    }

    /**
     * Returns the current MainFragment's getOptionsMenuId for the hint flag, and 0 for any other
     * fragment.
     */
    override fun getHintWidthDp(hintFlag: Int): Int {
        val fragment = navigator!!.currentFragment
        return if (fragment is MainFragment) {
            fragment.getOptionsMenuId(hintFlag)
        } else 0
    }

    /**
     * Showing a hint clears the pending mark of the current MainFragment's pendingNavigation, then
     * clears the settings flag tied to the hint: hint 8 clears flag 4, and hint 8192 clears flag
     * 4096.
     */
    override fun onHintShown(hintFlag: Int) {
        val fragment = navigator!!.currentFragment
        if (fragment is MainFragment) {
            val nav2 = fragment.pendingNavigation
            if (nav2 != null) {
                nav2.pending = false
            }
        }
        if (hintFlag == 8) {
            appContainer!!.settings.setFlag(4, false)
        }
        if (hintFlag == 8192) {
            appContainer!!.settings
                .setFlag(4096, false)
        }
    }

    /**
     * Hiding a hint posts a DelayedTabSelect on bottomNav 200 ms later. Flag clearing differs from
     * onHintShown: hiding hint 4096 clears flags 4096 and 8192, while showing hint 4096 clears
     * nothing.
     */
    override fun onHintHidden(hintFlag: Int) {
        bottomNav!!.postDelayed(
            DelayedTabSelect(
                this, hintFlag, 9
            ), 200
        )
        if (hintFlag == 8) {
            appContainer!!.settings.setFlag(4, false)
        }
        if (hintFlag == 4096
            || hintFlag == 8192
        ) {
            appContainer!!.settings
                .setFlag(4096, false)
            appContainer!!.settings
                .setFlag(8192, false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up steps back as Back does (the top fragment first)
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Pausing drops any pending resumeRunnable and unregisters the current MainFragment if it is
     * still added. onResume does the reverse: it runs resumeRunnable and calls restoreNavigation.
     */
    override fun onPause() {
        super.onPause()
        handler!!.removeCallbacks(resumeRunnable)
        if (currentFragment != null && currentFragment is MainFragment &&
            currentFragment!!.isAdded
        ) {
            (currentFragment as MainFragment?)!!.unregister()
        }
    }

    /**
     * The location dialog is read back under the key that onSaveInstanceState used. It is attached
     * only if currentFragment is an FjParamFragment at this point, and getFragment gives null when
     * nothing was stored.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val fragmentManager = supportFragmentManager
        if (currentFragment is FjParamFragment) {
            (currentFragment as FjParamFragment).locationDialog =
                fragmentManager.getFragment(
                    savedInstanceState, "WaitingForLocationDialog"
                ) as WaitingForLocationDialog?
        }
    }

    override fun onResume() {
        super.onResume()
        resumeRunnable.run()
        // When the settings report isStale, the timestamp is renewed and vehicles, and after them
        // preferences, are fetched again.
        if (appContainer!!.settings.isStale) {
            appContainer!!.settings.touchTimestamp()
            requestVehicles()
        }
        if (currentFragment != null && currentFragment is MainFragment &&
            currentFragment!!.isAdded
        ) {
            (currentFragment as MainFragment?)!!.restoreNavigation()
        }
    }

    /**
     * Writes the navigator state that onCreate's restore block reads: tag count, current tab,
     * current fragment tag and the tag stacks. For example, stacks [a], [b, c] and two empty ones
     * are stored as [["a"],["b","c"],[],[]].
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val nav = navigator
        if (nav != null) {
            outState.putInt(FragmentNavigator.EXTRA_TAG_COUNT, nav.tagCount)
            outState.putInt(FragmentNavigator.EXTRA_SELECTED_TAB_INDEX, nav.currentTab)
            val current = nav.currentFragment
            if (current != null) {
                outState.putString(FragmentNavigator.EXTRA_CURRENT_FRAGMENT, current.tag)
            }
            try {
                val stackArrays = JSONArray()
                for (stack in nav.stacks) {
                    val stackArray = JSONArray()
                    for (tag in stack) {
                        stackArray.put(tag)
                    }
                    stackArrays.put(stackArray)
                }
                outState.putString(FragmentNavigator.EXTRA_FRAGMENT_STACK, stackArrays.toString())
            } catch (e: Throwable) {
                if (nav.logger != null) {
                    CommonUtils.reportError("MainActivity", "Could not save fragment stack")
                }
            }
        }
        if (currentFragment is FjParamFragment) {
            val dialog =
                (currentFragment as FjParamFragment).locationDialog
            // The dialog is stored only when added, since putFragment requires a fragment that the
            // manager currently holds.
            if (dialog != null && dialog.isAdded) {
                supportFragmentManager.putFragment(
                    outState,
                    "WaitingForLocationDialog",
                    (currentFragment as FjParamFragment).locationDialog!!
                )
            }
        }
        // The saved tab index is the settings value, which selectTab and refreshResults keep equal
        // to the selected tab.
        outState.putInt("EXTRA_FRAGMENT_INDEX", BaseTaskHost.instance!!.settings.defaultTabIndex)
    }

    /**
     * onStart registers the receiver again after each stop. When isRefreshDue holds,
     * UpdateServiceStarter is posted on bottomNav 2000 ms later.
     */
    public override fun onStart() {
        super.onStart()
        registerMigrateReceiver()
        if (appContainer!!.settings.isRefreshDue) {
            bottomNav!!.postDelayed(
                UpdateServiceStarter(this),
                2000
            )
        }
    }

    override fun onStop() {
        super.onStop()
        val receiver = migrateReceiver
        if (receiver != null) {
            unregisterReceiver(receiver)
            migrateReceiver = null
        }
    }

    /**
     * Performs the same registration as onCreate. The null check makes repeated calls do nothing
     * while the receiver is registered.
     */
    private fun registerMigrateReceiver() {
        if (migrateReceiver == null) {
            val intentFilter = IntentFilter("cz.aldetor.cpsk.intent.action.MIGRATE_SAVED_PARAMS")
            intentFilter.addCategory("android.intent.category.DEFAULT")
            val receiver = MigrateReceiver(this, 11)
            migrateReceiver = receiver
            if (Build.VERSION.SDK_INT >= 33) {
                ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(receiver, intentFilter)
            }
        }
    }

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun onTaskCompleted(taskTag: String, result: TaskResult?, savedState: Bundle?) {
        if (taskTag == "TASK_GET_PASSENGER_TYPES_AND_CARDS") {
            // The server list replaces the stored types and reductions, converted with the same
            // growable arrays as in onCreate.
            if (result!!.isValidResult) {
                val r = result as CrwsGetPassengerTypeListResult
                val psgTypes =
                    r.info.getPassengerTypes()
                var typeArray = arrayOfNulls<Any>(4)
                var typeCount = 0
                for (i in psgTypes.indices) {
                    val passengerType = psgTypes[i] as CrwsPassengerTypesInfo
                    val passengerTypeList = PassengerType(
                        passengerType.getPassengerId().toLong(),
                        passengerType.getDescription(),
                        ImmutableList.of(passengerType.getReductionId()),
                        passengerType.getFlags()
                    )
                    val newCount = typeCount + 1
                    if (typeArray.size < newCount) {
                        typeArray = Arrays.copyOf(typeArray, maxOf(newCount, typeArray.size + (typeArray.size shr 1) + 1))
                    }
                    typeArray[typeCount] = passengerTypeList
                    typeCount = newCount
                }
                val psgTypes2 = ImmutableList.copyOf(java.util.Arrays.copyOf(typeArray, typeCount).requireNoNulls())
                val reductions =
                    r.info.getReductions()
                var reductionArray = arrayOfNulls<Any>(4)
                var reductionCount = 0
                for (i in reductions.indices) {
                    val reduction = reductions[i] as CrwsReductionsInfo
                    val passengerReduction = PassengerReduction(
                        reduction.getReductionId().toLong(),
                        reduction.getDescription(),
                        reduction.getFlags()
                    )
                    val newCount = reductionCount + 1
                    if (reductionArray.size < newCount) {
                        reductionArray = Arrays.copyOf(
                            reductionArray,
                            maxOf(newCount, reductionArray.size + (reductionArray.size shr 1) + 1)
                        )
                    }
                    reductionArray[reductionCount] = passengerReduction
                    reductionCount = newCount
                }
                val reductions2 = ImmutableList.copyOf(java.util.Arrays.copyOf(reductionArray, reductionCount).requireNoNulls())
                val maxPassengers = r.info.getMaxPassengers()
                appContainer!!.settings.setPassengerTypes(
                    psgTypes2,
                    reductions2,
                    DateTime().millis,
                    r.info.getDefaultPassengerId(),
                    maxPassengers
                )
                // The default type is the one whose id matches getDefaultPassengerId. The loop
                // does not stop at a match, so the last match wins; with no match, adult stays
                // null.
                val adultId = r.info.getDefaultPassengerId()
                var adult: PassengerType? = null
                for (item in psgTypes2) {
                    val pt = item as PassengerType
                    if (pt.typeId == adultId.toLong()) {
                        adult = pt
                    }
                }
                // Each saved passenger is checked against the new types. A passenger whose type id
                // still exists gets the new type object. One whose type vanished gets the default
                // type and sets retainPassenger. With no default type, it keeps its old type and
                // the flag stays unset.
                val passengerList = ArrayList<Passenger>()
                if (appContainer!!.settings.passengerGroup != null) {
                    passengerList.addAll(
                        appContainer!!.settings.passengerGroup!!.passengers as Collection<Passenger>
                    )
                }
                var retainPassenger = false
                for (passenger in passengerList) {
                    var retainedType: PassengerType? = null
                    for (item in psgTypes2) {
                        val newPassengerType = item as PassengerType
                        if (passenger.passengerType.typeId == newPassengerType.typeId) {
                            retainedType = newPassengerType
                            break
                        }
                    }
                    if (retainedType != null) {
                        passenger.passengerType = retainedType
                    } else if (adult != null) {
                        passenger.passengerType = adult
                        retainPassenger = true
                    }
                }
                // A passenger's reductions are filtered to those still offered, in the order of
                // the new list, and a shorter result sets retainPassenger. For example, reductions
                // 3 and 7 with only 3 still offered end as [3] with the flag set. Passengers
                // without reductions are skipped.
                for (passenger in passengerList) {
                    if (!passenger.reductions.isEmpty()) {
                        val desiredPassengerReductions = ArrayList<PassengerReduction>()
                        for (item in reductions2) {
                            val reduction = item as PassengerReduction
                            for (existing in passenger.reductions) {
                                if ((existing as PassengerReduction).reductionId == reduction.reductionId) {
                                    desiredPassengerReductions.add(reduction)
                                }
                            }
                        }
                        retainPassenger =
                            retainPassenger or (desiredPassengerReductions.size != passenger.reductions.size)
                        passenger.reductions =
                            ImmutableList.copyOf(desiredPassengerReductions)
                    }
                }
                // At most maxPassengers passengers are kept, taken from the start of the list. For
                // example, 6 passengers with a maximum of 5 keep the first five. Dropping
                // passengers does not by itself set retainPassenger.
                var groupArray = arrayOfNulls<Any>(4)
                var groupCount = 0
                var i = 0
                while (i < passengerList.size && i < maxPassengers) {
                    val passenger = passengerList[i]
                    val newCount = groupCount + 1
                    if (groupArray.size < newCount) {
                        groupArray = Arrays.copyOf(groupArray, maxOf(newCount, groupArray.size + (groupArray.size shr 1) + 1))
                    }
                    groupArray[groupCount] = passenger
                    i++
                    groupCount = newCount
                }
                val settings = appContainer!!.settings
                val psgGroup = ImmutableList.copyOf(java.util.Arrays.copyOf(groupArray, groupCount).requireNoNulls())
                settings.setPassengerGroup(
                    this, PassengerGroup(
                        psgGroup
                    ), false
                )
                // The dialog is added through the current fragment's manager with
                // commitAllowingStateLoss, which does not throw if the task finishes after the
                // state was saved.
                if (retainPassenger &&
                    currentFragment != null && currentFragment!!.fragmentManager != null
                ) {
                    val dialog = PassengerTypesChangedDialog()
                    val transaction = currentFragment!!.fragmentManager!!.beginTransaction()
                    transaction.add(dialog, "PassengerTypesChangeDialog")
                    transaction.commitAllowingStateLoss()
                }
            }
        } else if (taskTag == "TASK_GET_VEHICLES") {
            if (result!!.isValidResult) {
                // Each vehicle is stored with true and with 3 for subcategories or 0 otherwise. An
                // invalid result keeps the previous list.
                val r = result as CppGetTtVehiclesResult
                vehicles = ArrayList()
                for (item in r.vehicles) {
                    val info = item as CppVehicle
                    vehicles!!.add(
                        Vehicle(
                            info.id, info.name,
                            true,
                            if (info.isSubcategory) 3 else 0
                        )
                    )
                }
            }
            // Preferences are fetched only with an active profile, using the profile id, 0 and 50.
            if (appContainer!!.settings.hasActiveProfile()) {
                val param = EswsGetPrefsFormInfoWithPassengersParam(
                    this, appContainer!!.settings.userProfile.id, 0,
                    50
                )
                getTaskFragment().executeTask(
                    "TASK_GET_PREFS_FORM_INFO_WITH_PASSENGERS", param, null, false,
                    null
                )
            }
        } else if (taskTag == "TASK_GET_PREFS_FORM_INFO_WITH_PASSENGERS") {
            if (result!!.isValidResult) {
                val r =
                    result as EswsGetPrefsFormInfoWithPassengersResult
                // Server favorites are split by tab type: 1 becomes an FjParam for the sync
                // manager, 2 becomes an FdParam for dbHelper, and any other type is dropped.
                val fjParams = ArrayList<ParamsDbItem>()
                val fdParams = ArrayList<ParamsDbItem>()
                for (item in r.info.formInfo.getFavorites()) {
                    val searchItemInfo = item as EswsPrefsSearchItemInfo
                    if (searchItemInfo.getTabType() == 1) {
                        fjParams.add(
                            FjParam.fromSearchItemInfo(
                                searchItemInfo, appContainer, vehicles
                            )
                        )
                    } else if (searchItemInfo.getTabType() == 2) {
                        fdParams.add(
                            FdParam.createFromPrefsInfo(
                                searchItemInfo, appContainer
                            )
                        )
                    }
                }
                // Each merge returns a pair whose first element tells whether the list changed;
                // only then is the second element written back. reloadPending is passed to both
                // favorite merges.
                val favoriteFjPair = appContainer!!.getSyncManager().mergeFavorites(
                    fjParams, appContainer!!.settings.reloadPending
                )
                if (favoriteFjPair.first as Boolean) {
                    appContainer!!.getSyncManager().setFavorites(
                        favoriteFjPair.second as List<FjParam>
                    )
                }
                val favoriteFdPair = appContainer!!.dbHelper.mergeFavorites(
                    fdParams, appContainer!!.settings.reloadPending
                )
                if (favoriteFdPair.first as Boolean) {
                    appContainer!!.dbHelper.setFavorites(
                        favoriteFdPair.second as List<FdParam>
                    )
                }
                val historyFjParams = ArrayList<ParamsDbItem>()
                val historyFdParams = ArrayList<ParamsDbItem>()
                for (item in r.info.formInfo.getHistory()) {
                    val searchItemInfo = item as EswsPrefsSearchItemInfo
                    if (searchItemInfo.getTabType() == 1) {
                        historyFjParams.add(
                            FjParam.fromSearchItemInfo(
                                searchItemInfo, appContainer, vehicles
                            )
                        )
                    } else if (searchItemInfo.getTabType() == 2) {
                        historyFdParams.add(
                            FdParam.createFromPrefsInfo(
                                searchItemInfo, appContainer
                            )
                        )
                    }
                }
                // With reloadPending set, if the server sent no FJ history and no FJ favorites are
                // stored, local FJ history is cleared under the sync manager's lock and its
                // listeners are notified, and an added FJ param fragment refreshes. FD is handled
                // the same way through dbHelper.
                if (appContainer!!.settings.reloadPending &&
                    historyFjParams.isEmpty() && appContainer!!.getSyncManager().getFavorites().isEmpty()
                ) {
                    val store = appContainer!!.getSyncManager()
                    synchronized(store) {
                        store.history = ImmutableList.of<Any>()
                        store.notifyChanged()
                    }
                    val fragment: Fragment? = fjParamFragment
                    if (fragment != null && fragment.isAdded) {
                        fjParamFragment!!.refreshHistory()
                    }
                }
                if (appContainer!!.settings.reloadPending &&
                    historyFdParams.isEmpty() && appContainer!!.dbHelper.getFavorites().isEmpty()
                ) {
                    appContainer!!.dbHelper.clearHistory()
                    val fragment: Fragment? = fdParamFragment
                    if (fragment != null && fragment.isAdded) {
                        fdParamFragment!!.refreshHistoryLines()
                    }
                }
                // The server history is merged after that clearing, so a reload with empty server
                // data leaves the local history empty.
                val historyFjPair = appContainer!!.getSyncManager().mergeHistory(
                    historyFjParams
                )
                if (historyFjPair.first as Boolean) {
                    appContainer!!.getSyncManager().setHistory(
                        historyFjPair.second as List<FjParam>
                    )
                }
                val historyFdPair = appContainer!!.dbHelper.mergeHistory(
                    historyFdParams
                )
                if (historyFdPair.first as Boolean) {
                    appContainer!!.dbHelper.setHistory(
                        historyFdPair.second as List<FdParam>
                    )
                }
                appContainer!!.settings.setDone(true)
                val searchedCombinations =
                    ArrayList<String>()
                val dataFile =
                    appContainer!!.cppManager.getDataFile()
                // Shield comb ids whose getTtInfo reports type 4 are collected once each, in
                // order. Without a data file the stored combination list is left as it was.
                if (dataFile != null) {
                    for (item in r.info.formInfo.getShields()) {
                        val shieldInfo = item as EswsPrefsShieldInfo
                        if (dataFile.getTtInfo(shieldInfo.getCombId()) != null &&
                            dataFile.getTtInfo(shieldInfo.getCombId()).getType() == 4
                        ) {
                            if (!searchedCombinations.contains(shieldInfo.getCombId())) {
                                searchedCombinations.add(shieldInfo.getCombId())
                            }
                        }
                    }
                    appContainer!!.settings
                        .setCombinationList(searchedCombinations)
                }
                // syncPassengers reports whether the stored passengers changed, and only then does
                // an added FJ param fragment reload them.
                val passengersChanged = appContainer!!.settings.syncPassengers(
                    this, r.info.passengersInfo
                )
                val paramFragment: Fragment? = fjParamFragment
                if (paramFragment != null && paramFragment.isAdded && passengersChanged) {
                    fjParamFragment!!.refreshPassengers()
                }
                // History items with guid -1 from the FJ and FD lists go into newFjParams, and
                // favorites with guid -1 go into newAutoFjParams. Both lists are handed to
                // PrefsManagerService as paramsDbHistItems and paramsDbFavItems.
                val newFjParams = ArrayList<Parcelable>()
                for (item in appContainer!!.getSyncManager().getHistory()) {
                    val fjParam = item as FjParam
                    if (fjParam.guid == -1) {
                        newFjParams.add(fjParam)
                    }
                }
                for (item in appContainer!!.dbHelper.getHistory()) {
                    val fdParam = item as FdParam
                    if (fdParam.guid == -1) {
                        newFjParams.add(fdParam)
                    }
                }
                val newAutoFjParams = ArrayList<Parcelable>()
                for (item in appContainer!!.getSyncManager().getFavorites()) {
                    val fjParam = item as FjParam
                    if (fjParam.guid == -1) {
                        newAutoFjParams.add(fjParam)
                    }
                }
                for (item in appContainer!!.dbHelper.getFavorites()) {
                    val fdParam = item as FdParam
                    if (fdParam.guid == -1) {
                        newAutoFjParams.add(fdParam)
                    }
                }
                val serviceIntent = Intent(
                    appContainer!!.context, PrefsManagerService::class.java
                )
                serviceIntent.putParcelableArrayListExtra("paramsDbHistItems", newFjParams)
                serviceIntent.putParcelableArrayListExtra("paramsDbFavItems", newAutoFjParams)
                PrefsManagerService.startServiceSafely(
                    this, serviceIntent, "MainActivity",
                    "onTaskComplete: TASK_GET_PREFS"
                )
            } else if (result.error.id == 4119) {
                // Error id 4119 clears the stored profile and shows the delete-preferences dialog
                // with true.
                appContainer!!.settings.clearProfile()
                showDeletePrefsDialog(true)
            }
        } else if (taskTag == "TASK_DELETE_PREFS") {
            // Nothing to do here
        }
    }

    /**
     * Scans the current tab's stack from the bottom and hands the connection to the first
     * FjResultFragment only. With none in the stack, nothing happens.
     */
    override fun onConnectionInfo(connInfo: CrwsConnectionInfo?) {
        val nav = navigator
        if (nav != null && nav.stackAt(nav.currentTab) != null) {
            for (fragment in navigator!!.stackAt(navigator!!.currentTab)!!) {
                if (fragment is FjResultFragment) {
                    (fragment as FjResultFragment).replaceConnection(connInfo)
                    return
                }
            }
        }
    }

    /**
     * Deletion runs only with an active profile, and its completion branch in onTaskCompleted does
     * nothing.
     */
    fun deletePrefs(tabType: Int) {
        if (appContainer!!.settings.hasActiveProfile()) {
            val param = EswsDeletePrefsParam(
                appContainer!!.settings.userProfile.id, tabType
            )
            getTaskFragment().executeTask("TASK_DELETE_PREFS", param, null, false, null)
        }
    }

    override fun onCancelled() {
        val fragment = navigator!!.currentFragment
        if (fragment is RefundDialogListener) {
            (fragment as RefundDialogListener).onCancelled()
        }
    }

    /**
     * Uses the combId from the settings. Without an active profile no request is made, so the
     * preferences sync does not start either.
     */
    fun requestVehicles() {
        if (appContainer!!.settings.hasActiveProfile()) {
            val param = CppGetTtVehiclesParam(
                appContainer!!.settings.combId
            )
            getTaskFragment().executeTask("TASK_GET_VEHICLES", param, null, true, null)
        }
    }

    /**
     * Tab 0 is selected first, which also resets its stack to the root. An added FJ param fragment
     * resets its form at once. Otherwise the names, description and a clear mark are stored on the
     * instance. If fjParamFragment is null, nothing is stored.
     */
    fun openFjSearch(from: String?, to: String?, description: String?) {
        selectTab(0)
        val crwsFrom = CrwsObjectName(from, true)
        val crwsTo = CrwsObjectName(to, true)
        if (fjParamFragment != null) {
            if (fjParamFragment!!.isAdded) {
                fjParamFragment!!.resetFormWithNames(crwsFrom, crwsTo, description)
            } else {
                val param = fjParamFragment!!
                param.from = crwsFrom
                param.to = crwsTo
                param.pendingDescription = description
                param.pendingClear = true
            }
        }
    }

    /**
     * Works on tab 0's stack: it finds the first FjResultFragment and pops every fragment above
     * it. For example, root, result, detail, detail gives a result index of 1, so the loop pops
     * twice and leaves root and result. With no result, or an empty stack, it pops once on the
     * current tab.
     */
    fun refreshResults() {
        val stack = navigator!!.stackAt(0)
        if (stack != null && !stack.isEmpty()) {
            var viewingResult = -1
            for (i in stack.indices) {
                if (stack[i] is FjResultFragment) {
                    viewingResult = i
                    break
                }
            }
            if (viewingResult == -1) {
                popFragment()
            } else {
                if (navigator!!.currentTab != 0) {
                    val nav = navigator!!
                    // selectTabIndex is used rather than selectTab, because selectTab would reset
                    // tab 0 to its root and drop the result being refreshed. The menu check and
                    // saved default tab are updated here by hand.
                    nav.selectTabIndex(0)
                    currentFragment = nav.currentFragment
                    bottomNav?.menu?.getItem(0)?.isChecked = true
                    val settings = appContainer!!.settings
                    synchronized(settings) {
                        if (settings.defaultTabIndex != 0) {
                            settings.defaultTabIndex = 0
                            settings.save()
                        }
                    }
                }
                for (i in stack.size - 1 downTo viewingResult + 1) {
                    popFragment()
                }
            }
        } else {
            popFragment()
        }
    }

    /**
     * Nothing happens while finishing or at a root. The pop goes through the FragmentNavigator
     * reached from historyController.popController. On its current tab, a stack of two or fewer
     * tags is reset with resetStack. A deeper stack loses its top tag, and that fragment leaves
     * the cache and the manager; the previous fragment is shown and made active. For example, a
     * size of 3 pops one, and a size of 2 resets.
     */
    fun popFragment() {
        if (!isFinishing && navigator != null && !navigator!!.isRoot()) {
            val options = navigator!!.transactionOptions
            val target =
                (navigator!!.historyController.popController as PopController).navigator as FragmentNavigator
            if (target.isRoot()) {
                throw UnsupportedOperationException("You can not popFragment the rootFragment. If you need to change this fragment, use replaceFragment(fragment)")
            }
            val tab = target.currentTab
            if (tab == -1) {
                throw UnsupportedOperationException("You can not pop fragments when no tab is selected")
            }
            val stack = target.stacks[tab]
            val size = stack.size
            if (1 >= size - 1) {
                target.resetStack(target.currentTab, options)
            } else {
                val transaction = target.createTransaction(options, true, true)
                val poppedTag = stack.pop()
                val fragment = target.findFragment(poppedTag)
                if (fragment != null) {
                    val tag = fragment.tag
                    if (tag != null) {
                        target.fragmentCache.remove(tag)
                    }
                    transaction.remove(fragment)
                }
                val shown = target.showPreviousFragment(transaction, target.hideStrategy != 1)
                FragmentNavigator.commit(transaction, options)
                target.activeFragment = shown
            }
            currentFragment = navigator!!.currentFragment
        }
    }

    /**
     * Ignored while finishing. After the push, recentFragments moves the fragment to the end and
     * currentFragment is refreshed.
     */
    fun pushFragment(fragment: MainFragment) {
        if (!isFinishing && navigator != null) {
            navigator!!.pushFragment(fragment)
            val fragments = recentFragments
            fragments.remove(fragment)
            fragments.add(fragment)
            currentFragment = navigator!!.currentFragment
        }
    }

    @Suppress("DEPRECATION")
    fun updateToolbar() {
        val fragment = navigator!!.currentFragment
        if (fragment is MainFragment) {
            supportActionBar!!.setTitle(fragment.getTitleRes())
            val toolbar = this.actionBar
            if (fragment.isFdResult) {
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                supportActionBar!!.setDisplayShowHomeEnabled(true)
                toolbar.setNavigationContentDescription(R.string.main_activity_navigate_up)
                toolbar.setNavigationOnClickListener(com.google.android.material.datepicker.ViewClickListener(this, 5))
            } else {
                supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                supportActionBar!!.setDisplayShowHomeEnabled(false)
            }
            if (fragment.getToolbarView() == null) {
                val spinner = this.actionBar.findViewById<View>(R.id.toolbar_spinner)
                spinner?.visibility = View.GONE
            } else {
                val spinner = this.actionBar.findViewById<View>(R.id.toolbar_spinner)
                spinner?.visibility = View.VISIBLE
            }
            if (ticketMode && fragment.getFabListener() != null) {
                gotoPassengersLayout!!.setOnClickListener(fragment.getFabListener())
                rootHeader!!.visibility = View.VISIBLE
            } else {
                rootHeader!!.visibility = View.GONE
                gotoPassengersLayout!!.setOnClickListener(fragment.getFabListener())
            }
        }
    }

    /**
     * popBack pops first, so the checks below see the fragment under the popped one. Ticket info,
     * when given, is applied before loadTickets(true), on the shown ticket history fragment or
     * else the cached one. With neither present, nothing happens.
     */
    fun showTicketsHistory(combinedTicketsInfo: EswsBasketTicketsInfo?, popBack: Boolean) {
        if (popBack) {
            popFragment()
        }
        if (combinedTicketsInfo != null) {
            if (currentFragment != null && currentFragment is TicketHistoryFragment) {
                (currentFragment as TicketHistoryFragment?)!!.updateTicket(combinedTicketsInfo, true)
            } else {
                ticketHistoryFragment?.updateTicket(combinedTicketsInfo, true)
            }
        }
        if (currentFragment != null && currentFragment is TicketHistoryFragment) {
            (currentFragment as TicketHistoryFragment?)!!.loadTickets(true)
        } else {
            ticketHistoryFragment?.loadTickets(true)
        }
    }

    /**
     * Builds the detail fragment from the extras that getFjDetailIntent writes and pushes it onto
     * the current tab. An intent without extras does nothing.
     */
    fun openFjDetail(detailIntent: Intent?) {
        if (detailIntent != null && detailIntent.extras != null) {
            val fragment = FjDetailFragment.newInstance(
                detailIntent.getStringExtra("EXTRA_DETAIL_AUXDESC"),
                detailIntent.getParcelableExtra<FjParam>("EXTRA_DETAIL_FJ_PARAM"),
                detailIntent.getBooleanExtra("EXTRA_DETAIL_FROM_NOTIFICATION", false),
                detailIntent.getBooleanExtra("EXTRA_DETAIL_FROM_TICKETS_HISTORY", false),
                detailIntent.getBooleanExtra("EXTRA_DETAIL_FROM_HISTORY", false),
                detailIntent.getParcelableExtra<EswsBasketOffersInfo>("EXTRA_DETAIL_PRICE_INFO"),
                detailIntent.getParcelableExtra<CrwsConnectionInfo>("EXTRA_DETAIL_CONN_INFO")
            )
            navigator!!.pushFragment(fragment)
        }
    }

    /**
     * A stack deeper than its root is reset before the switch, so selecting a tab lands on its
     * root. The default tab is saved under the settings lock, and only when it changes; selecting
     * the tab already stored skips the save.
     */
    fun selectTab(tab: Int) {
        if (!isFinishing && navigator != null) {
            val stack = navigator!!.stackAt(tab)
            if (stack != null && stack.size > 1) {
                val nav = navigator!!
                nav.resetStack(tab, nav.transactionOptions)
            }
            navigator!!.selectTabIndex(tab)
            currentFragment = navigator!!.currentFragment
            val navView: NavigationBarView? = bottomNav
            if (navView != null) {
                navView.menu.getItem(tab).isChecked = true
            }
            val settings = appContainer!!.settings
            synchronized(settings) {
                if (settings.defaultTabIndex != tab) {
                    settings.defaultTabIndex = tab
                    settings.save()
                }
            }
        }
    }

    companion object {
        @JvmField
        val DEFAULT_FRAGMENT_INDEX: Int = 0

        /**
         * Every builder here sets CLEAR_TOP with SINGLE_TOP, so a running instance receives the
         * intent in onNewIntent. This one sends only a navigation to tab 0.
         */
        @JvmStatic
        @JvmName("navigationIntent")
        fun getNavigationIntent(context: Context): Intent {
            return Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("EXTRA_NAVIGATION_ONLY", true)
                .putExtra("EXTRA_FRAGMENT_INDEX", 0)
        }

        /**
         * Handled only by onNewIntent's ticket branch, which enters ticket mode.
         */
        @JvmStatic
        @JvmName("ticketIntent")
        fun getTicketIntent(context: Context, ticket: Ticket?, combId: String?): Intent {
            return Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("EXTRA_TICKET", ticket)
                .putExtra("EXTRA_COMBID", combId)
        }

        /**
         * EXTRA_FROM_NOTIFICATION is logged in onCreate and keeps the brought-to-front check from
         * finishing the activity. A URI with a desc parameter opens tab 0.
         */
        @JvmStatic
        @JvmName("notificationIntent")
        fun getNotificationIntent(context: Context, uri: String?): Intent {
            return Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .setData(if (uri != null) android.net.Uri.parse(uri) else null)
                .putExtra("EXTRA_FROM_NOTIFICATION", true)
        }

        /**
         * EXTRA_OPEN_FJ_DETAIL routes to openFjDetail in both onCreate and onNewIntent. This
         * builder always sends false for the from-history extra and null price info.
         */
        @JvmStatic
        @JvmName("fjDetailIntent")
        fun getFjDetailIntent(
            context: Context,
            auxDesc: String?,
            param: FjParam?,
            fromNotification: Boolean,
            fromTicketsHistory: Boolean,
            connInfo: CrwsConnectionInfo?
        ): Intent {
            return Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("EXTRA_OPEN_FJ_DETAIL", true)
                .putExtra("EXTRA_DETAIL_AUXDESC", auxDesc)
                .putExtra("EXTRA_DETAIL_FJ_PARAM", param)
                .putExtra("EXTRA_DETAIL_FROM_NOTIFICATION", fromNotification)
                .putExtra("EXTRA_DETAIL_FROM_TICKETS_HISTORY", fromTicketsHistory)
                .putExtra("EXTRA_DETAIL_FROM_HISTORY", false)
                .putExtra("EXTRA_DETAIL_PRICE_INFO", null as Parcelable?)
                .putExtra("EXTRA_DETAIL_CONN_INFO", connInfo)
        }

        /**
         * Index 2 with the payment flag makes onNewIntent end ticket mode, mark ticket history for
         * reload with this ticket id, and select tab 2.
         */
        @JvmStatic
        @JvmName("paymentResultIntent")
        fun getPaymentResultIntent(context: Context, ticketId: String?): Intent {
            return Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("EXTRA_FRAGMENT_INDEX", 2)
                .putExtra("EXTRA_FROM_PAYMENT_OR_REFUND", true)
                .putExtra("EXTRA_TICKET_ID", ticketId)
        }
    }
}
