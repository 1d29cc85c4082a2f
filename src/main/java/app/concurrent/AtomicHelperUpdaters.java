/*
 * Lock-free version of the two helper operations on FutureWaiters, using the field updaters passed
 * in: it installs a waiters set at most once and atomically counts down a remaining counter.
 */
package app.concurrent;

import java.util.Set;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class AtomicHelperUpdaters extends com.bumptech.glide.d {
    public final AtomicReferenceFieldUpdater waitersUpdater;
    public final AtomicIntegerFieldUpdater remainingUpdater;

    public AtomicHelperUpdaters(AtomicReferenceFieldUpdater waitersUpdater, AtomicIntegerFieldUpdater remainingUpdater) {
        this.waitersUpdater = waitersUpdater;
        this.remainingUpdater = remainingUpdater;
    }

    @Override
    public final void a(FutureWaiters restoreTask, Set waitersValue) {
        AtomicReferenceFieldUpdater updateTask;
        // The loop retries only while the field is still null, so the first set to be installed
        // wins and later calls leave it unchanged.
        do {
            updateTask = waitersUpdater;
        } while (!updateTask.compareAndSet(restoreTask, null, waitersValue) && updateTask.get(restoreTask) == null);
    }

    @Override
    public final int c(FutureWaiters futureListener) {
        return remainingUpdater.decrementAndGet(futureListener);
    }
}
