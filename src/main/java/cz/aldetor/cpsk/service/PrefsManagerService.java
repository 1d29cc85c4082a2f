/*
 * Uploads locally stored search history, favorites or passengers to the active user profile's
 * server-side preferences through queued tasks. onHandleIntent reads three parcelable lists from
 * the intent and starts only the first usable kind: history, then favorites, then passengers. For
 * history and favorites, each completion in onTaskCompleted drops the head of its list and
 * enqueues the next one. The fields therefore act as queues shared between the handler and the
 * callback. Once history runs out, the favorites chain continues. Every upload checks for an
 * active profile, and without one nothing is enqueued, so the chain ends.
 */
package cz.aldetor.cpsk.service;

import app.concurrent.TaskDispatcher;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.container.BaseTaskHost;

import app.log.CommonUtils;

import cz.aldetor.cpsk.common.AppForegroundObserver;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.db.FdParamsDb;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.db.ParamsDbItem;
import cz.aldetor.cpsk.esws.EswsPrefs;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskResult;


import java.util.ArrayList;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;


public class PrefsManagerService extends IntentService implements TaskCompletionListener {
    public TaskDispatcher taskManager;
    public AppSession engine;

    /**
     * Pending history items; index 0 is the item currently uploading, removed when its task
     * completes.
     */
    public ArrayList histItems;
    /**
     * Pending favorites, consumed head first like the history list.
     */
    public ArrayList favItems;
    /**
     * Passengers are sent together in one task rather than queued.
     */
    public ArrayList passengers;

    public PrefsManagerService() {
        super(PrefsManagerService.class.getName());
    }

