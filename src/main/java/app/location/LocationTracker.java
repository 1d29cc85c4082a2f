/*
 * Runs one location request for a receiver named by id and optional fragment tag, merging fixes
 * into a single best point. start seeds that point from last-known locations, then asks the fused
 * client for a cached fix, a current fix and continuous updates, all of which feed acceptLocation;
 * stop cancels them. active tracks whether requests are registered, while running records whether
 * the receiver accepts callbacks, with reasons queued in pendingRequests while it does not. A
 * main-thread handler carries the timeout and the initial notifications.
 */
package app.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.location.LocationManagerCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;

import cz.aldetor.cpsk.lib.location.LocPointEx;

import java.util.ArrayList;

import log.AppLog;

/** Per fragment location task definition for {@link LocationService} */
public final class LocationTracker implements LocationTaskInfo {

    /** Reason for request handler call */
    protected static final int REQUEST_LOCATION_UPDATE = 0;

    /** Delayed action kind that delivers the initial location */
    private static final int INITIAL_LOCATION = 1;

    /** Reason for request handler call */
    protected static final int INFO_CHANGED = 1;

    /** True between start and stop of location updates */
    public boolean active;

    /** Reference to cancelation token for futher cancelation on stop */
    public CancellationTokenSource cancelSource;

    /** Logical open status */
    public boolean running;

    public final LocationService controller;

    public final FragmentActivity activity;

    public final String id;

    public final String fragmentTag;

    /**
     * Provider bit mask for the last-known query (1 network, 2 GPS, 4 fused); bits 2 and 4 also
     * select high-accuracy fused requests.
     */
    public final int priority;

    /**
     * Timeout after which delayedRetry sends reason 2; zero or less disables it and leaves the
     * current-location request without a duration.
     */
    public final long durationMillis;

    public final long maxAgeMillis;

    public final float accuracyLimit;

    public final int minDistanceMeters;

    public final boolean alwaysNotify;

    public final android.location.LocationManager locationManager;

    public final FusedLocationProviderClient fusedClient;

    /** Cumulative result */
    public LocPointEx lastPoint;

    /** Cumulative provider state */
    public int state;

    /** Requests that require delivery on resume */
    public final ArrayList<Integer> pendingRequests;

    public final Handler handler;
    public final LocationUpdateCallback updateCallback;
    /**
     * A single instance so that removeCallbacks cancels exactly this timeout.
     */
    public final DelayedAction delayedRetry;

    public LocationTracker(
            LocationService controller,
            FragmentActivity activity_,
            String id_,
            String fragmentTag_,
            int priority_,
            long timeoutMilis_,
            long maxAgeMillis_,
            float accuracyLimit_,
            boolean alwaysNotify_) {
        // Until start runs, state is 1, the tracker is running but not active, and the best point
        // is invalid.
        this.state = 1;
        this.pendingRequests = new ArrayList();
        this.delayedRetry = new DelayedAction(this, 0);
        this.handler = new Handler(Looper.getMainLooper());
        this.updateCallback = new LocationUpdateCallback(this);
        this.controller = controller;
        this.id = id_;
        this.activity = activity_;
        this.fragmentTag = fragmentTag_;
        this.priority = priority_;
        this.durationMillis = timeoutMilis_;
        this.maxAgeMillis = maxAgeMillis_;
        this.accuracyLimit = accuracyLimit_;
        this.minDistanceMeters = 30;
        this.alwaysNotify = alwaysNotify_;
        this.running = true;
        this.active = false;
        this.lastPoint = LocPointEx.INVALID;
        this.locationManager = (LocationManager) activity_.getSystemService(Context.LOCATION_SERVICE);
        this.fusedClient = LocationServices.getFusedLocationProviderClient(activity_);
    }

    @Override
    public final String getId() {
        return id;
    }

    @Override
    public final LocPointEx getLocation() {
        return lastPoint;
    }

    public final void resumeUpdates() {
        // The queue is copied and cleared before replay, so a reason queued again during replay,
        // as when the receiver pauses the task, stays for the next resume.
        if (!running || pendingRequests.isEmpty()) {
            return;
        }
        describe();
        ArrayList<Integer> stored = new ArrayList<>(pendingRequests);
        pendingRequests.clear();
        for (int req : stored) {
            LocationService.dispatch(controller, activity, this, req);
        }
    }

    @SuppressWarnings("unused")
    public final String describe() {
        return LocationService.describeTag(id, fragmentTag);
    }

    public final void acceptLocation(Location loc) {
        if (!active) {
            return;
        }
        LocPointEx point = LocPointEx.fromLocation(loc);
        describe();
        point.toString();
        // An accepted fix means location works, so a change to state 0 is reported as INFO_CHANGED
        // before the fix itself is judged.
        int oldState = state;
        state = 0;
        if (oldState != 0) {
            LocationService.dispatch(controller, activity, this, INFO_CHANGED);
        }
        // Only a fix that isBetter prefers replaces lastPoint and is sent as
        // REQUEST_LOCATION_UPDATE; other fixes are dropped silently.
        boolean better = controller.isBetter(point, lastPoint, maxAgeMillis, accuracyLimit);
        if (!better) {
            return;
        }
        lastPoint = point;
        LocationService.dispatch(controller, activity, this, REQUEST_LOCATION_UPDATE);
    }

