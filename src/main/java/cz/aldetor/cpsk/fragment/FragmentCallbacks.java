/*
 * One listener class serves several fragments. Each interface method casts owner to a fixed type,
 * so an instance works only for the callbacks that match what owner holds. Ticket activation reads
 * its fragment from a MultiCallback payload, with kind choosing detail or history. Line-count
 * changes go to FdParamFragment, and swipe refresh goes to TripDetailFragment.
 */
package cz.aldetor.cpsk.fragment;

import android.os.Bundle;

import app.log.LineCountListener;
import cz.aldetor.cpsk.common.MultiCallback;
import cz.aldetor.cpsk.crws.CrwsTrains;
import cz.aldetor.cpsk.dialog.ActivationCallback;
import cz.aldetor.cpsk.esws.EswsTicket;
import cz.aldetor.cpsk.esws.EswsTicket.EswsActivateTicketParam;
import cz.aldetor.cpsk.view.RefreshListener;
import cz.aldetor.cpsk.view.Sentinel;

public final class FragmentCallbacks implements LineCountListener, Sentinel, ActivationCallback, RefreshListener {
    public final int kind;
    public final Object owner;

    public FragmentCallbacks(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onTicketActivated(String ticketId) {
        // Kind 2 activates the ticket shown in TicketDetailFragment using that fragment's own
        // ticket id, not the ticketId argument. Every other kind passes ticketId on to
        // TicketHistoryFragment.
        switch (kind) {
            case 2:
                TicketDetailFragment fragment = (TicketDetailFragment) ((MultiCallback) owner).payload;
                fragment.activateTicket(fragment.ticket.getId());
                break;
            default:
                TicketHistoryFragment fragment2 = (TicketHistoryFragment) ((MultiCallback) owner).payload;
                // Start the activation only if it is not already running
                if (!fragment2.taskFragment.containsTask("TASK_ACTIVATE_TICKET", fragment2.taskOwnerId)) {
                    // The refresh spinner is shown and the user info updated before the task
                    // starts, with an empty Bundle as its extras.
                    fragment2.refreshLayout.setRefreshing(true);
                    fragment2.updateUserInfo();
                    EswsTicket.EswsActivateTicketParam param = new EswsTicket.EswsActivateTicketParam(ticketId);
                    Bundle bundle = new Bundle();
                    fragment2.taskFragment.executeTask("TASK_ACTIVATE_TICKET", param, bundle, true, fragment2.taskOwnerId);
                }
                break;
        }
    }

    @Override
    public void onLineCountChanged(int lines) {
        FdParamFragment fragment = (FdParamFragment) this.owner;
        // The date and time label is redrawn only when the text wraps onto more than one line and
        // the date is not hidden. One line or fewer changes nothing.
        if (lines > 1) {
            if (!fragment.dateHidden) {
                fragment.updateDateTimeLabel(fragment.isDeparture, fragment.dateTime, true);
            }
            return;
        }
        String tag = FdParamFragment.TAG;
    }

    @Override
    public void onRefresh() {
        TripDetailFragment fragment = (TripDetailFragment) this.owner;
        // state.param must be a CrwsTrains.ICrwsGetTripDetailParam here, or the cast throws.
        fragment.loadTrainDetail((CrwsTrains.ICrwsGetTripDetailParam) fragment.state.param, false);
        // Logged on every swipe refresh, after the reload has been started.
        fragment.globalContext.analyticsTracker.logAction("TrainDetail", "TrainDetail", "OnSwipe", "Update");
    }
}
