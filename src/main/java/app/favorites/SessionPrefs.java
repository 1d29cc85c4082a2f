/*
 * Holds the app's shared session settings: server URLs, flag bits, user and passenger data,
 * payment choice, combination ids and timers. The constructor runs CommonUtils.readCacheFile with
 * saveTask and updateCallback, and save runs readCacheInBackground with the same pair; most
 * setters call save, many only when the value really changes. Changes to the combination list, the
 * combination id and notification blocking are also broadcast through LocalEventReceiver.
 * Passenger lists are exchanged with ESWS: syncPassengers picks the direction,
 * setPassengersFromEsws takes data in and sendPassengersToEsws starts PrefsManagerService to send
 * it out.
 */
package app.favorites;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cz.aldetor.cpsk.activity.base.BaseActivity;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsBase;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.esws.EswsBase;
import cz.aldetor.cpsk.esws.EswsPrefs;
import cz.aldetor.cpsk.esws.EswsPayment;
import cz.aldetor.cpsk.esws.EswsBase.BaseRequest;
import cz.aldetor.cpsk.esws.EswsPayment.EswsPaymentTypeInfo;
import cz.aldetor.cpsk.esws.EswsPrefs.EswsPrefsPassengerInfo;
import cz.aldetor.cpsk.esws.EswsPrefs.EswsPrefsPassengersInfo;
import cz.aldetor.cpsk.fragment.TripDetailFragment;
import cz.aldetor.cpsk.service.PrefsManagerService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.UUID;

import app.adapter.TaggedDelegate;
import app.container.LocalEventReceiver;
import app.util2.CommonUtils;
import app.util3.AppUtils;
import app.log.TimeConstants;

