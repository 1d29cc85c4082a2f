/*
 * Holds the app-wide session state: settings, parameter and journey stores, the timetable engine,
 * billing lists and the map pin factory, each created on the first call to its synchronized getter
 * and shared afterwards. The constructor installs a crash reporter and an analytics logger and
 * tags both with the install id read from settings. When getCppManager first builds the engine
 * while settings say the data is not up to date, it runs refreshTransferIds. That method remaps
 * stored timetable ids in the stores and settings through the data file's transfer links, and only
 * then is the data marked up to date. Language, country and theme are derived from settings and
 * the device configuration; the theme follows isDaytime, which in one mode compares the current
 * time with today's sunrise and sunset.
 */
package cz.aldetor.cpsk.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;


import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

import app.container.BaseTaskHost;
import app.container.LocalEventReceiver;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppDataFile;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppTtInfo;
import cz.aldetor.cpsk.cpp.CppEngine;
import cz.aldetor.cpsk.cpp.CppTask;
import cz.aldetor.cpsk.crws.CrwsTask;
import cz.aldetor.cpsk.db.JourneysDbItem;
import cz.aldetor.cpsk.esws.EswsRequestContext;

import app.dispatch.TaskHandler;

import app.favorites.FdParamsStore;
import app.favorites.FjParamsStore;
import cz.aldetor.cpsk.db.WatchedJourneysDb;
import app.favorites.RefreshReceiver;
import app.favorites.SavedJourneysStore;
import app.favorites.SessionPrefs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.log.CommonUtils;
import app.log.TimeConstants;

import com.luckycatlabs.sunrisesunset.Zenith;
import com.luckycatlabs.sunrisesunset.calculator.SolarEventCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import org.joda.time.DateTime;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.UnmodifiableListIterator;

public final class AppSession extends BaseTaskHost implements CppTask, CrwsTask, EswsRequestContext {

    /**
     * 7 on Android 12 (API level S) and later, 3 on earlier versions; the static block below
     * assigns it once.
     */
    public static final int OFFLINE_FEATURES_MODE;

    /**
     * getSettings builds this lazily, and the constructor's getUserId call is what first creates
     * it; getCppManager reads the field directly, so it must exist before the engine is first
     * requested.
     */
    public SessionPrefs settings;

    /**
     * getCppManager creates this once; it stays null until that call.
     */
    private CppEngine cppManager;

    public FdParamsStore dbHelper;

    public ImmutableList ttInfoCache;

    /** Tickets shown by the ticket pager, set by the history list before it opens the pager. */
    public ImmutableList<cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo> tickets;

    /** Time of the last successful ticket history load (ms), kept across tab fragments. */
    public long ticketsUpdateTime;

    /** A ticket being bought from the journey results; the tickets tab clears it. */
    public cz.aldetor.cpsk.db.CommonDb.Ticket pendingTicket;

    public FjParamsStore syncManager;

    public long lastSyncTime;

    public SavedJourneysStore userAccount;

    public WatchedJourneysDb journeyStore;

    public int retryCount;

    public final AnalyticsLogger analyticsTracker;

    public String pendingMessage;

    // In-app billing
    public List skuList;
    /**
     * Raw list: findPurchase casts each element to ProductDetails, just as findSkuDetails casts
     * the elements of skuList above to SkuDetails.
     */
    public ArrayList purchaseList;

    private TaskHandler billing;
    public String userId;
    public MapPinFactory mapPins;
    public DateTime currentZone;
    /**
     * The chained assignment gives zoneOverride and currentZone the same starting value,
     * TimeConstants.EPOCH.
     */
    public DateTime zoneOverride = currentZone = TimeConstants.EPOCH;

    static {
        // This runs once when the class loads, so the value stays fixed for the whole process.
        OFFLINE_FEATURES_MODE
                = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 7 : 3;
    }

    public AppSession(CustomApplication application) {
        super(application);
        // The new crash reporter is installed globally through CommonUtils.errorReporter, and a
        // local handle is kept so it can be tagged with the user id below.
        CrashReporter crashReporter = CommonUtils.errorReporter = new CrashReporter();
        analyticsTracker = new AnalyticsLogger(this);

        // Assign user id throughout the session.
        userId = getUserId();
        // With a null or empty id, both the reporter and analytics stay untagged and only a
        // warning is logged.
        if (!TextUtils.isEmpty(userId)) {
            crashReporter.getCrashlytics().setUserId(userId);
        } else {
            Log.w("h", "Failed to set installId to non-fatal Crashlytics reporter");
        }
        if (!TextUtils.isEmpty(userId)) {
            analyticsTracker.getAnalytics().setUserId(userId);
        } else {
            Log.w("a", "Failed to set installId to Analytics reporter");
        }
    }

