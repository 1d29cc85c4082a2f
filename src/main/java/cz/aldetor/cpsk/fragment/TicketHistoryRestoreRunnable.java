/*
 * Runs as a Runnable that restores the ticket history list to a saved first visible position,
 * shifting the saved offset up by the header height, then enables autoScroll.
 */
package cz.aldetor.cpsk.fragment;

import android.widget.AbsListView;

public final class TicketHistoryRestoreRunnable implements Runnable {
    public final TicketHistoryFragment fragment;
    public final TicketHistoryFragment.SavedState state;

    public TicketHistoryRestoreRunnable(TicketHistoryFragment ticketHistoryFragment, TicketHistoryFragment.SavedState savedState) {
        this.fragment = ticketHistoryFragment;
        this.state = savedState;
    }

    @Override // java.lang.Runnable
    public final void run() {
        TicketHistoryFragment ticketHistoryFragment = this.fragment;
        AbsListView absListView = ticketHistoryFragment.listView;
        TicketHistoryFragment.SavedState savedState = this.state;
        // Example: a saved offset of 20 with a header height of 56 gives -36, so the row starts 36
        // px above the list top.
        absListView.setSelectionFromTop(savedState.firstVisiblePosition, savedState.firstVisiblePositionOffset - ticketHistoryFragment.headerHeight);
        // autoScroll is turned on only after the position has been set.
        ticketHistoryFragment.autoScroll = true;
    }
}
