/*
 * Sets the vehicles activity's scroll view to the vertical offset stored in a SavedState, doing so
 * only when run so it can be posted.
 */
package cz.aldetor.cpsk.activity;

public final class VehiclesScrollRestoreRunnable implements Runnable {
    public final VehiclesActivity activity;
    public final VehiclesActivity.SavedState state;
    public VehiclesScrollRestoreRunnable(VehiclesActivity activity, VehiclesActivity.SavedState state) {
        this.activity = activity;
        this.state = state;
    }

    @Override
    public final void run() {
        activity.scrollView.setScrollY(state.scrollPosition);
    }
}
