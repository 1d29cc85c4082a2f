/*
 * Keeps the stored list of watched journeys and turns each one into a status notification that
 * follows its current train, sounds at due alert times and reports delays. The constructor loads
 * the list through dataFile and fileCallbacks. save and clear run updateNotifications, which posts
 * or cancels notifications under ids counted from 2000, sets one exact alarm for the earliest next
 * refresh, and rebuilds items when something changed. That alarm reaches WatchedJourneysReceiver
 * without data, which calls refreshDelayedJourneys; the delay tasks it queues report back through
 * onTaskCompleted, and the list is saved once pendingRefreshCount drops back to zero.
 * WatchedJourney instances are immutable, so every state change builds a copy through a cloneWt
 * method and swaps it into the list.
 */
package cz.aldetor.cpsk.db;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.container.LocalEventReceiver;
import app.container.ParcelReader;
import app.log.DataStreamable;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.SplashActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.cpp.CppDataFileClasses;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.crws.CrwsRestrictions;
import cz.aldetor.cpsk.crws.CrwsTrains;
import cz.aldetor.cpsk.crws.TimedLabel;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersInfo;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.lib.utils.FileUtils;
import cz.aldetor.cpsk.lib.utils.LogUtils;
import cz.aldetor.cpsk.style.CustomHtml;

import app.concurrent.TaskDispatcher;
import app.favorites.RecentJourneysStore;
import app.favorites.RefreshReceiver;
import app.log.DeviceInfo;
import app.ui.AppUtils;
import app.ui.TimeFormats;
import display.DisplayMode;
import text.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import n7.UriUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.joda.time.DateTime;

public class WatchedJourneysDb extends RecentJourneysStore implements TaskCompletionListener {
    public static final String TAG = "WatchedJourneysDb";

