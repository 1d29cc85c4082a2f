/*
 * Deferred task that restores an AgenciesActivity scroll view to the vertical pixel offset kept in
 * its saved state, rather than to an item position.
 */
package cz.aldetor.cpsk.activity;

public final class AgenciesScrollRestoreRunnable implements Runnable {
    public final AgenciesActivity activity;
    public final AgenciesActivity.SavedState state;

    public AgenciesScrollRestoreRunnable(AgenciesActivity agenciesActivity, AgenciesActivity.SavedState savedState) {
        this.activity = agenciesActivity;
        this.state = savedState;
    }

    @Override
    public final void run() {
        this.activity.scrollView.setScrollY(this.state.scrollPosition);
    }
}
