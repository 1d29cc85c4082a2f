/*
 * Runs one location request for an activity. start seeds bestLocation from the best last known
 * fix, arms a main-thread timeout and registers one listener for each provider whose bit is set in
 * providers (1 network, 2 GPS, 4 fused). The listener and the timeout runnable both hold this
 * task. Callback types go through the tracker's dispatchCallback, which queues them in
 * pendingCallbackTypes while callbacks are disabled, and dispatchPendingCallbacks replays them
 * later. stop unregisters the listener and cancels the timeout but keeps the task, so a later
 * start can register it again.
 */
package app.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import app.log.CommonUtils;

import cz.aldetor.cpsk.lib.location.LocPointEx;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Jeden požadavek na zjišťování polohy.
 */
public final class LocationTask implements LocationTaskInfo {

    public final FragmentActivity activity;
    public final String taskId;
    public final String fragmentTag;
    /**
     * Bit mask read by start: 1 is network, 2 is GPS and 4 is fused; start makes one update
     * request per set bit.
     */
    public final int providers;
    public final long timeout;
    public final long maxAge;
    public final float maxAccuracy;
    public final int minDistance;
    public final boolean forceFire;
    /**
     * nejlepší právě aktivní poloha
     */
    public LocPointEx bestLocation;
    /**
     * jestli se mají doručovat callbacky
     */
    public boolean callbacksEnabled;
    /**
     * Set by start and cleared by stop, so repeated lifecycle calls register and unregister the
     * listener only once each.
     */
    public boolean started;
    public boolean timedOut;
    /**
     * stav každého požadovaného providera (0 = spuštěn, 1 = chyba při spuštění)
     */
    public final HashMap<String, Integer> providerStates;
    /**
     * typy callbacků, které čekají na doručení
     */
    public final ArrayList<Integer> pendingCallbackTypes;
    public final LocationManager locationManager;
    /**
     * Bound to the main looper, so the timeout and the ProviderActions that start posts run on the
     * UI thread after the current call returns.
     */
    public final Handler handler;
    public final ProviderListener locationListener;
    public final ProviderAction timeoutRunnable;
    public final LocationTracker2 service;