    /**
     * Does nothing unless the app is in the foreground. If Android still refuses the start with
     * IllegalStateException, the error is reported under moduleTag with action as the message
     * prefix instead of propagating.
     */
    public static void startServiceSafely(Context context, Intent intent, String moduleTag, String action) {
        if (!AppForegroundObserver.Companion.getInForeground()) {
            return;
        }
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            CommonUtils.reportErrorWithCause(moduleTag, action.concat(": service start rejected by Android background limits"), e);
        }
    }

    /**
     * Uploads only the head of favItems, so the caller must ensure the list is non-empty.
     */
    public final void syncFavorites() {
        if (engine.getSettings().hasActiveProfile()) {
            // A guid of -1 means the favorite has no server guid yet, so the full item is sent
            // with the put variant. Otherwise only the known guid is added.
            if (((ParamsDbItem) favItems.get(0)).getGuid() == -1) {
                EswsPrefs.EswsAddPrefsFavoriteWithPutParam param = new EswsPrefs.EswsAddPrefsFavoriteWithPutParam(engine.getSettings().userProfile.getId(),
                        ((ParamsDbItem) favItems.get(0)).toSearchItemInfo(engine.context));
                taskManager.enqueueTask("TASK_ADD_PREFS_FAVORITE_WITH_PUT", param, null, true, this, null);
            } else {
                EswsPrefs.EswsAddPrefsFavoriteParam param = new EswsPrefs.EswsAddPrefsFavoriteParam(engine.getSettings().userProfile.getId(),
                        ((ParamsDbItem) favItems.get(0)).getGuid());
                taskManager.enqueueTask("TASK_ADD_PREFS_FAVORITE", param, null, true, this, null);
            }
        }
    }

    /**
     * Uploads only the head of histItems; the completion callback sends the rest one by one.
     */
    public final void syncSearchItems() {
        if (engine.getSettings().hasActiveProfile()) {
            EswsPrefs.EswsPutPrefsSearchItemParam param = new EswsPrefs.EswsPutPrefsSearchItemParam(engine.getSettings().userProfile.getId(),
                    ((ParamsDbItem) histItems.get(0)).toSearchItemInfo(engine.context));
            taskManager.enqueueTask("TASK_PUT_PREFS_SEARCH_ITEM", param, null, true, this, null);
        }
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        int initState = AppSession.OFFLINE_FEATURES_MODE;
        // Session and dispatcher are fetched on every intent, before any sync method dereferences
        // them.
        engine = BaseTaskHost.instance;
        taskManager = engine.getRunner();

        histItems = intent.getParcelableArrayListExtra("paramsDbHistItems");
        favItems = intent.getParcelableArrayListExtra("paramsDbFavItems");
        passengers = intent.getParcelableArrayListExtra("prefsPassengers");

        // Each intent starts one kind only. Passengers are sent only when both other lists are
        // null or empty, because favorites otherwise continue through the callback.
        if (histItems != null && !histItems.isEmpty()) {
            syncSearchItems();
        } else if(favItems != null && !favItems.isEmpty()) {
            syncFavorites();
        } else if (passengers != null && engine.getSettings().hasActiveProfile()) {
            ArrayList<EswsPrefs.EswsPrefsPassengerInfo> list = new ArrayList<>();
            // Unchecked cast: the extra is assumed to hold CommonDb.Passenger items.
            for (CommonDb.Passenger passenger : (ArrayList<CommonDb.Passenger>) passengers) {
                ArrayList<Integer> reductionIds = new ArrayList<>();
                UnmodifiableListIterator cursor = passenger.getReductions().listIterator(0);
                while (cursor.hasNext()) {
                    reductionIds.add((int) ((CommonDb.PassengerReduction) cursor.next()).getReductionId());
                }
                // first flag sets bit 0, second flag sets bit 1
                int flags = (passenger.isFlagOne() ? 1 : 0) + (passenger.isFlagTwo() ? 2 : 0);
                CommonDb.UserProfile profile = passenger.getProfile();
                // Each passenger becomes one info entry with its reduction ids, type id, profile
                // name data and the combined flags, e.g. 3 when both flags are set.
                list.add(new EswsPrefs.EswsPrefsPassengerInfo(ImmutableList.copyOf(reductionIds), (int) passenger.getPassengerType().getTypeId(),
                        profile.getName(), profile.getSurname(), flags, profile.getBirthdate()));
            }
            EswsPrefs.EswsPutPrefsPassengersParam param = new EswsPrefs.EswsPutPrefsPassengersParam(engine.getSettings().userProfile.getId(), list);
            // onTaskCompleted has no branch for this tag, so its result is ignored.
            taskManager.enqueueTask("TASK_PUT_PREFS_PASSENGERS", param, null, true, this, null);
        }
    }

    @Override
    public final void onTaskCompleted(String tag, TaskResult result, Bundle bundle) {
        // Only history and favorite tags continue a chain; other tags, including the passenger
        // upload, fall through with no effect.
        if (tag.equals("TASK_PUT_PREFS_SEARCH_ITEM")) {
            // Stops if the list is already empty, so remove(0) below cannot fail.
            if (histItems == null || histItems.isEmpty()) {
                return;
            }

            // On success the stored history entry is replaced by a copy carrying the server's
            // guid. FjParam entries go through the sync manager, and every other entry is cast to
            // FdParam and goes through the db helper.
            if (result.isValidResult()) {
                EswsPrefs.EswsPutPrefsSearchItemResult result2 = (EswsPrefs.EswsPutPrefsSearchItemResult) result;

                if(histItems.get(0) instanceof FjParamsDb.FjParam) {
                    FjParamsDb.FjParam prevParam = (FjParamsDb.FjParam) histItems.get(0);
                    FjParamsDb.FjParam currentParam = prevParam.withGuid(result2.getGuid());
                    engine.getSyncManager().replaceInHistory(prevParam, currentParam);
                } else {
                    FdParamsDb.FdParam prevParam = (FdParamsDb.FdParam) histItems.get(0);
                    FdParamsDb.FdParam currentParam = prevParam.withGuid(result2.getGuid());
                    engine.getDbHelper().replaceInHistory(prevParam, currentParam);
                }
            }

            // The head is removed whether or not the upload succeeded, so a failed item is not
            // retried.
            histItems.remove(0);
            // When the last history item is done, favorites take over the chain.
            if(!histItems.isEmpty()) {
                syncSearchItems();
            } else if (favItems != null && !favItems.isEmpty()) {
                syncFavorites();
            }
        } else if (tag.equals("TASK_ADD_PREFS_FAVORITE_WITH_PUT")) {
            // On success the favorite is stored locally again with the guid returned by the put.
            if (result.isValidResult()) {
                EswsPrefs.EswsAddPrefsFavoriteWithPutResult result2 = (EswsPrefs.EswsAddPrefsFavoriteWithPutResult) result;
                if (!favItems.isEmpty()) {
                    if (favItems.get(0) instanceof FjParamsDb.FjParam) {
                        FjParamsDb.FjParam prevParam = (FjParamsDb.FjParam) favItems.get(0);
                        FjParamsDb.FjParam currentParam = prevParam.withGuid(result2.getGuid());
                        engine.getSyncManager().addFavorite(currentParam);
                    } else {
                        FdParamsDb.FdParam prevParam = (FdParamsDb.FdParam) favItems.get(0);
                        FdParamsDb.FdParam currentParam = prevParam.withGuid(result2.getGuid());
                        engine.getDbHelper().addFavorite(currentParam);
                    }
                }
            }
            // As with history, the head is dropped regardless of the result.
            favItems.remove(0);
            if(!favItems.isEmpty()) {
                syncFavorites();
            }
        } else if (tag.equals("TASK_ADD_PREFS_FAVORITE")) {
            // A guid-only add needs no local change; the head is dropped and the next favorite
            // sent.
            favItems.remove(0);
            if(!favItems.isEmpty()) {
                syncFavorites();
            }
        }
    }
}
