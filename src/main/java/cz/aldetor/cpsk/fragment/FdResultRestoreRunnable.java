/*
 * Restores the result list to its saved scroll position. If a trip's popup menu was open, shown by
 * a non-negative index, it queues a second runnable to reopen that menu.
 */
package cz.aldetor.cpsk.fragment;

public final class FdResultRestoreRunnable implements Runnable {
    public final FdResultFragment fragment;
    public final FdResultFragment.SavedState savedState;

    public FdResultRestoreRunnable(FdResultFragment fragment, FdResultFragment.SavedState savedState) {
        this.fragment = fragment;
        this.savedState = savedState;
    }

    @Override
    public final void run() {
        fragment.listView.setSelectionFromTop(savedState.firstVisiblePosition, savedState.firstVisiblePositionOffset);
        if (savedState.tripIndWithPopupMenuShown < 0) return;
        // Posting queues the menu step on the UI thread behind the selection that was just set.
        fragment.listView.post(new FdResultTripScrollRunnable(this));
    }
}
