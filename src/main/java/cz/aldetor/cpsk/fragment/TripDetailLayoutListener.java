package cz.aldetor.cpsk.fragment;

import android.view.ViewTreeObserver;

public final class TripDetailLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final TripDetailFragment fragment;

    public TripDetailLayoutListener(TripDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        // Shows the refresh spinner on every global layout pass, because the listener does not
        // remove itself.
        fragment.swipeRefresh.setRefreshing(true);
    }
}
