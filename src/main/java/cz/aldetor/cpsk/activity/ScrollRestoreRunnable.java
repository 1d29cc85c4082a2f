package cz.aldetor.cpsk.activity;

/**
 * Posted to reapply a saved scroll state. It sets the scroll view's vertical scroll offset to
 * firstVisiblePosition.
 */
public final class ScrollRestoreRunnable implements Runnable {

    public final TicketSummaryActivity activity;
    public final TicketSummaryActivity.SavedState state;

    public ScrollRestoreRunnable(TicketSummaryActivity activity, TicketSummaryActivity.SavedState state) {
        this.activity = activity;
        this.state = state;
    }

    @Override
    public void run() {
        activity.scrollView.setScrollY(state.firstVisiblePosition);
    }
}
