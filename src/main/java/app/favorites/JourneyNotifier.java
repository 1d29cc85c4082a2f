/*
 * Turns the watched journeys held in the inherited items list into Android notifications, one per
 * journey still in progress, and keeps per-journey alert state so each alert label sounds at most
 * once. save, clear and a saving removeByAuxDesc all run updateNotifications; when that reports a
 * change it has already replaced items, broadcast the refresh action and re-read the cache,
 * otherwise the caller does the broadcast and re-read itself. Each rebuild also sets an exact
 * alarm that fires alarmIntent at the earliest time any journey needs refreshing. Delay-refresh
 * task results come back through onTaskCompleted, which replaces the journey entry and calls save
 * once pendingTasks reaches zero.
 */
package app.favorites;

import app.concurrent.TaskDispatcher;
import app.container.LocalEventReceiver;
import app.display.DisplayMode;
import app.ui.AppUtils;
import app.ui.TimeFormats;
import app.util2.CommonUtils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.SplashActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.MultiCallback;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionInfo;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionTrainInfo;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsMapConnectionAuxDescResult;
import cz.aldetor.cpsk.crws.TimedLabel;
import cz.aldetor.cpsk.db.WatchedJourneysDb.WatchedJourney;
import cz.aldetor.cpsk.db.WatchedJourneysDb.WatchedJourneysReceiver;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.style.TrainTextFormatter;

import java.util.ArrayList;
import java.util.List;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;

/** Every shown watched journey gets its own notification id, so the notifications don't overwrite each other. */
public final class JourneyNotifier extends RecentJourneysStore implements TaskCompletionListener {
    /**
     * Cache provider backed by the named file; the constructor and reregisterTask hand it to the
     * CommonUtils read helpers together with refreshTask.
     */
    public final VersionMapProvider journeyStore = new VersionMapProvider(this, "WatchedJourneysDb.obj",
            19, Integer.MIN_VALUE, 18, JourneyNotifier.REQUEST_NONE, 5);

    /**
     * Schedules alarmIntent at the next refresh time computed in updateNotifications.
     */
    public final AlarmManager alarmManager;

    /**
     * Posts and cancels the journey notifications under ids counted up from 2000.
     */
    public final NotificationManager notificationManager;

    /**
     * One builder is shared by every journey in a pass, so title, text, lights, sound, channel and
     * both intents are set again for each journey; anything left unset would carry over from the
     * journey before.
     */
    public final NotificationCompat.Builder builder;

    public final TaskDispatcher settings;
    /** Broadcast scheduled by the alarm manager to refresh the notifications. */
    public final PendingIntent alarmIntent;

    /**
     * Callback passed to both cache reads.
     */
    public final MultiCallback refreshTask = new MultiCallback(this, 12);

    /** How many outstanding refresh tasks there are running. Used to determine when to update the journey list. */
    public int pendingTasks;

    /**
     * Request code used for both the alarm broadcast and each journey's delete broadcast, and
     * passed to journeyStore.
     */
    public static final int REQUEST_NONE = 0;

