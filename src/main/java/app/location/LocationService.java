/*
 * Keeps a list of LocationTracker objects and routes their events to a receiver that decides
 * whether each task keeps running. startTask creates and starts a tracker, stopTask finds it by id
 * and fragment tag and stops it, and the lifecycle overrides start, stop and replay every tracker.
 * Events reach the receiver through the static dispatch, which either queues a reason on the
 * tracker or applies the receiver's chosen action. isBetter, isFresh and queryLastKnown rank fixes
 * by age, accuracy and provider.
 */
package app.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import cz.aldetor.cpsk.lib.location.LocPoint;
import cz.aldetor.cpsk.lib.location.LocPointEx;

import java.util.ArrayList;
import java.util.Iterator;

import log.AppLog;
import app.log.DialogArgs;
import base.PlayServicesHandler;
import app.callback.ListUtils;
import app.util3.AppUtils;

public class LocationService extends PlayServicesHandler implements LocationService2 {
    /**
     * Action from decideCallback that makes dispatch stop and remove the task; 1 pauses it and 2
     * resumes it.
     */
    public static final int NONE = 0;

    /** Collection of currently existing data structures */
    public final ArrayList<LocationTracker> trackers = new ArrayList<>();

    /** Used during location service start to ensure no repeated */
    public boolean permissionRequested = false;

    /** Delivers a request to the task's receiver, or queues it for delivery on resume */
    public static void dispatch(LocationService self, FragmentActivity activity, LocationTracker task, int reason) {
        boolean isRunning = task.running;
        CallbackDecider receiver;
        String fragmentTag = task.fragmentTag;
        DelayedAction nextRetry = task.delayedRetry;
        Handler handler = task.handler;
        // While the task is paused or the controller is not ready, the reason is queued instead;
        // removing it first keeps each reason at most once, moved to the end.
        if (!isRunning || !self.isReady) {
            task.describe();
            task.describe();
            task.pendingRequests.remove(Integer.valueOf(reason));
            task.pendingRequests.add(reason);
            return;
        }
        task.describe();
        // A fragment tag makes a fragment of the activity the receiver; without one the activity
        // itself must implement CallbackDecider or the cast throws.
        if (fragmentTag != null) {
            receiver = (CallbackDecider) DialogArgs.findFragment(activity, fragmentTag);
        } else {
            receiver = (CallbackDecider) activity;
        }
        // With no receiver found, the reason is neither delivered nor queued.
        if (receiver != null) {
            int action = receiver.decideCallback(task, reason);
            if (action == NONE) {
                self.stopTask(task.id, fragmentTag);
            } else if (action != 1) {
                if (action != 2) {
                    throw new RuntimeException("Not implemented");
                }
                // Resuming acts only on a paused task: it cancels the old timeout, replays queued
                // reasons through resumeUpdates, which now delivers them because running is true,
                // and then starts a fresh timeout.
                if (!task.running) {
                    task.running = true;
                    task.describe();
                    task.describe();
                    handler.removeCallbacks(nextRetry);
                    task.resumeUpdates();
                    task.scheduleTimeout();
                }
            } else if (task.running) {
                task.running = false;
                task.describe();
                task.describe();
                handler.removeCallbacks(nextRetry);
            }
        }
    }

    public static String describeTag(String id, String dialog) {
        StringBuilder desc = ListUtils.startBuilder(id);
        desc.append(dialog != null ? " (fragmentTag: " + dialog : "");
        return desc.toString();
    }