    /**
     * Store file for the journey list. For an earlier file version, createClassVersionsMap returns
     * per-class versions; its WatchedJourney entries line up with the thresholds tested in
     * WatchedJourney's reading constructor.
     */
    public final FileUtils.VersionedFile dataFile = new FileUtils.VersionedFile(this, "WatchedJourneysDb.obj", 19, Integer.MIN_VALUE, 18) {
        @Override
        public ImmutableMap<String, Integer> createClassVersionsMap(int previousVersion) {
            // The nested ifs go from the newest change downward. Each deeper level runs only for
            // older files and overwrites keys set above it, so each class ends with the value of
            // the oldest level reached. Example: previousVersion 14 sets CrwsConnectionInfo to 3
            // and then 2, and EswsBasketOffersInfo to 2 and then 1. CrwsConnectionTrainInfo stays
            // 6 because the level for 13 and below is skipped.
            if (previousVersion <= 18) {
                Map<String, Integer> classVersions = new HashMap<>();
                classVersions.put(CrwsConnections.CrwsConnectionInfo.class.getName(), 3);
                if (previousVersion <= 17) {
                    classVersions.put(CrwsConnections.CrwsConnectionInfo.class.getName(), 2);
                    classVersions.put(FjParamsDb.FjExtParam.class.getName(), 2);
                    classVersions.put(CrwsConnections.ConnectionParmsInfo.class.getName(), 1);
                    classVersions.put(CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 6);
                    classVersions.put(CrwsConnections.CrwsDelayHistoryInfo.class.getName(), 1);
                    classVersions.put(CrwsRestrictions.CrwsRestriction.class.getName(), 3);
                    if (previousVersion <= 16) {
                        classVersions.put(FjParamsDb.FjParam.class.getName(), 5);
                        classVersions.put(CrwsPlaces.CrwsTimetableObjectInfo.class.getName(), 3);
                        if (previousVersion <= 15) {
                            classVersions.put(EswsBasket.EswsBasketOffersInfo.class.getName(), 2);
                            if (previousVersion <= 14) {
                                classVersions.put(EswsBasket.EswsBasketOffersInfo.class.getName(), 1);
                                if (previousVersion <= 13) {
                                    classVersions.put(CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 5);
                                    if (previousVersion <= 12) {
                                        classVersions.put(CrwsTrains.CrwsTrainInfo.class.getName(), 1);
                                        classVersions.put(CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 4);
                                        if (previousVersion <= 11) {
                                            classVersions.put(CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 3);
                                            if (previousVersion <= 10) {
                                                classVersions.put(CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 2);
                                                if (previousVersion <= 9) {
                                                    classVersions.put(CrwsRestrictions.CrwsRestriction.class.getName(), 2);
                                                    if (previousVersion <= 8) {
                                                        classVersions.put(CrwsRestrictions.CrwsRestriction.class.getName(), 1);
                                                        if (previousVersion <= 7) {
                                                            classVersions.put(CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 1);
                                                            classVersions.put(CrwsTrains.CrwsTrainDataInfo.class.getName(), 1);
                                                            if (previousVersion <= 6) {
                                                                classVersions.put(FjParamsDb.FjParam.class.getName(), 4);
                                                                classVersions.put(CrwsPlaces.CrwsTimetableObjectInfo.class.getName(), 1);
                                                                classVersions.put(FjParamsDb.FjExtParam.class.getName(), 1);
                                                                classVersions.put(CrwsConnections.CrwsSearchConnectionsParam.class.getName(), 1);
                                                                if (previousVersion <= 5) {
                                                                    // WatchedJourney gets 2 for versions up to 5 and 1
                                                                    // for versions up to 4. Its reading constructor
                                                                    // skips showNow at 2 or less, and skips the whole
                                                                    // later field block at 1 or less.
                                                                    classVersions.put(WatchedJourney.class.getName(), 2);
                                                                    if (previousVersion <= 4) {
                                                                        classVersions.put(CrwsConnections.CrwsConnectionInfo.class.getName(), 1);
                                                                        classVersions.put(WatchedJourney.class.getName(), 1);
                                                                        if (previousVersion <= 3) {
                                                                            classVersions.put(FjParamsDb.FjParam.class.getName(), 2);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Copied into an immutable map so the result cannot be changed after it is
                // returned.
                return ImmutableMap.copyOf(classVersions);
            }
            // Versions 19 and above need no overrides, so the map is empty.
            return ImmutableMap.of();
        }
    };

    /**
     * Stream layout of the file: an int taken from the app's version code, then the journey list.
     * readData must consume the same fields in the same order that writeData writes them.
     */
    public final DataStreamable fileCallbacks = new DataStreamable() {
        @Override
        public void init() {
            // The base state is an empty immutable list, not null.
            items = ImmutableList.of();
        }

        @Override
        public void readData(ApiDataIO.ApiDataInputStreamWrp reader) {
            // Read only to move past the version code that writeData puts first; the value is not
            // used.
            reader.readInt(); // stored appVersion
            // Each entry is built through CREATOR by WatchedJourney's reading constructor.
            items = reader.readImmutableList(WatchedJourney.CREATOR);
        }

        @Override
        public void writeData(ApiDataIO.ApiDataOutputStreamWrp writer) {
            // The version code goes first so the layout matches readData.
            writer.write(DeviceInfo.getVersionCode(WatchedJourneysDb.this.context));
            writer.write(items, 0);
        }
    };

    /**
     * Number of delay-refresh tasks still outstanding. refreshDelayedJourneys resets it and counts
     * it up, and onTaskCompleted counts it down. The list is saved when it returns to zero.
     */
    public int pendingRefreshCount;

    /**
     * A single builder is reused for every journey's notification. Titles, texts, style, lights,
     * sound, channel and both intents are therefore set again on every path in
     * updateNotifications. A value left unset would carry over from the previous journey.
     */
    public final NotificationCompat.Builder notificationBuilder;
    /**
     * Field initializers run after the superclass constructor, so the inherited context is already
     * set when this system service is fetched.
     */
    public final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    public final AlarmManager alarmManager;
    public final PendingIntent alarmIntent;
    public TaskDispatcher taskRunner;

    /**
     * Creates the notification builder, the alarm manager, the alarm PendingIntent and the task
     * runner first. The file is loaded last, so the list arrives only after all of these exist.
     */
    public WatchedJourneysDb(AppSession appServices) {
        super(appServices, 6);
        notificationBuilder = new NotificationCompat.Builder(context, context.getResources().getString(R.string.default_notification_channel_id))
                .setColorized(true)
                .setColor(context.getResources().getColor(R.color.primary_normal));
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Built without an auxDesc, so the receiver takes its refresh branch when the alarm fires.
        // With request code 0 and FLAG_UPDATE_CURRENT the same PendingIntent is reused, and
        // AlarmManager replaces an alarm set with an equal PendingIntent. Only one refresh alarm
        // is therefore pending at a time. Delete intents carry a data URI and do not match it.
        this.alarmIntent = PendingIntent.getBroadcast(context, 0,
                WatchedJourneysReceiver.createIntent(context, null), AppUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        this.taskRunner = appServices.getRunner();
        FileUtils.load(context, dataFile, fileCallbacks);
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Writes the list as it stands, without recomputing notifications. updateNotifications calls
     * this directly so it does not re-enter save.
     */
    public void saveJourneys() {
        FileUtils.save(context, dataFile, fileCallbacks);
    }

    /**
     * updateNotifications returns true only after it has already replaced items, broadcast a
     * refresh and written the file. save does those two steps itself only when nothing changed, so
     * each call ends with one broadcast and one write.
     */
    @Override
    public synchronized void save() {
        boolean changed = updateNotifications();
        if (!changed) {
            requestRefresh();
            saveJourneys();
        }
    }

    @Override
    public synchronized void clear() {
        super.clear();
        // Same rule as save, applied after the base call.
        boolean changed = updateNotifications();
        if (!changed) {
            requestRefresh();
            saveJourneys();
        }
    }

    /**
     * The base removal is always told not to save. Saving goes through save here, so notifications
     * are recomputed from the shortened list before it is written.
     */
    @Override
    public synchronized void removeByAuxDesc(String auxDesc, boolean saveNow) {
        super.removeByAuxDesc(auxDesc, false);
        if (saveNow) {
            save();
        }
    }

    /**
     * Local broadcast on RefreshReceiver's action so registered listeners can redraw.
     */
    public void requestRefresh() {
        LocalEventReceiver.send(context, new Intent(RefreshReceiver.actionName));
    }

    /**
     * Handles results of the tasks queued by refreshDelayedJourneys; other task types are ignored.
     * The auxDesc comes back in the extras bundle attached when the task was queued. The journey
     * is looked up again because the list may have changed while the task ran. If it is gone, the
     * result is dropped but the pending count is still lowered.
     */
    @Override
    public void onTaskCompleted(String type, TaskResult result, Bundle extras) {
        if (type.equals("TASK_REFRESH_DELAY")) {
            final String auxDesc = extras != null ? extras.getString("auxDesc") : "";
            if (appEnv.getJourneyStore() == null || appEnv.getJourneyStore().findByAuxDesc(auxDesc) == null) {
                // do nothing!
            } else if (result.isValidResult()) {
                // On success the first connection of the result replaces the journey's data.
                // cloneWtNewData also resets delayRecent to true and the failure count to 0.
                CrwsConnections.CrwsMapConnectionAuxDescResult mcadResult = (CrwsConnections.CrwsMapConnectionAuxDescResult) result;
                WatchedJourney newWatchedJourney = ((WatchedJourney) appEnv.getJourneyStore().findByAuxDesc(auxDesc))
                        .cloneWtNewData(mcadResult.getInfo().getConnections().get(0));
                // Removing and adding with saveNow false avoids a write per result; one save
                // follows when the last task finishes.
                appEnv.getJourneyStore().removeByAuxDesc(auxDesc, false);
                appEnv.getJourneyStore().addItem(newWatchedJourney, false);
            } else {
                // On failure the delay is marked stale and the failure count grows by one. Delays
                // stay in use while delayRecent is true or the count is below 3. After failures
                // one and two they are still shown; from the third on they are ignored until a
                // refresh succeeds.
                WatchedJourney newWatchedJourney = ((WatchedJourney) appEnv.getJourneyStore().findByAuxDesc(auxDesc))
                        .cloneWtdelayRecent(false, ((WatchedJourney) appEnv.getJourneyStore().findByAuxDesc(auxDesc)).getDelayRefreshFailedCount() + 1);
                appEnv.getJourneyStore().removeByAuxDesc(auxDesc, false);
                appEnv.getJourneyStore().addItem(newWatchedJourney, false);
            }
            // Pre-decrement, so the save runs once, when the last outstanding task reports. That
            // save also recomputes the notifications with the new delays.
            if (--pendingRefreshCount == 0) {
                save();
            }
        }
    }

    /**
     * Handles two kinds of broadcast, told apart by the intent data. The refresh alarm has no
     * data; a notification's delete intent carries the journey's auxDesc as its data.
     */
    @Keep
    public static class WatchedJourneysReceiver extends BroadcastReceiver {
        /**
         * An empty or null auxDesc leaves the data unset, and onReceive treats that as the alarm.
         */
        public static Intent createIntent(Context context, String auxDesc) {
            Intent intent = new Intent(context, WatchedJourneysReceiver.class);
            if (!TextUtils.isEmpty(auxDesc)) {
                intent.setData(UriUtils.stringToUri(auxDesc));
            }
            return intent;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.debug(WatchedJourneysDb.getTag(), "WatchedJourneysReceiver: onReceiver");
            // The session comes from the static BaseTaskHost instance, not from the received
            // context.
            AppSession appServices = BaseTaskHost.instance;
            String auxDesc = UriUtils.uriToString(intent.getData());
            if (!TextUtils.isEmpty(auxDesc)) {
                // Nothing happens if the journey was removed before the broadcast arrived.
                WatchedJourney watchedJourneyInfo = (WatchedJourney) appServices.getJourneyStore().findByAuxDesc(auxDesc);
                if (watchedJourneyInfo != null) {
                    // A dismissed notification marks its journey hidden. updateNotifications keeps
                    // hidden journeys without a notification until a notification time not yet
                    // acted on is reached, or until showNow is set.
                    WatchedJourney newwatchedJourneyInfo = watchedJourneyInfo.cloneWtIsHidden(true);
                    // Same notification-time list that updateNotifications builds, with delays
                    // used while delayRecent is true or fewer than 3 refreshes have failed.
                    List<TimedLabel> notifTimes = ((WatchedJourney) newwatchedJourneyInfo).getInfo().
                            getListOfNotifTimes(newwatchedJourneyInfo.getMinutesBeforeDepToAlert(), newwatchedJourneyInfo.getMinutesBeforeArrToAlert(),
                                    newwatchedJourneyInfo.isForAllDepartures(),
                                    newwatchedJourneyInfo.isDelayRecent() || newwatchedJourneyInfo.getDelayRefreshFailedCount() < 3);
                    // The last notification time is read without a size check, so the list must
                    // hold at least one entry. If delay tracking is on and that last time has
                    // passed, firstNotifInMinutes becomes -1, and refreshDelayedJourneys skips
                    // this journey from then on.
                    boolean delayDetached = newwatchedJourneyInfo.getFirstNotifInMinutes() != -1 && System.currentTimeMillis() > notifTimes.get(notifTimes.size() - 1).getTimestamp();
                    if (delayDetached) {
                        newwatchedJourneyInfo = newwatchedJourneyInfo.cloneWtFirstNotifInMinutes(-1);
                    }
                    // The journey is replaced by removing it and re-adding it under the same
                    // auxDesc, with saveNow true on both calls.
                    appServices.getJourneyStore().removeByAuxDesc(auxDesc, true);
                    appServices.getJourneyStore().addItem(newwatchedJourneyInfo, true);
                }
            } else {
                // Alarm path. refreshDelayedJourneys in this class ends in save, either at once or
                // after its last task. save recomputes the notifications and the next alarm.
                appServices.getJourneyStore().refreshDelayedJourneys();
            }
        }
    }

    /**
     * Base for local receivers bound to one shared ACTION: sendAction broadcasts it, and each
     * delivery is forwarded to onAlarm.
     */
    public static abstract class ScheduledActionReceiver extends LocalEventReceiver {
        /**
         * Built from the class name, so the action string belongs to this class alone.
         */
        public static final String ACTION = ScheduledActionReceiver.class.getName() + ".ACTION";

        public ScheduledActionReceiver() {
            super(ACTION);
        }

        public static void sendAction(Context context) {
            send(context, new Intent(ACTION));
        }

        @Override
        public void onIntent(Intent intent) {
            onAlarm();
        }

        // Runs the action at once if an alarm is set and running is allowed
        public boolean checkAndRun(Context context, boolean loaded) {
            // The value from register decides whether onAlarm runs now (only when loaded is also
            // true) and is also what the caller gets back.
            boolean isAlarmSet = register(context);
            if (isAlarmSet && loaded) {
                onAlarm();
            }
            return isAlarmSet;
        }

        public abstract void onAlarm();
    }

    // Picks the notification time that follows the current moment (minus a 45 s window)
    public final TimedLabel findCurrentNotifTime(List<TimedLabel> notifTimes) {
        // Expects notifTimes to be non-empty and in ascending order. The time is shifted back 45
        // s, so a notification time stays current for 45 s after it passes. Example with times
        // 10:00 and 10:30: at 10:00:30 the shifted 9:59:45 is before the first entry, so 10:00 is
        // returned. At 10:00:50 the shifted 10:00:05 falls between them, so 10:30 is returned. A
        // shifted time equal to either neighbour also returns the later entry.
        Long time = System.currentTimeMillis() - 45000L;
        if (time < notifTimes.get(0).getTimestamp()) {
            return notifTimes.get(0);
        }
        for (int i = 0; i < notifTimes.size(); ++i) {
            TimedLabel notifTime = notifTimes.get(i);
            if (i != 0) {
                if ((time < notifTime.getTimestamp() && time > notifTimes.get(i - 1).getTimestamp()) || time.equals(notifTime.getTimestamp())
                        || time.equals(notifTimes.get(i - 1).getTimestamp())) {
                    return notifTime;
                }
            }
        }
        // Past the last entry a sentinel at Long.MAX_VALUE is returned. In updateNotifications a
        // hidden journey therefore stays hidden, because the current time is always below it.
        return new TimedLabel("0-0", Long.MAX_VALUE);
    }

    /**
     * Unhides the matching journey and sets showNow, leaving the others unchanged. It then
     * broadcasts and writes without running updateNotifications. The notification appears on the
     * next pass, where showNow makes hideAll true and forces it to show.
     */
    public synchronized void showJourneyNow(String auxDesc) {
        ImmutableList.Builder<WatchedJourney> list = ImmutableList.builder();
        for (int i = 0; i < items.size(); ++i) {
            WatchedJourney journey = (WatchedJourney) items.get(i);
            if (journey.getAuxDesc().equals(auxDesc)) {
                journey = journey.cloneWtIsHidden(false).cloneWtShowNow(true);
            }
            list.add(journey);
        }
        items = list.build();
        LocalEventReceiver.send(context, new Intent(RefreshReceiver.actionName));
        saveJourneys();
    }

    /**
     * Requests fresh delay data for the watched journeys that are due for a refresh.
     */
    public synchronized void refreshDelayedJourneys() {
        // Only journeys whose firstNotifInMinutes is not -1 are refreshed, and only in minutes
        // that are a multiple of 5 after that first minute. Example: firstNotifInMinutes 1000 with
        // a current epoch minute (taken 1 s back) of 1010 gives 10 % 5 = 0, so a task is queued;
        // 1012 gives 2 and is skipped. A negative difference such as -5 also gives 0, because
        // Java's remainder keeps the sign. cloneWtMinutesBeforeDepToAlert uses the same one-second
        // shift.
        pendingRefreshCount = 0;
        for (int i = 0; i < items.size(); ++i) {
            WatchedJourney info = (WatchedJourney) items.get(i);
            if (info.getFirstNotifInMinutes() != -1) {
                if (((System.currentTimeMillis() - 1000) / 1000 / 60 - info.getFirstNotifInMinutes()) % 5L == 0) {
                    pendingRefreshCount++;
                    final CppDataFileClasses.CppDataFile cdf = appEnv.getCppManager().getDataFile();
                    // Timetable info is looked up only when a data file is loaded and the journey
                    // has its own combId; otherwise the flag passed to the task is false.
                    final CppDataFileClasses.CppTtInfo ttInfo = cdf == null || info.getFjParam().getCombId() == null ? null : cdf.getTtInfo(info.getFjParam().getCombId());
                    // The journey's own combId is used when present, otherwise the one from the
                    // settings.
                    final CrwsConnections.CrwsMapConnectionAuxDescParam mcadParam = new CrwsConnections.CrwsMapConnectionAuxDescParam(info.getFjParam().getCombId() != null ? info.getFjParam().getCombId() : appEnv.getSettings().getCombId(),
                            info.getAuxDesc(), true, ttInfo != null && (ttInfo.getFlags() & 0x100) != 0, -1);
                    Bundle params = new Bundle();
                    params.putString("auxDesc", info.getAuxDesc());
                    // Each task calls back onTaskCompleted on this object, with the bundle holding
                    // auxDesc.
                    taskRunner.enqueueTask("TASK_REFRESH_DELAY", mcadParam, params, true, this, null);
                }
            }
        }
        // With nothing queued the save happens now; otherwise the last task to finish triggers it.
        if (pendingRefreshCount == 0) {
            save();
        }
    }

    /**
     * One pass over all journeys. Expired ones are dropped, hidden ones are kept silent, and the
     * rest get a notification for their current train under id 2000 plus a running index. Along
     * the way the pass collects the earliest next refresh time for the alarm. The rebuilt list is
     * stored, broadcast and written only when some journey was flagged as changed. The return
     * value tells save whether that happened.
     */
    public synchronized boolean updateNotifications() {
        LogUtils.debug(TAG, "showNotifications");
        boolean changed = false;
        // Slot index for notification ids. It grows only when a notification is posted, so shown
        // journeys use consecutive ids from 2000.
        int i = 0;
        ImmutableList.Builder<WatchedJourney> recentJourneysBuilder = ImmutableList.builder();
        long earliestNextRefreshTime = Long.MAX_VALUE;
        for (int j = 0; j < items.size(); ++j) {
            WatchedJourney journey = (WatchedJourney) items.get(j);
            // A journey's delays count while delayRecent is true or fewer than 3 refreshes have
            // failed; the same test recurs throughout this method.
            List<TimedLabel> notifTimes = journey.getInfo().getListOfNotifTimes(journey.getMinutesBeforeDepToAlert(),
                    journey.getMinutesBeforeArrToAlert(), journey.isForAllDepartures(), journey.isDelayRecent() || journey.getDelayRefreshFailedCount() < 3);
            TimedLabel currNotifTime = findCurrentNotifTime(notifTimes);
            // Two hours after arrival, less 5 s, the journey is dropped: its slot is cancelled and
            // it is not added to the new list. getNextTimeToRefreshNotif sets an alarm for arrival
            // plus 120 minutes, which lands just after this cutoff.
            if (((WatchedJourney) journey).getInfo().getArrDateTime().plusMinutes(120).minusSeconds(5).isBeforeNow()) {
                notificationManager.cancel(i + 2000);
                changed = true;
            } else if (journey.isHidden()
                    && (System.currentTimeMillis() < currNotifTime.getTimestamp() || (journey.getLastClink() == currNotifTime.getTimestamp() && !journey.isShowNow()))) {
                // Hidden journeys stay hidden while the current notification time is still ahead,
                // or while that time is already recorded in lastClink and showNow is not set. They
                // still count toward the next alarm.
                earliestNextRefreshTime = Math.min(earliestNextRefreshTime, journey.getNextTimeToRefreshNotif(currNotifTime.getTimestamp(), journey.isShowNow()));
                recentJourneysBuilder.add(journey);
            } else {
                earliestNextRefreshTime = Math.min(earliestNextRefreshTime, journey.getNextTimeToRefreshNotif(currNotifTime.getTimestamp(), journey.isShowNow()));
                ImmutableList<CrwsConnections.CrwsConnectionTrainInfo> trains = journey.getInfo().getTrains();
                // With no current train the journey is kept unchanged, and no slot is used or
                // cancelled.
                CrwsConnections.CrwsConnectionTrainInfo ctrainInfo = journey.getInfo().getCurrentTrain(journey.isDelayRecent() || journey.getDelayRefreshFailedCount() < 3);
                if (ctrainInfo != null) {
                    boolean firstTrain = trains.get(0).equals(ctrainInfo);
                    boolean lastTrain = trains.get(trains.size() - 1).equals(ctrainInfo);
                    // hideAll is true when the departure lead is negative or showNow is set. It
                    // forces the notification to show, and further down it lets showNow be
                    // cleared.
                    boolean hideAll = journey.getMinutesBeforeDepToAlert() < 0 || journey.isShowNow();
                    // True once the alert window for the current train has opened. Example: a
                    // departure at 10:30 with a 15-minute lead makes it true from 10:14:55.
                    boolean autoDelete = (ctrainInfo.getDateTime1()).minusMinutes(journey.getMinutesBeforeDepToAlert()).minusSeconds(5).isBeforeNow();
                    // When showNotif is false the slot at i is cancelled and i does not move, so
                    // the next journey reuses that id.
                    boolean showNotif = hideAll || autoDelete || ctrainInfo.getDateTime1() != journey.getInfo().getDepDateTime();
                    if (showNotif) {
                        String contentTitle;
                        String contentText;
                        // The departure time plus any usable positive delay decides whether the
                        // train has left. Example: a 10:00 departure with a 4-minute delay shows
                        // the departure title until 10:04. After that it shows the arrival title
                        // on the last train and the transfer title otherwise.
                        if ((ctrainInfo.getDateTime1()).plusMinutes(ctrainInfo.getDelay() > 0 && (journey.isDelayRecent() || journey.getDelayRefreshFailedCount() < 3) ?
                                ctrainInfo.getDelay() : 0).isBeforeNow()) {
                            if (lastTrain) {
                                contentTitle = context.getString(R.string.arrival) + " " + TimeFormats.formatTime(ctrainInfo.getDateTime2(), true, false);
                            } else {
                                contentTitle = context.getString(R.string.transfer) + " " + TimeFormats.formatTime(ctrainInfo.getDateTime2(), true, false);
                            }
                            // A usable delay of 0 adds the no-delay text and a positive one adds
                            // "(+N min)"; a negative delay adds nothing.
                            if (ctrainInfo.getDelay() >= 0 && (journey.isDelayRecent() || journey.getDelayRefreshFailedCount() < 3)) {
                                if (ctrainInfo.getDelay() == 0) {
                                    contentTitle += " (" + context.getString(R.string.add_watched_journey_no_delay) + ")";
                                } else {
                                    contentTitle += " (+" + ctrainInfo.getDelay() + " min)";
                                }
                            }
                        } else {
                            contentTitle = context.getString(R.string.departure) + " " + TimeFormats.formatTime(ctrainInfo.getDateTime1(), false, false);
                            if (ctrainInfo.getDelay() >= 0 && (journey.isDelayRecent() || journey.getDelayRefreshFailedCount() < 3)) {
                                if (ctrainInfo.getDelay() == 0) {
                                    contentTitle += " (" + context.getString(R.string.add_watched_journey_no_delay) + ")";
                                } else {
                                    contentTitle += " (+" + ctrainInfo.getDelay() + " min)";
                                }
                            }
                        }
                        // Short text: departure time and station, an arrow, then arrival time and
                        // station of the current train.
                        contentText = TimeFormats.formatTime(ctrainInfo.getDateTime1(), false, false) + " " + ctrainInfo.getDepStop().getStation().getName() +
                                " \u21E8 " + TimeFormats.formatTime(ctrainInfo.getDateTime2(), true, false) + " " + ctrainInfo.getArrStop().getStation().getName();
                        // The expanded text lists the current train and those after it, with a
                        // leading "..." when earlier trains are left out.
                        StringBuilder contentTextBig = new StringBuilder("");
                        if (!firstTrain) {
                            contentTextBig.append("...");
                        }
                        // smallLines is true when at most 2 trains remain from the current one,
                        // and mediumLines when at most 3. Together they decide whether trains are
                        // separated by a blank line. Example: 5 trains with the current one at
                        // index 3 leaves 2, so smallLines is true.
                        boolean smallLines = trains.size() - trains.indexOf(ctrainInfo) <= 2;
                        boolean mediumLines = smallLines || trains.size() - trains.indexOf(ctrainInfo) <= 3;
                        for (int k = trains.indexOf(ctrainInfo); k < trains.size(); ++k) {
                            CrwsConnections.CrwsConnectionTrainInfo ctrain = trains.get(k);
                            if (contentTextBig.length() > 0) {
                                contentTextBig.append("\n");
                                // Parsed as (firstTrain && mediumLines) || smallLines.
                                if (firstTrain && mediumLines || smallLines) {
                                    contentTextBig.append("\n");
                                }
                            }
                            contentTextBig.append(CustomHtml.bold(String.valueOf(CustomHtml.appendColoredFixedCodes(context, ctrain.getTrip().getShortName(), ImmutableList.of(), DisplayMode.NONE))));
                            if (ctrain.getDelay() >= 0 && (journey.isDelayRecent() || journey.getDelayRefreshFailedCount() < 3)) {
                                if (ctrain.getDelay() == 0) {
                                    contentTextBig.append(" (");
                                    contentTextBig.append(context.getString(R.string.add_watched_journey_no_delay));
                                    contentTextBig.append(")");
                                } else {
                                    contentTextBig.append(" (+").append(ctrain.getDelay()).append(" min)");
                                }
                            }
                            contentTextBig.append("\n");
                            // The non-short-circuit | gives the same result as || here. The flag
                            // is set when either time of the train is not today.
                            boolean onlyTime = !TimeFormats.isToday(ctrain.getDateTime1().toDate()) | !TimeFormats.isToday(ctrain.getDateTime2().toDate());
                            contentTextBig.append(TimeFormats.formatTime(ctrain.getDateTime1(), false, onlyTime)).append(" ").append(ctrain.getDepStop().getStation().getName())
                                    .append("\n").append(TimeFormats.formatTime(ctrain.getDateTime2(), true, onlyTime)).append(" ").append(ctrain.getArrStop().getStation().getName());
                            // With more than 3 trains remaining, and not starting from the first
                            // train, the text is cut once it passes 8 lines. Example: the leading
                            // "..." plus 3 lines per train gives 4 lines after the first train, 7
                            // after the second and 10 after the third. Three trains are therefore
                            // shown, followed by "...". When starting from the first train,
                            // nothing is cut.
                            if (!mediumLines) {
                                String[] parts = contentTextBig.toString().split("\r\n|\r|\n");
                                if (parts.length > 8 && !firstTrain) {
                                    contentTextBig.append("\n");
                                    contentTextBig.append("...");
                                    break;
                                }
                            }
                        }
                        // The when value is the departure until one minute after it, then the
                        // arrival. setShowWhen(false) keeps it from being displayed.
                        notificationBuilder.setContentTitle(CustomHtml.fromHtml(context, contentTitle))
                                .setContentText(contentText)
                                .setWhen((ctrainInfo.getDateTime1()).plusMinutes(1).getMillis() > System.currentTimeMillis() ?
                                        ctrainInfo.getDateTime1().getMillis() : ctrainInfo.getDateTime2().getMillis())
                                .setShowWhen(false)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(CustomHtml.fromHtml(context, contentTextBig.toString())));
                        // Already-alerted branch. A redraw that records no new label goes to the
                        // silent channel with no sound or lights. Recording a due, unrecorded
                        // label makes the notification sound again.
                        if (journey.getAlertedAlready() || journey.getListOfNotifs().contains(currNotifTime.getLabel())) {
                            LogUtils.debug(TAG, "showNotifications: " + contentText + ", alertedAlready: true");
                            // More than 45 s after the last acted-on notification time, wasUsed is
                            // cleared so that a later due time can sound.
                            if (System.currentTimeMillis() - 45000L > journey.getLastClink()) {
                                journey = journey.cloneWtwasUsed(false);
                                changed = true;
                            }
                            // Once a hideAll redraw is past the last acted-on time, showNow is
                            // cleared too, so the explicit show request does not stay set.
                            if (hideAll && System.currentTimeMillis() > journey.getLastClink()) {
                                journey = journey.cloneWtwasUsed(false).cloneWtShowNow(false);
                                changed = true;
                            }
                            // The loop below runs when the current time is still ahead, wasUsed is
                            // set, or the current label is already recorded. Otherwise the else
                            // records the current label directly.
                            if (System.currentTimeMillis() < currNotifTime.getTimestamp() || journey.isWasUsed()
                                    || journey.getListOfNotifs().contains(currNotifTime.getLabel())) {
                                boolean notific = false;
                                for (TimedLabel notifTime : notifTimes) {
                                    // Every due time whose label is missing is recorded, with
                                    // lastClink set to the current time's stamp. While wasUsed is
                                    // true nothing is recorded.
                                    if (System.currentTimeMillis() >= notifTime.getTimestamp() && !journey.isWasUsed()
                                            && !journey.getListOfNotifs().contains(notifTime.getLabel())) {
                                        List<String> listOfNotifs = new ArrayList<>();
                                        Iterator iterator = journey.getListOfNotifs().iterator();
                                        while (iterator.hasNext()) {
                                            listOfNotifs.add((String) iterator.next());
                                        }
                                        listOfNotifs.add(notifTime.getLabel());
                                        journey = journey.cloneWtLastClink(currNotifTime.getTimestamp(), ImmutableList.copyOf(listOfNotifs));
                                        notific = true;
                                        changed = true;
                                    }
                                }
                                if (notific) {
                                    notificationBuilder.setLights(context.getResources().getColor(R.color.primary_normal), 1000, 6000);
                                    notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                                    notificationBuilder.setChannelId(context.getString(R.string.default_notification_channel_id));
                                } else {
                                    notificationBuilder.setLights(0, 0, 0);
                                    notificationBuilder.setSound(null);
                                    notificationBuilder.setChannelId(context.getString(R.string.silence_notification_channel_id));
                                }
                            } else {
                                // Reached when the current time has passed, is unrecorded and
                                // wasUsed is false. wasUsed is set unless lastClink already equals
                                // the current stamp, then the label is appended and the
                                // notification sounds.
                                WatchedJourney journey_;
                                if (currNotifTime.getTimestamp() == journey.getLastClink()) {
                                    journey_ = journey.cloneWtwasUsed(false);
                                } else {
                                    journey_ = journey.cloneWtwasUsed(true);
                                }
                                List<String> listOfNotifs = new ArrayList<>();
                                Iterator iterator = journey_.getListOfNotifs().iterator();
                                while (iterator.hasNext()) {
                                    listOfNotifs.add((String) iterator.next());
                                }
                                listOfNotifs.add(currNotifTime.getLabel());
                                journey = journey_.cloneWtLastClink(currNotifTime.getTimestamp(), ImmutableList.copyOf(listOfNotifs));
                                notificationBuilder.setLights(context.getResources().getColor(R.color.primary_normal), 1000, 6000);
                                notificationBuilder.setChannelId(context.getString(R.string.default_notification_channel_id));
                                notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                                changed = true;
                            }
                        } else {
                            // First alert: alertedAlready becomes true and every due, unrecorded
                            // label is appended, with lastClink moved to that label's stamp. The
                            // notification sounds in every case on this branch.
                            LogUtils.debug(TAG, "showNotifications: " + contentText + ", alertedAlready: false => alerts now!");
                            WatchedJourney journey_ = journey.cloneWtAlertedAlready(true);
                            if (currNotifTime.getTimestamp() == journey_.getLastClink()) {
                                journey = journey_.cloneWtwasUsed(false);
                            } else {
                                journey = journey_.cloneWtwasUsed(true);
                            }
                            List<String> listOfNotifs = new ArrayList<>();
                            Iterator iterator = journey.getListOfNotifs().iterator();
                            while (iterator.hasNext()) {
                                listOfNotifs.add((String) iterator.next());
                            }
                            // notific only decides further down whether lastClink still needs
                            // setting; the sound is set either way.
                            boolean notific = false;
                            for (TimedLabel notifTime : notifTimes) {
                                if (System.currentTimeMillis() >= notifTime.getTimestamp() && !journey.getListOfNotifs().contains(notifTime.getLabel())) {
                                    listOfNotifs.add(notifTime.getLabel());
                                    journey = journey.cloneWtLastClink(notifTime.getTimestamp(), ImmutableList.copyOf(listOfNotifs));
                                    notific = true;
                                }
                            }
                            // The label "0-1b" is also recorded whenever delays are not recent, or
                            // when the current time is "0-1a" and shares its stamp; lastClink is
                            // then set to the current stamp.
                            for (TimedLabel notifTime : notifTimes) {
                                if (notifTime.getLabel().equals("0-1b") && ((currNotifTime.getLabel().equals("0-1a") &&
                                        (currNotifTime.getTimestamp().equals(notifTime.getTimestamp()) ||
                                                !journey.isDelayRecent())) ||
                                        !journey.isDelayRecent())) {
                                    listOfNotifs.add(notifTime.getLabel());
                                    journey = journey.cloneWtLastClink(currNotifTime.getTimestamp(), ImmutableList.copyOf(listOfNotifs));
                                    notific = true;
                                }
                            }
                            // With nothing recorded, lastClink still moves to the current stamp,
                            // so the hidden check and later passes see this time as handled.
                            if (!notific) {
                                journey = journey.cloneWtLastClink(currNotifTime.getTimestamp(), ImmutableList.copyOf(listOfNotifs));
                            }
                            notificationBuilder.setLights(context.getResources().getColor(R.color.primary_normal), 1000, 6000);
                            notificationBuilder.setChannelId(context.getString(R.string.default_notification_channel_id));
                            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                            changed = true;
                        }
                        // A shown notification always clears the hidden flag.
                        if (journey.isHidden()) {
                            journey = journey.cloneWtIsHidden(false);
                            changed = true;
                        }
                        // Delay tracking counts as detached from 10 minutes after the last train's
                        // departure. Example: a last train leaving at 14:00 is detached from 14:10
                        // on.
                        boolean delayDetached = false;
                        if (journey.getFirstNotifInMinutes() != -1 &&
                                System.currentTimeMillis() > ((WatchedJourney) journey).getInfo().getTrains().
                                        get(((WatchedJourney) journey).getInfo().getTrains().size() - 1).getDateTime1().plusMinutes(10).getMillis()) {
                            delayDetached = true;
                        }
                        // Once detached, tracking continues only if some train carries a delay
                        // other than -1. With none, or after the planned arrival,
                        // firstNotifInMinutes becomes -1 and refreshDelayedJourneys stops queuing
                        // tasks for the journey.
                        boolean knownDelay = !delayDetached;
                        if (!knownDelay) {
                            for (CrwsConnections.CrwsConnectionTrainInfo train : trains) {
                                if (train.getDelay() != -1) {
                                    knownDelay = true;
                                }
                            }
                        }
                        if (!knownDelay || (journey.getFirstNotifInMinutes() != -1 && System.currentTimeMillis() > journey.getInfo().getArrDateTime().getMillis())) {
                            journey = journey.cloneWtFirstNotifInMinutes(-1);
                            changed = true;
                        }
                        // Tapping opens a stack with SplashActivity on top of MainActivity; both
                        // intents are built from the journey's auxDesc.
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                        stackBuilder.addNextIntent(MainActivity.notificationIntent(context, app.util3.AppUtils.buildJourneyUri(journey.getAuxDesc()).toString()));
                        stackBuilder.addNextIntent(SplashActivity.createNotificationIntent(context, journey.getAuxDesc(), journey.getFjParam()));
                        notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(0, AppUtils.withImmutableFlag(PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT)));

                        // The delete intent carries the auxDesc so that a swipe reaches the
                        // receiver's hide branch. Request code 0 is shared, but the data URI keeps
                        // journeys with different auxDescs from replacing each other's intent.
                        notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, 0,
                                WatchedJourneysReceiver.createIntent(context, journey.getAuxDesc()),
                                AppUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)));
                        Notification notification = notificationBuilder.build();
                        // Records the current notification time's stamp as the last one shown.
                        // notify then posts under this slot's id, and the index moves on.
                        journey = journey.cloneWtLastNotifTime(currNotifTime.getTimestamp());
                        notificationManager.notify(i + 2000, notification);
                        ++i;
                    } else {
                        notificationManager.cancel(i + 2000);
                    }
                }
                // The possibly updated copy goes into the new list; expired journeys never reach
                // this line.
                recentJourneysBuilder.add(journey);
            }
        }
        // Ids from i up to 2005 are cancelled, clearing notifications left over from journeys that
        // are no longer shown.
        while (i < 6) {
            notificationManager.cancel(i + 2000);
            ++i;
        }


        // Set new alarm time
        if (earliestNextRefreshTime < Long.MAX_VALUE && earliestNextRefreshTime > 0) {
            // An alarm is set only when some journey gave a finite positive time; Long.MAX_VALUE
            // from getNextTimeToRefreshNotif means there is nothing to schedule. The time is kept
            // at least 200 ms ahead, so a time already in the past fires almost at once.
            long earliestLong = Math.max(System.currentTimeMillis() + 200, earliestNextRefreshTime);
            LogUtils.debug(TAG, "seting up alarm at time: " + earliestLong);
            // From API 31 on, exact alarms need the app to be allowed to schedule them. When
            // canScheduleExactAlarms is false, no alarm is set in this pass.
            if (Build.VERSION.SDK_INT < 31) {
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        earliestLong,
                        alarmIntent
                );
            } else {
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            earliestLong,
                            alarmIntent
                    );
                }
            }
        }

        // Without a change the rebuilt list is discarded and items stays as it was; save then
        // broadcasts and writes by itself.
        if (changed) {
            items = recentJourneysBuilder.build();
            LocalEventReceiver.send(context, new Intent(RefreshReceiver.actionName));
            saveJourneys();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Immutable snapshot of one watched journey: the connection data, the alert settings and the
     * notification state that updateNotifications tracks. Each cloneWt method copies every field
     * and replaces only the named ones, so the store swaps whole objects instead of editing them.
     */
    @Keep
    public static class WatchedJourney extends ApiBase.ApiParcelable implements JourneysDbItem {
        public static final int LEGACY_VERSION_1 = 1;
        public static final int LEGACY_VERSION_2 = 2;
        public static final int LEGACY_VERSION_3 = 3;

        private final CrwsConnections.CrwsConnectionInfo info;
        private final String auxDesc;
        private final FjParamsDb.FjParam fjParam;
        private final boolean isArr;
        private final DateTime normalIntervalStart;
        private final int minutesBeforeDepToAlert;
        private final long timeStamp;
        /**
         * Becomes true on the first alert in updateNotifications and decides which alert branch
         * runs from then on.
         */
        private final boolean alertedAlready;
        private final int minutesBeforeArrToAlert;
        private final boolean forAllDepartures;
        private final boolean isHidden;
        private final int firstNotifInMinutes; // in which minute notif alarm first
        private final long lastNotifTime; // time of the last shown notification
        private final boolean delayRecent; // false after a failed delay refresh
        /**
         * Counts failed refreshes since the last success; cloneWtNewData resets it to 0.
         */
        private final int delayRefreshFailedCount;
        /**
         * Stamp of the notification time last acted on. It is compared with the current time's
         * stamp to tell whether that time was already handled.
         */
        private final long lastClink;
        /**
         * Set when an alert is given for a time other than lastClink, and cleared 45 s after
         * lastClink. While it is set, the already-alerted branch records nothing new.
         */
        private final boolean wasUsed;
        /**
         * Labels of notification times already alerted, stored as strings.
         */
        private final ImmutableList listOfNotifs;
        private final boolean showNow;

        /**
         * Public constructor for a new watch. timeStamp is the creation time and alertedAlready
         * starts false; the value passed as easterLess is stored as normalIntervalStart.
         */
        public WatchedJourney(CrwsConnections.CrwsConnectionInfo info, String auxDesc, FjParamsDb.FjParam fjParam, boolean isArr, DateTime easterLess, int minutesBeforeDepToAlert,
                              int minutesBeforeArrToAlert, boolean forAllDepartures, boolean isHidden, int firstNotifInMinutes, long lastNotifTime,
                              boolean delayRecent, int delayRefreshFailedCount, long lastClink, boolean wasUsed, ImmutableList listOfNotifs, boolean showNow) {
            this(info, auxDesc, fjParam, isArr, easterLess, minutesBeforeDepToAlert, System.currentTimeMillis(), false, minutesBeforeArrToAlert,
                    forAllDepartures, isHidden, firstNotifInMinutes, lastNotifTime, delayRecent, delayRefreshFailedCount, lastClink, wasUsed, listOfNotifs, showNow);
        }

        private WatchedJourney(CrwsConnections.CrwsConnectionInfo info, String auxDesc, FjParamsDb.FjParam fjParam, boolean isArr, DateTime normalIntervalStart, int minutesBeforeDepToAlert,
                               long timeStamp, boolean alertedAlready, int minutesBeforeArrToAlert, boolean forAllDepartures, boolean isHidden, int firstNotifInMinutes,
                               long lastNotifTime, boolean delayRecent, int delayRefreshFailedCount, long lastClink, boolean wasUsed, ImmutableList listOfNotifs, boolean showNow) {
            this.info = info;
            this.auxDesc = auxDesc;
            this.fjParam = fjParam;
            this.isArr = isArr;
            this.normalIntervalStart = normalIntervalStart;
            this.minutesBeforeDepToAlert = minutesBeforeDepToAlert;
            this.timeStamp = timeStamp;
            this.alertedAlready = alertedAlready;
            this.minutesBeforeArrToAlert = minutesBeforeArrToAlert;
            this.forAllDepartures = forAllDepartures;
            this.isHidden = isHidden;
            this.firstNotifInMinutes = firstNotifInMinutes;
            this.lastNotifTime = lastNotifTime;
            this.delayRecent = delayRecent;
            this.delayRefreshFailedCount = delayRefreshFailedCount;
            this.lastClink = lastClink;
            this.wasUsed = wasUsed;
            this.listOfNotifs = listOfNotifs;
            this.showNow = showNow;
        }

        public WatchedJourney cloneWtIsHidden(boolean isHidden) {
            return new WatchedJourney(info, auxDesc, fjParam, isArr, normalIntervalStart, minutesBeforeDepToAlert,
                    timeStamp, alertedAlready, minutesBeforeArrToAlert, forAllDepartures, isHidden, firstNotifInMinutes,
                    lastNotifTime, delayRecent, delayRefreshFailedCount, lastClink, wasUsed, listOfNotifs, showNow);
        }

        /**
         * New connection data also resets delayRecent to true and the failure count to 0.
         */
        public WatchedJourney cloneWtNewData(CrwsConnections.CrwsConnectionInfo newInfo) {
            return new WatchedJourney(newInfo, auxDesc, fjParam, isArr, normalIntervalStart, minutesBeforeDepToAlert,
                    timeStamp, alertedAlready, minutesBeforeArrToAlert, forAllDepartures, isHidden, firstNotifInMinutes,
                    lastNotifTime, true, 0, lastClink, wasUsed, listOfNotifs, showNow);
        }

        public WatchedJourney cloneWtFirstNotifInMinutes(int newFirstNotifInMinutes) {
            return new WatchedJourney(info, auxDesc, fjParam, isArr, normalIntervalStart, minutesBeforeDepToAlert,
                    timeStamp, alertedAlready, minutesBeforeArrToAlert, forAllDepartures, isHidden, newFirstNotifInMinutes,
                    lastNotifTime, delayRecent, delayRefreshFailedCount, lastClink, wasUsed, listOfNotifs, showNow);
        }

        public WatchedJourney cloneWtFjParam(FjParamsDb.FjParam newFjParam) {
            return new WatchedJourney(info, auxDesc, newFjParam, isArr, normalIntervalStart, minutesBeforeDepToAlert,
                    timeStamp, alertedAlready, minutesBeforeArrToAlert, forAllDepartures, isHidden, firstNotifInMinutes,
                    lastNotifTime, delayRecent, delayRefreshFailedCount, lastClink, wasUsed, listOfNotifs, showNow);
        }

        public WatchedJourney cloneWtAlertedAlready(boolean alertedAlready) {
            return new WatchedJourney(info, auxDesc, fjParam, isArr, normalIntervalStart, minutesBeforeDepToAlert,
                    timeStamp, alertedAlready, minutesBeforeArrToAlert, forAllDepartures, isHidden, firstNotifInMinutes,
                    lastNotifTime, delayRecent, delayRefreshFailedCount, lastClink, wasUsed, listOfNotifs, showNow);
        }

        public WatchedJourney cloneWtShowNow(boolean showNow) {
            return new WatchedJourney(info, auxDesc, fjParam, isArr, normalIntervalStart, minutesBeforeDepToAlert,
                    timeStamp, alertedAlready, minutesBeforeArrToAlert, forAllDepartures, isHidden, firstNotifInMinutes,
                    lastNotifTime, delayRecent, delayRefreshFailedCount, lastClink, wasUsed, listOfNotifs, showNow);
        }

        public WatchedJourney cloneWtLastNotifTime(long lastNotifTime) {
            return new WatchedJourney(info, auxDesc, fjParam, isArr, normalIntervalStart, minutesBeforeDepToAlert,
                    timeStamp, alertedAlready, minutesBeforeArrToAlert, forAllDepartures, isHidden, firstNotifInMinutes,
                    lastNotifTime, delayRecent, delayRefreshFailedCount, lastClink, wasUsed, listOfNotifs, showNow);
        }

        /**
         * Used after a failed refresh, with delayRecent false and the count raised by one.
         */
        public WatchedJourney cloneWtdelayRecent(boolean delayRecent, int delayRefreshFailedCount) {
            return new WatchedJourney(info, auxDesc, fjParam, isArr, normalIntervalStart, minutesBeforeDepToAlert,
                    timeStamp, alertedAlready, minutesBeforeArrToAlert, forAllDepartures, isHidden, firstNotifInMinutes,
                    lastNotifTime, delayRecent, delayRefreshFailedCount, lastClink, wasUsed, listOfNotifs, showNow);
        }

        /**
         * lastClink and the label list change together, because every alert step records both.
         */
        public WatchedJourney cloneWtLastClink(long lastClink, ImmutableList listOfNotifs) {
            return new WatchedJourney(info, auxDesc, fjParam, isArr, normalIntervalStart, minutesBeforeDepToAlert,
                    timeStamp, alertedAlready, minutesBeforeArrToAlert, forAllDepartures, isHidden, firstNotifInMinutes,
                    lastNotifTime, delayRecent, delayRefreshFailedCount, lastClink, wasUsed, listOfNotifs, showNow);
        }

        /**
         * Besides the alert settings, firstNotifInMinutes is recomputed as whole minutes since the
         * epoch. It uses the first train's departure minus the new lead, taken 1 s earlier.
         * Example: a 10:30:00 departure with a 15-minute lead gives 10:14:59, so the minute of
         * 10:14. An epoch minute count fits in an int.
         */
        public WatchedJourney cloneWtMinutesBeforeDepToAlert(int minutesBeforeDepToAlert, int minutesBeforeArrToAlert, boolean forAllDepartures, boolean showNow) {
            return new WatchedJourney(info, auxDesc, fjParam, isArr, normalIntervalStart, minutesBeforeDepToAlert,
                    timeStamp, alertedAlready, minutesBeforeArrToAlert, forAllDepartures, isHidden,
                    (int) (((this.info.getTrains().get(0).getDateTime1()).minusMinutes(minutesBeforeDepToAlert).getMillis() - 1000) / 1000 / 60), lastNotifTime, delayRecent,
                    delayRefreshFailedCount, lastClink, wasUsed, listOfNotifs, showNow);
        }

        public WatchedJourney cloneWtwasUsed(boolean wasUsed) {
            return new WatchedJourney(info, auxDesc, fjParam, isArr, normalIntervalStart, minutesBeforeDepToAlert,
                    timeStamp, alertedAlready, minutesBeforeArrToAlert, forAllDepartures, isHidden, firstNotifInMinutes,
                    lastNotifTime, delayRecent, delayRefreshFailedCount, lastClink, wasUsed, listOfNotifs, showNow);
        }

        public boolean getAlertedAlready() {
            return alertedAlready;
        }

        @Override
        public String getAuxDesc() {
            return auxDesc;
        }

        @Override
        public String getCombId() {
            return fjParam.getCombId();
        }

        public int getDelayRefreshFailedCount() {
            return delayRefreshFailedCount;
        }

        public int getFirstNotifInMinutes() {
            return firstNotifInMinutes;
        }

        @Override
        public DateTime getFirstTrainDeparture() {
            // An empty train list falls back to the current time.
            return info.getTrains().size() > 0 ? info.getTrains().get(0).getDateTime1() : new DateTime();
        }

        public FjParamsDb.FjParam getFjParam() {
            return fjParam;
        }

        public CrwsConnections.CrwsConnectionInfo getInfo() {
            return info;
        }

        public boolean getIsArr() {
            return isArr;
        }

        public long getLastClink() {
            return lastClink;
        }

        public long getLastNotifTime() {
            return lastNotifTime;
        }

        public ImmutableList getListOfNotifs() {
            return listOfNotifs;
        }

        public int getMinutesBeforeArrToAlert() {
            return minutesBeforeArrToAlert;
        }

        public int getMinutesBeforeDepToAlert() {
            return minutesBeforeDepToAlert;
        }

        /**
         * Returns when this journey's notification next needs recomputing. The alert window start
         * is returned when it lies ahead, the lead is not negative and showNow is false.
         */
        public long getNextTimeToRefreshNotif(Long time, boolean showNow) {
            if (minutesBeforeDepToAlert >= 0 && !showNow) {
                DateTime dateToStart = info.getDepDateTime().minusMinutes(minutesBeforeDepToAlert);
                if (dateToStart.isAfterNow()) {
                    return dateToStart.getMillis();
                }
            }
            // Once arrival, plus the last train's usable positive delay, plus one minute has
            // passed, the next time is arrival plus 120 minutes. If that has also passed,
            // Long.MAX_VALUE is returned, which the alarm setup ignores.
            if (info.getArrDateTime().plusMinutes(info.getTrains().get(info.getTrains().size() - 1).getDelay() > 0 && delayRecent ?
                    info.getTrains().get(info.getTrains().size() - 1).getDelay() : 0).plusMinutes(1).isBeforeNow()) {
                DateTime arrivalDeleteTime = info.getArrDateTime().plusMinutes(120);
                if (arrivalDeleteTime.isBeforeNow()) {
                    return Long.MAX_VALUE;
                }
                return arrivalDeleteTime.getMillis();
            }
            // Six hours before the departure (or before the arrival once departure has passed) is
            // returned while that is still ahead. Example: a departure 8 hours away gives a time 2
            // hours from now.
            DateTime planedTime = (info.getDepDateTime().isAfterNow() ?
                    info.getDepDateTime() : info.getArrDateTime()).minusMinutes(360);
            if (planedTime.isAfterNow()) {
                return planedTime.getMillis();
            } else {
                // Inside that six-hour window the next full minute is returned, so the
                // notification is recomputed every minute.
                DateTime planedTimeNextSecond = new DateTime();
                return planedTimeNextSecond.withTime(planedTimeNextSecond.getHourOfDay(), planedTimeNextSecond.getMinuteOfHour(), 0, 0)
                        .plusMinutes(1).getMillis();
            }
        }

        public DateTime getNormalIntervalStart() {
            return normalIntervalStart;
        }

        @Override
        public long getTimeStamp() {
            return timeStamp;
        }

        public boolean isDelayRecent() {
            return delayRecent;
        }

        public boolean isForAllDepartures() {
            return forAllDepartures;
        }

        public boolean isHidden() {
            return isHidden;
        }

        public boolean isShowNow() {
            return showNow;
        }

        public boolean isWasUsed() {
            return wasUsed;
        }

        /**
         * Same journey when the train count, the departure and arrival instants, and the first
         * train's two numbers match. The first train is read from both connections, so each needs
         * at least one train.
         */
        @Override
        public boolean journeyIdEquals(CrwsConnections.CrwsConnectionInfo otherInfo) {
            return info.getTrains().size() == otherInfo.getTrains().size()
                    && info.getDepDateTime().isEqual(otherInfo.getDepDateTime())
                    && info.getArrDateTime().isEqual(otherInfo.getArrDateTime())
                    && StringUtils.equal(info.getTrains().get(0).getTrainData().getInfo().getNum1(),
                    otherInfo.getTrains().get(0).getTrainData().getInfo().getNum1())
                    && StringUtils.equal(info.getTrains().get(0).getTrainData().getInfo().getNum2(),
                    otherInfo.getTrains().get(0).getTrainData().getInfo().getNum2());
        }

        /**
         * Orders by first train departure only; equal departures compare as 0 whatever the other
         * fields hold.
         */
        @Override
        public int compareTo(JourneysDbItem o) {
            if (this.getFirstTrainDeparture().getMillis() != o.getFirstTrainDeparture().getMillis()) {
                return this.getFirstTrainDeparture().getMillis() < o.getFirstTrainDeparture().getMillis() ? -1 : 1;
            } else {
                return 0;
            }
        }

        @Override
        public boolean auxDescEquals(String auxDesc) {
            return StringUtils.equal(this.auxDesc, auxDesc);
        }

        @Override
        public boolean auxDescEquals(JourneysDbItem other) {
            return auxDescEquals(other.getAuxDesc());
        }

        /**
         * Only the combId inside fjParam changes; the copy comes from fjParam.cloneWtCombId.
         */
        @Override
        public WatchedJourney cloneWtCombId(String newCombId) {
            return new WatchedJourney(info, auxDesc, fjParam.cloneWtCombId(newCombId), isArr, normalIntervalStart, minutesBeforeDepToAlert,
                    timeStamp, alertedAlready, minutesBeforeArrToAlert, forAllDepartures, isHidden, firstNotifInMinutes,
                    lastNotifTime, delayRecent, delayRefreshFailedCount, lastClink, wasUsed, listOfNotifs, showNow);
        }

        /**
         * Used by fileCallbacks.readData to build each stored entry.
         */
        public static final ApiCreator CREATOR = new ApiCreator() {
            @Override
            public WatchedJourney read(ParcelReader reader) {
                return new WatchedJourney(reader);
            }

            @Override
            public WatchedJourney[] newArray(int length) {
                return new WatchedJourney[length];
            }
        };

        /**
         * Reads fields in the exact order that save writes them. info is stored as JSON text, and
         * a JSONException is rethrown as a RuntimeException.
         */
        public WatchedJourney(ParcelReader reader) {
            try {
                info = new CrwsConnections.CrwsConnectionInfo(new JSONObject(reader.readString()), true);
            } catch (JSONException e) {
                throw new RuntimeException("Exception while deserializing WatchedJourney.info!", e);
            }
            auxDesc = reader.readString();
            fjParam = (FjParamsDb.FjParam) reader.readObject(FjParamsDb.FjParam.CREATOR);
            isArr = reader.readBoolean();
            normalIntervalStart = reader.readDateTime();
            minutesBeforeDepToAlert = reader.readInt();
            timeStamp = reader.readLong();
            alertedAlready = reader.readBoolean();
            // added in newer versions:
            if (reader.getClassVersion(WatchedJourney.class.getName()) <= LEGACY_VERSION_1) {
                // Class version 1 or below holds none of the later fields, so defaults apply:
                // minutesBeforeArrToAlert -1, an empty label list, delays counted as recent, and
                // firstNotifInMinutes -1, which keeps refreshDelayedJourneys from queuing tasks
                // for this journey.
                minutesBeforeArrToAlert = -1;
                forAllDepartures = false;
                isHidden = false;
                firstNotifInMinutes = -1;
                lastNotifTime = 0;
                delayRecent = true;
                delayRefreshFailedCount = 0;
                lastClink = 0;
                wasUsed = false;
                listOfNotifs = ImmutableList.of();
            } else {
                minutesBeforeArrToAlert = reader.readInt();
                forAllDepartures = reader.readBoolean();
                isHidden = reader.readBoolean();
                firstNotifInMinutes = reader.readInt();
                lastNotifTime = reader.readLong();
                delayRecent = reader.readBoolean();
                delayRefreshFailedCount = reader.readInt();
                lastClink = reader.readLong();
                wasUsed = reader.readBoolean();
                listOfNotifs = reader.readStrings();
            }
            // showNow is read only above class version 2; version 2 data has the middle block but
            // not this flag.
            if (reader.getClassVersion(WatchedJourney.class.getName()) <= LEGACY_VERSION_2) {
                showNow = false;
            } else {
                showNow = reader.readBoolean();
            }
        }

        /**
         * Writes every field unconditionally, including those the reading constructor skips for
         * older class versions. This order and the reading order must change together.
         */
        @Override
        public void save(ApiDataOutput writer, int flags) {
            try {
                writer.write(info.createJSON().toString());
            } catch (JSONException e) {
                throw new RuntimeException("Exception while serializing WatchedJourney.info!", e);
            }
            writer.write(auxDesc);
            writer.write(fjParam, flags);
            writer.write(isArr);
            writer.write(normalIntervalStart);
            writer.write(minutesBeforeDepToAlert);
            writer.write(timeStamp);
            writer.write(alertedAlready);
            // added in newer versions:
            writer.write(minutesBeforeArrToAlert);
            writer.write(forAllDepartures);
            writer.write(isHidden);
            writer.write(firstNotifInMinutes);
            writer.write(lastNotifTime);
            writer.write(delayRecent);
            writer.write(delayRefreshFailedCount);
            writer.write(lastClink);
            writer.write(wasUsed);
            writer.writeStrings(listOfNotifs);
            writer.write(showNow);
        }
    }
}
