/*
 * Declares the location operations: checking permission, reading the best last known fix, testing
 * a fix against age and accuracy limits, and starting or stopping tasks keyed by task id plus
 * fragment tag.
 */
package app.location;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import cz.aldetor.cpsk.lib.location.LocPoint;
import cz.aldetor.cpsk.lib.location.LocPointEx;

public interface LocationService2 {

    boolean checkLocationPermission(Activity activity, boolean showDialog);

    LocPointEx getLastLocation(Activity activity);

    LocPoint getLocPoint(Activity activity);

    boolean isFresh(LocPointEx pointEx, long maxAge, float maxAccuracy);

    void onStart();

    void startTask(FragmentActivity activity, String taskId, String fragmentTag, int providers, long timeout,
            long maxAge, float maxAccuracy, boolean forceFire);

    boolean stopTask(String taskId, String fragmentTag);
}
