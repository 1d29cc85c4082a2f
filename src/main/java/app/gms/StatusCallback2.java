/*
 * Callback that turns the integer status code given to zab into a Status and sets it as the result
 * of its owning ServiceCallMethod.
 */
package app.gms;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.service.zaa;

public final class StatusCallback2 extends zaa {
    public final ServiceCallMethod owner;

    public StatusCallback2(ServiceCallMethod owner) {
        this.owner = owner;
    }

    @Override
    public final void zab(int i) {
        Status status = new Status(i);
        this.owner.setResult(status);
    }
}
