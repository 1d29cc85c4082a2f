package app.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import app.callback.ListUtils;
import app.log.CommonUtils;
import app.log.DialogArgs;
import base.PlayServicesHandler;
import app.util3.AppUtils;

import cz.aldetor.cpsk.lib.location.LocPoint;
import cz.aldetor.cpsk.lib.location.LocPointEx;

import java.util.ArrayList;

/**
 * Správa tasků zjišťujících polohu.
 */
public class LocationTracker2 extends PlayServicesHandler implements LocationService2 {

    //region 000 variables and constants
    public static final int RESULT_OK = 0;

    private static final int RESULT_CODE_PERMISSION = 111;
    /**
     * Window in which isBetterLocation weighs accuracy instead of age alone.
     */
    private static final long TWO_MINUTES_MS = 120000L;
    /**
     * In start order. startTask does not reject duplicates, and stopTask removes only the first
     * task matching both taskId and fragmentTag.
     */
    public final ArrayList<LocationTask> tasks;
    /**
     * Never reset here, so the permission dialog is shown at most once per tracker.
     */
    public boolean permissionRequested;

    //endregion

    public LocationTracker2() {
        super();
        this.tasks = new ArrayList<>();
        this.permissionRequested = false;
    }

    //region 100 basic methods

    /**
     * Describe task id + dialog.
     */
    public static String describeTask(String taskId, String fragmentTag) {
        return ListUtils.startBuilder(taskId)
                .append(fragmentTag != null ? " (fragmentTag: " + fragmentTag : "")
                .toString();
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param newLoc              The new Location that you want to evaluate
     * @param currentBestLocPonEx The current Location fix, to which you want to compare the new one
     * @param maxAge              The maximum age of the location in milliseconds
     * @param maxAccuracy         Desired location quality (location does not need to be from GPS)
     */
    public final boolean isBetterLocation(LocPointEx newLoc, LocPointEx currentBestLocPonEx, long maxAge,
            float maxAccuracy) {
        // A point failing isFresh never wins, even against an empty current best.
        if(!isFresh(newLoc, maxAge, maxAccuracy)) {
            return false;
        }
        // výsledek
        boolean result;

        // A new location is always better than no location
        if(!currentBestLocPonEx.point.isValid()) {
            result = true;
            newLoc.toString();
            currentBestLocPonEx.toString();
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = newLoc.time - currentBestLocPonEx.time;
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES_MS;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES_MS;
            boolean isNewer = timeDelta > 0;
            if(isSignificantlyNewer) {
                result = true;
                newLoc.toString();
                currentBestLocPonEx.toString();
            } else if(isSignificantlyOlder) {
                // If the new location is more than two minutes older, it is worse
                result = false;
                newLoc.toString();
                currentBestLocPonEx.toString();
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (newLoc.accuracy - currentBestLocPonEx.accuracy);
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = AppUtils.objectsEqual(newLoc.provider, currentBestLocPonEx.provider);

                // Determine location quality using a combination of timeliness and accuracy
                if(isMoreAccurate) {
                    result = true;
                    newLoc.toString();
                    currentBestLocPonEx.toString();
                } else if(isNewer && !isLessAccurate) {
                    result = true;
                    newLoc.toString();
                    currentBestLocPonEx.toString();
                } else if(isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    result = true;
                    newLoc.toString();
                    currentBestLocPonEx.toString();
                } else {
                    result = false;
                    newLoc.toString();
                    currentBestLocPonEx.toString();
                }
            }
        }

        return result;
    }

    /**
     * Vrátí nejlepší poslední známou polohu z vybraných providerů (1 = network, 2 = gps, 4 = fused).
     * Pokud chybí oprávnění, požádá o něj a vrátí {@link LocPointEx#INVALID}.
     */
    public final LocPointEx findBestLastLocation(LocationManager locationManager, int providers, long maxAge,
            float maxAccuracy, Activity activity) {
        // Checked in the order network, gps, fused. A later provider replaces the best only when
        // isBetterLocation accepts it.
        LocPointEx bestLocPointEx = LocPointEx.INVALID;
        // bez povolení nelze polohu zjistit
        if(!checkLocationPermission(activity, true)) {
            return bestLocPointEx;
        }

        try {
            if((providers & 1) != 0) {
                LocPointEx networkLocPointEx =
                        LocPointEx.fromLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                networkLocPointEx.toString();
                if(isBetterLocation(networkLocPointEx, bestLocPointEx, maxAge, maxAccuracy)) {
                    bestLocPointEx = networkLocPointEx;
                }
            }
            if((providers & 2) != 0) {
                LocPointEx gpsLocPointEx =
                        LocPointEx.fromLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                gpsLocPointEx.toString();
                if(isBetterLocation(gpsLocPointEx, bestLocPointEx, maxAge, maxAccuracy)) {
                    bestLocPointEx = gpsLocPointEx;
                }
            }
            if((providers & 4) != 0) {
                LocPointEx fusedLocPointEx =
                        LocPointEx.fromLocation(locationManager.getLastKnownLocation(LocationManager.FUSED_PROVIDER));
                fusedLocPointEx.toString();
                if(isBetterLocation(fusedLocPointEx, bestLocPointEx, maxAge, maxAccuracy)) {
                    bestLocPointEx = fusedLocPointEx;
                }
            }
        } catch(SecurityException e) {
            CommonUtils.reportErrorWithCause("i", "Exc", e);
        }

        bestLocPointEx.toString();

        return bestLocPointEx;
    }

    /**
     * Doručí callback tasku; pokud callbacky nejsou povolené, zařadí ho mezi čekající.
     *
     * @param fragmentManager aktivita, ve které se hledá rozhodovač callbacků
     * @param task            požadaný task
     * @param plugin          typ callbacku
     */
    public final void dispatchCallback(FragmentActivity fragmentManager, LocationTask task, int plugin) {
        // Remove-then-add keeps each callback type queued once and moves it to the end.
        if(!task.callbacksEnabled || !isReady) {
            task.describe();
            task.describe();
            task.pendingCallbackTypes.remove((Integer) plugin);
            task.pendingCallbackTypes.add(plugin);
            return;
        }
        task.describe();

        Handler handler = task.handler;
        ProviderAction timeout = task.timeoutRunnable;

        // bez fragmentTag rozhoduje sama aktivita
        CallbackDecider decider;
        if(task.fragmentTag != null) {
            // The fragment found must implement CallbackDecider, and without fragmentTag the
            // activity must, or the cast throws.
            decider = (CallbackDecider) DialogArgs.findFragment(fragmentManager, task.fragmentTag);
        } else {
            decider = (CallbackDecider) fragmentManager;
        }

        // With no decider the callback is dropped, not queued.
        if(decider == null) {
            // do nothing
            return;
        }

        // update
        switch(decider.decideCallback(task, plugin)) {
            case 0:
                // zastavit task
                stopTask(task.taskId, task.fragmentTag);
                break;
            case 2:
                // obnovit callbacky
                if(!task.callbacksEnabled) {
                    task.callbacksEnabled = true;
                    task.describe();
                    task.describe();
                    task.timedOut = false;
                    // The timeout is cleared before queued callbacks run, then re-armed afterwards
                    // if callbacks are still enabled.
                    handler.removeCallbacks(timeout);
                    // pustím hromadný vykonání čekajících callbacků
                    task.dispatchPendingCallbacks();
                    // i teď by to mohl být timeout
                    task.restartTimeout();
                }
                break;
            case 1:
                // pozastavit callbacky
                if(task.callbacksEnabled) {
                    // The timeout is cancelled while paused and re-armed only when a decider
                    // returns 2.
                    task.callbacksEnabled = false;
                    task.describe();
                    task.describe();
                    task.timedOut = false;
                    handler.removeCallbacks(timeout);
                }
                break;
            default:
                throw new RuntimeException("Not implemented");
        }
    }


    /**
     * Vytvoří a spustí nový task.
     */
    @Override
    public final void startTask(FragmentActivity activity, String taskId, String fragmentTag, int providers,
            long timeout, long maxAge, float maxAccuracy, boolean forceFire) {
        LocationTask task =
                new LocationTask(this, activity, taskId, fragmentTag, providers, timeout, maxAge, maxAccuracy, forceFire);
        task.describe();
        // Added before start, so a task whose start returned early stays listed and is started
        // again on onStart.
        tasks.add(task);
        task.start();
    }

    /**
     * Attempts to stop the task based on the task ID and dialog.
     */
    @SuppressWarnings("UnusedReturnValue")
    @Override
    public final boolean stopTask(String taskId, String fragmentTag) {
        describeTask(taskId, fragmentTag);
        LocationTask task = null;
        // find a match
        for(LocationTask currTask : tasks) {
            // Both keys must be equal, so a null fragmentTag matches only tasks with a null
            // fragmentTag.
            if(AppUtils.objectsEqual(currTask.taskId, taskId) &&
                    AppUtils.objectsEqual(currTask.fragmentTag, fragmentTag)) {

                describeTask(taskId, fragmentTag);

                task = currTask;
                break;
            }
        }
        if(task == null) {
            describeTask(taskId, fragmentTag);
            return false;
        }
        tasks.remove(task);
        task.stop();
        return true;
    }

    //endregion

    //region 200 permissions

    /**
     * Checks if the app has permission to access location. If it can shows the Android permission dialog.
     *
     * @param showDialog whether to request the permission when it is missing
     * @return True if already granted otherwise false
     */
    @Override
    public final boolean checkLocationPermission(Activity activity, boolean showDialog) {
        if(activity == null) {
            return false;
        }
        // Only fine location counts. A coarse-only grant returns false.
        boolean fineAccess = activity.checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if(!fineAccess && showDialog && !permissionRequested) {
            // o oprávnění se žádá jen jednou
            ActivityCompat.requestPermissions(activity, new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, RESULT_CODE_PERMISSION);
            permissionRequested = true;
        }
        return fineAccess;
    }

    //endregion

    //region lifecycle

    /**
     * Doručí čekající callbacky všech tasků.
     */
    @Override
    public final void onResume() {
        super.onResume();
        for(LocationTask t : tasks) {
            // Delivers callbacks queued while the activity could not receive them.
            t.dispatchPendingCallbacks();
        }
    }

    /**
     * Starts all tasks.
     */
    @Override
    public final void onStart() {
        super.onStart();
        for(LocationTask t : tasks) {
            // Already started tasks return early from start.
            t.start();
        }
    }

    /**
     * Remove callbacks but retains the task.
     */
    @Override
    public final void onStop() {
        // Listeners are removed before the superclass stop runs. Tasks remain listed for the next
        // onStart.
        for(LocationTask t : tasks) {
            t.stop();
        }
        super.onStop();
    }

    //endregion

    ///region 300 location methods

    /**
     * Otestuje, jestli je poloha použitelná.
     *
     * @param pointEx Bod.
     */
    @Override
    public final boolean isFresh(LocPointEx pointEx, long maxAge, float maxAccuracy) {
        if(!pointEx.point.isValid())
            return false;

        // abs also rejects timestamps more than maxAge in the future. For example, with maxAge 60
        // 000 a point 90 s old fails.
        long timeDelta = System.currentTimeMillis() - pointEx.time;
        boolean result = Math.abs(timeDelta) <= maxAge && pointEx.accuracy <= maxAccuracy;
        pointEx.toString();
        return result;
    }

    /**
     * Vrátí bod nejnovější známé polohy.
     */
    @Override
    public final LocPoint getLocPoint(Activity activity) {
        return getLastLocation(activity).point;
    }

    /**
     * Get most recent location (network + GPS, on Android 12+ also FUSED) with very loose time and accuracy limits.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final LocPointEx getLastLocation(Activity activity) {
        // 1 000 000 000 ms is about 11.6 days and 1 000 000 is the accuracy limit, so nearly any
        // valid fix passes.
        if(activity == null)
            return LocPointEx.INVALID;
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // 1 = network, 2 = gps, 4 = fused
            return findBestLastLocation((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE),
                    1 | 2 | 4, 1000000000L, 1000 * 1000F, activity);
        } else {
            return findBestLastLocation((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE),
                    1 | 2, 1000000000L,
                    1000 * 1000F, activity);
        }
    }

    ///endregion


}