    /**
     * Gets the system services and builds the colorized base builder on the default channel, then
     * starts the cache read only after every final field is assigned.
     */
    public JourneyNotifier(AppSession appEnv) {
        super(appEnv, 6);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        builder = new NotificationCompat.Builder(context, context.getResources().getString(R.string.default_notification_channel_id))
                .setColorized(true)
                .setColor(context.getResources().getColor(R.color.primary_normal));

        builder.setSmallIcon(R.drawable.ic_notification);

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The alarm broadcast carries a null auxDesc; since the same PendingIntent is reused for
        // every schedule, each new alarm replaces the earlier one.
        alarmIntent = PendingIntent.getBroadcast(context, REQUEST_NONE,
                WatchedJourneysReceiver.createIntent(context, null),
                AppUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        settings = appEnv.getTaskDispatcher();

        // Reads the journey cache, reporting to refreshTask.
        CommonUtils.readCacheFile(context, journeyStore, refreshTask);
    }

    /**
     * When updateNotifications returns true it has already broadcast and re-read, so this branch
     * runs only when nothing changed, which keeps the refresh broadcast from being sent twice.
     */
    @Override
    public final synchronized void save() {
        if (!updateNotifications()) {
            LocalEventReceiver.send(context, new Intent(RefreshReceiver.actionName));
            reregisterTask();
        }
    }

    @Override
    public final synchronized void clear() {
        // Runs first so the rebuild below sees the list as the inherited clear leaves it.
        super.clear();

        if (!updateNotifications()) {
            LocalEventReceiver.send(context, new Intent(RefreshReceiver.actionName));
            reregisterTask();
        }
    }

    /**
     * Passing saveChanges false removes without a notification rebuild, which lets onTaskCompleted
     * remove and re-add an entry with only one rebuild later.
     */
    @Override
    public final synchronized void removeByAuxDesc(String auxDesc, boolean saveChanges) {
        super.removeByAuxDesc(auxDesc, saveChanges);

        if (saveChanges)
            save();
    }

    /**
     * Background counterpart of the constructor's cache read, called after every rebuild that
     * broadcast the refresh action.
     */
    public final void reregisterTask() {
        CommonUtils.readCacheInBackground(context, journeyStore, refreshTask);
    }

    /**
     * Picks the label whose time is due, keeping each label picked until 45 seconds after its
     * timestamp; the list must be non-empty and is read as ascending. With times 1000, 2000, 3000
     * and a reference of 2500 the loop returns the 3000 entry; a reference of 1000 fails the first
     * test and returns the 2000 entry; a reference past 3000 returns the sentinel with
     * Long.MAX_VALUE, which later reads as never reached.
     */
    public static TimedLabel pickNotifTime(List<TimedLabel> listOfNotifTimes) {
        Long referenceTime = System.currentTimeMillis() - 45000;

        if (referenceTime < listOfNotifTimes.get(0).timestamp)
            return listOfNotifTimes.get(0) ;

        for (int i = 0; i < listOfNotifTimes.size(); i++) {
            if (i == 0)
                continue;
            if ((referenceTime < listOfNotifTimes.get(i).timestamp && referenceTime > listOfNotifTimes.get(i - 1).timestamp)
                    || referenceTime.equals(listOfNotifTimes.get(i).timestamp)
                    || referenceTime.equals(listOfNotifTimes.get(i - 1).timestamp))
                return listOfNotifTimes.get(i);
        }

        return new TimedLabel("0-0", Long.MAX_VALUE);
    }

    /**
     * Rebuilds every journey's notification in list order and returns true when any journey's
     * stored state changed, after storing it.
     */
    public final synchronized boolean updateNotifications() {
        boolean saveChanges = false;

        // Collects the journeys to keep; expired ones are never added, so they leave the list when
        // items is replaced at the end.
        ImmutableList.Builder saveLater = ImmutableList.builder();

        // Ids are 2000 plus the count of journeys shown so far, so a journey's id depends on its
        // position among the shown ones.
        int notifCounter = 0;

        // Stays Long.MAX_VALUE when no journey needs a refresh, which skips the alarm.
        long nextRefresh = Long.MAX_VALUE;

        for (int i = 0; i < items.size(); i++) {
            WatchedJourney item = (WatchedJourney) items.get(i);
            // Delay data counts while the delay is recent or fewer than three refreshes have
            // failed; the same test recurs below.
            List<TimedLabel> listOfNotifTimes = WatchedJourney.getConnection(item)
                    .getListOfNotifTimes(item.getMinutesBeforeDepToAlert(), item.getMinutesBeforeArrToAlert(), item.isForAllDepartures(), (WatchedJourney.hasRecentDelay(item) || item.getDelayRefreshFailedCount() < 3));

            TimedLabel timedLabelOfNextNotifTime = pickNotifTime(listOfNotifTimes);

            // cancel the notification and drop the journey from the list
            if (item.getInfo().getArrDateTime().plusMinutes(120).minusSeconds(5).isBeforeNow()) {
                // Journey ended more than two hours ago (arrival 18:00 expires at 19:59:55). The
                // counter is not advanced, so the next shown journey takes this id.
                notificationManager.cancel(notifCounter + 2000);

                saveChanges = true;

                continue;
            }

            // A hidden journey stays hidden while its next alert time is still ahead (always so
            // for the sentinel), or while that time is the last alerted one and showNow is off; it
            // still feeds the refresh time.
            if (item.isHidden() && ((System.currentTimeMillis() < timedLabelOfNextNotifTime.getTimestamp() || (item.getLastClink() == timedLabelOfNextNotifTime.getTimestamp() && !item.isShowNow())))) {
                nextRefresh = Math.min(nextRefresh, item.getNextTimeToRefreshNotif(timedLabelOfNextNotifTime.getTimestamp(), item.isShowNow()));
                saveLater.add(item);
            } else {
                nextRefresh = Math.min(nextRefresh, item.getNextTimeToRefreshNotif(timedLabelOfNextNotifTime.getTimestamp(), item.isShowNow()));

                ImmutableList allTrains = item.getInfo().getTrains();
                // Without a current train the journey is kept but gets no notification and no id.
                CrwsConnectionTrainInfo train = item.getInfo().getCurrentTrain(WatchedJourney.hasRecentDelay(item) || item.getDelayRefreshFailedCount() < 3);
                if (train == null) {
                    saveLater.add(item);
                    continue;
                }

                // A one-train journey is both first and last.
                boolean firstTrainFlag = allTrains.get(0).equals(train);
                boolean lastTrainFlag = allTrains.get(allTrains.size() - 1).equals(train);

                // True when a departure lead time of zero or more is set and showNow is off.
                boolean suppressSecondaryAlerts = !(item.getMinutesBeforeDepToAlert() < 0 || item.isShowNow());

                // Departure at 10:00 with a 15-minute lead makes this true from 9:44:55.
                boolean withinSecondary = train.getDateTime1().minusMinutes(item.getMinutesBeforeDepToAlert()).minusSeconds(5).isBeforeNow();

                // Before the departure window opens, and when the train test also holds, the slot
                // is cancelled and the journey kept without a notification.
                if (suppressSecondaryAlerts && !withinSecondary && train.getDateTime1() == item.getInfo().getDepDateTime()) {
                    notificationManager.cancel(notifCounter + 2000);
                    saveLater.add(item);
                    continue;
                }

                String title;
                // Once departure plus any positive trusted delay has passed, the title switches to
                // arrival (last train) or transfer time; a 10:00 departure with 4 minutes delay
                // switches after 10:04.
                if (train.getDateTime1().plusMinutes((train.getDelay() > 0 && (item.isDelayRecent() || item.getDelayRefreshFailedCount() < 3)) ? train.getDelay() : 0).isBeforeNow()) {
                    if (lastTrainFlag)
                        title = context.getString(R.string.arrival) + " " +
                                TimeFormats.formatDateTime(context, train.getDateTime2(), true, null, false, true, false);
                    else
                        title = context.getString(R.string.transfer) + " " +
                                TimeFormats.formatDateTime(context, train.getDateTime2(), true, null, false, true, false);
                    // A negative delay adds no suffix; zero shows the no-delay text, anything
                    // above shows +N min.
                    if (train.getDelay() >= 0 && (item.isDelayRecent() || item.getDelayRefreshFailedCount() < 3))
                        if (train.getDelay() == 0)
                            title += " (" + context.getString(R.string.add_watched_journey_no_delay) + ")";
                        else
                            title += " (+" + train.getDelay() + " min)";
                } else {
                    title = context.getString(R.string.departure) + " " +
                            TimeFormats.formatDateTime(context, train.getDateTime1(), false, null, false, true, false);
                    if (train.getDelay() >= 0 && (item.isDelayRecent() || item.getDelayRefreshFailedCount() < 3))
                        if (train.getDelay() == 0)
                            title += " (" + context.getString(R.string.add_watched_journey_no_delay) + ")";
                        else
                            title += " (+" + train.getDelay() + " min)";
                }

                // One-line summary of the current train, departure to arrival.
                String summary = TimeFormats.formatTime(train.getDateTime1(), false, false) + " " +
                        train.getDepStop().getStation().getName() + " ⇨ " +
                        TimeFormats.formatTime(train.getDateTime2(), true, false) + " " +
                        train.getArrStop().getStation().getName();

                // remaining trains of the journey
                String text = "";
                // Set when a line break must come before the next train block, either after the
                // leading ellipsis or after a previous train.
                boolean separatorRequired = false;
                boolean isLongEnough = false;
                boolean isTwo = false;

                if (!firstTrainFlag) {
                    separatorRequired = true;
                    text += "...";
                }

                // Counts trains from the current one to the end inclusive; two or fewer, or three
                // or fewer on the first train, puts a blank line between blocks.
                isTwo = allTrains.size() - allTrains.indexOf(train) <= 2;
                isLongEnough = allTrains.size() - allTrains.indexOf(train) <= 3;

                // Each block is the bold train name with its delay suffix, then departure and
                // arrival lines, with the date shown when either end is not today.
                for (int j = allTrains.indexOf(train); j < allTrains.size(); j++) {
                    CrwsConnectionTrainInfo train2 = (CrwsConnectionTrainInfo) allTrains.get(j);
                    if (separatorRequired) {
                        text += "\n";
                        if ((firstTrainFlag && isLongEnough) || isTwo)
                            text += "\n";
                    }

                    CharSequence str = TrainTextFormatter.bold(String.valueOf(TrainTextFormatter.formatTrainName(context, train2.getTrip().getShortName(), ImmutableList.of(), DisplayMode.NONE)));
                    text += str;

                    if (train2.getDelay() >= 0 && (item.isDelayRecent() || item.getDelayRefreshFailedCount() < 3))
                        if (train2.getDelay() == 0)
                            text += " (" + context.getString(R.string.add_watched_journey_no_delay) + ")";
                        else
                            text += " (+" + train2.getDelay() + " min)";

                    text += "\n";

                    boolean show1Day = !TimeFormats.isToday(false, train2.getDateTime1()) |
                            !TimeFormats.isToday(true, train2.getDateTime2());

                    text += TimeFormats.formatTime(train2.getDateTime1(), false, show1Day) + " " + train2.getDepStop().getStation().getName() + "\n";
                    text += TimeFormats.formatTime(train2.getDateTime2(), true, show1Day) + " " + train2.getArrStop().getStation().getName();
                    separatorRequired = true;

                    String[] lines = text.split("\r\n|\r|\n");
                    // Away from the first train with more than three trains left, the text stops
                    // after more than eight lines: ellipsis plus three blocks gives ten lines, so
                    // three trains are shown before the closing ellipsis.
                    if (!isLongEnough && lines.length > 8 && !firstTrainFlag) {
                        text += "\n";
                        text += "...";
                        break;
                    }
                }

                // The when time is the departure until one minute after it, then the arrival;
                // setShowWhen(false) keeps it from being displayed.
                builder.setContentTitle(TrainTextFormatter.htmlToSpanned(context, title))
                        .setContentText(summary)
                        .setWhen(train.getDateTime1().plusMinutes(1).getMillis() > System.currentTimeMillis() ? train.getDateTime1().getMillis() : train.getDateTime2().getMillis())
                        .setShowWhen(false)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(TrainTextFormatter.htmlToSpanned(context, text)));

                // This branch handles a journey that has alerted before, or whose next label is
                // already recorded.
                if (item.getAlertedAlready() || (item.getListOfNotifs().contains(timedLabelOfNextNotifTime.getLabel()))) {
                    // Clears wasUsed once 45 seconds have passed since the last alert time.
                    if (System.currentTimeMillis() - 45000 > item.getLastClink()) {
                        item = item.cloneWtwasUsed(false);
                        saveChanges = true;
                    }

                    // Without the departure-window limit, wasUsed and showNow are also cleared
                    // once the last alert time has passed.
                    if (!suppressSecondaryAlerts && (System.currentTimeMillis() > item.getLastClink())) {
                        item = item.cloneWtwasUsed(false).cloneWtShowNow(false);
                        saveChanges = true;
                    }
                    // Records every label whose time has come and that is not yet stored, with the
                    // last alert time set to the picked one; any new label makes the notification
                    // sound on the default channel, otherwise it is reposted silently.
                    if (System.currentTimeMillis() < timedLabelOfNextNotifTime.getTimestamp() || item.isWasUsed() || (item.getListOfNotifs().contains(timedLabelOfNextNotifTime.getLabel()))) {
                        boolean doAlert=false;
                        for (TimedLabel timedLabel: listOfNotifTimes) {
                            if (System.currentTimeMillis() >= timedLabel.getTimestamp() && !(item.isWasUsed()) && !(item.getListOfNotifs().contains(timedLabel.getLabel()))) {
                                List<String> listOfAlerts = new ArrayList<>();
                                UnmodifiableListIterator iListOfAlerts = (UnmodifiableListIterator) item.getListOfNotifs().listIterator();
                                while (iListOfAlerts.hasNext()) {
                                    listOfAlerts.add((String) iListOfAlerts.next());
                                }
                                listOfAlerts.add(timedLabel.getLabel());
                                item = item.cloneWtLastClink(timedLabelOfNextNotifTime.getTimestamp(), ImmutableList.copyOf(listOfAlerts));
                                doAlert = true;
                                saveChanges = true;
                            }
                        }

                        if (doAlert) {
                            builder.setLights(context.getResources().getColor(R.color.primary_normal), 1000, 6000);
                            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                            builder.setChannelId(context.getString(R.string.default_notification_channel_id));
                        } else {
                            builder.setLights(0,0, 0);
                            builder.setSound(null);
                            builder.setChannelId(context.getString(R.string.silence_notification_channel_id));
                        }
                    } else {
                        // The picked label is due and not yet recorded: wasUsed is set unless its
                        // time equals the last alert time, the label is stored and the
                        // notification alerts.
                        WatchedJourney copy;
                        if ((timedLabelOfNextNotifTime.getTimestamp().longValue() == item.getLastClink()))
                            copy = item.cloneWtwasUsed(false);
                        else
                            copy = item.cloneWtwasUsed(true);

                        //provedeme alert a uložíme že měl
                        List<String> listOfAlerts = new ArrayList<>();
                        UnmodifiableListIterator iListOfAlerts = (UnmodifiableListIterator) copy.getListOfNotifs().listIterator();
                        while (iListOfAlerts.hasNext()) {
                            listOfAlerts.add((String) iListOfAlerts.next());
                        }
                        listOfAlerts.add(timedLabelOfNextNotifTime.getLabel());
                        item = copy.cloneWtLastClink(timedLabelOfNextNotifTime.getTimestamp(), ImmutableList.copyOf(listOfAlerts));

                        builder.setLights(context.getResources().getColor(R.color.primary_normal), 1000, 6000);
                        builder.setChannelId(context.getString(R.string.default_notification_channel_id));
                        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        saveChanges = true;
                    }

                } else {
                    // First alert for this journey: every label whose time has already passed is
                    // recorded so it will not sound again later, each moving the last alert time
                    // to its own timestamp.
                    WatchedJourney copy = item.cloneWtAlertedAlready(true);

                    if (timedLabelOfNextNotifTime.getTimestamp().longValue() == copy.getLastClink())
                        copy = copy.cloneWtwasUsed(false);
                    else
                        copy = copy.cloneWtwasUsed(true);

                    //projdeme všechny dostupné alerty a uložíme je jako vyplacené
                    List<String> listOfAlerts = new ArrayList<>();
                    UnmodifiableListIterator iListOfAlerts = (UnmodifiableListIterator) copy.getListOfNotifs().listIterator();
                    while (iListOfAlerts.hasNext()) {
                        listOfAlerts.add((String) iListOfAlerts.next());
                    }
                    boolean saveChangesLater = false;
                    for (TimedLabel timedLabel: listOfNotifTimes) {
                        if (System.currentTimeMillis() >= timedLabel.getTimestamp() && !(copy.getListOfNotifs().contains(timedLabel.getLabel()))) {
                            listOfAlerts.add(timedLabel.getLabel());
                            copy = copy.cloneWtLastClink(timedLabel.getTimestamp(), ImmutableList.copyOf(listOfAlerts));
                            saveChangesLater = true;
                        }
                    }
                    for (TimedLabel timedLabel: listOfNotifTimes) {
                        // The condition reduces to: the picked label is "0-1a" at this timestamp,
                        // or the journey has no recent delay.
                        if (timedLabel.getLabel().equals("0-1b") &&
                                ((timedLabelOfNextNotifTime.getLabel().equals("0-1a") && (timedLabelOfNextNotifTime.getTimestamp().equals(timedLabel.getTimestamp())) || !WatchedJourney.hasRecentDelay(copy)) || !WatchedJourney.hasRecentDelay(copy))) {
                            listOfAlerts.add(timedLabel.getLabel());
                            copy = copy.cloneWtLastClink(timedLabelOfNextNotifTime.getTimestamp(), ImmutableList.copyOf(listOfAlerts));
                            saveChangesLater = true;
                        }
                    }
                    // Even when no label was added, the last alert time moves to the picked time.
                    if (!saveChangesLater) {
                        copy = copy.cloneWtLastClink(timedLabelOfNextNotifTime.getTimestamp(), ImmutableList.copyOf(listOfAlerts));
                    }

                    item = copy;
                    builder.setLights(context.getResources().getColor(R.color.primary_normal), 1000, 6000);
                    builder.setChannelId(context.getString(R.string.default_notification_channel_id));
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    saveChanges = true;
                }
                if (WatchedJourney.shouldUnhide(item)) {
                    item = item.cloneWtIsHidden(false);
                    saveChanges = true;
                }

                // more than 10 minutes after the last train's departure, check whether any delay data is known
                boolean hasData = false;
                // More than 10 minutes after the last train's departure (14:00 means from 14:10),
                // delay data counts as present only if some train has a delay other than -1.
                if (item.getFirstNotifInMinutes() != -1 && System.currentTimeMillis() > ((CrwsConnectionTrainInfo) item.getInfo().getTrains().get(item.getInfo().getTrains().size() - 1))
                        .getDateTime1().plusMinutes(10).getMillis()) {
                    UnmodifiableListIterator trainIterator = (UnmodifiableListIterator) allTrains.listIterator();
                    while (trainIterator.hasNext()) {
                        if (((CrwsConnectionTrainInfo) trainIterator.next()).getDelay() != -1)
                            hasData = true;
                    }
                } else {
                    hasData = true;
                }

                // No delay data, or past arrival, sets firstNotifInMinutes to -1 and marks the
                // change.
                if (!hasData || (item.getFirstNotifInMinutes() != -1 && System.currentTimeMillis() > item.getInfo().getArrDateTime().getMillis())) {
                    item = item.cloneWtFirstNotifInMinutes(-1);
                    saveChanges = true;
                }

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                // Tapping opens the main screen stacked under the splash screen, both given the
                // journey's auxDesc.
                stackBuilder.addNextIntent(MainActivity.notificationIntent(context, item.getAuxDesc()));
                stackBuilder.addNextIntent(SplashActivity.createNotificationIntent(context, item.getAuxDesc(), item.getFjParam()));
                builder.setContentIntent(stackBuilder.getPendingIntent(0, AppUtils.withImmutableFlag(PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT)));

                // Dismissing the notification broadcasts this journey's auxDesc to
                // WatchedJourneysReceiver.
                builder.setDeleteIntent(PendingIntent.getBroadcast(context, REQUEST_NONE,
                        WatchedJourneysReceiver.createIntent(context, item.getAuxDesc()),
                        AppUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)));

                // The notification is built before the last notification time is stamped on the
                // journey.
                Notification notification = builder.build();
                item = item.cloneWtLastNotifTime(timedLabelOfNextNotifTime.getTimestamp());

                notificationManager.notify(notifCounter + 2000, notification);
                // Ids from the final counter value up to 2005 are cancelled after the loop, so two
                // shown journeys clear ids 2002 to 2005.
                notifCounter++;
                saveLater.add(item);
            }

        }

