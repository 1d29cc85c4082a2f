/*
 * Runs a departure-search form in which the user picks a From place, a date and time, and
 * departure or arrival mode, then starts a background search whose success pushes a result
 * fragment and records the search in history. While the From field is empty or only holds a
 * suggestion, restoreFromSaved fills it from favorites or history for the current key. A location
 * task feeds decideCallback, which starts a suggestion task whose result prefers places found in
 * favorites, then history, then the first hit. Searches and suggestion lookups run through
 * taskFragment under sessionId, and onTaskCompleted tells their results apart by task id.
 * restoreNavigation registers helpers and starts favorite refreshes, unregister undoes this, and
 * SavedState carries the form across recreation.
 */
package cz.aldetor.cpsk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.RecyclerView;

import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.AcActivity;
import cz.aldetor.cpsk.activity.AcMapActivity;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.base.BaseActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.common.PlaceKey;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses.CppAcAlgId;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses.CppAcGetSimilarFromToParam;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses.CppAcGetSimilarFromToResult;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses.CppAcGetSuggestionsParam;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses.CppAcGetSuggestionsResult;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses.CppAcSuggestion;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppDataFile;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppTtInfo;
import cz.aldetor.cpsk.crws.CrwsDepartures.CrwsSearchDepartureTableParam;
import cz.aldetor.cpsk.crws.CrwsDepartures.CrwsSearchDepartureTableResult;
import cz.aldetor.cpsk.crws.CrwsPlaces.CrwsGlobalListItemInfo;
import cz.aldetor.cpsk.crws.CrwsPlaces.CrwsObjectName;
import cz.aldetor.cpsk.crws.CrwsPlaces.CrwsTimetableObjectInfo;
import cz.aldetor.cpsk.db.FdParamsDb;
import cz.aldetor.cpsk.db.ParamsDbItem;
import cz.aldetor.cpsk.dialog.ChapsDialogFragment;
import cz.aldetor.cpsk.dialog.ClearDataDialog;
import cz.aldetor.cpsk.dialog.DialogResultHost;
import cz.aldetor.cpsk.lib.base.ApiBase.ApiParcelable;
import cz.aldetor.cpsk.lib.base.CommonClasses;
import cz.aldetor.cpsk.lib.base.Exceptions;
import cz.aldetor.cpsk.lib.location.LocPointEx;
import cz.aldetor.cpsk.lib.task.TaskCallbacks;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskFragment;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.lib.view.CustomScrollView;
import cz.aldetor.cpsk.service.PrefsManagerService;
import cz.aldetor.cpsk.view.ParamsDbLine;

import app.adapters.FavoritesAdapter;
import app.adapter.EventRouter;
import app.callback.ListUtils;
import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.container.ParcelReader;
import app.favorites.FdParamsStore;
import app.fragment.MainFragment;
import cz.aldetor.cpsk.lib.utils.ObjectUtils;
import app.location.CallbackDecider;
import app.location.LocationService2;
import app.location.LocationTaskInfo;
import app.location.PlayServicesCallback;
import app.log.CommonUtils;
import app.log.LineCountLayoutListener;
import app.log.TimeConstants;
import app.log.ParcelableResult;
import prompts.ProgressDialogFragment;
import app.ui.FlagUtils;
import app.ui.TimeFormats;
import app.ui.ViewHelpers;
import app.ranges2.ProducerUtils;
import display.DisplayUtils;

import java.util.ArrayList;

import org.json.JSONException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;
import org.joda.time.DateTime;

/**
 * Acts as its own task completion listener, location callback decider and fragment result
 * listener, so results from the task fragment, the location helper and the progress and date-time
 * dialogs all come back into this class.
 */
