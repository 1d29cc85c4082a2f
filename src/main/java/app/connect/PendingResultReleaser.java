/*
 * Holder whose finalizer, run when the garbage collector reclaims it, passes
 * BasePendingResult.zaj's value for the held result to BasePendingResult.zal; finalization timing
 * is not guaranteed.
 */
package app.connect;

import com.google.android.gms.common.api.internal.BasePendingResult;

public final class PendingResultReleaser {
    public final BasePendingResult pendingResult;

    public PendingResultReleaser(BasePendingResult basePendingResult) {
        this.pendingResult = basePendingResult;
    }

    @Override
    public final void finalize() throws Throwable {
        BasePendingResult.zal(BasePendingResult.zaj(this.pendingResult));
        super.finalize();
    }
}
