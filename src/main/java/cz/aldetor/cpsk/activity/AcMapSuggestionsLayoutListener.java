/*
 * After the map screen's layout, either re-centres the camera on a restored state or starts an
 * offline suggestions search for the preset place text, falling back to loading a default station
 * when there is no preset text.
 */
package cz.aldetor.cpsk.activity;

import android.view.ViewTreeObserver;

import cz.aldetor.cpsk.cpp.CppAcAlgClasses;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.lib.location.LocPoint;

public final class AcMapSuggestionsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final AcMapActivity activity;

    public AcMapSuggestionsLayoutListener(AcMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        if (activity.restoredFromState) {
            // A restored screen keeps its old state; only the camera is moved to the saved zoom.
            activity.animateToCameraPoint(activity.zoom);
        } else {
            if (activity.param.defMask != null && !activity.param.defMask.isEmpty()) {
                String strText = CrwsPlaces.CrwsObjectName.getNameWithCountryAndRegionShortcuts(activity.param.defMask);

                // cancel any suggestion search still in progress
                activity.getTaskFragment().cancelTask("TASK_GET_SUGG_OFFLINE", null);
                activity.getTaskFragment().cancelTask("TASK_GET_SUGG_ONLINE", null);


                // The third argument is 2 for a from-field pick for departures, 0 for any other
                // from-field pick and 1 for a to-field, e.g. isFrom false gives 1.
                CppAcAlgClasses.CppAcGetSuggestionsParam getSuggestionsParam =
                        new CppAcAlgClasses.CppAcGetSuggestionsParam(activity.param.algId,
                                strText,
                                activity.param.isFrom ?
                                        (activity.param.isForDepartures ? 2 : 0) : 1,
                                LocPoint.INVALID,
                                10,
                                "",
                                "",
                                0);

                // Only the offline search is started here.
                activity.getTaskFragment().executeTask("TASK_GET_SUGG_OFFLINE", getSuggestionsParam,
                        null, true, null);
            } else {
                activity.loadDefaultStation();
            }
        }
    }
}
