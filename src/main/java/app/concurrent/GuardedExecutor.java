/*
 * Runs commands on a delegate executor. When the delegate throws RejectedExecutionException, the
 * rejection is reported to a target future instead of reaching the caller. The kind value selects
 * how that target is reached.
 */
package app.concurrent;

import com.google.android.gms.internal.ads.gt;
import com.google.android.gms.internal.ads.zzgtb;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * Forwards runnables to a delegate executor and reports a rejection to the target future.
 */
public final class GuardedExecutor implements Executor {
    public final ListenableFuture target;
    public final Executor delegate;
    public final int kind;

    public GuardedExecutor(Executor delegate, ListenableFuture target, int kind) {
        this.kind = kind;
        this.delegate = delegate;
        this.target = target;
    }

    /**
     * Runs the command on the delegate executor; a rejection fails the target future.
     */
    @Override
    public final void execute(Runnable command) {
        // Kind 0 casts target to AbstractFutureBase only when a rejection happens. Any other kind
        // casts target to gt before submitting, so a target of another type throws
        // ClassCastException on every call.
        switch (kind) {
            case 0 :
                try {
                    delegate.execute(command);
                } catch (RejectedExecutionException e) {
                    ((AbstractFutureBase)target).setException(e);
                }
                break;

            default:
                zzgtb futureTarget = (gt)target;
                Executor e = delegate;

                try {
                    e.execute(command);
                } catch (RejectedExecutionException rejectedExecutionException) {
                    futureTarget.zzb((Throwable)rejectedExecutionException);
                }
        }
    }
}
