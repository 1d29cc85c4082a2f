/*
 * Rewrites stored searches by resolving each saved place name again through a similar-from-to
 * lookup task and rebuilding the entry from the suggestions that come back. The work runs in three
 * phases that must follow one another: journey searches (history and favorites from the sync
 * manager), then departure searches (history and favorites from the db helper), then watched
 * journeys. Each phase enqueues one task per entry and carries the entry in the task extras.
 * onTaskCompleted files the rebuilt or unchanged entry into a list and counts it against the phase
 * total; the completion that reaches the total stores the lists and starts the next phase. A phase
 * with no entries moves on at once, and the last phase ends by broadcasting MIGRATE_SAVED_PARAMS
 * to this package.
 */
package cz.aldetor.cpsk.service;

import app.callback.ListUtils;

import app.concurrent.TaskDispatcher;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import app.container.BaseTaskHost;
import app.container.LocalEventReceiver;

import app.favorites.RefreshReceiver;

import app.ui.AppUtils;

import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.db.FdParamsDb;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.db.WatchedJourneysDb;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskResult;

import java.util.ArrayList;
import com.google.common.collect.ImmutableList;


public class OldHistoryFormatMigrator extends IntentService implements TaskCompletionListener {

    /**
     * appComponent and taskRunner are set at the start of onHandleIntent, and the start and
     * migrate methods use them, so those methods must not run before it.
     */
    public AppSession appComponent;
    public TaskDispatcher taskRunner;

    /**
     * Phase counters: each total is fixed when its phase starts, and each completion of that
     * phase's tasks raises the matching done count until it reaches the total.
     */
    public int totalFjCount;
    public int doneFjCount;
    public int totalFdCount;
    public int doneFdCount;
    public int totalJourneyCount;
    public int doneJourneyCount;
    /**
     * Accumulators for the entries of each phase, recreated in onHandleIntent and written out when
     * their phase finishes; entries are appended in the order the tasks complete.
     */
    public ArrayList<FjParamsDb.FjParam> fjParamsToSave;
    public ArrayList<FdParamsDb.FdParam> fdParamsToSave;
    public ArrayList<FjParamsDb.FjParam> favoriteFjParams;
    public ArrayList<FdParamsDb.FdParam> favoriteFdParams;
    public ArrayList<WatchedJourneysDb.WatchedJourney> migratedJourneys;

    /**
     * The name given to IntentService names its worker thread.
     */
    public OldHistoryFormatMigrator() {
        super("cz.aldetor.cpsk.service.OldHistoryFormatMigrator");
    }

    /**
     * Looks up only the from place, using the station name combined with "!", while to and via
     * stay null. The entry and its favorite flag travel in the extras, so onTaskCompleted can
     * rebuild and file the result.
     */
    public final void startFdMigrationTask(boolean isFavorite, FdParamsDb.FdParam fdParam) {
        Bundle extras;

        String stationName = fdParam.from.getItem().getName();
        CppAcAlgClasses.CppAcGetSimilarFromToParam param = new CppAcAlgClasses.CppAcGetSimilarFromToParam(
                new CppAcAlgClasses.CppAcAlgId(fdParam.combId),
                ListUtils.concat("!", stationName),
                null,
                null,
                false,
                false,
                2,
                "",
                "",
                0,
                "",
                "",
                0
        );

        extras = new Bundle();
        extras.putParcelable("BUNDLE_FD_PARAM", fdParam);
        extras.putBoolean("BUNDLE_IS_FAV", isFavorite);
        taskRunner.enqueueTask("TASK_FD_HISTORY_OFFLINE_MIGRATION", param, extras, true, OldHistoryFormatMigrator.this, null);
    }

