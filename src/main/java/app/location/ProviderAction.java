/*
 * Runnable that forwards a delayed event of a LocationTask to its service's dispatchCallback: kind
 * 0 sends reason 0, kind 1 reason 1, and any other kind first sets timedOut on the task and then
 * sends reason 2.
 */
package app.location;

public final class ProviderAction implements Runnable {

    public final int kind;
    public final LocationTask owner;

    public ProviderAction(LocationTask owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override public final void run() {
        switch (kind) {
            case 0:
                this.owner.service.dispatchCallback(
                    this.owner.activity,
                    this.owner,
                    0);
                return;
            case 1:
                this.owner.service.dispatchCallback(
                    this.owner.activity,
                    this.owner,
                    1);
                return;
            default:
                this.owner.describe();
                this.owner.timedOut = true;
                owner.service.dispatchCallback(
                     owner.activity,
                        owner,
                        2);
        }
    }
}
