/*
 * Runnable posted on a tracker's main-thread handler that turns a delayed event into a dispatch
 * call. Kind 0 is the tracker's timeout action and sends reason 2. Kind 1 delivers the initial
 * location as reason 0. Any other kind, as posted by start when the state is not 0, sends reason
 * 1.
 */
package app.location;

public final class DelayedAction implements Runnable {

    public final int kind;
    public final LocationTracker owner;

    public DelayedAction(LocationTracker owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                owner.describe();
                owner.getClass();
                LocationService.dispatch(
                        owner.controller,
                        owner.activity,
                        owner,
                        2);
                return;
            case 1:
                LocationService.dispatch(
                        owner.controller,
                        owner.activity,
                        owner,
                        0);
                return;
            default:
                LocationService.dispatch(
                        owner.controller,
                        owner.activity,
                        owner,
                        1);
        }
    }
}