    /**
     * Looks up from, to and, when it is named, via. journeyToUpdate is null for history and
     * favorites; a non-null value marks a watched journey, and onTaskCompleted uses its presence
     * to choose both the target list and the phase counter. extParam and its via must be set,
     * since their names are read without null checks.
     */
    public final void startFjMigrationTask(FjParamsDb.FjParam fjParam, boolean isFavorite, WatchedJourneysDb.WatchedJourney journeyToUpdate) {
        Bundle extras;

        String fromName = fjParam.from.getItem().getName();
        String toName = fjParam.to.getItem().getName();
        String viaName = "";
        FjParamsDb.FjExtParam fjExtParam = fjParam.extParam;
        // An empty via name passes null, so only two places are resolved.
        if (!fjExtParam.via.getItem().getName().isEmpty()) {
            viaName = fjExtParam.via.getItem().getName();
        }

        CppAcAlgClasses.CppAcGetSimilarFromToParam param = new CppAcAlgClasses.CppAcGetSimilarFromToParam(
                new CppAcAlgClasses.CppAcAlgId(fjParam.combId),
                ListUtils.concat("!", fromName),
                ListUtils.concat("!", toName),
                viaName.isEmpty() ? null : "!".concat(viaName),
                false,
                false,
                1,
                "",
                "",
                0,
                "",
                "",
                0
        );

        extras = new Bundle();
        extras.putParcelable("BUNDLE_FJ_PARAM", fjParam);
        extras.putBoolean("BUNDLE_IS_FAV", isFavorite);
        extras.putParcelable("BUNDLE_WATCHED_JOURNEY", journeyToUpdate);
        taskRunner.enqueueTask("TASK_FJ_HISTORY_OFFLINE_MIGRATION", param, extras, true, OldHistoryFormatMigrator.this, null);
    }

    /**
     * Second phase; it runs after the last journey-search completion, or directly when there were
     * no journey searches.
     */
    public final void migrateFdParams() {
        ImmutableList<FdParamsDb.FdParam> fdList = this.appComponent.getDbHelper().getHistory();
        ImmutableList<FdParamsDb.FdParam> faforiteFdList = this.appComponent.getDbHelper().getFavorites();
        // Example: 4 history and 1 favorite entries give a total of 5, and the fifth departure
        // completion saves both lists and starts the journey phase.
        this.totalFdCount = fdList.size() + faforiteFdList.size();
        this.doneFdCount = 0;

        // With nothing to look up, no completion would ever end this phase, so the journey phase
        // starts directly.
        if (fdList.isEmpty() && faforiteFdList.isEmpty()) {
            migrateJourneys();
        } else {

            for (FdParamsDb.FdParam fdParam : fdList) {
                startFdMigrationTask(false, fdParam);
            }

            for (FdParamsDb.FdParam fdParam : faforiteFdList) {
                startFdMigrationTask(true, fdParam);
            }
        }
    }

    /**
     * Third and last phase; each watched journey is resolved through the same journey-search task.
     */
    public final void migrateJourneys() {
        ImmutableList<WatchedJourneysDb.WatchedJourney> journeyList = appComponent.getJourneyStore().getItems();
        totalJourneyCount = journeyList.size();
        doneJourneyCount = 0;

        // With no watched journeys the migration ends here with the same broadcast that
        // onTaskCompleted sends after the last journey.
        if (journeyList.isEmpty()) {
            Intent _intent = new Intent();
            _intent.setAction("cz.aldetor.cpsk.intent.action.MIGRATE_SAVED_PARAMS");
            _intent.addCategory(Intent.CATEGORY_DEFAULT);
            _intent.setPackage(this.getPackageName());

            sendBroadcast(_intent);
        } else {
            // Each watched journey looks up its own stored search, passed as a non-favorite with
            // the journey attached.
            for (WatchedJourneysDb.WatchedJourney wj : journeyList) {
                startFjMigrationTask(wj.getFjParam(), false, wj);
            }
        }

    }

