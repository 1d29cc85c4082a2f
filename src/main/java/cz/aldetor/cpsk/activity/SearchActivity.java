/*
 * Hosts the search screen and swaps its main area between a journey-parameters fragment and a
 * departures-parameters fragment. onCreate may finish at once for a bring-to-front launch.
 * Otherwise it sets up the drawer, adds a billing fragment when allowed and, on a fresh start,
 * runs one-time migrations. It then picks the first section from saved state, a menu extra, a deep
 * link or the last stored menu id, and hands it to showSection. While the activity is resumed, a
 * self-rescheduling runnable polls the location and pushes it into the journey fragment. Between
 * creation or start and stop, a broadcast receiver marks saved params as migrated.
 */
package cz.aldetor.cpsk.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseDrawerActivity;
import cz.aldetor.cpsk.billing.BillingFragment;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.AppStartupInitializer;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.common.FeatureInitializer;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.db.FdParamsDb.FdParam;
import cz.aldetor.cpsk.db.FjParamsDb.FjParam;
import cz.aldetor.cpsk.db.model.Database;
import cz.aldetor.cpsk.db.model.PlaceEntry;
import cz.aldetor.cpsk.deeplink.DeepLinks;
import cz.aldetor.cpsk.dialog.WaitingForLocationDialog;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.fragment.FdParamFragment;
import cz.aldetor.cpsk.fragment.FjParamFragment;
import cz.aldetor.cpsk.lib.base.Exceptions;
import cz.aldetor.cpsk.lib.location.LocationInfo;
import cz.aldetor.cpsk.lib.location.LocationProvider;
import cz.aldetor.cpsk.lib.task.result.TaskResult;
import cz.aldetor.cpsk.lib.ui.BaseFragment;
import cz.aldetor.cpsk.lib.utils.LogUtils;
import cz.aldetor.cpsk.lib.utils.TextConstants;
import cz.aldetor.cpsk.service.OldHistoryFormatMigrator;
import cz.aldetor.cpsk.service.UpdateService;

