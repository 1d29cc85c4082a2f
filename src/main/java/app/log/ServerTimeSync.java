/*
 * Estimates server time by pairing a parsed server date with SystemClock.elapsedRealtime and the
 * wall clock at the moment of sync, and persists those three values in default SharedPreferences.
 * The constructor compares a stored boot identifier with the current one. On SDK above 23 that
 * identifier is the boot count from Settings.Global; otherwise it is the contents of the boot_id
 * file. If the identifier changed, the cache is cleared, because elapsed realtime restarts at
 * boot; if it is the same, the cache is restored. updateFromServer sets a new base and notifies
 * the listener. getServerTime advances that base by the elapsed time. getInstance returns the
 * static field as it stands, which is null if it was never assigned.
 */
package app.log;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import cz.aldetor.cpsk.common.CustomApplication;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.joda.time.DateTime;


public final class ServerTimeSync {

    /**
     * Negative durations and durations above 30,000 ms are rejected in updateFromServer, because
     * half the duration is added to the server date as a delay estimate.
     */
    public static final long MAX_REQUEST_DURATION = TimeUnit.SECONDS.toMillis(30);

    private static final String SHARED_PREFS_CACHED_SERVER_TIME = "SHARED_PREFS_CACHED_SERVER_TIME";
    private static final String SHARED_PREFS_CACHED_SYSTEM_TIME = "SHARED_PREFS_CACHED_SYSTEM_TIME";
    private static final String SHARED_PREFS_CACHED_ELAPSED_TIME = "SHARED_PREFS_CACHED_ELAPSED_TIME";
    private static final String SHARED_PREFS_BOOT_ID = "SHARED_PREFS_BOOT_ID";

    public static ServerTimeSync instance;
    public final SharedPreferences prefs;

    public boolean synced = false;
    /**
     * This is the estimated server time at the moment elapsedAtSync was taken; it is set to -1
     * after the sync is dropped.
     */
    public long serverTimeBaseMs;
    public long elapsedAtSync;
    public long wallClockAtSync;

