/*
 * Runs deferred ticket-detail work on a TicketDetailFragment, selected by an operation code. Code
 * 0 reloads auxiliary train text for the first list item and queues the fragment's refresh
 * runnable at the interval set in the settings. Code 3 drops the keep-screen-on flag. Each
 * remaining code shows one kind of ticket and then refreshes the operation mask and ticket
 * details. Every code except 0 does nothing unless the fragment is ready.
 */
package cz.aldetor.cpsk.fragment;

import android.view.WindowManager;

public final class TicketDetailRunnable implements Runnable {
    public final TicketDetailFragment fragment;
    public final int action;

    public TicketDetailRunnable(TicketDetailFragment parent, int operationId) {
        action = operationId;
        fragment = parent;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // refreshes the first item and schedules the next run
                if (fragment.loaded && fragment.ticketAdapter != null && !fragment.ticketAdapter.isEmpty() && fragment.ticketAdapter.items.get(0) != null) {
                    fragment.loadTrainAuxDesc((TicketDetailFragment.ItemBase) fragment.ticketAdapter.items.get(0));
                }
                // Because loaded is set only after the check, the first run skips the reload and
                // just arms it for later runs.
                fragment.loaded = true;
                // The fragment's own refreshRunnable is posted, so the refresh keeps repeating
                // only while that runnable is this kind of task.
                fragment.refreshHandler.postDelayed(fragment.refreshRunnable, fragment.session.getSettings().getTicketRefreshInterval());
                break;
            case 1:
                if (fragment.isReady()) {
                    fragment.showIdeskaTicket(fragment.ideskaTicket);
                    fragment.updateOperationMaskState();
                    fragment.showTicketDetails(fragment.ticket, false);
                }
                break;
            case 2:
                if (fragment.isReady()) {
                    fragment.showDukTicket(fragment.dukTicket);
                    fragment.updateOperationMaskState();
                    fragment.showTicketDetails(fragment.ticket, false);
                }
                break;
            case 3:
                if (fragment.isReady()) {
                    // Clears the flag so that the screen can turn off again.
                    fragment.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                break;
            case 4:
                if (fragment.isReady()) {
                    fragment.showIdsJmkTicket(fragment.idsJmkTicket);
                    fragment.updateOperationMaskState();
                    fragment.showTicketDetails(fragment.ticket, false);
                }
                break;
            case 5:
                if (fragment.isReady()) {
                    fragment.showIdsOkTicket(fragment.idsOkTicket);
                    fragment.updateOperationMaskState();
                    fragment.showTicketDetails(fragment.ticket, false);
                }
                break;
            case 6:
                if (fragment.isReady()) {
                    fragment.showIdzkTicket(fragment.idzkTicket);
                    fragment.updateOperationMaskState();
                    fragment.showTicketDetails(fragment.ticket, false);
                }
                break;
            // Every code not listed, not only 7, shows the remaining ticket kind.
            default:
                if (fragment.isReady()) {
                    fragment.showIdpkTicket(fragment.idpkTicket);
                    fragment.updateOperationMaskState();
                    fragment.showTicketDetails(fragment.ticket, false);
                }
                break;
        }
    }
}
