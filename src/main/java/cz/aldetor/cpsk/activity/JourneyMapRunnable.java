/*
 * Runs one of two deferred actions on JourneyMapActivity, picked by the int given at construction:
 * 0 hides the scrim view, and any other value reloads the journey.
 */
package cz.aldetor.cpsk.activity;

public final class JourneyMapRunnable implements Runnable {
    public final int i;
    public final JourneyMapActivity iInstance;


    public JourneyMapRunnable(JourneyMapActivity journeyMapActivity, int i) {
        this.i = i;
        this.iInstance = journeyMapActivity;
    }

    @Override
    public final void run() {
        if (this.i != 0) {
            int i = JourneyMapActivity.defaultInd;
            this.iInstance.reloadJourney(true);
            // After the reload, the activity's refreshRunnable is queued on refreshHandler to run
            // 10 000 ms later.
            this.iInstance.refreshHandler.postDelayed(this.iInstance.refreshRunnable, 10000L);
            return;
        }
        JourneyMapActivity journeyMapActivity = this.iInstance;
        journeyMapActivity.scrimView.setVisibility(8);
    }
}