    @Override
    public final void onHandleIntent(Intent intent) {
        int sdkDependentMode = AppSession.OFFLINE_FEATURES_MODE;
        // Takes the shared session from BaseTaskHost.instance, and the task runner from that
        // session.
        this.appComponent = BaseTaskHost.instance;
        this.taskRunner = this.appComponent.getRunner();

        // Fresh lists are created for each handled intent, so results of an earlier run are not
        // mixed in.
        this.fjParamsToSave = new ArrayList<FjParamsDb.FjParam>();
        this.fdParamsToSave = new ArrayList<FdParamsDb.FdParam>();
        this.favoriteFjParams = new ArrayList<FjParamsDb.FjParam>();
        this.favoriteFdParams = new ArrayList<FdParamsDb.FdParam>();
        this.migratedJourneys = new ArrayList<WatchedJourneysDb.WatchedJourney>();

        ImmutableList<FjParamsDb.FjParam> fjList = this.appComponent.getSyncManager().getHistory();
        ImmutableList<FjParamsDb.FjParam> faforiteFjList = this.appComponent.getSyncManager().getFavorites();
        // Example: 3 history and 2 favorite searches give a total of 5, and the phase ends on the
        // fifth completion.
        this.totalFjCount = fjList.size() + faforiteFjList.size();
        this.doneFjCount = 0;

        // Empty journey-search lists skip straight to departures, since no task would complete to
        // move the migration on.
        if (fjList.isEmpty() && faforiteFjList.isEmpty()) {
            migrateFdParams();
        } else {
            for (FjParamsDb.FjParam fjParam : fjList) {
                startFjMigrationTask(fjParam, false, null);
            }

            for (FjParamsDb.FjParam fjParam : faforiteFjList) {
                startFjMigrationTask(fjParam, true, null);
            }
        }
    }

