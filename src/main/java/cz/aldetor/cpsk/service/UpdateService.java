/*
 * A foreground service that checks for, downloads and installs a newer offline data file.
 * onStartCommand posts an ongoing notification. It then queries the server with the current file's
 * hash when the start param carries no hash, or downloads the given hash directly. onTaskCompleted
 * turns a check result into a download, an "update available" notification or nothing, and hands a
 * finished download to the data manager. Running state is shared through the static downloadState
 * and a local broadcast: active after onCreate, default after onDestroy. A new start is ignored
 * while a check or download is queued, and the service stops itself once no download is pending.
 */
package cz.aldetor.cpsk.service;

import app.concurrent.TaskDispatcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.pm.ServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.container.LocalEventReceiver;
import app.container.ParcelReader;


import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.SettingsActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppDataFile;
import cz.aldetor.cpsk.crws.CrwsBase.CrwsRequest;
import cz.aldetor.cpsk.crws.CrwsResources.CrwsCheckOfflineDataUpdateParam;
import cz.aldetor.cpsk.crws.CrwsResources.CrwsCheckOfflineDataUpdateResult;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.Exceptions.NotImplementedException;
import cz.aldetor.cpsk.lib.task.TaskErrors.TaskException;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.ws.WsBase.WsFileParam;

import app.favorites.SessionPrefs;

import app.notification.NotificationChannels;

import java.io.File;
import java.util.Objects;

import app.util3.AppUtils;


import app.log.CommonUtils;

public class UpdateService extends Service implements TaskCompletionListener {
    public NotificationManager notificationManager;
    public AppSession engine;
    public TaskDispatcher taskManager;

    /**
     * Last published state, written only by publishState and read from other threads; it starts as
     * the inactive default.
     */
    public static volatile DownloadAcState downloadState = DownloadAcState.defaultState;

    /**
     * Broadcasts only when the new state differs by equals, so publishing the same state twice
     * sends one intent. The lock is a string literal, which is interned, so all instances share
     * it.
     */
    public static void publishState(final UpdateService service, final DownloadAcState state) {
        synchronized ("UpdateService") {
            if (!AppUtils.objectsEqual(downloadState, state)) {
                downloadState = state;
                LocalEventReceiver.send(service, new Intent(DownloadStateReceiver.ACTION).putExtra("state", state));
            }
        }
    }

    private static final String EXTRA_PARAM = "BUNDLE_SERVICE_PARAM";

    /**
     * onStartCommand reads the param back from the same EXTRA_PARAM key.
     */
    public static Intent createIntent(Context context, UpdateServiceParam param) {
        return new Intent(context, UpdateService.class).putExtra(EXTRA_PARAM, param);
    }

    @Override
    public final void onCreate() {
        int initState = AppSession.OFFLINE_FEATURES_MODE;
        // onDestroy later cancels every task registered with this service as listener.
        engine = BaseTaskHost.instance;
        taskManager = engine.getRunner();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The state turns active as soon as the service exists, before any task is enqueued.
        publishState(this, new DownloadAcState(true));
    }

    @Override
    public final void onDestroy() {
        // Pending tasks are cancelled before the inactive state is published.
        taskManager.cancelTasks(this);
        publishState(this, DownloadAcState.defaultState);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Built and posted on every start command, including starts that return early below.
        NotificationCompat.Builder notificationBuilder = createNotificationBuilder() //
                .setSmallIcon(R.drawable.ic_notification) //
                .setContentTitle(getString(R.string.update_service_title)) //
                .setContentText(getString(R.string.update_service_notification_text)) //
                .setOngoing(true) // no swipe away
                .setPriority(NotificationCompat.PRIORITY_LOW) //
                .setDefaults(0) //
                .setSound(null) // silent
                .setVibrate(null);
        Notification n = notificationBuilder.build();
        // From Android Q the data-sync foreground type is passed; older versions use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1000, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(1000, n);
        }

        // A null intent or a missing extra ends in stopSelf below.
        UpdateServiceParam param = intent != null ? intent.getParcelableExtra(EXTRA_PARAM) : null;

        // If a check or download is already queued for this service, the new request is dropped
        // and the running one continues.
        if (taskManager.findTask("TASK_CHECK_UPDATES", this) != null || //
                taskManager.findTask("TASK_DOWNLOAD_AC_FILE", this) != null) {
            return START_NOT_STICKY;
        }

        if (param != null) {
            String hash = param.hash;
            CppDataFile cppDataFile = engine.getCppManager().getDataFile();
            // Both the check and the direct download need a current data file; without one, the
            // service stops.
            if (cppDataFile != null) {
                if (TextUtils.isEmpty(hash)) {
                    // no hash provided, need to check what is available
                    CrwsCheckOfflineDataUpdateParam param2 = new CrwsCheckOfflineDataUpdateParam(cppDataFile.getHash().toString());
                    // The param travels in the task bundle because onTaskCompleted reads wifiOnly
                    // from it.
                    Bundle data = new Bundle();
                    data.putParcelable(EXTRA_PARAM, param);
                    taskManager.enqueueTask("TASK_CHECK_UPDATES", param2, data, true, this, null);
                } else {
                    startDownload(hash, param);
                }
                return START_NOT_STICKY;
            }
        }