import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class SessionPrefs {
    public final Context context;
    public final AppSession appState;
    /**
     * The same saveTask and updateCallback pair goes to the constructor's cache read and to every
     * save.
     */
    public final VersionMapProvider saveTask = new VersionMapProvider(this, "CommonDb.obj", 28, Integer.MIN_VALUE, 27, 0, 0);
    /**
     * getRetryCount reports 0 once this exceeds 4.
     */
    public int retryCount = 0;
    public String serverUrl;
    public String tag;
    public String serverUrlResources;
    public String eswsServerUrl;
    public String orderingBaseUrl;
    public String ticketServer;
    public String serverLabel;
    public boolean active;

    public boolean pendingSync;

    public boolean pendingFlag;
    public String serverUrlAlt;
    public boolean reloading;
    public boolean paused;
    // bit flags
    public int flags = 0;
    /**
     * A second mask that only gains bits through addFlagMask; isMaskClear tests it.
     */
    public int flagsSet = 0;
    /**
     * Compared ignoring case by setCombinationId.
     */
    public String combId = "";
    public CommonDb.UserProfile userProfile;
    public CommonDb.PassengerGroup passengerGroup;
    public CommonDb.PassengerNameGroup passengerNameGroup;
    public CommonDb.UsedEmailGroup usedEmailGroup;
    /**
     * Recent combination ids, newest first; setCombinationList keeps at most 3 by topping up a new
     * list with older ones.
     */
    public ImmutableList combinations = ImmutableList.of();
    /**
     * Filled lazily by getUuid and then kept.
     */
    public String uuid = "";
    /**
     * Read by isRefreshDue: 1 means never due, 2 stretches the interval to three days.
     */
    public int state = 0;
    public long lastUpdateMillis = 0L;
    public String lastInput = "";
    /**
     * 0 or a past time means not blocked; see isBlockedExpired.
     */
    public long blockedUntil = 0L;
    public boolean dirty = true;
    public int mode = 0;
    public int notifyDepartureIndex;
    public int notifyArrivalIndex;
    public int notifyForAllDepartures;
    public int notifyShowNow;
    public int forceReloadAfterRestoreIfNotSetDefaultValue;
    public int level = 3;
    /**
     * Starts at instant 0 and goes back there in setActive(false); setPassengerGroup moves it 5 s
     * ahead, and syncPassengers compares the server's timestamp against it.
     */
    public DateTime lastAnswer = new DateTime(0L, DateTimeZone.UTC);
    public long lastStamp;
    public EswsPayment.EswsPaymentTypeInfo lastPaymentType;
    public EswsPayment.EswsPaymentTypeInfo pendingPaymentType;
    public String syncKey = "sshj";
    public boolean enabled = true;
    public EswsPayment.EswsPaymentTypeInfo paymentType;
    /**
     * Refresh level: 0 off, 1 one minute, 3 five minutes, anything else two minutes
     * (getRetryDelay).
     */
    public int refreshLevel = 2;

    /** Delay (ms) between the ticket detail's refreshes of its journey delays. */
    public long getTicketRefreshInterval() {
        return 60000L;
    }
    public long lastRefresh = 0L;
    public int countR = 0;
    public int countS = 0;
    public int netMode = 2;
    public boolean flagV = false;
    public boolean flagW = false;
    public boolean hideBannerActive = false;
    public boolean analyticsMessageActive = false;
    /**
     * Service-menu switch that hides the ads for this run; it is not stored.
     */
    public boolean hideAds = false;
    /**
     * Set by touchTimestamp and reset to 0 by setActive; isStale treats 0 or over 3 minutes as
     * stale.
     */
    public long lastShown = 0L;
    public boolean reloadPending = false;
    public int fetchCountE = 0;

    public int fetchState = 0;

    /**
     * Index of the bottom-navigation tab the main screen opens on.
     */
    public int defaultTabIndex = 0;
    /**
     * When the consent form was last answered; 0 means never.
     */
    public long consentTimeMillis = 0L;
    /**
     * Outcome of the last consent request: 0 answered, -1 the form could not be loaded.
     */
    public int consentState = 0;
    public boolean playServicesCheckDisabled = false;
    /**
     * Version code of the build that last set up the offline timetable data.
     */
    public String appVersionCode;

    public final TaggedDelegate updateCallback = new TaggedDelegate(this, 13);
    /**
     * Static, so one value is shared by all instances; setPassengerTypes replaces it and
     * setPassengersFromEsws reads it directly.
     */
    public static CommonDb.PassengerTypesAndReductions passengerTypesAndReductions;

    public SessionPrefs(final AppSession appState) {
        this.appState = appState;
        this.context = appState.context;
        CommonUtils.readCacheFile(context, this.saveTask, this.updateCallback);
    }

    public static CommonDb.PassengerTypesAndReductions getPassengerTypes() {
        // The fresh instance is not stored, so callers never see null, but anything they change on
        // it is lost while passengerTypesAndReductions is null.
        if (passengerTypesAndReductions == null) return new CommonDb.PassengerTypesAndReductions();
        return passengerTypesAndReductions;
    }

    /**
     * Appends entries of the current list that are missing from values to the caller's list while
     * it has fewer than 3. With combinations [A, B, C] and values [D] the result is [D, A, B];
     * with values [B] it is [B, A, C]. It does not save; setCombinationId saves after calling it,
     * and TtsRefreshReceiver listeners are told either way.
     */
    public final synchronized void setCombinationList(final ArrayList<String> values) {
        for (final Object item : this.combinations) {
            final String comb = (String) item;
            if (values.size() < 3 && !values.contains(comb)) values.add(comb);
        }
        this.combinations = ImmutableList.copyOf(values);
        LocalEventReceiver.send(this.context, new Intent(TtsRefreshReceiver.actionName));
    }

    // ESWS cached prefs methods -------------------------------------------------------------------------------
    public final void setPassengersFromEsws(final ImmutableList infos) {
        final ImmutableList.Builder passengers = ImmutableList.builderWithExpectedSize(4);
        for (final Object item : infos) {
            final EswsPrefs.EswsPrefsPassengerInfo info = (EswsPrefs.EswsPrefsPassengerInfo) item;
            final CommonDb.UserProfile buyer = new CommonDb.UserProfile("", 0, "", info.getName(), info.getSurname(), "", "", info.getBirthdate(), false);
            final CommonDb.PassengerTypesAndReductions typesAndReductions = SessionPrefs.passengerTypesAndReductions;
            final int passengerId = info.getPassengerId();
            CommonDb.PassengerType passengerType = null;
            for (final Object typeItem : typesAndReductions.getPassengerTypes()) {
                final CommonDb.PassengerType type = (CommonDb.PassengerType) typeItem;
                if (type.getTypeId() == passengerId) {
                    passengerType = type;
                    break;
                }
            }
            // The type can stay null when neither the passenger id nor the default id matches.
            if (passengerType == null) {
                // falls back to the last type with the default id
                for (final Object typeItem : typesAndReductions.getPassengerTypes()) {
                    final CommonDb.PassengerType type = (CommonDb.PassengerType) typeItem;
                    if (type.getTypeId() == typesAndReductions.getDefaultPassengerId()) {
                        passengerType = type;
                    }
                }
            }
            final CommonDb.PassengerTypesAndReductions reductionSource = SessionPrefs.passengerTypesAndReductions;
            final ImmutableList reductionIds = info.getReducId();
            final ArrayList<CommonDb.PassengerReduction> selected = new ArrayList<>();
            for (final Object reductionItem : reductionSource.getReductions2()) {
                final CommonDb.PassengerReduction reduction = (CommonDb.PassengerReduction) reductionItem;
                // contains compares by equals, so the reduction id is cast to int and boxed before
                // the lookup; matches keep the order of the stored reductions.
                if (reductionIds.contains((int) reduction.getReductionId())) selected.add(reduction);
            }
            final ImmutableList reductions = ImmutableList.copyOf(selected);
            final boolean firstFlag = (info.getFlags() & 1) != 0;
            final boolean secondFlag = (info.getFlags() & 2) != 0;
            final CommonDb.Passenger passenger = new CommonDb.Passenger(buyer, passengerType, reductions, firstFlag, secondFlag);
            passengers.add(passenger);
        }
        final ImmutableList list = passengers.build();
        setPassengerGroup(null, new CommonDb.PassengerGroup(list), false);
    }

    /**
     * Copies the current group's passengers into a parcelable list extra; it needs passengerGroup
     * to be set. The intent is built with the session's context but started with the given one.
     */
    public final void sendPassengersToEsws(final Context context) {
        final Intent intent = new Intent(this.appState.context, PrefsManagerService.class);
        intent.putParcelableArrayListExtra("prefsPassengers", new ArrayList<>(this.passengerGroup.getPassengers()));
        PrefsManagerService.startServiceSafely(context, intent, "f", "sendPassengersToESWS");
    }

    // properties setters / updaters ---------------------------------------------------------------------------
    public final synchronized void setUserProfile(final String email, final int version, final String name, final String surname, final String city, final String street, final String phone, final DateTime b, final boolean person) {
        this.userProfile = new CommonDb.UserProfile(email, version, name, surname, city, street, phone, b, person);
        this.save();
    }

    /**
     * Keeps every other field of the current profile and puts the new value in the third
     * constructor slot; a profile must already exist.
     */
    public final synchronized void setEmail(final String email) {
        final CommonDb.UserProfile p = this.userProfile;
        this.userProfile = new CommonDb.UserProfile(p.getId(), p.getType(), email, p.getName(), p.getSurname(), p.getPhone(), p.getLastLogin(), p.getBirthdate(), p.isRememberedCard());
        this.save();
    }

    public final synchronized void setLevel(final int variant) {
        if (this.refreshLevel != variant) {
            this.refreshLevel = variant;
            save();
        }
    }

    /**
     * A case-only change of the id does nothing. Otherwise, with checkVersion 4, the id is moved
     * to the front of the list when it is not already first: combinations [A, B] and new id C
     * become [C, A, B]. CombIdIntentHandler listeners get the id as the "combId" extra before the
     * save.
     */
    public final synchronized void setCombinationId(final int checkVersion, final String combId) {
        if (!AppUtils.equalsIgnoreCaseSafe(this.combId, combId)) {
            this.combId = combId;
            if (checkVersion == 4 && (this.combinations.size() == 0 || !AppUtils.equalsIgnoreCaseSafe((String) this.combinations.get(0), combId))) {
                final ArrayList<String> values = new ArrayList<>();
                values.add(combId);
                setCombinationList(values);
            }
            LocalEventReceiver.send(this.context, new Intent(CombIdIntentHandler.actionName).putExtra("combId", combId));
            save();
        }
    }

    public final synchronized void setSelectedPayment(final EswsPayment.EswsPaymentTypeInfo p) {
        this.paymentType = p;
        this.save();
    }

    /**
     * Saves only when the bits change: flags 1010 binary with setFlag(2, false) becomes 1000 and
     * saves, while setFlag(8, true) on it changes nothing.
     */
    public final void setFlag(final int mask, final boolean set2) {
        final int flags2 = set2 ? (this.flags | mask) : (this.flags & (~mask));
        if (this.flags != flags2) {
            this.flags = flags2;
            save();
        }
    }

    public final synchronized void addFlagMask(final int mask) {
        final int flags2 = this.flagsSet | mask;
        if (this.flagsSet != flags2) {
            this.flagsSet = flags2;
            save();
        }
    }

    public final synchronized void setDone(final boolean done) {
        this.reloadPending = done;
        save();
    }

    public final synchronized void touchTimestamp() {
        lastShown = System.currentTimeMillis();
        save();
    }

    public final synchronized void setFetchState(final int state) {
        if (this.fetchState != state) {
            this.fetchState = state;
            save();
        }
    }

    public final synchronized void setPaymentInfo(final EswsPayment.EswsPaymentTypeInfo info) {
        this.pendingPaymentType = info;
        save();
    }

    /**
     * Compares canNotify before and after the change and broadcasts ActionIntentHandler only when
     * the outcome flips, for example when a past blockedUntil moves into the future.
     */
    public final synchronized void setBlockedUntil(final long stamp, final BaseActivity a) {
        if (this.blockedUntil != stamp) {
            final boolean canNotify = canNotify(a);
            this.blockedUntil = stamp;
            this.save();
            if (canNotify != this.canNotify(a)) {
                LocalEventReceiver.send(this.context, new Intent(ActionIntentHandler.actionName));
            }
        }
    }

    /**
     * Flag bit 8 records success, which isRefreshDue reads as the three-day interval. On success
     * lastInput is cleared; on failure an empty input keeps the previous one.
     */
    public final synchronized void setLastInput(final String lastInput, final boolean success) {
        setFlag(8, success);
        this.lastUpdateMillis = System.currentTimeMillis();
        if (success) this.lastInput = "";
        else if (!TextUtils.isEmpty(lastInput)) this.lastInput = lastInput;
        this.save();
    }

    /**
     * Only with sync2, an active profile and an activity are the passengers sent to ESWS;
     * lastAnswer then moves 5 s ahead so only a later server answer is taken over by
     * syncPassengers.
     */
    public final synchronized void setPassengerGroup(final BaseActivityWithActionBar a, final CommonDb.PassengerGroup other, final boolean sync2) {
        this.passengerGroup = other;
        if (sync2 && hasActiveProfile() && a != null) {
            lastAnswer = new DateTime().plusSeconds(5);
            save();
            sendPassengersToEsws(a);
        }
        save();
    }

    public final synchronized void setPassengerNameGroup(final CommonDb.PassengerNameGroup other) {
        this.passengerNameGroup = other;
        save();
    }

    public final synchronized void setPassengerTypes(final ImmutableList first, final ImmutableList second, final long version, final int beginHour, final int minIndex) {
        passengerTypesAndReductions = new CommonDb.PassengerTypesAndReductions(first, second, version, beginHour, minIndex);
        save();
    }

    /**
     * False after an app update (or on the first start): the offline data file is then replaced
     * and the stored timetable ids are checked against it.
     */
    public final synchronized boolean isDataUpToDate() {
        // An appVersionCode still null, or a package lookup that yields "", compares unequal.
        return currentVersionCode().equals(this.appVersionCode);
    }

    public final synchronized void markDataUpToDate() {
        this.appVersionCode = currentVersionCode();
        save();
    }

    /**
     * Returns "" when the package manager cannot find this package.
     */
    private String currentVersionCode() {
        try {
            return String.valueOf(this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode);
        } catch (final android.content.pm.PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Set once the one-time defaults of the first start are in place; kept in flags bit 0x800000.
     */
    public final synchronized boolean getDefaultsApplied() {
        return (this.flags & 0x800000) != 0;
    }

    public final synchronized void setDefaultsApplied(final boolean applied) {
        setFlag(0x800000, applied);
    }

    /**
     * The hint bits start set in flags and are cleared once the hint has been seen.
     */
    public final synchronized boolean shouldShowHint(final int hintId) {
        // hintId works as a bit mask over flags, so an id with several bits still shows while any
        // of them is set.
        return hasFlagMask(hintId);
    }

    public final synchronized void markHintSeen(final int hintId) {
        setFlag(hintId, false);
    }

    public final synchronized boolean isPlayServicesCheckDisabled() {
        return this.playServicesCheckDisabled;
    }

    public final synchronized void setPlayServicesCheckDisabled(final boolean disabled) {
        this.playServicesCheckDisabled = disabled;
    }

    public final void setTag(String tag) {
        this.tag = tag;
        save();
    }

    /**
     * Pushes the stored URLs into the request classes' static settings, skipping null or empty
     * ones; ticketServer is skipped only when null, so an empty one is still pushed.
     */
    public final void applyServerUrls() {
        if (this.serverUrl != null && this.serverUrl.length() != 0)
            CrwsBase.CrwsRequest.setServerUrl(this.serverUrl);
        if (this.serverUrlResources != null && this.serverUrlResources.length() != 0)
            CrwsBase.CrwsRequest.setServerUrlResources(this.serverUrlResources);
        if (this.eswsServerUrl != null && this.eswsServerUrl.length() != 0)
            EswsBase.BaseRequest.setServerUrl(this.eswsServerUrl);
        if (this.orderingBaseUrl != null && this.orderingBaseUrl.length() != 0)
            TripDetailFragment.OrderingParam.setBaseUrl(this.orderingBaseUrl);
        if (this.ticketServer != null) CrwsBase.CrwsRequest.setTicketServer(this.ticketServer);
    }

    /**
     * Resetting lastShown makes isStale true. Going inactive sets lastAnswer back to instant 0, so
     * the next syncPassengers compares list sizes; going active clears reloadPending through
     * setDone.
     */
    public final void setActive(final boolean active) {
        this.active = active;
        synchronized (this) {
            this.lastShown = 0L;
        }
        if (!this.active) {
            this.lastAnswer = new DateTime(0L, DateTimeZone.UTC);
            save();
        } else {
            setDone(false);
        }
        save();
    }

    public final synchronized void setHeaderLevel(final int i) {
        if (this.level != i) {
            this.level = i;
            save();
        }
    }

    public final boolean hasActiveProfile() {
        if (this.active && this.userProfile != null) return true;
        return false;
    }

    /**
     * Saves only when bit 0x400000 was not set before; flagNotSet reads the same bit.
     */
    public final synchronized void setFlagBit4M() {
        final int flags = this.flags;
        this.flags |= 0x400000;
        if (flags != this.flags) {
            save();
        }
    }

    public final synchronized boolean isFlagCleared() {
        if ((this.flags & 0x10000) == 0) return true;
        return false;
    }

    public final synchronized boolean isMaskClear(final int mask) {
        if ((mask & this.flagsSet) == 0) return true;
        return false;
    }

    /**
     * With state 0, no flag 8 and the last update 40 minutes ago the refresh is due; with flag 8
     * it waits 72 hours. abs also makes a clock set backwards count as elapsed time.
     */
    public final synchronized boolean isRefreshDue() {
        // 30 minutes by default, 3 days in state 2 or with flag 8
        long interval = 1800000L;
        if (this.state == 1) return false;
        if (this.state == 2 || hasFlag8()) interval = 259200000L;
        return Math.abs(System.currentTimeMillis() - this.lastUpdateMillis) >= interval;
    }

    public final synchronized void clearCombinations() {
        if (this.combinations.size() > 0) {
            this.combinations = ImmutableList.of();
            LocalEventReceiver.send(this.context, new Intent(TtsRefreshReceiver.actionName));
            save();
        }
    }

    public final void save() {
        CommonUtils.readCacheInBackground(this.context, this.saveTask, updateCallback);
    }

    public final synchronized int getState() {
        return this.state;
    }

    /**
     * Level 1 gives 60000 ms, level 3 300000 ms, any other level 120000 ms.
     */
    public final long getRetryDelay() {
        if (this.refreshLevel == 1)
            return 60000L;
        if (this.refreshLevel == 3)
            return 300000L;
        return 120000L;
    }

    /**
     * False while notifications are blocked; after that the activity's missing consent decides. a
     * must not be null once the block has expired.
     */
    public final synchronized boolean canNotify(final BaseActivity a) {
        if (!isBlockedExpired()) return false;
        return !a.isConsentMissing();
    }

    public final synchronized boolean isUnblocked() {
        return isBlockedExpired();
    }

    /**
     * Ads show unless the service menu hides them or an ad-free period (blockedUntil) is running.
     */
    public final synchronized boolean isAdsActive() {
        return !this.hideAds && isBlockedExpired();
    }

    /**
     * Whether the user already allowed exact alarms here, so the watched-journey screen skips its
     * prompt; kept in flagW.
     */
    public final synchronized boolean isAlarmAllowed() {
        return this.flagW;
    }

    /**
     * After the search history is cleared the launcher shortcuts are rebuilt in full on the next
     * start (the dirty flag), so none still points at a cleared search.
     */
    public final synchronized void onHistoryCleared() {
        this.dirty = true;
        save();
    }

    /**
     * Whether the question to delete the stored preferences after a logout is still unanswered;
     * kept in flagV.
     */
    public final synchronized void setDeletePrefsAfterLogoutPending(final boolean pending) {
        if (this.flagV != pending) {
            this.flagV = pending;
            save();
        }
    }

    public final synchronized String getCombId() {
        return this.combId;
    }

    public final synchronized boolean hasFlag4() {
        return (this.flags & 4) != 0;
    }

    public final synchronized boolean hasFlagMask(final int mask) {
        return 0 != (mask & this.flags);
    }

    public final synchronized String getUuid() {
        if (TextUtils.isEmpty(this.uuid)) {
            // The random long and the current time form the two halves of the id; it is made once,
            // then saved and reused.
            this.uuid = new UUID(new SecureRandom().nextLong(), System.currentTimeMillis()).toString();
            save();
        }
        return this.uuid;
    }

    public final synchronized int getRetryCount() {
        return this.retryCount > 4 ? 0 : this.retryCount;
    }

    public final synchronized boolean hasFlag8() {
        return (this.flags & 8) != 0;
    }

    /**
     * The first call stores and saves an empty group, so callers never get null.
     */
    public final CommonDb.PassengerNameGroup getPassengerNames() {
        if (this.passengerNameGroup == null) {
            setPassengerNameGroup(new CommonDb.PassengerNameGroup(ImmutableList.of()));
        }
        return this.passengerNameGroup;
    }

    public final synchronized boolean flagNotSet() {
        if ((this.flags & 0x400000) == 0) return true;
        return false;
    }

    public final CommonDb.UsedEmailGroup getUsedEmails() {
        if (this.usedEmailGroup == null) {
            final CommonDb.UsedEmailGroup group = new CommonDb.UsedEmailGroup(ImmutableList.of());
            synchronized (this) {
                this.usedEmailGroup = group;
                this.save();
            }
        }
        return this.usedEmailGroup;
    }

    public final synchronized boolean isMaskUnset(final int mask) {
        return 0 == (mask & this.flags);
    }

    public final synchronized boolean hasFlag1() {
        return (this.flags & 1) != 0;
    }

    /**
     * Not synchronized; true when lastShown is 0 or more than 180000 ms (3 minutes) old.
     */
    public final boolean isStale() {
        return this.lastShown == 0L || System.currentTimeMillis() - this.lastShown > 180000L;
    }

    public final synchronized void clearProfile() {
        this.userProfile = null;
        this.save();
    }

    /**
     * blockedUntil 0 counts as expired, as does any time already past; a future time blocks.
     */
    public final synchronized boolean isBlockedExpired() {
        final long now = System.currentTimeMillis();
        return this.blockedUntil <= 0L || this.blockedUntil < now;
    }

    /**
     * With lastAnswer at the epoch, list sizes decide: a longer server list (2 local, 3 remote) is
     * taken over, a longer local one is sent to ESWS, and equal sizes do nothing. Otherwise a
     * non-empty server list newer than lastAnswer is taken over. Only a takeover returns true.
     */
    public final boolean syncPassengers(final BaseActivityWithActionBar a, final EswsPrefs.EswsPrefsPassengersInfo a2) {
        if (this.lastAnswer.isEqual(TimeConstants.EPOCH)) {
            if ((this.passengerGroup != null && a2.getPassengers().size() > this.passengerGroup.getPassengers().size()) || (this.passengerGroup == null && !a2.getPassengers().isEmpty())) {
                setPassengersFromEsws(a2.getPassengers());
                return true;
            }
            if (this.passengerGroup != null && this.passengerGroup.getPassengers().size() > a2.getPassengers().size()) {
                sendPassengersToEsws(a);
                return false;
            }
        } else {
            if (a2.getTimestamp().isAfter(this.lastAnswer) && !a2.getPassengers().isEmpty()) {
                setPassengersFromEsws(a2.getPassengers());
                return true;
            }
        }
        return false;
    }

    /**
     * What the journey and departure screens show of delays. This version has no setting for
     * them: delays, their times, warnings and indicators are always shown.
     */
    public final boolean showDelays = true;
    public final boolean connectionsDelays = true;
    public final boolean showDelayTime = true;
    public final boolean showDelayWarning = true;
    public final boolean delayIndicatorEnabled = true;

    /**
     * The automatic refresh of results in ms: 0 when it is off (refresh level 0), else the
     * interval of the level.
     */
    public final long getRefreshInterval() {
        // Level 0 gives 0, level 1 gives 60000, level 3 gives 300000 and any other level 120000
        // ms.
        return this.refreshLevel == 0 ? 0L : getRetryDelay();
    }

    /** No screen of this version turns the part-route dialog off, so it shows whenever it applies. */
    public final boolean isPartRouteDialogSuppressed() {
        return false;
    }
}
