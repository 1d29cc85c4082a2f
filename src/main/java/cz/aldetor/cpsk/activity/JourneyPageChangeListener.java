/*
 * Tracks journey pager swipes: after the first selection, each new page loads the previous or next
 * connection from the stored connection list through a background task, reusing the current
 * query's combination, handle and arrival setting.
 */
package cz.aldetor.cpsk.activity;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import cz.aldetor.cpsk.cpp.CppDataFileClasses;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsConnections;

public final class JourneyPageChangeListener implements ViewPager.OnPageChangeListener {
    public final JourneyMapActivity activity;

    public JourneyPageChangeListener(JourneyMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    // The first selection only stores the position; later ones load the neighbouring journey
    @Override
    public void onPageSelected(int position) {
        if (activity.ignorePageChange) {
            // Direction comes from the pager position compared with the last one; e.g. connIdsInd
            // 3 and a forward swipe give 4, a backward one gives 2.
            boolean isNext = position > activity.pagerIndex;
            int newPageInd = activity.connIdsList.connIdsInd + (isNext ? 1 : -1);
            // Past either end of the list nothing is loaded, yet the pager index below is still
            // updated.
            if (newPageInd >= 0 && newPageInd < activity.connIdsList.connections.size()) {

                CrwsConnections.CrwsGetConnectionParam lastCombParam =
                        (CrwsConnections.CrwsGetConnectionParam)
                                activity.activityParam.param;
                CppDataFileClasses.CppTtInfo ttInfo = activity.ttInfo;
                // The last flag is false when ttInfo is null and otherwise follows bit 0x100 of
                // its flags.
                CrwsConnections.CrwsGetConnectionParam newCombParam = new CrwsConnections.CrwsGetConnectionParam(lastCombParam.getCombId(),
                        lastCombParam.getHandle(), ((CrwsConnections.CrwsConnectionInfo) activity.connIdsList.connections.get(newPageInd)).getId(),
                        lastCombParam.getIsArr(), true,
                        ttInfo != null && (ttInfo.getFlags() & 0x100) != 0);

                activity.swipeRefresh.setRefreshing(true);
                Bundle data = new Bundle();
                // The task data carries the swipe direction as 1 or -1 along with a false
                // automatic-refresh flag.
                data.putInt("BUNDLE_JOURNEY_TYPE", isNext ? 1 : -1);
                data.putBoolean("AUTOMATIC_REFRESH", false);
                activity.getTaskFragment().executeTask("TASK_GET_JOURNEY", newCombParam, data, true, null);
            }
        }
        activity.pagerIndex = position;
        activity.ignorePageChange = true;

        activity.updateNavButtons();
    }
}