        stopSelf();
        return START_NOT_STICKY;
    }

    /**
     * The service simply stops when the system times out its foreground run; onDestroy then
     * cancels its tasks.
     */
    @Override
    public final void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);

        stopSelf();
    }

    /**
     * Builds a URL under the resource server with path data/download and the hash as a query
     * parameter, e.g. hash abc gives data/download?hash=abc. The file is written to the data
     * manager's temporary file.
     */
    public final void startDownload(String hash, final UpdateServiceParam param) {
        Uri uri = Uri.parse(CrwsRequest.serverUrlResources).buildUpon().appendPath("data").appendPath("download") //
                .appendQueryParameter("hash", hash).build();
        File dest = engine.getCppManager().tmpFile;
        String tag = CrwsRequest.SERIAL_EXECUTION_KEY;
        WsFileParam downloadParam = new WsFileParam(uri.toString(), dest.getPath(), tag);

        Bundle data = new Bundle();
        data.putParcelable(EXTRA_PARAM, param);

        taskManager.enqueueTask("TASK_DOWNLOAD_AC_FILE", downloadParam, data, true, this, null);
    }

    /**
     * On Android O and later a channel is configured and registered before each builder is made.
     * Older versions use the channel-less constructor.
     */
    public final NotificationCompat.Builder createNotificationBuilder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel androidChannel = NotificationChannels.createChannel( //
                    getString(R.string.notification_channel_update_offline_data));
            NotificationChannels.configureChannel(androidChannel);
            Object systemService = getSystemService(Context.NOTIFICATION_SERVICE);
            Objects.requireNonNull(systemService);
            ((NotificationManager) systemService).createNotificationChannel(androidChannel);
            return new NotificationCompat.Builder(this, androidChannel.getId());
        } else {
            return new NotificationCompat.Builder(this);
        }
    }

    @Override
    public final void onTaskCompleted(String tag, TaskResult result, Bundle bundle) {
        // shouldFinish stays true unless a download is started, so every other path ends with
        // stopSelf.
        boolean goodResult = false, shouldFinish = true;
        if (tag.equals("TASK_CHECK_UPDATES")) {
            if (result.isValidResult()) {
                CrwsCheckOfflineDataUpdateResult result2 = (CrwsCheckOfflineDataUpdateResult) result;
                // A non-empty error text ends the check without touching lastInput.
                if (!TextUtils.isEmpty(result2.getException())) {
                    result2.getException();
                } else if (!TextUtils.isEmpty(result2.getNewHash())) {
                    // got new hash
                    result2.getNewHash();
                    SessionPrefs settings = engine.getSettings();
                    final String oldLastInput;
                    // The previous value is read under the settings lock for the comparison with
                    // the new hash below.
                    synchronized (settings) {
                        oldLastInput = settings.lastInput;
                    }
                    // The new hash is stored before the code decides whether to download now.
                    engine.getSettings().setLastInput(result2.getNewHash(), false);

                    UpdateServiceParam param = bundle.getParcelable(EXTRA_PARAM);
                    boolean canDownloadNow = true;
                    // Without wifiOnly the download always starts at once. With it, the settings
                    // state decides: 3 downloads, 2 notifies and waits, 1 waits silently, 0
                    // downloads only on a connected Wi-Fi network, and any other value throws.
                    if (param.wifiOnly) {
                        switch (engine.getSettings().getState()) {
                            case 3:
                                break;
                            case 2:
                                canDownloadNow = false;

                                // The notification is posted only when the hash changed, so the
                                // same pending update is not announced twice.
                                if (!AppUtils.objectsEqual(oldLastInput, result2.getNewHash())) {
                                    // show notification that update is available
                                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                                    stackBuilder.addParentStack(SettingsActivity.class);
                                    stackBuilder.addNextIntent(SettingsActivity.createIntent(this, false, false, false));

                                    NotificationCompat.Builder notificationBuilder = createNotificationBuilder() //
                                            .setSmallIcon(R.drawable.ic_notification_update) //
                                            .setTicker(getString(R.string.update_service_notify_out_of_date_ticker)) //
                                            .setContentTitle(getString(R.string.update_service_notify_out_of_date_title)) //
                                            .setContentText(getString(R.string.update_service_notify_out_of_date_subtitle)) //
                                            .setColor(getResources().getColor(R.color.primary_normal)) //
                                            .setOnlyAlertOnce(true) //
                                            .setWhen(System.currentTimeMillis()) //
                                            .setContentIntent(stackBuilder.getPendingIntent(0, app.ui.AppUtils.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)));
                                    Notification notification = notificationBuilder.build();
                                    // Id 1001 is reused so a later successful download can cancel
                                    // this notification.
                                    notificationManager.notify(1001, notification);
                                }

                                break;
                            case 1:
                                canDownloadNow = false;
                                break;
                            case 0: {
                                NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                // Counts as available only when a Wi-Fi network exists and is
                                // connected.
                                canDownloadNow = networkInfo != null && networkInfo.isConnected();
                            }
                            break;
                            default:
                                throw new NotImplementedException();
                        }
                    }
                    // A started download keeps the service alive until its own completion;
                    // otherwise the service stops with the new hash recorded.
                    if (canDownloadNow) {
                        shouldFinish = false;
                        startDownload(result2.getNewHash(), param);
                    } else {
                        goodResult = true;
                    }
                } else {
                    // have latest or not available
                    engine.getSettings().setLastInput(null, true);
                }
            }
        } else if (tag.equals("TASK_DOWNLOAD_AC_FILE")) {
            // wifiOnly runs stay silent: errors are shown as toasts only when it is false.
            UpdateServiceParam param = bundle.getParcelable(EXTRA_PARAM);
            if (result.isValidResult()) {
                WsFileParam wsFileParam = (WsFileParam) result.getParam();

                try {
                    // If finishing the downloaded file throws a TaskException, the error is
                    // reported, goodResult stays false, and a toast is shown only for non-wifiOnly
                    // runs.
                    engine.getCppManager().finishDownload(
                            wsFileParam.getFileDest());
                    goodResult = true;
                } catch (TaskException e) {
                    CommonUtils.reportErrorWithCause("UpdateService", "onTaskCompleted - TASK_DOWNLOAD_AC_FILE: engine.finishDownloadingAcFile() thrown exception", e);
                    if (!param.wifiOnly) {
                        e.getTaskError().showToast(engine);
                    }
                }

                // On success the "update available" notification is removed and transfer ids are
                // refreshed.
                if (goodResult) {
                    notificationManager.cancel(1001);
                    engine.refreshTransferIds();
                }
            } else {
                if (!param.wifiOnly) {
                    result.getError().showToast(engine);
                }
            }
            // lastInput is cleared after every download outcome, with goodResult as the second
            // argument.
            engine.getSettings().setLastInput(null, goodResult);
        } else {
            // Only the two tags this service enqueues are expected; any other throws.
            throw new NotImplementedException();
        }

        if (shouldFinish) {
            stopSelf();
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only through start intents.
        return null;
    }

    /**
     * Start parameter holding an optional hash to download directly and wifiOnly. wifiOnly lets
     * the settings state delay a download and suppresses error toasts.
     */
    public static class UpdateServiceParam extends ApiBase.ApiParcelable {
        public static final ApiCreator CREATOR = new UpdateServiceParamCreator();
        public final String hash;
        public final boolean wifiOnly;

        public UpdateServiceParam(String hash, boolean wifiOnly) {
            this.hash = hash;
            this.wifiOnly = wifiOnly;
        }

        /**
         * Fields are read in the order save writes them: hash, then wifiOnly.
         */
        public UpdateServiceParam(ParcelReader reader) {
            hash = reader.readString();
            wifiOnly = reader.readBoolean();
        }

        @Override
        public final void save(ApiDataOutput output, int flags) {
            output.write(hash);
            output.write(wifiOnly);
        }
    }

    /**
     * State sent to DownloadStateReceiver. Equality covers all three fields so publishState can
     * skip repeats.
     */
    public static class DownloadAcState extends ApiBase.ApiParcelable {
        public static final DownloadAcState defaultState = new DownloadAcState(false);
        public static final ApiCreator CREATOR = new DownloadAcStateCreator();

        public final boolean active;
        public final long bytesDone, bytesTotal;

        /**
         * Byte counts are fixed at -1, so states built here differ only in active.
         */
        public DownloadAcState(boolean active) {
            this.active = active;
            this.bytesDone = -1;
            this.bytesTotal = -1;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof DownloadAcState)) {
                return false;
            }
            DownloadAcState o = (DownloadAcState) obj;
            return active == o.active && bytesDone == o.bytesDone && bytesTotal == o.bytesTotal;
        }

        @Override
        public final int hashCode() {
            // Each long is folded into an int by XORing its halves, and -1 folds to 0. So
            // defaultState hashes to 414613 and the active state to 415454.
            int result = 17;
            result = 29 * result + (active ? 1 : 0);
            result = 29 * result + (int) (bytesDone ^ (bytesDone >>> 32));
            result = 29 * result + (int) (bytesTotal ^ (bytesTotal >>> 32));
            return result;
        }

        /**
         * Reads in save's order: active, bytesDone, bytesTotal.
         */
        public DownloadAcState(ParcelReader reader) {
            active = reader.readBoolean();
            bytesDone = reader.readLong();
            bytesTotal = reader.readLong();
        }

        @Override
        public final void save(ApiDataOutput output, int flags) {
            output.write(active);
            output.write(bytesDone);
            output.write(bytesTotal);
        }
    }
}
