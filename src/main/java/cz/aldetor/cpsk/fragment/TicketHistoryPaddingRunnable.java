package cz.aldetor.cpsk.fragment;

import cz.aldetor.cpsk.lib.view.PaddedListView;

/**
 * Updates the top padding of the ticket history list to the header height.
 */
public final class TicketHistoryPaddingRunnable implements Runnable {

    public final TicketHistoryFragment fragment;

    public TicketHistoryPaddingRunnable(TicketHistoryFragment fragment) {
        this.fragment = fragment;
    }

	@Override
	public final void run() {
		// If header height increases, change list padding
		int top = fragment.headerView.getHeight();
		// Padding only grows, so a shrinking header keeps the larger top padding. The item reload
		// is posted only when the padding grew.
		if (top > fragment.listView.getPaddingTop()) {
			PaddedListView listView = fragment.listView;
			listView.setPadding(listView.getPaddingLeft(), top,
					fragment.listView.getPaddingRight(),
					fragment.listView.getPaddingBottom());
			fragment.listView.post(new FragmentActionRunnable(this, 4));
		}
	}
}
