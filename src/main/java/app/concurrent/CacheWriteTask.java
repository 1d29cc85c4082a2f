/*
 * Derives this future's result from an input future. run() reads the finished input, applies the
 * stored function through the subclass's transform and passes the outcome to setResult, or passes
 * any failure to setException. run(), afterDone() and pendingToString() share inputFuture and
 * function. Each method reads them into locals first, and once a reference is cleared, later calls
 * skip their work.
 */
package app.concurrent;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Future whose result is computed by applying a function to the result of an input future.
 */
public abstract class CacheWriteTask extends AbstractFutureBase implements Runnable {
    public static final int STATE_INIT = 0;

    public ListenableFuture inputFuture;
    public Object function;

    public CacheWriteTask(Object function, ListenableFuture inputFuture) {
        Objects.requireNonNull(inputFuture);
        this.inputFuture = inputFuture;
        Objects.requireNonNull(function);
        this.function = function;
    }

    @Override
    public final void afterDone() {
        Future<?> localInputFuture = inputFuture;
        // Only a cancelled outcome is forwarded to the input, with the same interrupt flag.
        // Afterwards both references are dropped, so a later run() returns at once.
        if (localInputFuture != null & value instanceof Cancellation) {
            localInputFuture.cancel(wasInterrupted());
        }

        this.inputFuture = null;
        this.function = null;
    }

    @Override
    public final String pendingToString() {
        ListenableFuture<?> localInputFuture = inputFuture;
        Object localFunction = function;
        String superString = super.pendingToString();
        String resultString = "";
        if (localInputFuture != null) {
            resultString += "inputFuture=[" + localInputFuture + "], ";
        }
        if (localFunction != null) {
            return resultString + "function=[" + localFunction + "]";
        } else if (superString != null) {
            return resultString + superString;
        }
        return null;
    }

    @Override
    public final void run() {
        ListenableFuture localInputFuture = inputFuture;
        Object localFunction = function;
        // The non-short-circuit | evaluates all three tests. The method returns when this future
        // was cancelled or when the references were already cleared.
        if ((value instanceof Cancellation) | (localInputFuture == null) | (localFunction == null)) {
            return;
        }
        inputFuture = null;

        // A cancelled input is adopted via setFuture rather than read, so its cancellation passes
        // to this future.
        if (localInputFuture.isCancelled()) {
            setFuture(localInputFuture);
            return;
        }

        Object sourceResult;
        try {
            sourceResult = FutureUtils.getDone(localInputFuture);
        } catch (CancellationException e) {
            // Cancel this future and return.
            cancel(false);
            return;
        } catch (ExecutionException e) {
            // Unwraps the ExecutionException so the input's own failure becomes this future's
            // exception.
            setException(e.getCause());
            return;
        } catch (RuntimeException e) {
            setException(e);
            return;
        } catch (Error e) {
            setException(e);
            return;
        }

        Object transformResult;
        try {
            transformResult = transform(localFunction, sourceResult);
        } catch (Throwable t) {
            // Any throwable from transform, including its checked IOException, fails this future.
            // The finally clears function even if setException throws.
            try {
                setException(t);
            } finally {
                function = null;
            }
            return;
        }
        function = null;
        setResult(transformResult);
    }

    public abstract void setResult(Object result);

    /**
     * Applies the function to the result of the input future.
     */
    public abstract Object transform(Object function, Object result) throws IOException;
}