import eu.a.a.a.a.b_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseDrawerActivity implements WaitingForLocationDialog.Listener, b_2 {

    /**
     * Builds a launch intent with only the broughtToFront flag. Since fromNotification is never
     * set here, a true flag makes onCreate finish the new instance before any setup.
     */
    public static Intent intentBroughtToFront(Context c, boolean broughtToFront) {
        Intent i = new Intent(c, SearchActivity.class);
        i.putExtra("broughtToFront", broughtToFront);
        return i;
    }

    /**
     * CLEAR_TOP clears the activities above an existing instance in the task. The menu extra is
     * read only when onCreate has no saved state, and a value of zero counts as absent.
     */
    public static Intent intentForMenu(Context c, int menuId) {
        return new Intent(c, SearchActivity.class)
                .putExtra("BUNDLE_CHECKED_MENU_ID", menuId)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * The deep link is read back through DeepLinks.fromUri in onCreate, but only when no non-zero
     * menu extra is present. The fromNotification extra drives the analytics event in onCreate on
     * its own, without needing broughtToFront.
     */
    public static Intent intentForUri(Context c, String uri, boolean fromNotification) {
        return new Intent(c, SearchActivity.class)
                .setData(DeepLinks.toUri(uri))
                .putExtra("fromNotification", fromNotification)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * These extras are consumed by applyIntentShortcuts, which checks lastHistoryItem first, then
     * fjParamShortcut, then fdParamShortcut, and uses only the first that is present.
     */
    public static Intent intentForShortcuts(Context context, boolean lastHistoryItem,
                                            String fjParamShortcut, String fdParamShortcut) {
        return new Intent(context, SearchActivity.class)
                .putExtra("lastHistoryItem", lastHistoryItem)
                .putExtra("fjParamShortcut", fjParamShortcut)
                .putExtra("fdParamShortcut", fdParamShortcut);
    }

    private static final String TAG = SearchActivity.class.getSimpleName();

    /**
     * When true, onCreate leaves the toolbar navigation and the section button listeners unset,
     * showSection uses the back-ticket journeys title, and onBackPressed resets the session's
     * back-ticket flag.
     */
    public boolean backTicketMode = false;

    /**
     * Delay between location polls: at 5000 the runnable reruns about every five seconds while the
     * activity is resumed.
     */
    private int refreshIntervalMs = 5000;

    protected AppSession appData;

    /**
     * The section fragment now on screen. showSection's instanceof checks against it decide
     * whether a new fragment is created, and the location runnable and g() cast it to reach the
     * fragment's fields.
     */
    private androidx.fragment.app.d currentFragment;

    private DrawerLayout drawerLayout;
    private RadioButton journeysButton;
    private RadioButton departuresButton;
    private ViewGroup contentView;
    private RadioGroup drawerFuncGroup;

    /**
     * Created near the end of onCreate with the no-argument constructor, so it posts to the main
     * thread's looper. locationUpdater reschedules itself through it and stopLocationUpdates
     * removes the pending run from it.
     */
    private Handler handler;

    /**
     * A null value means no receiver is registered. onStop unregisters the receiver and resets
     * this to null so onStart can register a fresh one.
     */
    private SearchActivity.MigrateParamsReceiver migrationReceiver = null;

    public Database database;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        boolean broughtToFront = i.getBooleanExtra("broughtToFront", false);
        // fromNotification counts only together with broughtToFront, so a notification flag alone
        // does not exempt the launch from the early finish below.
        boolean fromNotification = broughtToFront && getIntent().getExtras() != null
                && i.getBooleanExtra("fromNotification", false);

        // The early return after finish() skips every field assignment below. A finished instance
        // therefore never registers the receiver or creates the handler.
        if (broughtToFront && !fromNotification) {
            finish();
            return;
        }

        appData = AppSession.getInstance();

        setContentView(R.layout.activity_search);

        drawerLayout = getDrawerLayout();
        contentView = getDrawerContent();
        journeysButton = (RadioButton) contentView.findViewById(R.id.journeys);
        departuresButton = (RadioButton) contentView.findViewById(R.id.departures);

        // Registered here and again in onStart; onStop unregisters it and clears the field, so this check keeps
        // the same receiver from being registered twice.
        if (migrationReceiver == null) {
            IntentFilter migrateParamsIntentFilter = new IntentFilter(
                    "cz.aldetor.cpsk.intent.action.MIGRATE_SAVED_PARAMS");
            migrateParamsIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            migrationReceiver = new MigrateParamsReceiver();
            registerReceiver(migrationReceiver, migrateParamsIntentFilter);
        }

        // This reads the extra directly, so it fires for any launch carrying fromNotification,
        // including those built by intentForUri without broughtToFront.
        if (getIntent().getBooleanExtra("fromNotification", false)) {
            appData.getAnalytics().trackEvent("native", "native", "OnTap:Action",
                    "FromNotification", 0);
        }

        reportAdsAndConsent();

        setupDrawer();

        AppStartupInitializer.getInstance().init(this, false);

        // In back-ticket mode the toolbar gets no navigation listener. Only the normal mode also
        // forces the session's back-ticket flag to false, keeping it in line with this instance.
        if (backTicketMode) {
            c().b(true);
            c().a(true);
        } else {
            Toolbar toolbar = getToolbar();
            toolbar.setNavigationIcon(R.drawable.actionbar_ic_menu);
            toolbar.setNavigationContentDescription(R.string.main_activity_show_nav_drawer);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawerLayout.e(3);
                }
            });
            c().b(false);
            c().a(true);

            appData.setBackTicketMode(false);
        }

        if (appData.getSettings().isFeatureEnabled()) {
            FeatureInitializer.getInstance().init(SearchActivity.this, false);
        }

        // After recreation this finds the fragment re-attached under the shared tag. On a fresh
        // start it is null, so the first showSection call always creates a fragment.
        currentFragment = j().a("CURRENT_FRAGMENT_TAG");

        drawerFuncGroup = (RadioGroup) contentView.findViewById(R.id.rg_drawer_funcs);

        // The tag lookup keeps a second BillingFragment from being added when one survived
        // recreation. When billing is disabled, none is added.
        if (!appData.getSettings().isBillingDisabled()
                && j().a(BillingFragment.TAG) == null) {
            LogUtils.debug(TAG, "Adding BillingFragment");
            j().a().a(BillingFragment.newInstance(),
                    BillingFragment.TAG).b();
        }

        String uri = null;
        // Defaults: no deep link and the journeys section, both overridden below depending on
        // saved state and the intent.
        int firstMenu = R.id.journeys;

        // With saved state, only the checked menu id written by onSaveInstanceState is restored.
        // The loading, migrations and intent parsing in the else branch run only on a fresh
        // creation.
        if (savedInstanceState != null) {
            firstMenu = savedInstanceState.getInt("BUNDLE_CHECKED_MENU_ID");
        } else {
            appData.getWatchedJourneys().load();
            appData.initialize();

            if (!appData.getSettings().isWelcomeShown()) {
                // Request code 1002 is matched in onActivityResult, which marks the welcome screen
                // as shown whatever the result code was.
                startActivityForResult(WelcomeActivity.createIntent(this), 1002);
            }

            if (!appData.getSettings().isHistoryMigrated()) {
                startHistoryMigration();
            }

            // Runs once, guarded by the migration flag: a stored check mode of 2 is rewritten to
            // 0, while modes such as 0 or 1 are kept, and then the flag is set so later starts
            // skip this.
            if (!appData.getSettings().isMigrationDone()) {
                // one-time migration
                if (appData.getSettings().getCheckMode() == 2) {
                    appData.getSettings().setCheckMode(0);
                }

                appData.getSettings().setMigrationDone(true);
            }

            // Each legacy string becomes a PlaceEntry with only that string and the default text
            // constant filled in. The entries are appended to the current entry list, and the
            // legacy store is cleared so the conversion does not repeat on the next start.
            if (!appData.getSettings().getLegacyEntries().getItems().isEmpty()) {
                List<PlaceEntry> l = new ArrayList<>();
                Iterator<String> iterator = appData.getSettings().getLegacyEntries().getItems().iterate();
                while (iterator.hasNext()) {
                    l.add(new PlaceEntry("", "", TextConstants.DEFAULT, iterator.next(), ""));
                }
                appData.getSettings().setEntryList(appData.getSettings().getEntryList().withAdded(l));
                appData.getSettings().getLegacyEntries().clear();
            }

            // A non-zero menu extra wins over the deep link. For example, an intent with menu id
            // set to departures and a data URI opens departures and ignores the URI.
            if (getIntent().getIntExtra("BUNDLE_CHECKED_MENU_ID", 0) != 0) {
                firstMenu = getIntent().getIntExtra("BUNDLE_CHECKED_MENU_ID", 0);
            } else {
                uri = DeepLinks.fromUri(getIntent().getData());
                // isEmpty is true for both null and an empty string. Either case falls back to the
                // last stored menu id, and uri is reset to null so the fragment gets no link.
                if (TextUtils.isEmpty(uri)) {
                    firstMenu = appData.getSettings().getLastMenuId();
                    uri = null;
                }
            }
        }

        // This runs before the click listeners and the handler are set up; showSection itself uses
        // neither.
        openMenuItem(firstMenu, uri, false);

        // setup buttons
        View.OnClickListener menuListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenuItem(v.getId(), null, true);
            }
        };

        // In back-ticket mode the section buttons get no listener, so taps on them do not switch
        // sections.
        if (!backTicketMode) {
            journeysButton.setOnClickListener(menuListener);
            departuresButton.setOnClickListener(menuListener);
        }

        handler = new Handler();

        // The pending basket is handed to a background task once, and the session value is cleared
        // right after so a later fresh creation does not send it again.
        if (appData.getBasketToThrowAway() != null) {
            // throw away the pending basket
            getTaskHandler().executeTask("TASK_THROW_BASKET_AWAY",
                    new EswsBasket.EswsThrowBasketAwayParam(appData.getBasketToThrowAway()),
                    null, false, null);
            appData.setBasketToThrowAway((String) null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1002 is the welcome screen started in onCreate. Every other request code goes to
        // the superclass.
        if (requestCode == 1002) {
            appData.getSettings().setWelcomeShown(true);
            drawerLayout.e(3);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-registers after onStop cleared the field. On the first start after onCreate the field
        // is already set, so nothing is registered twice.
        if (migrationReceiver == null) {
            IntentFilter migrateParamsIntentFilter = new IntentFilter(
                    "cz.aldetor.cpsk.intent.action.MIGRATE_SAVED_PARAMS");
            migrateParamsIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            migrationReceiver = new MigrateParamsReceiver();
            registerReceiver(migrationReceiver, migrateParamsIntentFilter);
        }
        // start the update service after a delay
        if (appData.getSettings().isAutoUpdateEnabled()) {
            contentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (appData.getSettings().isAutoUpdateEnabled()) {
                        if (Build.VERSION.SDK_INT >= 26) {
                            startForegroundService(UpdateService.createIntent(SearchActivity.this,
                                    new UpdateService.UpdateRequest("", true)));
                        } else {
                            startService(UpdateService.createIntent(SearchActivity.this,
                                    new UpdateService.UpdateRequest("", true)));
                        }
                    }
                }
            }, 2000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering and clearing the field together let onStart and onCreate register a new
        // receiver later.
        if (migrationReceiver != null) {
            unregisterReceiver(migrationReceiver);
            migrationReceiver = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass handles the navigation first. Only then is the session's back-ticket flag
        // cleared, and only when this instance is in back-ticket mode.
        super.onBackPressed();

        if (backTicketMode) {
            appData.setBackTicketMode(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home item is treated as a back press, and the item is still passed on to the
        // superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The dialog is saved only while it is attached, under the "WaitingForLocationDialog" key
        // that onRestoreInstanceState reads back into the journey fragment.
        if (currentFragment instanceof FjParamFragment
                && ((FjParamFragment) currentFragment).getWaitingForLocationDialog() != null
                && ((FjParamFragment) currentFragment).getWaitingForLocationDialog().isAdded()) {

            j().a(outState, "WaitingForLocationDialog",
                    ((FjParamFragment) currentFragment).getWaitingForLocationDialog());
        }
        // onCreate reads this id back on recreation and passes it to showSection, which accepts
        // only the journeys and departures ids.
        outState.putInt("BUNDLE_CHECKED_MENU_ID", drawerFuncGroup.getCheckedRadioButtonId());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // By the time this runs, onCreate has already restored currentFragment from its tag, so
        // the instanceof check sees the re-attached fragment.
        androidx.fragment.app.j fm = j();
        if (currentFragment instanceof FjParamFragment) {
            ((FjParamFragment) currentFragment).setWaitingForLocationDialog((WaitingForLocationDialog)
                    fm.a(savedInstanceState, "WaitingForLocationDialog"));
        }
    }

    @Override
    protected void onResume() {
        // Polling is tied to the resumed state: onResume starts it and onPause removes the pending
        // rerun.
        super.onResume();
        // periodically update user location
        startLocationUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopLocationUpdates();
    }

    /**
     * Runs one poll synchronously on the caller's thread, and the runnable then schedules itself.
     * Calling this while a run is already pending would leave two chains of polls.
     */
    void startLocationUpdates() {
        locationUpdater.run();
    }

    void stopLocationUpdates() {
        handler.removeCallbacks(locationUpdater);
    }

    /**
     * Updates only the journey fragment, and only place fields whose text begins with the
     * my-location label, so places the user typed are left alone.
     */
    Runnable locationUpdater = new Runnable() {
        public void run() {
            try {
                LocationInfo location =
                        LocationProvider.getLocation(SearchActivity.this);

                if (location.isValid()) {
                    // The accuracy is truncated by the int cast, for example 37.8 becomes "(±37
                    // m)" after the my-location label.
                    final String locationName = getResources().getString(R.string.fj_param_my_location) +
                            " (±" + (int) location.getAccuracy() + " m)";

                    if (currentFragment instanceof FjParamFragment) {

                        // If the waiting dialog is attached, a valid fix enables its button, tints
                        // it with the accent color and updates its message. A fix better than 200
                        // m, for example 150 m, also clicks the button and dismisses the dialog,
                        // while 250 m only enables it.
                        if (((FjParamFragment) currentFragment).getWaitingForLocationDialog() != null
                                && ((FjParamFragment) currentFragment).getWaitingForLocationDialog().isAdded()) {
                            ((FjParamFragment) currentFragment).getWaitingForLocationDialog().getMyLocationButton()
                                    .setEnabled(true);
                            ((FjParamFragment) currentFragment).getWaitingForLocationDialog().getMyLocationButton()
                                    .setTextColor(getResources().getColor(CustomApplication.getAccentColorId()));

                            ((FjParamFragment) currentFragment).getWaitingForLocationDialog().getMessageView()
                                    .setText(getResources().getString(R.string.waiting_for_location));

                            // click the my location link automatically
                            if (location.getAccuracy() < 200f) {
                                ((FjParamFragment) currentFragment).getWaitingForLocationDialog().getMyLocationButton()
                                        .performClick();
                                ((FjParamFragment) currentFragment).getWaitingForLocationDialog().dismiss();
                            }
                        }

                        ((FjParamFragment) currentFragment).setLatitude(location.getPoint().getLatitude());
                        ((FjParamFragment) currentFragment).setLongitude(location.getPoint().getLongitude());

                        // The new label still starts with the my-location text, so later polls
                        // keep refreshing the accuracy shown in this field.
                        if (((FjParamFragment) currentFragment).getFromText().startsWith(getResources()
                                .getString(R.string.fj_param_my_location))) {
                            ((FjParamFragment) currentFragment).setFromPlace(((FjParamFragment) currentFragment).getPlaceFlag(),
                                    new CrwsPlaces.CrwsObjectName(locationName, false), false);
                        }

                        if (((FjParamFragment) currentFragment).getToText().startsWith(getResources()
                                .getString(R.string.fj_param_my_location))) {
                            ((FjParamFragment) currentFragment).setToPlace(((FjParamFragment) currentFragment).getPlaceFlag(),
                                    new CrwsPlaces.CrwsObjectName(locationName, false));
                        }
                    }
                } else {
                    // reset the my location label
                    if (currentFragment instanceof FjParamFragment) {
                        // Without a valid fix, matching fields are reset to the bare my-location
                        // label with no accuracy suffix.
                        final String locationName =
                                getResources().getString(R.string.fj_param_my_location);
                        if (((FjParamFragment) currentFragment).getFromText().startsWith(getResources()
                                .getString(R.string.fj_param_my_location))) {
                            ((FjParamFragment) currentFragment).setFromPlace(((FjParamFragment) currentFragment).getPlaceFlag(),
                                    new CrwsPlaces.CrwsObjectName(locationName, false), false);
                        }

                        if (((FjParamFragment) currentFragment).getToText().startsWith(getResources()
                                .getString(R.string.fj_param_my_location))) {
                            ((FjParamFragment) currentFragment).setToPlace(false,
                                    new CrwsPlaces.CrwsObjectName(locationName, false));
                        }
                    }
                }
            } finally {
                // Rescheduling in finally makes every run post the next one, even when the body
                // throws.
                handler.postDelayed(locationUpdater, refreshIntervalMs);
            }
        }
    };

    /**
     * Drawer item handler: items 64 and 128 open this package's store listing through a market URI
     * and fall back to the web page when no app handles it. Item 512 opens settings with the
     * second flag set, and every other id opens settings with the first flag set. The launch waits
     * 200 ms, while badge clearing happens at once: item 8 clears badge 4, and items 64 and 128
     * clear badges 64 and 128.
     */
    @Override
    public void d(final int itemId) {

        drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (itemId) {
                    case 64:
                    case 128:
                        String appPackageName = getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        break;
                    case 512:
                        startActivity(SettingsActivity.createIntent(SearchActivity.this, false, true, false));
                        break;
                    default:
                        startActivity(SettingsActivity.createIntent(SearchActivity.this, true, false, false));
                }
            }
        }, 200);

        if (itemId == 8) {
            appData.getSettings().clearBadge(4);
        }

        if (itemId == 64
                || itemId == 128) {
            appData.getSettings().clearBadge(64);
            appData.getSettings().clearBadge(128);
        }
    }

    /**
     * Same badge mapping as d(), minus the activity launch: item 8 clears badge 4, item 128 clears
     * only badge 64, and item 64 clears nothing here.
     */
    @Override
    public void b_(int itemId) {
        if (itemId == 8) {
            appData.getSettings().clearBadge(4);
        }
        if (itemId == 128) {
            appData.getSettings().clearBadge(64);
        }
    }

    private void openMenuItem(final int checkedMenuId, String uri, boolean showAd) {
        showSection(checkedMenuId, uri, showAd);
    }

    /**
     * The parameters are applied only when the journey fragment is current. With any other
     * fragment the call does nothing.
     */
    @Override
    public void applyConnectionsParam(CrwsConnections.CrwsSearchConnectionsParam result, FjParam fjParam) {
        if (currentFragment instanceof FjParamFragment) {
            ((FjParamFragment) currentFragment).applyConnectionsParam(result, fjParam);
        }
    }

    @Override
    public void onTaskCompleted(String tag, TaskResult msg, Bundle data) {
    }

    public androidx.fragment.app.d getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Inner class so it can reach appData. Any broadcast matching the migrate-saved-params action
     * and the default category sets the migrated flag; the intent's contents are not read.
     */
    public class MigrateParamsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            appData.getSettings().setSavedParamsMigrated(true);
        }
    }

    /**
     * Called from onCreate only on a fresh creation while history is not yet marked migrated. This
     * method does not set that flag itself.
     */
    public void startHistoryMigration() {
        Intent migrationService = new Intent(this, OldHistoryFormatMigrator.class);
        startService(migrationService);
    }

    /**
     * Buttons 0 to 2 read analytics names through casts to FjParamFragment, and buttons 3 and 4
     * through casts to FdParamFragment, so the matching fragment must be current. Any other value
     * does nothing.
     */
    @Override
    public void g(int whichButton) {
        if (whichButton == 0) {
            appData.getFjStore().clearFavourites();
            appData.getAnalytics().trackEvent(((FjParamFragment) currentFragment).getAnalyticsName(),
                    ((FjParamFragment) currentFragment).getAnalyticsName(),
                    "OnTap:Action", "ClearFavourites", 0);

        } else if (whichButton == 1) {
            appData.getFjStore().clearHistory();
            appData.getAnalytics().trackEvent(((FjParamFragment) currentFragment).getAnalyticsName(),
                    ((FjParamFragment) currentFragment).getAnalyticsName(),
                    "OnTap:Action", "ClearHistory", 0);

        } else if (whichButton == 2) {
            appData.getWatchedJourneys().clearAll();
            appData.getAnalytics().trackEvent(((FjParamFragment) currentFragment).getAnalyticsName(),
                    ((FjParamFragment) currentFragment).getAnalyticsName(),
                    "OnTap:Action", "ClearAllWatchedJourneys", 0);

        } else if (whichButton == 3) {
            appData.getFdStore().clearFavourites();
            appData.getAnalytics().trackEvent(((FdParamFragment) currentFragment).getAnalyticsName(),
                    ((FdParamFragment) currentFragment).getAnalyticsName(), "OnTap:Action", "ClearFavourites", 0);

        } else if (whichButton == 4) {
            appData.getFdStore().clearHistory();
            appData.getAnalytics().trackEvent(((FdParamFragment) currentFragment).getAnalyticsName(),
                    ((FdParamFragment) currentFragment).getAnalyticsName(), "OnTap:Action", "ClearHistory", 0);
        }
    }

    /**
     * If the matching fragment is not current, only the section is switched and the shortcut is
     * not applied in this call. Malformed shortcut JSON surfaces as a JSONException to the caller.
     */
    public void applyIntentShortcuts() throws JSONException {
        if (getIntent().getBooleanExtra("lastHistoryItem", false)) {
            // apply last history item
            if (currentFragment instanceof FjParamFragment) {
                ((FjParamFragment) currentFragment).applyLastHistoryItem();
            } else {
                showSection(R.id.journeys, null, false);
            }
        } else if (getIntent().getStringExtra("fjParamShortcut") != null) {
            // apply the given fj params
            if (currentFragment instanceof FjParamFragment) {
                ((FjParamFragment) currentFragment).applyFjParam(
                        new FjParam(
                                new JSONObject(getIntent().getStringExtra("fjParamShortcut"))));
            } else {
                showSection(R.id.journeys, null, false);
            }
        } else if (getIntent().getStringExtra("fdParamShortcut") != null) {
            // apply the given fd params
            if (currentFragment instanceof FdParamFragment) {
                ((FdParamFragment) currentFragment).applyFdParam(
                        new FdParam(
                                new JSONObject(getIntent().getStringExtra("fdParamShortcut"))));
            } else {
                showSection(R.id.departures, null, false);
            }
        }
    }

    /**
     * A fragment is created only when the current one is of a different type. Reopening journeys
     * while FjParamFragment is shown keeps its state and ignores uri and showAd.
     */
    public void showSection(int id, String uri, boolean showAd) {

        androidx.fragment.app.j fm = j();

        BaseFragment f = null;

        switch (id) {
            case R.id.journeys:
                if (backTicketMode) {
                    c().a(R.string.title_journeys_for_back_ticket);
                } else {
                    c().a(R.string.title_journey);
                }
                if (!(currentFragment instanceof FjParamFragment)) {
                    f = FjParamFragment.newInstance(uri, showAd);
                }
                break;
            case R.id.departures:
                c().a(R.string.title_departures);
                if (!(currentFragment instanceof FdParamFragment)) {
                    f = FdParamFragment.newInstance(showAd);
                }
                break;
            default:
                // Any id other than journeys or departures throws, including a menu id restored
                // from the saved bundle or stored settings.
                throw new Exceptions.NotImplementedException();
        }

        if (f != null) {
            // Tasks tagged with the fragment tag are cancelled before replacement, so results for
            // the outgoing fragment do not reach the new one.
            getTaskHandler().cancelTasks("CURRENT_FRAGMENT_TAG");

            currentFragment = f;

            fm.a().b(findViewById(R.id.root_view).getId(), currentFragment,
                    "CURRENT_FRAGMENT_TAG").b();
        }

        drawerFuncGroup.check(id);

        // The id stored here is the fallback onCreate uses on a fresh start without a menu extra
        // or deep link.
        AppSession.getInstance().getSettings().setLastMenuId(id);

        if (drawerLayout.f(3)) {
            // The drawer state is checked again when the 250 ms delay ends, since it may have
            // changed in the meantime.
            drawerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (drawerLayout.j(contentView)) {
                        drawerLayout.i(contentView);
                    }
                }
            }, 250);
        }
    }

    /**
     * shouldShowAds true is reported as "AdsPurchasedNo", and isConsentRequired true as
     * "CmpConfirmedNo". Each call sends one event per value.
     */
    public void reportAdsAndConsent() {
        // report ads purchased status and CMP consent
        appData.getAnalytics().trackEvent("native", "native",
                "",
                appData.getSettings().shouldShowAds()
                        ? "AdsPurchasedNo"
                        : "AdsPurchasedYes",
                0);
        appData.getAnalytics().trackEvent("native", "native", "",
                isConsentRequired()
                        ? "CmpConfirmedNo"
                        : "CmpConfirmedYes",
                0);
    }

    @Override
    public String getScreenName() {
        return null;
    }
}
