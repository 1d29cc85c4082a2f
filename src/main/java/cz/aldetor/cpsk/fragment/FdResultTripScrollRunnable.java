/*
 * Reopens the popup menu of the trip row at the saved index.
 */
package cz.aldetor.cpsk.fragment;

import android.view.View;

import cz.aldetor.cpsk.view.FdResultTrip;

public final class FdResultTripScrollRunnable implements Runnable {
    public final FdResultRestoreRunnable restorer;

    public FdResultTripScrollRunnable(FdResultRestoreRunnable restorer) {
        this.restorer = restorer;
    }

    @Override
    public final void run() {
        // getChildAt counts only the children currently laid out, not adapter positions, so an
        // index at or beyond that count does nothing.
        if(restorer.fragment.listView.getChildCount() <= restorer.savedState.tripIndWithPopupMenuShown) return;
        View child = restorer.fragment.listView.getChildAt(restorer.savedState.tripIndWithPopupMenuShown);
        if (child instanceof FdResultTrip) {
            ((FdResultTrip) child).showTripMenu();
        }
    }
}
