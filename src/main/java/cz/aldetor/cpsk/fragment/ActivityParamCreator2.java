/*
 * Acts as the pull-to-refresh and scroll-readiness callback for FjResultFragment, with kind
 * choosing the refresh behaviour. Kind 0 asks the journey adapter to load earlier journeys through
 * the task fragment. It then marks the adapter as loading and shows its progress row, or it stops
 * the spinner and shows a message when no earlier page can be requested. Any other kind reloads
 * the journeys. isReady lets scroll-driven actions run only while the fragment is clean and has
 * been idle for a short time.
 */
package cz.aldetor.cpsk.fragment;

import android.os.SystemClock;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppDataFile;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppTtInfo;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.view.RefreshListener;
import cz.aldetor.cpsk.view.ScrollChildCheck;

/**
 * kind is fixed at construction and only selects the branch in onRefresh; isReady behaves the same
 * for every kind.
 */
public final class ActivityParamCreator2 implements RefreshListener, androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener, ScrollChildCheck {
    public final int kind;
    public final FjResultFragment fragment;

    public ActivityParamCreator2(FjResultFragment fjResultFragment, int i) {
        this.kind = i;
        this.fragment = fjResultFragment;
    }

    @Override // cz.aldetor.cpsk.view.ScrollChildCheck
    public final boolean isReady() {
        FjResultFragment fjResultFragment = this.fragment;
        // Ready only when the fragment is not dirty and more than 400 ms of elapsed realtime have
        // passed since the last scroll. Example: a last scroll at 10 000 and now 10 300 gives 300,
        // not ready; at 10 500 it gives 500, ready.
        return !fjResultFragment.isDirty && Math.abs(SystemClock.elapsedRealtime() - fjResultFragment.lastScrollTime) > 400;
    }

    @Override // cz.aldetor.cpsk.view.RefreshListener
    public final void onRefresh() {
        FjResultFragment fjResultFragment = this.fragment;
        switch (this.kind) {
            case 0:
                FjResultAdapter adapter = fjResultFragment.journeyAdapter;
                // When a previous-page load is already marked, control drops to the spinner stop
                // and message at the end of this case.
                if (!adapter.prevLoading) {
                    FjResultFragment owner = adapter.fragment;
                    // If the task is already queued under this fragment's tag, only the adapter
                    // state is updated and no second task starts.
                    if (owner.taskFragment.containsTask("TASK_LOAD_PREV_JOURNEYS", owner.taskTag)) {
                        adapter.prevLoading = true;
                        adapter.showPrevProgress = true;
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    // The request is anchored on the connection of the first adapter item.
                    CrwsConnections.CrwsConnectionInfo conn = ((FjResultFragment.ItemJourney) adapter.items.get(0)).conn;
                    // A zero handle or zero connection id means no page can be requested, so
                    // control falls through to the message below.
                    if (owner.connHandle != 0 && conn.getId() != 0) {
                        CppDataFile dataFile = owner.ttData;
                        String combId;
                        CppTtInfo ttInfo;
                        // ttInfo stays null without timetable data or a combination id, which
                        // makes the last constructor argument false.
                        if (dataFile != null && (combId = owner.combId) != null) {
                            ttInfo = dataFile.getTtInfo(combId);
                        } else {
                            ttInfo = null;
                        }
                        // Arguments 1 and 0 are passed as they stand; the final boolean is true
                        // only when ttInfo has bit 0x100 set.
                        CrwsConnections.CrwsGetConnectionsPageParam param = new CrwsConnections.CrwsGetConnectionsPageParam(owner.combId, owner.connHandle, conn.getId(), 1, 0, ttInfo != null && (ttInfo.getFlags() & 0x100) != 0);
                        owner.clearBuyQueue();
                        // The last argument scopes the task to the fragment's tag, the same tag
                        // that containsTask checks above.
                        owner.taskFragment.executeTask("TASK_LOAD_PREV_JOURNEYS", param, null, true, owner.taskTag);
                        owner.globalContext.analyticsTracker.logAction("ConnectionsResults", "ConnectionsResults", "OnSwipe", "LoadPrevious");
                        // Set after launching, so the next refresh sees the load as pending.
                        adapter.prevLoading = true;
                        adapter.showPrevProgress = true;
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
                // Reached when a load is pending or no request could be built: the spinner is
                // stopped and a no-earlier-journeys message is shown.
                fjResultFragment.refreshLayout.setRefreshing(false);
                fjResultFragment.showResMessage(R.string.fj_result_no_prev_journeys, 0);
                return;
            default:
                int i = FjResultFragment.ZERO_VALUE;
                // Other kinds reload the whole journey list with arguments true and false.
                fjResultFragment.reloadJourneys(true, false);
                return;
        }
    }
}