    /**
     * Checks stored journey and combination IDs against the current timetable data file.
     * <p>
     * IDs missing from the data file are replaced by the timetables that declare them
     * as their transfer source; the selected combination falls back to the first timetable
     * when no transfer link is found.
     */
    public final void refreshTransferIds() {
        // The two parameter stores remap their own ids first; the journey store and the settings
        // are handled below.
        getDbHelper().syncCombIds();
        getSyncManager().syncCombIds();

        // Journey store connections
        WatchedJourneysDb store = getJourneyStore();
        // Other code that synchronizes on the store waits while its items are scanned and
        // replaced.
        synchronized (store) {
            // With no data file loaded, the journeys are left as they are.
            CppDataFile dataFile = store.appEnv.getCppManager().getDataFile();
            if (dataFile != null) {
                boolean tt20CombMissing = false;
                ImmutableMap combTransferMap = dataFile.getMapTtInfos();
                // This first pass only detects whether any journey points to a missing timetable;
                // if none does, the list is not rebuilt, no refresh event is sent and nothing is
                // saved.
                UnmodifiableListIterator journeyIter = store.items.listIterator(0);
                while (journeyIter.hasNext()) {
                    JourneysDbItem tmpJourney = (JourneysDbItem) journeyIter.next();
                    if (dataFile.getTtInfo(tmpJourney.getCombId()) == null) {
                        tt20CombMissing = true;
                        break;
                    }
                }

                // Try searching transfer links for current journeys
                if (tt20CombMissing) {
                    // Journeys whose timetable still exists are kept in their order. Example: a
                    // journey on missing id AB, with timetables X and Y both naming ab as their
                    // transfer source, becomes two journeys with ids X and Y, taken from the map
                    // keys.
                    ImmutableList.Builder trueCombs = ImmutableList.builder();
                    UnmodifiableListIterator rebuildIter = store.items.listIterator(0);
                    while (rebuildIter.hasNext()) {
                        JourneysDbItem tmpJourney = (JourneysDbItem) rebuildIter.next();
                        if (dataFile.getTtInfo(tmpJourney.getCombId()) != null) {
                            trueCombs.add(tmpJourney);
                        } else {
                            // Look for transfer links pointing to the missing timetable ID
                            Iterator iter = combTransferMap.entrySet().iterator();
                            while (iter.hasNext()) {
                                Map.Entry entry = (Map.Entry) iter.next();
                                // The journey ID is compared with the transfer source ID,
                                // ignoring case. There is no break, so one missing journey
                                // can become several clones; with no match, the journey is
                                // dropped.
                                if (tmpJourney.getCombId().equalsIgnoreCase(((CppTtInfo) entry.getValue()).getTransferFromId())) {
                                    trueCombs.add(tmpJourney.cloneWtCombId((String) entry.getKey()));
                                }
                            }
                        }
                    }
                    store.items = trueCombs.build();

                    // Notify listeners about the changed journeys
                    Context context = store.context;
                    String action = RefreshReceiver.actionName;
                    // Receivers registered for RefreshReceiver.actionName hear about the rebuilt
                    // list before it is saved.
                    LocalEventReceiver.send(context, new Intent(RefreshReceiver.actionName));

                    store.saveJourneys();
                }
            }
        }

        // Settings connections (recent combinations, selected timetable)
        SessionPrefs sharedPreferences = getSettings();
        AppSession appState = sharedPreferences.appState;
        // The data file comes from the engine of the settings' own session; when it is null, the
        // recent combinations and the selected timetable stay unchanged.
        CppDataFile dataFile = appState.getCppManager().getDataFile();
        if (dataFile != null) {

            // Remap recent combination IDs
            ArrayList newCombinationIds = new ArrayList();
            UnmodifiableListIterator recentCombinationIdIter
                    = sharedPreferences.combinations.listIterator(0);

            // Unlike the journey pass, a missing recent id takes only the first matching transfer
            // link, and an id with no link is dropped. Example: recent [A, B], where A exists and
            // B is gone and timetable C names b as its transfer source, gives [A, C].
            while (recentCombinationIdIter.hasNext()) {
                String tmpCombinationId = (String) recentCombinationIdIter.next();

                // Check if timetable changed but transfer link is present
                if (dataFile.getTtInfo(tmpCombinationId) == null) {
                    Iterator iter = dataFile.getMapTtInfos().entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        if (tmpCombinationId.equalsIgnoreCase(((CppTtInfo) entry.getValue()).getTransferFromId())) {
                            // The new id comes from the timetable info itself, not from the map
                            // key as in the journey pass.
                            newCombinationIds.add(((CppTtInfo) entry.getValue()).getId());
                            break;
                        }
                    }
                } else {
                    // Timetable exists, add to list
                    newCombinationIds.add(tmpCombinationId);
                }
            }

            // Store new list in settings
            sharedPreferences.combinations = ImmutableList.copyOf(newCombinationIds);

            // Refresh selected timetable
            CppTtInfo ttInfo = dataFile.getTtInfo(sharedPreferences.combId);

            // Whichever branch runs, the chosen timetable's type and id are written back through
            // setCombinationId, even when the selection still exists; the returns only end the
            // method.
            if (ttInfo == null) {

                // Try finding transfer link for the previous selected timetable ID
                boolean foundTransfer = false;
                Iterator iter = dataFile.getMapTtInfos().entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    if (sharedPreferences.combId.equalsIgnoreCase(((CppTtInfo) entry.getValue()).getTransferFromId())) {
                        ttInfo = (CppTtInfo) entry.getValue();
                        foundTransfer = true;
                        break;
                    }
                }

                if (!foundTransfer) {

                    // Fall back to the first timetable
                    ttInfo = (CppTtInfo) dataFile.getTtInfos().get(0);
                    SessionPrefs userSettings = appState.getSettings();
                    String id = ttInfo.getId();
                    userSettings.setCombinationId(
                            ttInfo.getType(), id
                    );
                    return;
                }

                // Set new timetable ID for previously selected one
                SessionPrefs userSettings = appState.getSettings();
                String id = ttInfo.getId();
                userSettings.setCombinationId(
                        ttInfo.getType(), id
                );
                return;
            }

