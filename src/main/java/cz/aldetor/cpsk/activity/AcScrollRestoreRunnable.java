/*
 * Deferred task that scrolls an AcActivity's list so the item at the saved scrollPosition sits
 * flush with the list's top edge, at an offset of 0 pixels.
 */
package cz.aldetor.cpsk.activity;

public final class AcScrollRestoreRunnable implements Runnable {
    public final AcActivity activity;
    public final AcActivity.SavedState state;

    public AcScrollRestoreRunnable(AcActivity acActivity, AcActivity.SavedState savedState) {
        this.activity = acActivity;
        this.state = savedState;
    }

    @Override
    public final void run() {
        this.activity.listView.setSelectionFromTop(this.state.scrollPosition, 0);
    }
}
