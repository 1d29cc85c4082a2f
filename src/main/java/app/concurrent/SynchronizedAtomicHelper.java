/*
 * Same two operations as AtomicHelperUpdaters, done under the FutureWaiters instance's monitor:
 * waiters is set only while it is still null, and remaining is decremented with the new value
 * returned.
 */
package app.concurrent;

import java.util.Set;

/**
 * {@link com.bumptech.glide.d} implementation using synchronized locks.
 */
public final class SynchronizedAtomicHelper extends com.bumptech.glide.d {
    @Override
    public final void a(FutureWaiters restoreTask, Set waitersValue) {
        synchronized (restoreTask) {
            if (restoreTask.waiters == null) {
                restoreTask.waiters = waitersValue;
            }
        }
    }

    @Override
    public final int c(FutureWaiters futureListener) {
        synchronized (futureListener) {
            return --futureListener.remaining;
        }
    }
}
