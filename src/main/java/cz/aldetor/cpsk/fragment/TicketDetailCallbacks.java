/*
 * Routes ticket dialog callbacks back to the detail fragment: activation activates the fragment's
 * current ticket, and a retry opens the tickets history.
 */
package cz.aldetor.cpsk.fragment;

import cz.aldetor.cpsk.dialog.ActivationCallback;
import cz.aldetor.cpsk.dialog.ActivationFailureListener;

import app.ticket.listeners.FlipperCallback;
import listeners.TicketActionCallback;

public final class TicketDetailCallbacks implements ActivationFailureListener, FlipperCallback, TicketActionCallback, ActivationCallback {
    public final TicketDetailFragment fragment;

    public TicketDetailCallbacks(TicketDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTicketActivated(String ticketKey) {
        // The fragment's own ticket id is activated, not the ticketKey argument.
        fragment.activateTicket(fragment.ticket.getId());
    }

    @Override
    public void onRetry() {
        String tag = TicketDetailFragment.TAG;
        fragment.mainActivity.showTicketsHistory(null, true);
    }
}