    /** Returns true when we think new received value is "better" than currently in use */
    public final boolean isBetter(LocPointEx newItem, LocPointEx currentBest, long maxAgeMillis, float accuracyLimit) {
        boolean isRecent = isFresh(newItem, maxAgeMillis, accuracyLimit);
        if (!isRecent) {
            return false;
        }
        // With no valid current point, any fresh candidate wins; queryLastKnown relies on this by
        // starting from LocPointEx.INVALID.
        if (!currentBest.point.isValid()) {
            newItem.toString();
            currentBest.toString();
        } else {
            // dt is positive when the candidate is newer; more than two minutes newer always wins,
            // more than two minutes older always loses.
            long dt = newItem.time - currentBest.time;
            boolean isFromFuture = dt > 120000;
            boolean isMuchEarlier = dt < -120000;
            boolean firstIsLater = dt > 0;
            if (isFromFuture) {
                newItem.toString();
                currentBest.toString();
            } else if (isMuchEarlier) {
                newItem.toString();
                currentBest.toString();
                return false;
            } else {
                // A larger accuracy value is worse, so a negative difference means the candidate
                // is more precise; the cast truncates toward zero, so 20.7 against 20.2 counts as
                // equal.
                int distance = (int) (newItem.accuracy - currentBest.accuracy);
                boolean secondMoreAccurate = distance > 0;
                boolean firstMoreAccurate = distance < 0;
                boolean secondMuchMoreAccurate = distance > 200;
                boolean isSameProvider = AppUtils.objectsEqual(newItem.provider, currentBest.provider);
                if (firstMoreAccurate) {
                    newItem.toString();
                    currentBest.toString();
                } else if (firstIsLater && !secondMoreAccurate) {
                    newItem.toString();
                    currentBest.toString();
                } else {
                    // A newer fix that is no less precise already won above; otherwise the
                    // candidate must be newer, at most 200 worse and from the same provider.
                    // Example: 30 s newer with 150 against 20 gives 130, accepted for the same
                    // provider, rejected for another.
                    if (!firstIsLater || secondMuchMoreAccurate || !isSameProvider) {
                        return false;
                    }
                    newItem.toString();
                    currentBest.toString();
                }
            }
            return true;
        }
        return true;
    }