    public LocationTask(LocationTracker2 service, FragmentActivity activity, String taskId, String fragmentTag,
            int providers, long timeout, long maxAge, float maxAccuracy, boolean forceFire) {
        this.service = service;
        // getLocation never returns null. Until start replaces it, it returns LocPointEx.INVALID.
        bestLocation = LocPointEx.INVALID;
        started = false;
        timedOut = false;
        providerStates = new HashMap<>();
        pendingCallbackTypes = new ArrayList<>();
        handler = new Handler(Looper.getMainLooper());
        locationListener = new ProviderListener(this);
        // A single shared instance, so restartTimeout, stop and the tracker can cancel it with
        // removeCallbacks.
        timeoutRunnable = new ProviderAction(this, 2);

        this.activity = activity;
        this.taskId = taskId;
        this.fragmentTag = fragmentTag;
        this.providers = providers;
        this.timeout = timeout;
        this.maxAge = maxAge;
        this.maxAccuracy = maxAccuracy;
        // Fixed at 30 and passed to requestLocationUpdates as the minimum distance between
        // updates, in metres.
        this.minDistance = 30;
        this.forceFire = forceFire;
        callbacksEnabled = true;
        locationManager = ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * nejlepší aktuální polohu
     */
    @Override
    public LocPointEx getLocation() {
        return bestLocation;
    }


    /**
     * spuštění vyřešení požadavků vzniklých, když fragment activity neměla resume
     */
    public void dispatchPendingCallbacks() {
        // While callbacks are disabled nothing is replayed, and queued types wait for a later
        // enable or onResume.
        if(callbacksEnabled && pendingCallbackTypes.size() > 0) {
            describe();
            // zkopíruju si položky, abych je měl pro sebe sám
            ArrayList<Integer> temp = new ArrayList<>(pendingCallbackTypes);
            // Clearing before the loop matters because dispatchCallback can re-add a type to this
            // list if the decider disables callbacks partway through; iterating the live list
            // would then modify it during iteration.
            pendingCallbackTypes.clear();
            // každou čekající položku předám trackeru k doručení
            for (int type : temp)
                service.dispatchCallback(activity, this, type);
        }
    }

    public String describe() {
        return LocationTracker2.describeTask(taskId, fragmentTag);
    }

    /**
     * 0, pokud je některý provider ve stavu 0, 2, pokud je některý ve stavu 2, jinak 1.
     */
    public int providersState() {
        // Starts at 1 so that an empty map reports 1. For example, {gps:1, network:2} gives 2,
        // {gps:1} gives 1, and any 0 returns 0 at once.
        int result = 1;

        for(Integer currProviderState : providerStates.values()) {
            switch(currProviderState) {
                case 0:
                    return 0;
                case 1:
                    break;
                case 2:
                    result = 2;
                    break;
                default:
                    // start and requestProvider only ever store 0 or 1.
                    throw new RuntimeException("Not implemented");
            }
        }
        return result;
    }

    /**
     * Znovu naplánuje timeout.
     */
    public void restartTimeout() {
        describe();
        describe();
        timedOut = false;
        // Removing first keeps at most one timeout pending. If timeout is zero or negative, or
        // callbacks are disabled, none is rearmed.
        handler.removeCallbacks(timeoutRunnable);
        if(timeout > 0 && callbacksEnabled)
            handler.postDelayed(timeoutRunnable, timeout);
    }

    /**
     * spuštění požadavku na zjišťování GPS polohy
     */
    @SuppressLint("MissingPermission")
    public void start() {
        if(activity == null)
            return;
        // Without fine location permission the task stays unstarted, and the permission dialog is
        // requested at most once. A later start, such as the tracker's onStart, tries again.
        if(!service.checkLocationPermission(activity, true))
            return;
        if(started) // není co spouštět
            return;

        started = true;
        describe();
        // The timeout is armed before any provider is registered, so it runs even if every
        // registration fails.
        restartTimeout();

        describe();
        // každý požadovaný provider začíná ve stavu 0
        providerStates.clear();
        // Each selected provider is recorded as 0 before its request. requestProvider then changes
        // it to 1 only if registration throws.
        if((providers & 1) != 0)
            providerStates.put(LocationManager.NETWORK_PROVIDER, 0);
        if((providers & 2) != 0)
            providerStates.put(LocationManager.GPS_PROVIDER, 0);
        if((providers & 4) != 0)
            providerStates.put(LocationManager.FUSED_PROVIDER, 0);

        // Drops types queued during an earlier run so they are not replayed after the restart.
        pendingCallbackTypes.clear();

        // vezme se nejlepší poslední známá poloha z požadovaných providerů
        bestLocation = service.findBestLastLocation(locationManager, providers, maxAge, maxAccuracy, activity);
        // Posted rather than dispatched directly, so it runs after start returns. With forceFire
        // it is posted even when bestLocation is LocPointEx.INVALID.
        if(bestLocation.point.isValid() || forceFire)
            handler.post(new ProviderAction(this, 0));

        if ((providers & 1) != 0)
            requestProvider(LocationManager.NETWORK_PROVIDER);
        if ((providers & 2) != 0)
            requestProvider(LocationManager.GPS_PROVIDER);
        if ((providers & 4) != 0)
            requestProvider(LocationManager.FUSED_PROVIDER);

        // Posts type 1 when no provider is left in state 0. For example, providers=2 with GPS
        // throwing leaves {gps:1}, which gives 1, and providers=0 leaves an empty map, which also
        // gives 1.
        if(providersState() != 0)
            handler.post(new ProviderAction(this, 1));
    }

    /**
     * požádá daný provider o aktualizace polohy
     */
    @SuppressLint("MissingPermission")
    public void requestProvider(String providerId) {
        describe();
        try {
            // A minimum time of 0 ms means updates are limited only by the 30-metre minimum
            // distance.
            locationManager.requestLocationUpdates(providerId, 0L, minDistance, locationListener);
            // On success the provider stays at state 0. Only the exception paths fall through and
            // mark it 1.
            return;
        } catch (SecurityException ex) {
            CommonUtils.reportErrorWithCause("i", "Exc1: " + providerId, ex);
        } catch (Exception ex) {
            CommonUtils.reportErrorWithCause("i", "Exc2: " + providerId, ex);
        }
        // provider se nepodařilo spustit
        providerStates.put(providerId, 1);
    }

    /**
     * task id
     */
    @Override
    public String getId() {
        return taskId;
    }

    /**
     * zastaví požadavek na zjištění polohy a opustí callbacky
     */
    public void stop() {
        // Without this guard, a stop on a task that was never started would still cancel the
        // timeout.
        if(!started)
            return;
        started = false;
        describe();
        try {
            // A failure here is only reported, so the timeout below is still cancelled and started
            // stays false.
            locationManager.removeUpdates(locationListener);
        } catch (Exception ex) {
            CommonUtils.reportErrorWithCause("i", "Exc3", ex);
        }

        describe();
        // zruší naplánovaný timeout
        timedOut = false;
        // The tracker keeps the task after stop, so without this removal a pending timeout could
        // still fire for a stopped task.
        handler.removeCallbacks(this.timeoutRunnable);
    }

    @Override
    public String toString() {
        return "GetLocationTask{" +
                "activity=" + activity +
                ", id='" + taskId + '\'' +
                ", bundle=" + null +
                ", fragmentTag='" + fragmentTag + '\'' +
                ", providers=" + providers +
                ", timeout=" + timeout +
                ", maxAge=" + maxAge +
                ", maxAccuracy=" + maxAccuracy +
                ", minDistanceBetweenPoints=" + minDistance +
                ", recommendedTimeBetweenFixes=" + 0 +
                ", forceFireOnStartListening=" + forceFire +
                ", currentBestLocPointEx=" + bestLocation +
                ", callbacksEnabled=" + callbacksEnabled +
                ", isStarted=" + started +
                ", isTimeout=" + timedOut +
                ", providersStates=" + providerStates +
                ", pendingCallbackTypes=" + pendingCallbackTypes +
                ", locationManager=" + locationManager +
                ", handler=" + handler +
                ", locationListener=" + locationListener +
                ", timeoutRunnable=" + timeoutRunnable +
                '}';
    }

}