    public final void scheduleTimeout() {
        describe();
        describe();
        // Cancelling first makes each call restart the full timeout rather than add a second; a
        // paused tracker gets none.
        handler.removeCallbacks(delayedRetry);
        if (durationMillis > 0 && running) {
            handler.postDelayed(delayedRetry, durationMillis);
        }
    }

    @SuppressLint("MissingPermission")
    public final void start() {
        FragmentActivity activity_;
        if (this.activity == null || this.activity.isDestroyed()) {
            return;
        }
        activity_ = this.activity;
        // The permission check may show the one-time prompt; an already active tracker is left as
        // is, so onStart does not duplicate requests.
        if (!controller.checkLocationPermission(activity_, true) || active) {
            return;
        }
        active = true;

        describe();
        scheduleTimeout();
        // Reasons queued before this start are discarded.
        pendingRequests.clear();

        // State is 0 when system location is enabled and 1 otherwise; a nonzero state is reported
        // by the action posted at the end.
        state = LocationManagerCompat.isLocationEnabled(locationManager) ? 0 : 1;
        lastPoint = controller.queryLastKnown(locationManager, priority, maxAgeMillis, this.accuracyLimit, activity);

        // Posted rather than dispatched so the receiver hears of the seeded point after start
        // returns; alwaysNotify sends it even without a valid point.
        if (lastPoint.point.isValid() || this.alwaysNotify) {
            handler.post(
                    new DelayedAction(this, INITIAL_LOCATION));
        }

        if (!controller.checkLocationPermission(activity, false)) {
            AppLog.reportError("e", "requestFastCachedLocation(): Permission must be granted at this point");
        } else {
            fusedClient.getLastLocation()
                    .addOnSuccessListener(activity_, new LocationTaskListener(this, 0))
                    .addOnFailureListener(activity_, new LocationTaskListener(this, 1));
        }

        if (!controller.checkLocationPermission(activity, false)) {
            AppLog.reportError("e", "requestFreshCurrentLocation(): Permission must be granted at this point");
        } else {
            // High accuracy is asked for when the GPS or fused bit is set; priority 1 gives
            // balanced power, 3 or 5 gives high accuracy.
            int priorityHint = (priority & 2) == 0 && (priority & 4) == 0
                    ? com.google.android.gms.location.Priority.PRIORITY_BALANCED_POWER_ACCURACY
                    : com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY;

            // The cached fix behind a current location may be at most min(maxAgeMillis, 5000) ms
            // old, and never negative.
            CurrentLocationRequest.Builder currReq = new CurrentLocationRequest.Builder()
                    .setPriority(priorityHint)
                    .setMaxUpdateAgeMillis(Math.max(0, Math.min(maxAgeMillis, 5000L)));

            if (this.durationMillis > 0) {
                currReq.setDurationMillis(this.durationMillis);
            }

            // The token lets stop cancel a current-location request still in progress.
            cancelSource = new CancellationTokenSource();
            fusedClient.getCurrentLocation(currReq.build(), cancelSource.getToken())
                    .addOnSuccessListener(activity_, new LocationTaskListener(this, 2))
                    .addOnFailureListener(activity_, new LocationTaskListener(this, 3));
        }

        if (!controller.checkLocationPermission(activity, false)) {
            AppLog.reportError("e", "startLocationUpdates(): Permission must be granted at this point");
        } else {
            long updateInterval = 1000;

            long updateDelay = 1000;

            int priorityHint = (priority & 2) == 0 && (priority & 4) == 0
                    ? com.google.android.gms.location.Priority.PRIORITY_BALANCED_POWER_ACCURACY
                    : com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY;

            // Continuous updates every 1000 ms, at least 1000 ms and 30 m apart.
            LocationRequest locRequest = new LocationRequest.Builder(priorityHint, Math.max(0, updateInterval))
                    .setMinUpdateDistanceMeters(minDistanceMeters)
                    .setMinUpdateIntervalMillis(Math.max(0, updateDelay))
                    .setWaitForAccurateLocation(false)
                    .build();

            fusedClient.requestLocationUpdates(
                            locRequest,
                            updateCallback,
                            Looper.getMainLooper())
                    .addOnFailureListener(activity_, new LocationTaskListener(this, 4));
        }

        if (state != 0) {
            handler.post(new DelayedAction(this, 2));
        }
    }

    public final void stop() {
        if (!active) {
            return;
        }
        active = false;
        describe();
        // Unregisters continuous updates and cancels a pending current-location request before the
        // timeout is removed.
        fusedClient.removeLocationUpdates(updateCallback);
        if (cancelSource != null) {
            cancelSource.cancel();
            cancelSource = null;
        }
        describe();
        handler.removeCallbacks(delayedRetry);
    }
}