    /** Queries the last known locations of the selected providers and returns the best one */
    public final LocPointEx queryLastKnown(
            android.location.LocationManager man,
            int sources,
            long milis,
            float metres,
            Activity act) {
        LocPointEx queryResult = LocPointEx.INVALID;
        // Without fine-location permission the invalid point is returned; this check may also show
        // the one-time permission prompt.
        if (!checkLocationPermission(act, true)) {
            return queryResult;
        }
        try {
            // sources is a bit mask: 1 asks the network provider, 2 GPS and 4 the fused provider;
            // each fix is kept only if isBetter prefers it to the best so far.
            if ((sources & 1) != 0) {
                LocPointEx candidate = LocPointEx.fromLocation(man.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                candidate.toString();
                if (isBetter(candidate, queryResult, milis, metres)) {
                    queryResult = candidate;
                }
            }
            if ((sources & 2) != 0) {
                LocPointEx candidate = LocPointEx.fromLocation(man.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                candidate.toString();
                if (isBetter(candidate, queryResult, milis, metres)) {
                    queryResult = candidate;
                }
            }
            if ((sources & 4) != 0) {
                android.location.Location androidFused;
                // The platform throws IllegalArgumentException for an unknown provider name, so a
                // missing fused provider counts as no fix.
                try {
                    androidFused = man.getLastKnownLocation("fused");
                } catch (IllegalArgumentException ignored) {
                    androidFused = null;
                }
                LocPointEx candidate = LocPointEx.fromLocation(androidFused);
                candidate.toString();
                if (isBetter(candidate, queryResult, milis, metres)) {
                    queryResult = candidate;
                }
            }
        } catch (SecurityException unused) {
            AppLog.reportErrorWithCause("e", "Exc", unused);
        }
        queryResult.toString();
        return queryResult;
    }

    @Override
    public final void startTask(
            FragmentActivity activity,
            String id,
            String dialog,
            int priority,
            long timeoutMillis,
            long maxAgeMilis,
            float accuracyLimitMetres,
            boolean alwaysNotify) {
        // The tracker is listed even if start returns early, for example without permission, so a
        // later onStart retries it; an existing tracker with the same id and tag is not checked
        // for.
        LocationTracker tsk = new LocationTracker(this, activity, id, dialog, priority, timeoutMillis, maxAgeMilis, accuracyLimitMetres, alwaysNotify);
        tsk.describe();
        trackers.add(tsk);
        tsk.start();
    }

    /** Remove from 'configured' tasks and remove callbacks */
    @Override
    public final boolean stopTask(String id, String fragmentTag) {
        LocationTracker tracker;
        describeTag(id, fragmentTag);
        // Finds the first tracker matching both id and fragment tag; removal happens after the
        // loop, so the list is not changed while iterated.
        Iterator<LocationTracker> itr = trackers.iterator();
        //noinspection WhileLoopReplaceableByForEach
        while (true) {
            if (!itr.hasNext()) {
                describeTag(id, fragmentTag);
                tracker = null;
                break;
            }
            tracker = itr.next();
            if (AppUtils.objectsEqual(tracker.id, id)
                    && AppUtils.objectsEqual(tracker.fragmentTag, fragmentTag)) {
                describeTag(id, fragmentTag);
                break;
            }
        }
        if (tracker == null) {
            return false;
        }
        trackers.remove(tracker);
        tracker.stop();
        return true;
    }

    /**
     * Checks current state of the location permission, optionally requesting it
     *
     * @return false in case permission is missing and user should be prompted that he needs to
     *     grant in android settings
     */
    @Override
    public final boolean checkLocationPermission(Activity activity, boolean mayRequestPermission) {
        if (activity == null) {
            return false;
        }
        boolean checkResult =
                activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;

        // Only ask once per service instance
        if (!checkResult && mayRequestPermission && !this.permissionRequested) {
            // Only fine location decides the result; both permissions are requested at most once
            // per instance, since permissionRequested is not cleared in this class, and this call
            // still returns false.
            ActivityCompat.requestPermissions(
                    activity,
                    new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    111);
            permissionRequested = true;
        }
        return checkResult;
    }

    /**
     * Delivers requests queued while the handler was not resumed
     */
    @Override
    public final void onResume() {
        // Trackers still paused keep their queued reasons.
        super.onResume();
        for (LocationTracker l : trackers) {
            l.resumeUpdates();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        for (LocationTracker l : trackers) {
            l.start();
        }
    }

    @Override
    public final void onStop() {
        for (LocationTracker l : trackers) {
            l.stop();
        }
        super.onStop();
    }

    /** Checks that the point is valid, recent enough and accurate enough */
    @Override
    public final boolean isFresh(LocPointEx l, long timeLimitMilis, float metresLimit) {
        if (!l.point.isValid()) {
            return false;
        }
        boolean result = true;
        // The age check uses the absolute difference, so a fix stamped too far in the future also
        // fails; values exactly at a limit pass. Example: limit 60000 and a fix 90 s old gives
        // false.
        if (Math.abs(System.currentTimeMillis() - l.time) > timeLimitMilis) {
            result = false;
        } else if (l.accuracy > metresLimit) {
            result = false;
        }
        l.toString();
        return result;
    }

    /** Best last known location point */
    @Override
    public final LocPoint getLocPoint(Activity activity) {
        return this.getLastLocation(activity).point;
    }

    /** Best last known location of the available providers */
    @Override
    public final LocPointEx getLastLocation(Activity act) {
        if (act == null) {
            return LocPointEx.INVALID;
        }
        LocationManager man =
                (android.location.LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
        // API 31 and later add the fused provider (mask 7 instead of 3); the limits of
        // 1,000,000,000 ms, about 11.6 days, and 1,000,000 leave nearly any fix acceptable.
        return queryLastKnown(
                man,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? 7 : 3,
                1000000000,
                1000000,
                act);
    }
}