            // Selected timetable still exists
            SessionPrefs userSettings = appState.getSettings();
            String id = ttInfo.getId();
            userSettings.setCombinationId(
                    ttInfo.getType(), id
            );
        }
    }

    /**
     * Because the method is synchronized, concurrent first callers still share a single
     * SessionPrefs.
     */
    public final synchronized SessionPrefs getSettings() {
        if (this.settings == null) {
            this.settings = new SessionPrefs(this);
        }

        return this.settings;
    }

    /**
     * The locale falls back from the configuration to the default locale and then to US; an empty
     * country code also yields "US".
     */
    public final String getCountryCode() {
        Locale locale = this.context.getResources().getConfiguration().locale;
        if (locale == null) {
            locale = Locale.getDefault();
            if (locale == null) {
                locale = Locale.US;
            }
        }

        String country = locale.getCountry();
        return TextUtils.isEmpty(country) ? "US" : country;
    }

    public final String getLanguageCode() {
        SessionPrefs sharedPreferences = this.getSettings();
        // Mode 0 follows the device language, mode 1 forces "sk" and any other value gives "en".
        // Example: a default language of "cs" upper-cases to "CS" and returns "sk", while "de"
        // returns "en".
        if (sharedPreferences.mode == 0) {

            // Automatic language detection
            String language = Locale.getDefault().getLanguage();

            // Detect CS/SK language
            return language.toUpperCase().startsWith("CS") ||
                    language.toUpperCase().startsWith("SK") ? "sk" : "en";

        }

        if (sharedPreferences.mode == 1) {
            // Czech/Slovak
            return "sk";
        }

        // English
        return "en";
    }

    /**
     * isDaytime picks the light or dark pair, and dialogTheme then picks the dialog style within
     * that pair.
     */
    public final int getThemeResId(boolean dialogTheme) {
        if (isDaytime()) {
            return dialogTheme ? R.style.AppTheme_Dialog_Light : R.style.AppTheme_Light;
        } else {
            return dialogTheme ? R.style.AppTheme_Dialog_Dark : R.style.AppTheme_Dark;
        }
    }

    /**
     * The engine is stored before refreshTransferIds runs, so any getCppManager call made on this
     * session during the refresh returns it instead of building a second one; the lock is
     * reentrant, so the same thread does not block.
     */
    public final synchronized CppEngine getCppManager() {
        if (this.cppManager == null) {
            this.cppManager
                    = new CppEngine(this, !this.settings.isDataUpToDate());
            // The ids are remapped before the flag is set, so if the refresh throws, the data is
            // not marked up to date.
            if (!this.settings.isDataUpToDate()) {
                refreshTransferIds();
                this.settings.markDataUpToDate();
            }
        }

        return this.cppManager;
    }

    /**
     * The engine runs the cpp tasks' work on its open data file.
     */
    @Override
    public final cz.aldetor.cpsk.cpp.CppFileExecutor getExecutor() {
        return getCppManager();
    }

    public final synchronized FdParamsStore getDbHelper() {
        if (this.dbHelper == null) {
            this.dbHelper = new FdParamsStore(this);
        }

        return this.dbHelper;
    }

    public final synchronized FjParamsStore getSyncManager() {
        if (this.syncManager == null) {
            this.syncManager = new FjParamsStore(this);
        }

        return this.syncManager;
    }

    public final String getUserId() {
        SessionPrefs settings = this.getSettings();
        return settings.getUuid();
    }

    /** True while a ticket server is set (service menu); the timetable requests then name it. */
    public final boolean isUsingTicket() {
        String ticketServer = this.getSettings().ticketServer;
        return ticketServer != null && !ticketServer.isEmpty();
    }

    public final synchronized MapPinFactory getMapPins() {
        if (this.mapPins == null) {
            this.mapPins = new MapPinFactory(this);
        }

        return this.mapPins;
    }

    /**
     * Returns the product details (gathered by BillingFragment) whose product id is sku. If none
     * matches, it returns the first entry; it returns null only for a null or empty list.
     */
    public final ProductDetails findPurchase(String sku) {
        ArrayList purchases = this.purchaseList;
        if (purchases != null && !purchases.isEmpty()) {
            for (ProductDetails p : (ArrayList<ProductDetails>) this.purchaseList) {
                if (p.getProductId().equals(sku)) {
                    return p;
                }
            }

            return (ProductDetails) this.purchaseList.get(0);
        }

        return null;
    }

    public final synchronized SavedJourneysStore getUserAccount() {
        if (this.userAccount == null) {
            this.userAccount = new SavedJourneysStore(this);
        }

        return this.userAccount;
    }

    /**
     * This does the same lookup as findPurchase, on skuList: it returns the first SkuDetails whose
     * sku matches, otherwise the list's first entry, and null only for a null or empty list.
     */
    public final SkuDetails findSkuDetails(String sku) {
        List skus = this.skuList;
        if (skus != null && !skus.isEmpty()) {
            Iterator it = skuList.iterator();

            while (it.hasNext()) {
                SkuDetails details = (SkuDetails) it.next();
                if (details.getSku().equals(sku)) {
                    return details;
                }
            }

            return (SkuDetails) this.skuList.get(0);
        }

        return null;
    }

    public final synchronized TaskHandler getBilling() {
        if (this.billing == null) {
            this.billing = new TaskHandler(this);
        }

        return this.billing;
    }

    public final synchronized WatchedJourneysDb getJourneyStore() {
        if (this.journeyStore == null) {
            this.journeyStore = new WatchedJourneysDb(this);
        }

        return this.journeyStore;
    }

    /**
     * Settings level 3 follows the system night mode, 0 is always light, 1 always dark and 2
     * follows the sun; any other value is light.
     */
    public final boolean isDaytime() {
        if (this.getSettings().level == 3) {
            // Follow the system night mode
            Configuration config = this.context.getResources().getConfiguration();
            if ((config.uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
                return true;
            }
        } else {
            if (this.getSettings().level == 0) {
                return true;
            }

            if (this.getSettings().level != 1) {
                if (this.getSettings().level != 2) {
                    return true;
                }

                // Light only between today's sunrise and sunset
                SolarEventCalculator astroCalc = new SolarEventCalculator(
                        new Location(new BigDecimal("48.7").toString(), new BigDecimal("19.7").toString()), TimeZone.getDefault());
                // Sunrise and sunset are computed for today's date in the default time zone, at a
                // fixed latitude of 48.7 and longitude of 19.7.
                java.util.Calendar cal = Calendar.getInstance();
                Zenith location = Zenith.OFFICIAL;
                cal = astroCalc.computeSunriseCalendar(location, cal);
                Calendar cal1 = Calendar.getInstance();
                java.util.Calendar cal2 = astroCalc.computeSunsetCalendar(location, cal1);
                DateTime tmpCal = new DateTime(cal);
                // Daytime requires sunrise to be past and sunset still ahead. Example: with
                // sunrise at 06:10 and sunset at 19:40, 12:00 is light, while 05:00 or 21:00 falls
                // through to dark.
                if (tmpCal.isBeforeNow()) {
                    tmpCal = new DateTime(cal2);
                    if (tmpCal.isAfterNow()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
