package cz.aldetor.cpsk.fragment;

import android.view.ViewTreeObserver;

public final class TripDetailLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final TripDetailFragment fragment;

    public TripDetailLayoutListener(TripDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        // Shows the refresh spinner on the first global layout pass, then the listener
        // removes itself.
        fragment.swipeRefresh.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        fragment.swipeRefresh.setRefreshing(true);
    }
}