    public ServerTimeSync(CustomApplication context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The empty default makes the first run with a nonempty boot identifier take the
        // clear-cache branch.
        String bootId = prefs.getString(SHARED_PREFS_BOOT_ID, "");
        if (android.os.Build.VERSION.SDK_INT > 23) {
            try {
                // The boot count is stored as a string, so both branches share the same preference
                // key and comparison.
                String currentBootId = String.valueOf(Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT));
                if (bootId == null || !bootId.equals(currentBootId)) {
                    prefs.edit().putString(SHARED_PREFS_BOOT_ID, currentBootId).apply();
                    clearCache();
                } else {
                    restoreCache();
                }
            } catch (Settings.SettingNotFoundException ex) {
                CommonUtils.reportError("j", ex.toString());
                clearCache();
            }
        } else {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader("proc/sys/kernel/random/boot_id"));
                StringBuilder result = new StringBuilder();
                // Lines are joined without separators. At end of stream, the result is compared
                // with the stored identifier exactly once.
                while (true) {
                    String nextLine = reader.readLine();
                    if (nextLine != null) {
                        result.append(nextLine);
                    } else {
                        if (bootId == null || !bootId.equals(result.toString())) {
                            prefs.edit().putString(SHARED_PREFS_BOOT_ID, result.toString()).apply();
                            clearCache();
                        } else {
                            restoreCache();
                        }
                        break;
                    }
                }
            } catch (IOException e) {
                CommonUtils.reportError("j", e.toString());
                clearCache();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        CommonUtils.reportError("j", e.toString());
                    }
                }
            }
        }
    }

    public static ServerTimeSync getInstance() {
        return instance;
    }

    public Refreshable listener;

    /**
     * This removes only the persisted values; the in-memory fields and the synced flag are left as
     * they are.
     */
    public void clearCache() {
        prefs.edit()
                .remove(SHARED_PREFS_CACHED_SERVER_TIME)
                .remove(SHARED_PREFS_CACHED_SYSTEM_TIME)
                .remove(SHARED_PREFS_CACHED_ELAPSED_TIME)
                .apply();
    }

    public void restoreCache() {
        long at_zero = prefs.getLong(SHARED_PREFS_CACHED_SERVER_TIME, 0);
        long at_zero_system = prefs.getLong(SHARED_PREFS_CACHED_SYSTEM_TIME, 0);
        long at_zero_elapsed = prefs.getLong(SHARED_PREFS_CACHED_ELAPSED_TIME, 0);

        // 0 is the getLong default, so if any key is missing the object stays unsynced.
        if (at_zero != 0 && at_zero_system != 0 && at_zero_elapsed != 0) {
            synced = true;
            serverTimeBaseMs = at_zero;
            wallClockAtSync = at_zero_system;
            elapsedAtSync = at_zero_elapsed;
        }
    }

    /**
     * Example: synced at wall clock 1,000,000 and elapsed 500. Later, at elapsed 10,500 and now
     * 1,010,000, passed is 10,000 and user_time is 1,000,000, so diff is 0 and the result is
     * serverTimeBaseMs + 10,000. If the clock was moved 5 minutes, diff is 300,000, and the device
     * time is returned instead.
     */
    public Date getServerTime() {
        if (synced) {
            boolean isActualised = true;
            if (synced) {
                long passed = Math.abs(SystemClock.elapsedRealtime() - elapsedAtSync);
                long now = System.currentTimeMillis();
                long user_time = now - passed;

                // the sync is dropped once the wall clock was changed since then
                long diff = Math.abs(wallClockAtSync - user_time);
                if (diff > 2000) {
                    isActualised = false;
                }

                if (!isActualised) {
                    synced = false;
                    serverTimeBaseMs = -1;
                    wallClockAtSync = elapsedAtSync = -1;
                    clearCache();
                }
            }

            if (isActualised) {
                long x = elapsedAtSync;
                long elapsedRealtime = SystemClock.elapsedRealtime();
                long y = elapsedRealtime - x;
                long now = serverTimeBaseMs + y;
                return new Date(now);
            }
        }
        // When the object is not synced, or the sync was just dropped, the device's own current
        // time is returned.
        return new Date();
    }

    public DateTime getServerTimestamp() {
        return new DateTime(getServerTime().getTime());
    }

    public DateTime getNow() {
        return getServerTimestamp();
    }

    /**
     * Parses the HTTP Date header form with Locale.US, so English day and month names parse on any
     * device locale. A null or unparseable string, or a duration outside 0 to 30,000 ms, leaves
     * all state untouched.
     */
    public synchronized void updateFromServer(long millisRequestDuration, String serverDateString) {
        if (serverDateString == null) {
            return;
        }

        if (millisRequestDuration < 0 || millisRequestDuration > MAX_REQUEST_DURATION) {
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        Date serverDate;
        try {
            serverDate = sdf.parse(serverDateString);
        } catch (ParseException e) {
            serverDate = null;
        }

        if (serverDate != null) {
            // synced is cleared while the three fields are rewritten, and set again only once they
            // belong to the same sync.
            synced = false;

            String.format(Locale.getDefault(), "Server time: %s, request duration: %d", serverDate, millisRequestDuration);

            // half of the request duration approximates the server's answer delay
            serverTimeBaseMs = serverDate.getTime() + millisRequestDuration / 2;
            // Example: an 800 ms request puts the base 400 ms past the parsed date. Elapsed time
            // and wall clock are captured right after, as the reference point that getServerTime
            // measures from.
            elapsedAtSync = SystemClock.elapsedRealtime();
            wallClockAtSync = System.currentTimeMillis();
            synced = true;

            // A local copy means a concurrent reset of the field to null between the check and the
            // call cannot cause a NullPointerException.
            Refreshable listener = this.listener;
            if (listener != null) {
                listener.refresh();
            }

            long at_zero = serverTimeBaseMs;
            long at_zero_system = wallClockAtSync;
            long at_zero_elapsed = elapsedAtSync;

            // The values are persisted so that restoreCache can resume the sync after a process
            // restart within the same boot.
            prefs.edit()
                    .putLong(SHARED_PREFS_CACHED_SERVER_TIME, at_zero)
                    .putLong(SHARED_PREFS_CACHED_SYSTEM_TIME, at_zero_system)
                    .putLong(SHARED_PREFS_CACHED_ELAPSED_TIME, at_zero_elapsed)
                    .apply();
        }
    }

}
