package cz.aldetor.cpsk.activity;

/**
 * Work that SettingsActivity defers until its views are laid out. Action 4 scrolls the settings to
 * the row of the ad-free purchase.
 */
public final class ActivityActionRunnable implements Runnable {
    public final SettingsActivity activity;
    public final int action;

    public ActivityActionRunnable(SettingsActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void run() {
        if (this.action == 4) {
            this.activity.scrollView.smoothScrollTo(0, this.activity.rootIdosWithoutAds.getTop());
        }
    }
}