    @Override
    public final void onTaskCompleted(String taskId, TaskResult result, Bundle extras) {
        // Journey-search tasks serve both the first phase and the watched journeys; the
        // BUNDLE_WATCHED_JOURNEY extra tells them apart.
        if (taskId.equals("TASK_FJ_HISTORY_OFFLINE_MIGRATION")) {
            if (result.isValidResult()) {
                FjParamsDb.FjParam fjParamToSet;
                // A valid result for this task id is cast to CppAcGetSimilarFromToResult.
                CppAcAlgClasses.CppAcGetSimilarFromToResult similarResult = (CppAcAlgClasses.CppAcGetSimilarFromToResult)result;

                CppAcAlgClasses.CppAcGetSimilarFromToParam param = similarResult.getParam();
                CppAcAlgClasses.CppAcSuggestion fromSuggesttion = similarResult.getFromSuggestion();
                CppAcAlgClasses.CppAcSuggestion toSuggesttion = similarResult.getToSuggestion();
                CppAcAlgClasses.CppAcSuggestion viaSuggestion = similarResult.getViaSuggestion();

                FjParamsDb.FjParam fjParam = extras.getParcelable("BUNDLE_FJ_PARAM");
                boolean isFavorite = extras.getBoolean("BUNDLE_IS_FAV");
                WatchedJourneysDb.WatchedJourney journeyToUpdate = extras.getParcelable("BUNDLE_WATCHED_JOURNEY");

                String description = fjParam.combId;
                FjParamsDb.FjExtParam fjExtParam = fjParam.extParam;
                int code = fjParam.ttType;

                CrwsPlaces.CrwsTimetableObjectInfo timetableObjectInfoFrom;
                // When no suggestion comes back for a place, the stored place is kept unchanged.
                if (null == fromSuggesttion) {
                    timetableObjectInfoFrom = fjParam.from;
                } else {
                    // The rebuilt place takes the list id, name, transport type codes and
                    // flag-derived texts from the suggestion, but keeps the stored inner item,
                    // lines and stop count; its coordinates become NaN. An empty country is
                    // dropped. The district is kept only when bit 16 of the flags is set and the
                    // district is non-empty, so a district with the bit clear is left out.
                    timetableObjectInfoFrom = new CrwsPlaces.CrwsTimetableObjectInfo(
                            new CrwsPlaces.CrwsGlobalListItemInfo(
                                    fromSuggesttion.getListId(),
                                    fjParam.from.getItem().getItem(),
                                    CrwsPlaces.CrwsObjectName.createCompoundName(
                                            fromSuggesttion.getName(),
                                            fromSuggesttion.getCountry().isEmpty() ? null : fromSuggesttion.getCountry(),
                                            (!AppUtils.hasBit16(fromSuggesttion.getFlags()) || fromSuggesttion.getDistrict().isEmpty()) ? null : fromSuggesttion.getDistrict(),
                                            String.valueOf(fromSuggesttion.getListId())
                                    ),
                                    Double.NaN,
                                    Double.NaN
                            ),
                            fjParam.from.getLines(),
                            ImmutableList.copyOf(AppUtils.toTypeCodes(fromSuggesttion.getTrTypeIdFlags())),
                            fjParam.from.getStCount(),
                            Double.NaN,
                            Double.NaN,
                            "",
                            "",
                            AppUtils.hasBit16(fromSuggesttion.getFlags()),
                            AppUtils.describeLocation(fromSuggesttion.getFlags(), this.appComponent.context, CrwsPlaces.CrwsTimetableObjectInfo.getImgId(true, fromSuggesttion.getListId(), null)),
                            AppUtils.describeCategories(this.appComponent.context, fromSuggesttion.getFlags()),
                            -1);
                }

                CrwsPlaces.CrwsTimetableObjectInfo timetableObjectInfoTo;
                if (null == toSuggesttion) {
                    timetableObjectInfoTo = fjParam.to;
                } else {
                    // Rebuilt the same way as the from place, with the same country and district
                    // rules.
                    timetableObjectInfoTo = new CrwsPlaces.CrwsTimetableObjectInfo(
                            new CrwsPlaces.CrwsGlobalListItemInfo(
                                    toSuggesttion.getListId(),
                                    fjParam.to.getItem().getItem(),
                                    CrwsPlaces.CrwsObjectName.createCompoundName(
                                            toSuggesttion.getName(),
                                            toSuggesttion.getCountry().isEmpty() ? null : toSuggesttion.getCountry(),
                                            AppUtils.hasBit16(toSuggesttion.getFlags()) && !toSuggesttion.getDistrict().isEmpty() ? toSuggesttion.getDistrict() : null,
                                            String.valueOf(toSuggesttion.getListId())
                                    ),
                                    Double.NaN,
                                    Double.NaN
                            ),
                            fjParam.to.getLines(),
                            ImmutableList.copyOf(AppUtils.toTypeCodes(toSuggesttion.getTrTypeIdFlags())),
                            fjParam.to.getStCount(),
                            Double.NaN,
                            Double.NaN,
                            "",
                            "",
                            AppUtils.hasBit16(toSuggesttion.getFlags()),
                            AppUtils.describeLocation(toSuggesttion.getFlags(), this.appComponent.context, CrwsPlaces.CrwsTimetableObjectInfo.getImgId(true, toSuggesttion.getListId(), null)),
                            AppUtils.describeCategories(this.appComponent.context, toSuggesttion.getFlags()),
                            -1);

                }

                // The via place is replaced only when a suggestion came back; the rest of the
                // extended parameters is copied into a new FjExtParam.
                if (null != viaSuggestion) {
                    CrwsPlaces.CrwsTimetableObjectInfo timetableObjectInfoVia = new CrwsPlaces.CrwsTimetableObjectInfo(
                            new CrwsPlaces.CrwsGlobalListItemInfo(
                                    viaSuggestion.getListId(),
                                    fjExtParam.via.getItem().getItem(),
                                    CrwsPlaces.CrwsObjectName.createCompoundName(
                                            viaSuggestion.getName(),
                                            viaSuggestion.getCountry().isEmpty() ? null : viaSuggestion.getCountry(),
                                            AppUtils.hasBit16(viaSuggestion.getFlags()) && !viaSuggestion.getDistrict().isEmpty() ? viaSuggestion.getDistrict() : null,
                                            String.valueOf(viaSuggestion.getListId())
                                    ),
                                    Double.NaN,
                                    Double.NaN
                            ),
                            fjExtParam.via.getLines(),
                            ImmutableList.copyOf(AppUtils.toTypeCodes(viaSuggestion.getTrTypeIdFlags())),
                            fjExtParam.via.getStCount(),
                            Double.NaN,
                            Double.NaN,
                            "",
                            "",
                            AppUtils.hasBit16(viaSuggestion.getFlags()),
                            AppUtils.describeLocation(viaSuggestion.getFlags(), this.appComponent.context, CrwsPlaces.CrwsTimetableObjectInfo.getImgId(true, viaSuggestion.getListId(), null)),
                            AppUtils.describeCategories(this.appComponent.context, viaSuggestion.getFlags()),
                            -1);

                    fjExtParam = new FjParamsDb.FjExtParam(timetableObjectInfoVia, fjExtParam.directJourneysOnly, fjExtParam.maxChanges, fjExtParam.flags, fjExtParam.minInterchangeTime, fjExtParam.vehicles, fjExtParam.agencies, fjExtParam.getAgenciesString(), fjExtParam.walkingBeginningEnd);
                }

                // combId, ttType, search time, arrival flag, stored results, scroll position and
                // guid carry over, so only the places change.
                fjParamToSet = new FjParamsDb.FjParam(description, code, timetableObjectInfoFrom, timetableObjectInfoTo, fjExtParam, fjParam.searchTime, fjParam.isArrival, fjParam.getConnectionResults(), fjParam.getScrollPosition(), fjParam.guid);

                // A watched journey gets a copy carrying the new search; other entries go to
                // favorites or history according to the flag in the extras.
                if (null == journeyToUpdate ) {
                    if (isFavorite) {
                        favoriteFjParams.add(fjParamToSet);
                    } else {
                        fjParamsToSave.add(fjParamToSet);
                    }
                } else {
                    migratedJourneys.add(journeyToUpdate.cloneWtFjParam(fjParamToSet));
                }
            } else {
                // A failed lookup keeps the entry as it was. It is still counted below, so the
                // phase can finish.
                taskRunner.removeTask("TASK_FJ_HISTORY_OFFLINE_MIGRATION", this);
                FjParamsDb.FjParam fjParam = extras.getParcelable("BUNDLE_FJ_PARAM");
                WatchedJourneysDb.WatchedJourney journeyToUpdate = extras.getParcelable("BUNDLE_WATCHED_JOURNEY");
                if (null != journeyToUpdate) {
                    migratedJourneys.add(journeyToUpdate);
                } else if (extras.getBoolean("BUNDLE_IS_FAV")) {
                    favoriteFjParams.add(fjParam);
                } else {
                    fjParamsToSave.add(fjParam);
                }
            }

            // The presence of BUNDLE_WATCHED_JOURNEY picks the counter: absent means the
            // journey-search phase, present means the watched-journey phase.
            if (null == extras.getParcelable("BUNDLE_WATCHED_JOURNEY")) {
                // The >= test ends the phase once the done count meets the total, for example on
                // the fifth of five.
                if (++doneFjCount >= totalFjCount) {
                    // Both journey-search lists are written only after every task of the phase has
                    // answered, and then departures begin.
                    this.appComponent.getSyncManager().setHistory((ArrayList) fjParamsToSave);
                    this.appComponent.getSyncManager().setFavorites((ArrayList) favoriteFjParams);

                    migrateFdParams();
                }
            } else {
                if (++doneJourneyCount >= totalJourneyCount) {
                    WatchedJourneysDb notifier = this.appComponent.getJourneyStore();
                    ArrayList<WatchedJourneysDb.WatchedJourney> list = migratedJourneys;

                    // Trims from the end down to the store's capacity, so 12 journeys with a
                    // capacity of 10 lose the last two to complete.
                    while (list.size() > notifier.capacity) {
                        list.remove(list.size() - 1);
                    }

                    // The items are replaced first, then a local refresh event goes out, then the
                    // store is saved.
                    notifier.items = ImmutableList.copyOf(list);
                    LocalEventReceiver.send(notifier.context, new Intent(RefreshReceiver.actionName));
                    notifier.saveJourneys();

                    // Signals the end of the last phase to receivers in this package.
                    Intent _intent = new Intent();
                    _intent.setAction("cz.aldetor.cpsk.intent.action.MIGRATE_SAVED_PARAMS");
                    _intent.addCategory(Intent.CATEGORY_DEFAULT);
                    _intent.setPackage(this.getPackageName());

                    sendBroadcast(_intent);
                }
            }
        } else if (taskId.equals("TASK_FD_HISTORY_OFFLINE_MIGRATION")) {
            // Departure tasks resolve only the from place.
            if (result.isValidResult()) {
                CppAcAlgClasses.CppAcGetSimilarFromToResult similarResult = (CppAcAlgClasses.CppAcGetSimilarFromToResult)result;

                CppAcAlgClasses.CppAcGetSimilarFromToParam param = similarResult.getParam();
                CppAcAlgClasses.CppAcSuggestion fromSuggesttion = similarResult.getFromSuggestion();

                FdParamsDb.FdParam fdParam = extras.getParcelable("BUNDLE_FD_PARAM");
                boolean isFavorite = extras.getBoolean("BUNDLE_IS_FAV");
                FdParamsDb.FdParam fdParamToSet;

                // Without a suggestion, the stored departure entry is kept as it was.
                if (null != fromSuggesttion) {
                    String description = fdParam.combId;

                    CrwsPlaces.CrwsTimetableObjectInfo timetableObjectInfoFrom = fdParam.from;
                    int code = fdParam.ttType;

                    // Rebuilt like the journey places, except that the district is kept whenever
                    // it is non-empty, with no check of flag bit 16.
                    timetableObjectInfoFrom = new CrwsPlaces.CrwsTimetableObjectInfo(
                            new CrwsPlaces.CrwsGlobalListItemInfo(
                                    fromSuggesttion.getListId(),
                                    timetableObjectInfoFrom.getItem().getItem(),
                                    CrwsPlaces.CrwsObjectName.createCompoundName(
                                            fromSuggesttion.getName(),
                                            fromSuggesttion.getCountry().isEmpty() ? null : fromSuggesttion.getCountry(),
                                            fromSuggesttion.getDistrict().isEmpty() ? null : fromSuggesttion.getDistrict(),
                                            String.valueOf(fromSuggesttion.getListId())
                                    ),
                                    Double.NaN,
                                    Double.NaN
                            ),
                            timetableObjectInfoFrom.getLines(),
                            ImmutableList.copyOf(AppUtils.toTypeCodes(fromSuggesttion.getTrTypeIdFlags())),
                            timetableObjectInfoFrom.getStCount(),
                            Double.NaN,
                            Double.NaN,
                            "",
                            "",
                            AppUtils.hasBit16(fromSuggesttion.getFlags()),
                            AppUtils.describeLocation(fromSuggesttion.getFlags(), this.appComponent.context, CrwsPlaces.CrwsTimetableObjectInfo.getImgId(true, fromSuggesttion.getListId(), null)),
                            AppUtils.describeCategories(this.appComponent.context, fromSuggesttion.getFlags()),
                            -1);

                    // Every field except the place carries over from the stored entry.
                    fdParamToSet = new FdParamsDb.FdParam(description, code, timetableObjectInfoFrom, fdParam.timeStamp, fdParam.stationKey, fdParam.line, fdParam.searchTime, fdParam.arrival, fdParam.result, fdParam.scrollPos, fdParam.guid);

                    if (isFavorite) {
                        favoriteFdParams.add(fdParamToSet);
                    } else {
                        fdParamsToSave.add(fdParamToSet);
                    }
                } else {
                    if (isFavorite) {
                        favoriteFdParams.add(fdParam);
                    } else {
                        fdParamsToSave.add(fdParam);
                    }
                }
            } else {
                // A failed lookup keeps the departure entry as it was.
                taskRunner.removeTask("TASK_FD_HISTORY_OFFLINE_MIGRATION", this);
                FdParamsDb.FdParam fdParam = extras.getParcelable("BUNDLE_FD_PARAM");
                if (extras.getBoolean("BUNDLE_IS_FAV")) {
                    favoriteFdParams.add(fdParam);
                } else {
                    fdParamsToSave.add(fdParam);
                }
            }

            // One count per departure task, whichever branch ran above.
            ++doneFdCount;
            if (doneFdCount >= totalFdCount) {
                // The departure lists are saved before the watched-journey phase starts.
                this.appComponent.getDbHelper().setHistory((ArrayList) fdParamsToSave);
                this.appComponent.getDbHelper().setFavorites((ArrayList) favoriteFdParams);

                migrateJourneys();
            }
        }
    }
}
