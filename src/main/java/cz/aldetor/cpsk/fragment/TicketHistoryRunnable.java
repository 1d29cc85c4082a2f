/*
 * Runs as a Runnable for TicketHistoryFragment with three kinds. Kind 0 scrolls to
 * highlightPosition, kind 1 reloads tickets when the fragment is added, and any other kind scrolls
 * to newTicketIndex.
 */
package cz.aldetor.cpsk.fragment;

import android.widget.AbsListView;

public final class TicketHistoryRunnable implements Runnable {
    public final int kind;
    public final TicketHistoryFragment fragment;

    public TicketHistoryRunnable(TicketHistoryFragment ticketHistoryFragment, int i) {
        this.kind = i;
        this.fragment = ticketHistoryFragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        TicketHistoryFragment ticketHistoryFragment = this.fragment;
        switch (this.kind) {
            case 0:
                // The animator reference is dropped before scrolling.
                ticketHistoryFragment.animatorSet = null;
                AbsListView absListView = ticketHistoryFragment.listView;
                int i = ticketHistoryFragment.highlightPosition;
                // Positions above 0 are offset by minus the header height, and position 0 keeps
                // offset 0; for example position 4 with a header of 56 uses -56.
                absListView.setSelectionFromTop(i, i > 0 ? -ticketHistoryFragment.headerHeight : 0);
                return;
            case 1:
                // A fragment that is not added skips the reload.
                if (ticketHistoryFragment.isAdded()) {
                    ticketHistoryFragment.loadTickets(false);
                    return;
                }
                return;
            default:
                ticketHistoryFragment.animatorSet = null;
                AbsListView absListView2 = ticketHistoryFragment.listView;
                int i2 = ticketHistoryFragment.newTicketIndex;
                // Same offset rule as kind 0, applied to newTicketIndex.
                absListView2.setSelectionFromTop(i2, i2 > 0 ? -ticketHistoryFragment.headerHeight : 0);
                return;
        }
    }
}
