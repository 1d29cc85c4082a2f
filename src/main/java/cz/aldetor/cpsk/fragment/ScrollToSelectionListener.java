/*
 * Global-layout callback that rebuilds the ticket history list from the fragment's current tickets
 * and then selects the stored position, so the selection is applied only after the view tree has
 * laid out.
 */
package cz.aldetor.cpsk.fragment;

import android.view.ViewTreeObserver;

public final class ScrollToSelectionListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final TicketHistoryFragment fragment;
    public final int position;

    public ScrollToSelectionListener(TicketHistoryFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void onGlobalLayout() {
        final TicketHistoryFragment fragment = this.fragment;
        fragment.setTickets(fragment.buildItems(fragment.tickets, false), false, false, false);
        // Selection comes after setTickets so the position refers to the rebuilt items.
        fragment.listView.setSelection(position);
    }
}