public class FdParamFragment extends MainFragment implements ScrollViewProvider,
        TaskCompletionListener, CallbackDecider, FragmentResultListener {
    /**
     * Used both as the fragment tag of the progress dialog and as its dialog key; onFragmentResult
     * compares the returned dialog key with it before cancelling the search.
     */
    public static final String PROGRESS_KEY = ListUtils.join(FdParamFragment.class.getName(), ".progress");
    public static final String TAG = "FdParamFragment";

    public boolean fromIsSuggestion = false; // fromKey/from refer to a location, not to an exact item - we're still waiting for a suggestion
    /**
     * setFrom is the only method here that assigns from and fromIsSuggestion after construction,
     * so the two always change together.
     */
    public CrwsObjectName from = CrwsObjectName.DEFAULT;

    /**
     * EPOCH means "now": updateDateTimeLabel shows the "now" label for it, and a successful search
     * stores the current time instead of EPOCH in the history item.
     */
    public DateTime dateTime = TimeConstants.EPOCH;
    public boolean isDeparture = true;
    public boolean dateHidden = false;
    public boolean openedResult = false; // result screen opened
    /**
     * Set by onActivityResult so that the next restoreNavigation skips restoring From and asking
     * for a location once; restoreNavigation clears it again.
     */
    public boolean resultReturned = false; // activity (list/map) result returned
    /**
     * Holds SystemClock.elapsedRealtime() milliseconds; restoreNavigation resets the form when
     * more than an hour has passed since this value.
     */
    public long lastActiveTime;

    // shortcut intent navigation extra
    public boolean dontAskForShortcut = true;

    /**
     * pendingParam is applied once, with a search, on the next restoreNavigation while
     * needsParamReload is true; both restoreNavigation and unregister clear the flag.
     */
    public FdParamsDb.FdParam pendingParam;
    public boolean needsParamReload = false;

    public FdParamUpdateTask favoriteHelper;
    public FavoritesRefreshTask serviceHelper;
    public cz.aldetor.cpsk.activity.ActivityTask historyHelper;
    public FdPrefsCallback activityHelper;
    public com.google.gson.internal.MiscCallbacks lineBinder;
    public FdParamClickListener2 onLineClickListener;
    public EventRouter lineCallback;

    /**
     * The flag is stored as an argument and read back into dontAskForShortcut in
     * onActivityCreated, so it survives recreation with the fragment arguments.
     */
    public static FdParamFragment newInstance(boolean b) {
        Bundle args = new Bundle();
        args.putBoolean("dontAskForIntentFromShortcut", b);
        FdParamFragment fragment = new FdParamFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Helpers are made once per instance and each holds this fragment; activityHelper,
     * serviceHelper, historyHelper and favoriteHelper are registered in restoreNavigation and
     * unregistered in unregister, while lineBinder, onLineClickListener and lineCallback are
     * handed to the history lines.
     */
    public FdParamFragment() {
        activityHelper = new FdPrefsCallback(this);
        serviceHelper = new FavoritesRefreshTask(this);
        favoriteHelper = new FdParamUpdateTask(this);
        onLineClickListener = new FdParamClickListener2(this);
        lineBinder = new com.google.gson.internal.MiscCallbacks(6);
        historyHelper = new cz.aldetor.cpsk.activity.ActivityTask(this, 2);
        lineCallback = new EventRouter(this, 8);
        extraHelper = new FdParamFavoritesTouchCallback(this);
    }

    /**
     * Replaced by a new runnable on each restoreNavigation that enables favorite refresh, and
     * removed from handler in unregister.
     */
    public FragmentActionRunnable refreshTask;

    public CustomScrollView scrollView;
    public Button fromButton;
    public ImageButton fromMapButton;
    public Button dateTimeButton;
    public View clearDateTimeButton;
    public View searchButton;

    public ViewGroup favHistRoot;
    public RecyclerView favoritesRecycler;
    public FavoritesAdapter favoritesAdapter;
    public View favItemsText, histItemsText;

    public TypedValue textColorValue; // color of the Search From button
    public Menu menu;

    public AdView adView;
    public FrameLayout adViewFrame;

    public String fromKey; // key for autocomplete

    /**
     * Owner id from TaskFragment.createTaskOwnerId; every executeTask, cancelTask and location
     * start or stop here passes it, so tasks are tied to this fragment instance.
     */
    public String sessionId;
    public AppSession session;

    public Handler handler;
    public LocationService2 locationHelper;

    public ProgressDialogFragment progressDialog;

    public TaskFragment taskFragment;
    public cz.aldetor.cpsk.lib.dialog.DialogsFragment errorDialog;
    public TtsSelectorFragment ttsSelector;
    public FdParamFavoritesTouchCallback extraHelper;

    @Override
    public final int getTitleRes() {
        return R.string.title_departures;
    }

    @Override
    public final String getScreenTag() {
        return "Departures";
    }

    /**
     * Only drops the advertising view; returning false leaves the back press for the caller to
     * handle.
     */
    @Override
    public final boolean onBackPressed() {
        // Close advertising layer
        destroyAdView();
        return false;
    }

    /**
     * Results are dispatched on three task ids; a result for any other id is ignored.
     */
    @Override
    public final void onTaskCompleted(String taskId, TaskResult result, Bundle params) {
        // Started by refreshSearch with revertFrom, to find the previous From name again in the
        // timetable.
        if (taskId.equals("TASK_KEEP_FROM")) /* keep from value */ {
            if (result.isValidResult()) {
                CppAcGetSimilarFromToResult res = (CppAcGetSimilarFromToResult) result;
                CppAcGetSimilarFromToParam param = res.getParam();

                // A non-empty name that found no match falls back to saved items and location, as
                // refreshSearch does when it starts no lookup.
                if (!TextUtils.isEmpty(param.getFrom()) && res.getFromSuggestion() == null) {
                    // No exact match found - fall back to saved items and the current location
                    taskFragment.cancelTask("TASK_KEEP_FROM", sessionId);
                    restoreFromSaved();
                    requestLocationForSuggestion();
                    return;

                } else {
                    // The exact lookup wins, so any pending location-based suggestion is stopped
                    // and cancelled before it can overwrite From.
                    locationHelper.stopTask("GET_LOCATION_FOR_SUGGESTION", sessionId);
                    taskFragment.cancelTask("TASK_GET_SUGGESTION_FROM", sessionId);

                    if (res.getFromSuggestion() != null) {
                        // The compound name takes the country only when non-empty, the district
                        // only when the suggestion flags allow it and it is non-empty, and the
                        // list id as text; the From is marked as a suggestion or not as the
                        // request asked.
                        setFrom(param.getFromIsSuggestion(), new CrwsObjectName(CrwsObjectName.createCompoundName(
                                res.getFromSuggestion().getName(),
                                !res.getFromSuggestion().getCountry().isEmpty() ? res.getFromSuggestion().getCountry() : null,
                                FlagUtils.isDistrictShown(res.getFromSuggestion().getFlags()) && !res.getFromSuggestion().getDistrict().isEmpty() ? res.getFromSuggestion().getDistrict() : null,
                                String.valueOf(res.getFromSuggestion().getListId())), false));
                    }
                }
            }

        } else if (taskId.equals("TASK_GET_SUGGESTION_FROM")) {
            if (result.isValidResult()) {
                CppAcGetSuggestionsResult res = (CppAcGetSuggestionsResult) result;

                // Only an empty or still-suggested From is replaced, so a place the user chose is
                // never overwritten; an empty suggestion list changes nothing.
                if ((from.getCompoundName().length() == 0 || fromIsSuggestion) && res.getSuggestions().size() > 0) {
                    // The timetable id from the request is paired with each suggestion name to
                    // compare against the combId stored on saved items.
                    final String ttId = res.getParam().getAlgId().getTtId();

                    // Prefer a suggestion that matches a place from the favorites or the history
                    ArrayList<PlaceKey> favorites = new ArrayList<PlaceKey>();
                    UnmodifiableListIterator favIterator = session.getDbHelper().getFavorites().listIterator(0);
                    while (favIterator.hasNext()) {
                        FdParamsDb.FdParam fav = (FdParamsDb.FdParam) favIterator.next();
                        favorites.add(new PlaceKey(fav.combId, fav.from.getItem().getName()));
                    }
                    ArrayList<PlaceKey> history = new ArrayList<PlaceKey>();
                    UnmodifiableListIterator histIterator = session.getDbHelper().getHistory().listIterator(0);
                    while (histIterator.hasNext()) {
                        FdParamsDb.FdParam fav = (FdParamsDb.FdParam) histIterator.next();
                        history.add(new PlaceKey(fav.combId, fav.from.getItem().getName()));
                    }

                    ArrayList<ArrayList<PlaceKey>> alists = new ArrayList<>();
                    alists.add(favorites);
                    alists.add(history);

                    // Check favorites first, then history
                    CppAcSuggestion matchingSuggestion = null;
                    // Favorites are scanned against every suggestion before history is tried.
                    // Example: suggestions [B, C] with B in history and C in favorites pick C,
                    // although B comes first.
                    for (ArrayList<PlaceKey> alist : alists) {
                        UnmodifiableListIterator suggestions = res.getSuggestions().listIterator(0);
                        while (suggestions.hasNext()) {
                            CppAcSuggestion s = (CppAcSuggestion) suggestions.next();
                            if (alist.contains(new PlaceKey(ttId, s.getName()))) {
                                matchingSuggestion = s;
                                break;
                            }
                        }
                        if (matchingSuggestion != null)
                            break;
                    }

                    // Without a saved match the first suggestion is used; names starting "#loc:"
                    // are kept as they are, others are wrapped into a compound name with non-empty
                    // country and district.
                    if (matchingSuggestion == null) {
                        // Pick the closest item resulting from the search
                        matchingSuggestion = (CppAcSuggestion) res.getSuggestions().get(0);
                        String fullName = matchingSuggestion.getName().startsWith("#loc:") ?
                                matchingSuggestion.getName() :
                                CrwsObjectName.createCompoundName(matchingSuggestion.getName(),
                                    !matchingSuggestion.getCountry().isEmpty() ? matchingSuggestion.getCountry() : null,
                                    !matchingSuggestion.getDistrict().isEmpty() ? matchingSuggestion.getDistrict() : null,
                                    String.valueOf(matchingSuggestion.getListId()));

                        if (fromIsSuggestion || from.getCompoundName().length() == 0) {
                            setFrom(true, new CrwsObjectName(fullName, false));
                        }

                    } else {
                        // Use the matching item from the saved lists
                        String fullName =
                                CrwsObjectName.createCompoundName(matchingSuggestion.getName(),
                                        !matchingSuggestion.getCountry().isEmpty() ? matchingSuggestion.getCountry() : null,
                                        !matchingSuggestion.getDistrict().isEmpty() ? matchingSuggestion.getDistrict() : null,
                                        String.valueOf(matchingSuggestion.getListId()));
                        if (fromIsSuggestion || from.getCompoundName().length() == 0) {
                            setFrom(true, new CrwsObjectName(fullName, false));
                        }
                    }
                }

            } else if (getActivity() != null /* result could return after a lifecycle pause */) {
                // The error is shown only while the fragment is attached to an activity.
                showCharMessage(result.getError().getMsg(session), 0);
            }

        } else if (taskId.equals("TASK_FIND_DEPARTURES")) {
            // BUNDLE_FAST_SEARCH_FAV marks searches started by searchFavorite; they update a
            // stored favorite quietly, with no progress dialog. User searches pass null params and
            // take the else branch.
            if (params != null && params.getBoolean("BUNDLE_FAST_SEARCH_FAV")) {
                if (result.isValidResult()) {
                    // Store the new results on the matching favorite item
                    CrwsSearchDepartureTableResult res = (CrwsSearchDepartureTableResult) result;

                    FdParamsStore store = session.getDbHelper();
                    FdParamsDb.FdParam param = (FdParamsDb.FdParam) params.getParcelable("BUNDLE_FD_PARAM");
                    // The index search and the write happen under one lock on the store, so the
                    // found index stays tied to its item against other code locking the same
                    // object.
                    synchronized (store) {
                        int index = -1;
                        for (int i = 0; i < store.favorites.size(); i++) {
                            // The first equivalent favorite receives the result; when none is
                            // equivalent the result is dropped.
                            if (((FdParamsDb.FdParam) store.favorites.get(i)).isEquivalentTo(param)) {
                                index = i;
                                break;
                            }
                        }
                        if (index >= 0) {
                            ((FdParamsDb.FdParam) store.favorites.get(index)).result = res;
                            store.notifyChanged();
                        }
                    }
                    // Update the currently bound view of the item, if there is one
                    for (int i = 0; i < favoritesAdapter.boundViews.size(); ++i) {
                        ParamsDbLine line = (ParamsDbLine) favoritesAdapter.boundViews.get(i);
                        if (line.getParam().isEquivalentTo((ParamsDbItem) params.getParcelable("BUNDLE_FD_PARAM"))) {
                            line.updateResultViews();
                            break;
                        }
                    }
                    favoritesAdapter.refresh();
                }

            } else {
                // Dismisses the dialog shown by startDepartureSearch; the reference is cleared so
                // a later search shows a new one.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // Success needs result code 0 and at least one record; code 0 with no records goes
                // to the error branch and shows "no departures found".
                if (result.isValidResult())
                    if (((CrwsSearchDepartureTableResult) result).getInfo().getResult() == 0
                            && (((CrwsSearchDepartureTableResult) result).getInfo().getRecords().size() > 0)) {
                        CrwsSearchDepartureTableParam param = ((CrwsSearchDepartureTableResult) result).getParam();
                        String fullName = param.getFrom().getCompoundName();
                        CrwsTimetableObjectInfo fromInfo;

                        // The found station replaces the typed name, rebuilt from name and list id
                        // only; a From that started with "#loc:" gets a "#" prefix on the new
                        // name.
                        if (((CrwsSearchDepartureTableResult) result).getInfo().getFromObjects() != null) {
                            // Use the station that was actually found and refresh the input field's name
                            CrwsTimetableObjectInfo object = ((CrwsSearchDepartureTableResult) result).getInfo().getFromObjects().getTimetableObject();
                            String name = CrwsObjectName.createCompoundName(object.getItem().getName(), null, null, String.valueOf(object.getItem().getListId()));
                            fromInfo = new CrwsTimetableObjectInfo(new CrwsGlobalListItemInfo(object.getItem().getListId(), object.getItem().getItem(),
                                    fullName.startsWith("#loc:") ? ListUtils.concat("#", name) : name,
                                    object.getItem().getCoorX(), object.getItem().getCoorY()), object.getLines(),
                                    object.getTrTypeId(), object.getStCount(), object.getCoorX(), object.getCoorY(), object.getState(), object.getRegion(), object.isRegionNeeded(),
                                    object.getType(), object.getTrCategory(), -1);

                            // The found station is shown as a user-chosen From, not a suggestion.
                            setFrom(false, new CrwsObjectName(fromInfo.getItem().getName(), false));
                        } else {
                            fromInfo = new CrwsTimetableObjectInfo(param.getFrom().getCompoundName());
                        }

                        // Insert the item into list
                        CppTtInfo info = null;
                        // The timetable info supplies the type and flags of the history item;
                        // without it an error message is shown and nothing is stored or opened.
                        CppDataFile file = session.getCppManager().getDataFile();

                        if (file != null) {
                            info = file.getTtInfo(param.getCombId());
                        }
                        if (info == null) {
                            showResMessage(R.string.err_timetable_not_found, 1);
                            return;
                        }

                        // The stored item records arrival as !isDeparture, and an EPOCH date is
                        // replaced with the current time so history holds a concrete time.
                        FdParamsDb.FdParam newParam = new FdParamsDb.FdParam(param.getCombId(), info.getType(),
                                fromInfo, -1L, param.getStationKey(), param.getLine(),
                                // Use the current date & time if the default search date/time was used
                                TimeConstants.EPOCH.equals(dateTime) ? new DateTime() : dateTime, !isDeparture, ((CrwsSearchDepartureTableResult) result),
                                new int[]{0, 0}, -1);
                        // With an active profile the new item is handed, in a one-item list under
                        // "paramsDbHistItems", to PrefsManagerService.
                        if (session.getSettings().hasActiveProfile()) {
                            ArrayList<FdParamsDb.FdParam> list = new ArrayList<>();
                            list.add(newParam);
                            Intent intent = new Intent(session.context, PrefsManagerService.class);
                            intent.putParcelableArrayListExtra("paramsDbHistItems", list);
                            PrefsManagerService.startServiceSafely(getActivity(), intent, "FdParamFragment", "putPrefsSearchItem");
                        }

                        // Tells restoreNavigation, on return from the result screen, to post
                        // DelayedTabSelect and clear the flag; onSaveInstanceState also saves
                        // scroll 0 while it is set.
                        openedResult = true;
                        MainActivity activity = mainActivity;

                        // Bit 8 of the timetable flags becomes the first argument of
                        // FdResultActivityParam.
                        boolean timetableHasVehicles = (info.getFlags() & 8) != 0;
                        FdResultFragment.FdResultActivityParam activityParam =
                                new FdResultFragment.FdResultActivityParam(timetableHasVehicles, newParam);

                        Bundle args = new Bundle();
                        args.putBoolean("fromHistory", false);
                        args.putParcelable("cz.aldetor.cpsk.fragment.FdResultFragment", activityParam);

                        FdResultFragment detailFragment = new FdResultFragment();
                        detailFragment.setArguments(args);

                        activity.pushFragment(detailFragment);
                        session.getDbHelper().addRecent(newParam);

                    } else {
                        // handleSearchError with false handles an ambiguous or unknown place by
                        // opening autocomplete; only when it returns false is a message dialog
                        // built here.
                        if (!handleSearchError(((CrwsSearchDepartureTableResult) result).getInfo().getResult(), false)) {
                            int r = ((CrwsSearchDepartureTableResult) result).getInfo().getResult();
                            String msg;

                            // Bits are tested in this order, so r = 3 (bits 2 and 1) shows the
                            // date-out-of-range message, not the not-found one.
                            if ((r & 2) != 0) { // Date not in range
                                msg = getString(R.string.fj_param_err_date_out_of_range);
                            } else if ((r & 1) != 0) { // Not found
                                // Inside the not-found case, bit 0x1000000 picks the timeout
                                // wording.
                                msg = (r & 0x1000000) != 0 ? getString(R.string.fj_param_err_not_found_timeout)
                                        : getString(R.string.fj_param_err_not_found_not_timeout);
                            } else if ((r & 0x100) != 0) { // No stations found
                                // The "^d^" marker in the message is replaced with the From field
                                // label.
                                msg = getString(R.string.fj_param_err_no_stations_found).replace("^d^", getString(R.string.fj_param_from));
                            } else if (r == 0 && ((CrwsSearchDepartureTableResult) result).getInfo().getRecords().size() == 0) {
                                msg = getString(R.string.fd_param_err_no_departures_found);
                            } else {
                                msg = getString(R.string.err_unknown_error);
                            }
                            errorDialog.showInfo(msg, CustomApplication.getTextPrimaryColor(),
                                    CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor());
                        }
                    }
                else {
                    // A failed task, as opposed to a search that ran and reported a code, gets the
                    // generic task error dialog.
                    errorDialog.showTaskError(session, result, false, CustomApplication.getTextPrimaryColor(),
                            CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor());
                }
            }
        }
    }

    @Override
    public final void unregister() {
        super.unregister();

        if (hostContext == null || mainActivity == null)
            return;

        needsParamReload = false;

        // Ads and favoriteHelper are paused only under the same package check that
        // restoreNavigation uses to start them.
        if (ProducerUtils.isCpskPackage(hostContext)) {
            ViewHelpers.postponeAdsRefresh(adView, hostContext);
            favoriteHelper.unregister(mainActivity);
        }

        // Remembered so that departures are refreshed after the tab has been inactive for a long time
        lastActiveTime = SystemClock.elapsedRealtime();

        // Each helper registered in restoreNavigation is unregistered here.
        activityHelper.unregister(getActivity());
        serviceHelper.unregister(getActivity());
        historyHelper.unregister(getActivity());

        // Removing the runnable stops further favorite refreshes; handler stays null until
        // restoreNavigation creates one.
        if (handler != null)
            handler.removeCallbacks(refreshTask);

        if (locationHelper != null)
            locationHelper.stopTask("GET_LOCATION_FOR_SUGGESTION", sessionId);
    }

    @Override
    public final void restoreNavigation() {
        super.restoreNavigation();
        if (!isReady() || getActivity() == null)
            return;

        // Show advertising
        if (ProducerUtils.isCpskPackage(requireContext())) {
            ViewHelpers.resumeAds(adView, hostContext);

            // An ad request is made only when the settings allow it and the ad view still exists;
            // destroyAdView sets it to null.
            if (session.getSettings().canNotify((BaseActivity) getActivity()) && adView != null) {
                adView.loadAd(new AdRequest.Builder().build());
            }
        }

        // A page view event is sent on every restoreNavigation.
        AudienceEvent event = new AudienceEvent(getActivity());
        event.setScriptIdentifier("YOUR_GEMIUS_SCRIPT_ID");
        event.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
        event.addExtraParameter("Screen", "142:Departures");
        event.sendEvent();

        // 3600000 ms is 60 minutes; returning after 61 minutes clears From and resets the time to
        // now through refreshSearch(false, false).
        if (Math.abs(SystemClock.elapsedRealtime() - lastActiveTime) > 3600000L) {
            // Reset the form after an hour of inactivity
            refreshSearch(false, false);
            scrollView.post(new app.connect.DelayedTabSelect(this, 0, 1));
        }

        // The timestamp is refreshed before requesting vehicles, so later returns do not request
        // again until settings report stale data once more.
        if (getActivity() != null && getActivity() instanceof MainActivity && session.getSettings().isStale()) {
            session.getSettings().touchTimestamp();
            ((MainActivity) getActivity()).requestVehicles();
        }

        if (favoritesAdapter != null && favoritesAdapter.items != null && !session.getDbHelper().getFavorites().isEmpty()) {
            // Favorites are refreshed only when departures at favorites and automatic refresh are
            // both on. A new Handler and runnable are made each time, and the first run happens
            // right away on this thread.
            if (session.getSettings().netMode != 0 && session.getSettings().refreshLevel != 0) {
                handler = new Handler();
                refreshTask = new FragmentActionRunnable(this, 0);
                refreshTask.run();
            }
        }

        // serviceHelper.onAction and favoriteHelper.onActionReceived run only when their register
        // call returns true.
        activityHelper.checkAndRefresh(getActivity(), true);
        FragmentActivity activity = getActivity();
        if (serviceHelper.register(activity)) {
            serviceHelper.onAction();
        }
        historyHelper.register(getActivity(), true);

        if (ProducerUtils.isCpskPackage(requireContext())) {
            FragmentActivity activity1 = getActivity();
            if (favoriteHelper.register(activity1)) {
                favoriteHelper.onActionReceived();
            }
        }

        updateMapButtonVisibility();

        // After returning from a result screen, DelayedTabSelect is posted and the flag is cleared
        // so it happens once.
        if (openedResult) {
            openedResult = false;
            scrollView.post(new app.connect.DelayedTabSelect(this, 0, 1));
        }

        if (!resultReturned) {
            // Refresh the From field from saved items and the location, unless an activity result already started a task
            restoreFromSaved();
            requestLocationForSuggestion();
        }
        // Cleared here so the next resume without an activity result restores From again.
        resultReturned = false;

        // The pending item is applied with a search, using the current isDeparture, then the flag
        // is dropped so it is not applied twice.
        if (needsParamReload) {
            applyParam(pendingParam, true, isDeparture, null);
            needsParamReload = false;
        }
    }

    /**
     * With revertFrom, a key and a current name, a TASK_KEEP_FROM lookup is started to find the
     * old name again, and its result sets From back; otherwise From is refilled from saved items
     * and location. In both cases From is cleared first.
     */
    public final void refreshSearch(boolean revertFrom, boolean keepTime) {
        String fullName = from.getCompoundName();
        boolean startTaskAgain = revertFrom && !TextUtils.isEmpty(fromKey) && !TextUtils.isEmpty(fullName);
        if (startTaskAgain) {
            // Country shortcut, district shortcut and list id are parsed out of the current
            // compound name for the lookup.
            CppAcGetSimilarFromToParam param = new CppAcGetSimilarFromToParam(new CppAcAlgId(fromKey),
                    CrwsObjectName.getNameWithCountryAndRegionShortcuts(fullName),
                    null, null, fromIsSuggestion, false,
                    2,
                    CrwsObjectName.getCountryShortcut(fullName),
                    CrwsObjectName.getDistrictShortcut(fullName),
                    CrwsObjectName.getListId(fullName),
                    "", "", 0);
            // The previous lookup is cancelled first so only one TASK_KEEP_FROM runs for this
            // owner.
            taskFragment.cancelTask("TASK_KEEP_FROM", sessionId);
            taskFragment.executeTask("TASK_KEEP_FROM", param, null, true, sessionId);
        }

        lastActiveTime = SystemClock.elapsedRealtime();
        // From is cleared at once, so the button shows empty until a lookup or suggestion fills
        // it.
        setFrom(false, CrwsObjectName.DEFAULT);
        if (!keepTime) {
            // Unless keepTime is set, the form goes back to departures at "now".
            updateDateTimeLabel(true, TimeConstants.EPOCH, false);
        }

        if (!startTaskAgain) {
            restoreFromSaved();
            requestLocationForSuggestion();
        }
    }

    /**
     * Sets adView to null after destroying it, so a second call does nothing and later ad loads
     * are skipped; called from onBackPressed and onDestroy.
     */
    public final void destroyAdView() {
        if (ProducerUtils.isCpskPackage(requireContext()) && adView != null && adViewFrame != null) {
            adViewFrame.removeView(adView);
            adView.destroy();
            adView = null;
        }
    }

    // Searches departures for a favorite item in the background, results are stored on the favorite
    public final void searchFavorite(FdParamsDb.FdParam savedSearch) {
        // Unlike searchDepartures, a missing timetable ends the favorite search with no message.
        if (session.getCppManager().getDataFile() == null || session.getCppManager().getDataFile().getTtInfos() == null) {
            return;
        }

        String fromKey = savedSearch.combId;
        CrwsTimetableObjectInfo fromInfo = savedSearch.from;

        if (TextUtils.isEmpty(fromKey)) {
            return;
        }

        // The search uses Long.MIN_VALUE, as searchDepartures does, EPOCH as the time, the
        // opposite of the saved arrival flag as direction, and the list id parsed from the saved
        // name.
        CrwsSearchDepartureTableParam task = new CrwsSearchDepartureTableParam(
                savedSearch.combId, new CrwsObjectName(fromInfo.getItem().getName(), false), Long.MIN_VALUE,
                !savedSearch.arrival, TimeConstants.EPOCH,
                "", CrwsObjectName.getListId(fromInfo.getItem().getName()));
        task.setForFavoriteSearch(true);
        Bundle params = new Bundle();
        params.putBoolean("BUNDLE_FAST_SEARCH_FAV", true);
        // Used to identify the favorite item when the results arrive
        params.putParcelable("BUNDLE_FD_PARAM", savedSearch);

        session.zoneOverride = new DateTime();
        // No progress dialog is shown; the params bundle sends the result to the favorite branch
        // of onTaskCompleted.
        taskFragment.executeTask("TASK_FIND_DEPARTURES", task, params, true, sessionId);
    }

    /**
     * Guards run in order: no timetable shows an error, an empty key returns silently, an empty
     * From name shows an error.
     */
    public final void searchDepartures() {
        if (session.getCppManager().getDataFile() == null || session.getCppManager().getDataFile().getTtInfos() == null) {
            // Timetable empty
            errorDialog.showError(getString(R.string.tt_selector_no_timetable_dialog), CustomApplication.getTextPrimaryColor(),
                    CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor());
            return;
        }

        if (TextUtils.isEmpty(fromKey))
            return;

        else if (from.getCompoundName().length() == 0) {
            errorDialog.showError(getString(R.string.fj_param_empty_from), CustomApplication.getTextPrimaryColor(),
                    CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor());
            return;
        }

        // The search is built from the current form state: key, From, direction and date.
        CrwsSearchDepartureTableParam task = new CrwsSearchDepartureTableParam(fromKey, from, Long.MIN_VALUE,
                isDeparture, dateTime, "",
                CrwsObjectName.getListId(from.getCompoundName()));

        startDepartureSearch(task);
    }

    /**
     * isDeparture is taken from the parameter so a search started by applyParam keeps the form in
     * step.
     */
    public final void startDepartureSearch(CrwsSearchDepartureTableParam param) {
        isDeparture = param.getIsDep();

        progressDialog = ProgressDialogFragment.showProgress(mainActivity.getSupportFragmentManager(), progressDialog,
                PROGRESS_KEY, PROGRESS_KEY, getString(R.string.fd_param_searching_departures), true,
                session.isDaytime() ? R.style.ProgressDialogStyleLight : R.style.ProgressDialogStyleDark);
        // The listener is tied to the main activity lifecycle; a cancel from this progress dialog
        // reaches onFragmentResult, which cancels the search task.
        mainActivity.getSupportFragmentManager().setFragmentResultListener("KEY_PROGRESS_DIALOG", mainActivity, this);

        taskFragment.executeTask("TASK_FIND_DEPARTURES", param, null, true, sessionId);
    }

    /**
     * Returns true when the code was handled here. With catchFromTextReset false, bits 0x20 or
     * 0x40 open autocomplete: 0x40 gives the not-unique message, otherwise the not-existing one.
     * With true, any non-zero code starts the search again. Code 0 always returns false; code 1
     * with false returns false.
     */
    public final boolean handleSearchError(int result, boolean catchFromTextReset) {
        if (result != 0) {
            if (!catchFromTextReset && (result & 0x60) != 0) {

                String msg = getString((result & 0x40) != 0 ?
                        R.string.fj_param_err_place_not_unique :
                        R.string.fj_param_err_place_not_existing
                ).replace("^d^", getString(R.string.fj_param_from));

                // The result code travels inside AcActivityData, so onActivityResult can hand it
                // back to this method with catchFromTextReset set.
                startAcActivity(result, CrwsObjectName.getNameWithCountryAndRegionShortcuts(from.getCompoundName()), msg);
                return true;
            }

            else if (catchFromTextReset)
            {
                searchDepartures();
                return true;
            }
        }

        return false;
    }

    /**
     * A suggestion is drawn in the secondary text colour, a chosen place in the theme colour
     * resolved into textColorValue, so onActivityCreated must resolve that before the first call.
     * Names starting "#loc:" show the my-location label.
     */
    public final void setFrom(boolean isSuggestion, CrwsObjectName name) {
        this.fromIsSuggestion = isSuggestion;
        this.from = name;

        if (isSuggestion)
            // Item not chosen directly by the user
            fromButton.setTextColor(getResources().getColor(R.color.text_secondary_light));
        else
            fromButton.setTextColor(getResources().getColor(textColorValue.resourceId));
        fromButton.setText(name.getCompoundName().startsWith("#loc:") ? getResources().getString(R.string.fj_param_my_location) : CrwsObjectName.getNameWithoutRegion(name.getCompoundName()));
    }

    /**
     * The label reads the direction plus "now" for EPOCH, or the formatted time. The clear button
     * shows for any set time, and for "now" only when the direction just switched to arrivals;
     * switching back to departures at "now" hides it. isOriginal is stored in dateHidden and
     * passed negated to the formatter.
     */
    public final void updateDateTimeLabel(boolean isDeparture, DateTime time, boolean isOriginal)
    {
        boolean changed = (this.isDeparture != isDeparture);
        this.isDeparture = isDeparture;
        this.dateTime = time;
        this.dateHidden = isOriginal;
        StringBuilder sb = new StringBuilder();
        sb.append(getString(isDeparture ? R.string.departures : R.string.arrivals));
        sb.append(" ");
        if (ObjectUtils.isEqual(time, TimeConstants.EPOCH)) {
            sb.append(getString(R.string.now));

            if (changed && !isDeparture) // Update clear button visibility
            {
                clearDateTimeButton.setVisibility(View.VISIBLE);
            } else {
                clearDateTimeButton.setVisibility(View.GONE);
            }
        } else {
            sb.append(TimeFormats.formatDateAndTime(dateTimeButton.getContext(), time, false,
                    !isOriginal));
            clearDateTimeButton.setVisibility(View.VISIBLE);
        }
        dateTimeButton.setText(sb.toString());
    }

    /**
     * A null item is ignored. Otherwise key, From and the settings combination id come from the
     * item, and with refresh a search starts using the item's station key and line with
     * overrideParamDate, or the form date when null.
     */
    public final void applyParam(FdParamsDb.FdParam param, boolean refresh, boolean isDeparture, DateTime overrideParamDate)
    {
        if (param == null)
            return;

        CrwsTimetableObjectInfo fromInfo = param.from;

        String apiId = param.combId;
        fromKey = param.combId;
        setFrom(false, new CrwsObjectName(fromInfo.getItem().getName(), false));

        session.getSettings().setCombinationId(param.ttType, apiId);

        if (refresh) {
            DateTime searchDate = overrideParamDate != null ? overrideParamDate : dateTime;
            startDepartureSearch(new CrwsSearchDepartureTableParam(param.combId,
                    new CrwsObjectName(fromInfo.getItem().getName(), false),
                    param.stationKey,
                    isDeparture,
                    searchDate, param.line, fromInfo.getItem().getListId()));
        }
    }

    // Shows up to six history items below the history title
    public final void refreshHistoryLines() {
        int childIndex = favHistRoot.indexOfChild(histItemsText);
        if (childIndex + 1 < favHistRoot.getChildCount()) {
            favHistRoot.removeViews(childIndex + 1, favHistRoot.getChildCount() - childIndex - 1);
        }

        ImmutableList historyItems = session.getDbHelper().getHistory();
        if (!historyItems.isEmpty()) {
            histItemsText.setVisibility(View.VISIBLE);
            LayoutInflater inflater = LayoutInflater.from(histItemsText.getContext());
            int h = getResources().getDimensionPixelSize(R.dimen.line_height_large);
            UnmodifiableListIterator iterator = historyItems.listIterator(0);
            int i = 0;
            while (iterator.hasNext()) {
                FdParamsDb.FdParam fdHistParam = (FdParamsDb.FdParam) iterator.next();
                if (i++ >= 6) {
                    break;
                }
                ParamsDbLine layout = (ParamsDbLine) inflater.inflate(R.layout.param_db_line, favHistRoot, false);
                layout.setMinimumHeight(h);
                favHistRoot.addView(layout);
                // The line is added to the parent before setParam binds it to the item.
                layout.setParam(fdHistParam, false /* favorite */, false /* show station name */, lineBinder, lineCallback);
                layout.setOnClickListener(onLineClickListener);
            }
        } else
            histItemsText.setVisibility(View.GONE);
    }

    /**
     * The map button is hidden only when the timetable for fromKey has bit 0x200; with no data
     * file, no key or no info it stays visible.
     */
    public final void updateMapButtonVisibility() {
        CppDataFile file = session.getCppManager().getDataFile();
        CppTtInfo info = file != null && fromKey != null ? file.getTtInfo(fromKey) : null;

        if (info != null && (info.getFlags() & 0x200) != 0) {
            fromMapButton.setVisibility(View.GONE);
            return;
        }

        fromMapButton.setVisibility(View.VISIBLE);
    }

    /**
     * Request code 1000 brings the chosen place back into onActivityResult; the algorithm id comes
     * from the settings combination id rather than fromKey.
     */
    public final void startAcActivity(int result, String autocompleteParam, String errorMessage) {
        AcActivity.AcActivityParam acActivityParam = new AcActivity.AcActivityParam(new CppAcAlgId(session.getSettings().getCombId()),
                true, true, getString(R.string.fj_param_from), autocompleteParam, "",
                new FdParamFragment.AcActivityData(result), false, errorMessage);
        startActivityForResult(new Intent(session.context, AcActivity.class).putExtra("cz.aldetor.cpsk.activity.AcActivity", acActivityParam), 1000);
    }

    /**
     * The previous location task is stopped first so only one runs for this owner; its updates
     * arrive in decideCallback.
     */
    public final void requestLocationForSuggestion() {
        locationHelper.stopTask("GET_LOCATION_FOR_SUGGESTION", sessionId);
        locationHelper.startTask(mainActivity, "GET_LOCATION_FOR_SUGGESTION", sessionId,
                AppSession.OFFLINE_FEATURES_MODE,
                30000L,
                120000L, 1000f, true);
    }

    @Override
    public final int decideCallback(LocationTaskInfo info, int result) {
        if (!info.getId().equals("GET_LOCATION_FOR_SUGGESTION"))
            throw new Exceptions.NotImplementedException();

        if (!TextUtils.isEmpty(fromKey)) {
            LocPointEx usedLocation = info.getLocation();

            // Fall back to the last known location while the From field is still empty
            if (result == 2 &&
                    !usedLocation.point.isValid() && from.getCompoundName().length() == 0) {
                usedLocation = locationHelper.getLastLocation(getActivity());
            }

            // A suggestion lookup near the point runs only while From is empty or still a
            // suggestion; any earlier lookup is cancelled first.
            if (usedLocation.point.isValid() && (from.getCompoundName().length() == 0 || fromIsSuggestion)) {
                // Look up the nearest place for the From field
                CppAcGetSuggestionsParam param = new CppAcGetSuggestionsParam(new CppAcAlgId(fromKey),
                        "", 2, usedLocation.point, 10, "", "", 0);
                taskFragment.cancelTask("TASK_GET_SUGGESTION_FROM", sessionId);
                taskFragment.executeTask("TASK_GET_SUGGESTION_FROM", param, null, true, sessionId);
            }

            if (result == 2 || locationHelper.isFresh(usedLocation, 5000L, 60.0f))
                return 0;

        } else
            if (result == 2)
                return 0;

        return 2;
    }

    // Restores the From field from the favorites or the history for the current key
    public final void restoreFromSaved() {
        // Runs only with a key and an empty or suggested From. The first favorite with the same
        // combId wins, then the first such history item; it is shown as a suggestion, and no match
        // leaves From unchanged.
        if (!TextUtils.isEmpty(fromKey) && (from.getCompoundName().length() == 0 || fromIsSuggestion)) {
            FdParamsDb.FdParam fav = null;
            UnmodifiableListIterator favorites = session.getDbHelper().getFavorites().listIterator(0);
            while (favorites.hasNext()) {
                FdParamsDb.FdParam item = (FdParamsDb.FdParam) favorites.next();
                if (ObjectUtils.isEqual(item.combId, fromKey)) {
                    fav = item;
                    break;
                }
            }

            if (fav == null) {
                UnmodifiableListIterator history = session.getDbHelper().getHistory().listIterator(0);
                while (history.hasNext()) {
                    FdParamsDb.FdParam item = (FdParamsDb.FdParam) history.next();
                    if (ObjectUtils.isEqual(item.combId, fromKey)) {
                        fav = item;
                        break;
                    }
                }
            }
            if (fav != null) {
                setFrom(true, new CrwsObjectName(fav.from.getItem().getName(), false));
            }
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        sessionId = TaskFragment.createTaskOwnerId(this);
        int sdkMode = AppSession.OFFLINE_FEATURES_MODE;
        session = BaseTaskHost.instance;
        taskFragment = ((TaskCallbacks) getActivity()).getTaskFragment();
        errorDialog = ((BaseActivity) getActivity()).getDialogsFragment();
        locationHelper = ((PlayServicesCallback) getActivity()).getPlayServicesFragment();

        session.getCppManager();

        dateHidden = false;
        openedResult = false;

        // Reattaches to a progress dialog that survived recreation, found by its tag.
        progressDialog = (ProgressDialogFragment) mainActivity.getSupportFragmentManager().findFragmentByTag(PROGRESS_KEY);
        // The TTS selector is reused when the child manager still holds it, else added once to
        // root_form.
        ttsSelector = (TtsSelectorFragment) getChildFragmentManager().findFragmentByTag("TtsSelectorFragment");
        if (ttsSelector == null) {
            ttsSelector = new TtsSelectorFragment();
            getChildFragmentManager().beginTransaction().add(R.id.root_form, ttsSelector, "TtsSelectorFragment").commitAllowingStateLoss();
        }

        textColorValue = new TypedValue();
        // Resolved before any setFrom call below, since setFrom reads its resourceId.
        getActivity().getTheme().resolveAttribute(R.attr.text_primary_color, textColorValue, true);

        // All five buttons share one listener class, told apart by the index passed in.
        fromButton.setOnClickListener(new FdParamClickListener(this, 0));
        fromMapButton.setOnClickListener(new FdParamClickListener(this, 1));
        dateTimeButton.setOnClickListener(new FdParamClickListener(this, 2));
        DisplayUtils.addOnGlobalLayoutListener(dateTimeButton, new LineCountLayoutListener(dateTimeButton, new CommonClasses.IntMutableWrp(0), new FragmentCallbacks(this, 0)));
        clearDateTimeButton.setOnClickListener(new FdParamClickListener(this, 3));
        searchButton.setOnClickListener(new FdParamClickListener(this, 4));

        if (ProducerUtils.isCpskPackage(requireContext())) {
            ViewHelpers.loadAdIfAllowed(adView, (BaseActivity) getActivity());
        }

        if (getArguments() != null) {
            dontAskForShortcut = getArguments().getBoolean("dontAskForIntentFromShortcut");
        }

        // On recreation the key, From, direction, time and lastActiveTime come back from
        // SavedState, and DelayedTabSelect is posted with the saved scrollY.
        if (savedInstanceState != null /* recreated */) {
            SavedState state = (SavedState) savedInstanceState.getParcelable("cz.aldetor.cpsk.fragment.FdParamFragment");

            fromKey = state.fromKey;
            setFrom(state.fromIsSuggestion, state.from);
            updateDateTimeLabel(state.isDeparture, state.dateTime, false);
            lastActiveTime = state.lastActiveTime;
            scrollView.post(new app.connect.DelayedTabSelect(this, state.scrollY, 1));

        } else {
            // A fresh form has no key, so no suggestion is made until one is set, and
            // lastActiveTime starts now so restoreNavigation does not reset the form at once.
            fromKey = null;
            lastActiveTime = SystemClock.elapsedRealtime();

            // The shortcut intent is handled only on fresh creation; a JSONException is reported
            // and not rethrown.
            if (!dontAskForShortcut) {
                try {
                    ((MainActivity) getActivity()).handleShortcutIntent();
                } catch (JSONException e) {
                    CommonUtils.reportErrorWithCause("FdParamFragment", "Failed to handle shortcut intent", e);
                }
            }
        }

        setHasOptionsMenu(true);

        if (pendingNavigation != null)
            pendingNavigation.pending = false;

        if (mainActivity != null) {
            mainActivity.hideHint();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Place chosen in the autocomplete screen
            case 1000: {
                lastActiveTime = SystemClock.elapsedRealtime();
                resultReturned = true;

                if (resultCode == FragmentActivity.RESULT_OK && data != null) {
                    if (data.getParcelableExtra(ParcelableResult.RESULT_PARCELABLE_KEY) instanceof AcActivity.AcActivityResult) {
                        AcActivity.AcActivityResult result = data.getParcelableExtra(ParcelableResult.RESULT_PARCELABLE_KEY);
                        if (result != null) {
                            resultReturned = true;
                            // The error code comes back in AcActivityData; handleSearchError with
                            // true repeats the search for a non-zero code, while code 0 only sets
                            // From.
                            AcActivityData extra = (AcActivityData) result.param.optData;
                            setFrom(false, result.name);
                            handleSearchError(extra.errorCode, true);
                        }
                    } else if (data.getParcelableExtra(ParcelableResult.RESULT_PARCELABLE_KEY) instanceof AcActivity.AcActivityResult) {
                        onActivityResult(1000, resultCode, data);
                    } else if (data.getParcelableExtra(ParcelableResult.RESULT_PARCELABLE_KEY) instanceof AcMapActivity.AcMapActivityResult) {
                        // Result delivered under the other request code
                        onActivityResult(1004, resultCode, data);
                    }
                }
            }
            break;

            // Place chosen on the map
            case 1004: {
                lastActiveTime = SystemClock.elapsedRealtime();
                resultReturned = true;

                if (resultCode == FragmentActivity.RESULT_OK && data != null) {
                    if (data.getParcelableExtra(ParcelableResult.RESULT_PARCELABLE_KEY) instanceof AcMapActivity.AcMapActivityResult) {
                        AcMapActivity.AcMapActivityResult result = data.getParcelableExtra(ParcelableResult.RESULT_PARCELABLE_KEY);
                        if (result != null) {
                            resultReturned = true;
                            // A place picked on the map starts the search at once.
                            setFrom(false, result.name);
                            searchDepartures();
                        }
                    } else if (data.getParcelableExtra(ParcelableResult.RESULT_PARCELABLE_KEY) instanceof AcActivity.AcActivityResult) {
                        // Result delivered under the other request code
                        onActivityResult(1000, resultCode, data);
                    } else if (data.getParcelableExtra(ParcelableResult.RESULT_PARCELABLE_KEY) instanceof AcMapActivity.AcMapActivityResult) {
                        onActivityResult(1004, resultCode, data);
                    }
                }
            }
            break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fd_param_fragment_menu, menu);
        this.menu = menu;

        if (menu != null && isVisible()) {
            this.menu.findItem(R.id.clear_fav).setVisible(session.getDbHelper().getFavorites().size() != 0);
            this.menu.findItem(R.id.clear_hist).setVisible(session.getDbHelper().getHistory().size() != 0);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fd_param_fragment, container, false);

        scrollView = (CustomScrollView) view.findViewById(R.id.scroll_view);
        fromButton = (Button) view.findViewById(R.id.btn_from);
        fromMapButton = (ImageButton) view.findViewById(R.id.btn_from_map);
        dateTimeButton = (Button) view.findViewById(R.id.btn_date_time);
        clearDateTimeButton = view.findViewById(R.id.btn_clear_date_time);
        searchButton = view.findViewById(R.id.btn_search);

        favHistRoot = (ViewGroup) view.findViewById(R.id.root_fav_hist);
        favoritesRecycler = (RecyclerView) view.findViewById(R.id.rv_fd_favorites);
        favItemsText = view.findViewById(R.id.txt_fav_items);
        histItemsText = view.findViewById(R.id.txt_hist_items);

        adView = (AdView) view.findViewById(R.id.ad_view);
        adViewFrame = (FrameLayout) view.findViewById(R.id.frame_layout_adview_fd);

        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The ad frame is shown only in the package that loads ads.
        if (ProducerUtils.isCpskPackage(hostContext)) {
            adViewFrame.setVisibility(View.VISIBLE);

        } else {
            adViewFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onDestroy() {
        destroyAdView();
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // lastActiveTime is set to now when saving, so the one-hour reset counts from here; scroll
        // 0 is saved while a result screen is open.
        lastActiveTime = SystemClock.elapsedRealtime();
        SavedState state = new SavedState(fromKey, fromIsSuggestion, from,
                dateTime, lastActiveTime, openedResult ? 0 : scrollView.getScrollY(), isDeparture);
        outState.putParcelable("cz.aldetor.cpsk.fragment.FdParamFragment", state);
    }

    @Override
    public final CustomScrollView getScrollView() {
        return scrollView;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The TTS panel is closed before any menu action runs.
        ttsSelector.setPanelVisible(false, true);

        switch (item.getItemId()) {
            case R.id.clear_form:
                refreshSearch(false, false);
                return true;

            case R.id.clear_fav:
                ClearDataDialog.newInstance(3).show(getActivity().getSupportFragmentManager(), "ClearSavedItemsDialog");
                return true;

            case R.id.clear_hist:
                ClearDataDialog.newInstance(4).show(getActivity().getSupportFragmentManager(), "ClearSavedItemsDialog");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onFragmentResult(String requestKey, Bundle result) {
        // Results arriving while the fragment is hidden or detached are dropped.
        if (!isVisible() || !isAdded()) {
            return;
        }
        if (requestKey.equals("KEY_PROGRESS_DIALOG")) {
            // Only a cancel from this fragment's own progress dialog cancels the search.
            if (PROGRESS_KEY.equals(result.getString(ProgressDialogFragment.RESULT_BUNDLE_DIALOG_KEY))) {
                taskFragment.cancelTask("TASK_FIND_DEPARTURES", sessionId);
            }
        } else if (requestKey.equals("KEY_DATETIME_PICKER_DIALOG")) {
            boolean cancelled = result.getBoolean("RESULT_BUNDLE_CANCELLED");
            long timeMillis = result.getLong("RESULT_BUNDLE_DATETIME_MILLIS");
            // 0 milliseconds stands for "now": a picker result of 0 sets EPOCH and the label reads
            // "now"; a cancelled picker changes nothing.
            DateTime datetimeResult = timeMillis == 0 ?
                    TimeConstants.EPOCH : new DateTime(result.getLong("RESULT_BUNDLE_DATETIME_MILLIS"));
            boolean isDep = result.getBoolean("RESULT_BUNDLE_DEPARTURE");

            if (!cancelled) {
                updateDateTimeLabel(isDep, datetimeResult, false);
            }
        }
    }

    /**
     * save writes the fields in the same order as the ParcelReader constructor reads them, with
     * fromKey written as optional so it may be null; changing one side needs the same change on
     * the other.
     */
    public static class SavedState extends ApiParcelable {
        public final String fromKey;
        public final boolean fromIsSuggestion;
        public final CrwsObjectName from;
        public final DateTime dateTime;
        /**
         * Holds SystemClock.elapsedRealtime() values, which only make sense within one device
         * boot.
         */
        public final long lastActiveTime; // milliseconds
        public final int scrollY;
        public final boolean isDeparture;

        public SavedState(String fromKey, boolean fromIsSuggestion,
                          CrwsObjectName from, DateTime dateTime, long lastActiveTime, int scrollY, boolean isDeparture) {
            this.fromKey = fromKey;
            this.fromIsSuggestion = fromIsSuggestion;
            this.from = from;
            this.dateTime = dateTime;
            this.lastActiveTime = lastActiveTime;
            this.scrollY = scrollY;
            this.isDeparture = isDeparture;
        }

        @Override
        public final void save(ApiDataOutput out, int flags) {
            out.writeOpt(fromKey);
            out.write(fromIsSuggestion);
            out.write(from, flags);
            out.write(dateTime);
            out.write(lastActiveTime);
            out.write(scrollY);
            out.write(isDeparture);
        }

        /**
         * Rebuilds SavedState from a parcel on restore.
         */
        public static final ApiCreator CREATOR = new SavedStateCreator();

        public SavedState(ParcelReader in) {
            fromKey = in.readOptString();
            fromIsSuggestion = in.readBoolean();
            from = (CrwsObjectName) in.readObject(CrwsObjectName.CREATOR);
            dateTime = in.readDateTime();
            lastActiveTime = in.readLong();
            scrollY = in.readInt();
            isDeparture = in.readBoolean();
        }
    }

    /**
     * Carries the search result code through the autocomplete activity; save and the reader
     * constructor write and read the single int in matching order.
     */
    public static class AcActivityData extends ApiParcelable {
        public final int errorCode;

        public AcActivityData(int errorCode) {
            this.errorCode = errorCode;
        }

        @Override
        public final void save(ApiDataOutput out, int flags) {
            out.write(errorCode);
        }

        public static final ApiCreator CREATOR = new AcActivityDataCreator();

        public AcActivityData(ParcelReader in) {
            errorCode = in.readInt();
        }
    }

}