        // Cancel remaining notifications.
        for (int i = notifCounter; i < 6; i++)
            notificationManager.cancel(i + 2000);

        //nastavit renew dat
        if (nextRefresh < Long.MAX_VALUE && nextRefresh > 0) {
            // The alarm is set at least 200 ms ahead; on Android S and later it is set only when
            // exact alarms are allowed, otherwise no alarm is scheduled here.
            nextRefresh = Math.max(System.currentTimeMillis() + 200, nextRefresh);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextRefresh, alarmIntent);
            } else {
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextRefresh, alarmIntent);
                }
            }
        }

        // Replacing items with the kept list is what drops expired journeys and stores the changed
        // alert state.
        if (saveChanges) {
            this.items = saveLater.build();
            LocalEventReceiver.send(context, new Intent(RefreshReceiver.actionName));
            reregisterTask();
            return true;
        }

        return false;
    }

    @Override
    public final void onTaskCompleted(String key, TaskResult result, Bundle info) {
        // Only delay-refresh results are handled; every other key is ignored.
        if (key.equals("TASK_REFRESH_DELAY")) {
            String auxDesc = info != null ? info.getString("auxDesc") : "";
            // Results for journeys removed in the meantime are discarded, though the pending count
            // still drops.
            if (appEnv.getWatchedJourneysDb() != null && appEnv.getWatchedJourneysDb().findByAuxDesc(auxDesc) != null) {
                if (result.isValidResult()) {
                    //update with new data from task
                    CrwsMapConnectionAuxDescResult castedResult = (CrwsMapConnectionAuxDescResult) result;
                    // A valid result replaces the journey's data with the first returned
                    // connection.
                    WatchedJourney item = ((WatchedJourney) appEnv.getWatchedJourneysDb().findByAuxDesc(auxDesc))
                            .cloneWtNewData((CrwsConnectionInfo) castedResult.getInfo().getConnections().get(0));
                    // Removing and re-adding with saveChanges false defers the rebuild to the save
                    // below.
                    appEnv.getWatchedJourneysDb().removeByAuxDesc(auxDesc, false);
                    appEnv.getWatchedJourneysDb().addItem(item, false);
                } else {
                    //update with delayRefreshFailedCount++
                    WatchedJourney item = ((WatchedJourney) appEnv.getWatchedJourneysDb().findByAuxDesc(auxDesc))
                            .cloneWtdelayRecent(false, ((WatchedJourney) appEnv.getWatchedJourneysDb().findByAuxDesc(auxDesc)).getDelayRefreshFailedCount() + 1);
                    // A failed refresh marks the delay not recent and adds one to the failure
                    // count; from three failures on, delay data is no longer used.
                    appEnv.getWatchedJourneysDb().removeByAuxDesc(auxDesc, false);
                    appEnv.getWatchedJourneysDb().addItem(item, false);
                }
            }

            // The rebuild runs once, when the last outstanding refresh reports back.
            pendingTasks--;
            if (pendingTasks == 0) {
                save();
            }
        }
    }

}
