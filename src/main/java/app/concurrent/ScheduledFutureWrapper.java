/*
 * Presents a DelegateFuture as a ScheduledFuture. Result, state, listeners and toString come from
 * delegate, while delay and ordering come from scheduledDelegate, so callers wait on the delegate
 * but sort or inspect it by its schedule.
 */
package app.concurrent;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class ScheduledFutureWrapper implements ScheduledFuture, ListenableFuture, Future {
    public final DelegateFuture delegate;
    public final ScheduledFuture scheduledDelegate;

    public ScheduledFutureWrapper(DelegateFuture delegateFuture, ScheduledFuture scheduledFuture) {
        this.delegate = delegateFuture;
        this.scheduledDelegate = scheduledFuture;
    }

    /**
     * Cancels only the delegate; cancel() calls this and then decides what to do with the
     * scheduled task.
     */
    public final boolean cancelDelegate(boolean interrupt) {
        return delegate.cancel(interrupt);
    }

    @Override
    public final void addListener(Runnable runnable, Executor executor) {
        this.delegate.addListener(runnable, executor);
    }

    @Override
    public final boolean cancel(boolean interrupt) {
        // The scheduled task is cancelled only after the delegate accepts cancellation. If the
        // delegate had already finished, this returns false and leaves the scheduled task as it
        // is.
        boolean cancelled = cancelDelegate(interrupt);
        if (cancelled) scheduledDelegate.cancel(interrupt);
        return cancelled;
    }

    @Override
    public final int compareTo(Object other) {
        // Ordering uses only the schedule; an argument that is not Delayed throws
        // ClassCastException.
        return scheduledDelegate.compareTo((Delayed)other);
    }

    @Override
    public final Object get() throws InterruptedException, ExecutionException {
        return delegate.get();
    }

    @Override
    public final long getDelay(TimeUnit timeUnit) {
        return scheduledDelegate.getDelay(timeUnit);
    }

    @Override
    public final boolean isCancelled() {
        return delegate.isCancelled();
    }

    @Override
    public final boolean isDone() {
        return delegate.isDone();
    }

    @Override
    public final String toString() {
        return delegate.toString();
    }

    @Override
    public final Object get(long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        return delegate.get(timeout, timeUnit);
    }
}
