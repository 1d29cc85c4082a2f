/*
 * Runs one of two actions on the trip detail fragment, chosen by type. Type 0 or 1 scrolls the
 * scroll view back to the top. Any other value reloads the train detail from the stored state
 * param and reposts the fragment's pendingRunnable after the refresh interval from settings.
 */
package cz.aldetor.cpsk.fragment;

import cz.aldetor.cpsk.crws.CrwsTrains.ICrwsGetTripDetailParam;

public final class TripDetailRunnable implements Runnable {
    public final int type;
    public final TripDetailFragment fragment;

    public TripDetailRunnable(TripDetailFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        switch(type) {
            case 0:
                fragment.scrollView.setScrollY(0);
                break;
            case 1:
                fragment.scrollView.setScrollY(0);
                break;
            default:
                fragment.loadTrainDetail((ICrwsGetTripDetailParam)fragment.state.param, true);
                fragment.handler.postDelayed(fragment.pendingRunnable, fragment.globalContext.getSettings().getRefreshInterval());
        }
    }
}
