/*
 * Global layout listener that, on each layout pass, runs a deferred view action on the main thread
 * for an activity held only weakly. Both entry points first ask CrashGuard whether to skip. They
 * hand any throwable to CrashGuard instead of letting it escape into the view tree callback.
 */
package app.layout;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.crash.CrashGuard;

public final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public static final HashMap registry = new HashMap();
    /**
     * A weak reference on its own does not keep the activity reachable, so the listener does not
     * hold it in memory after other references are gone.
     */
    public final WeakReference activityRef;
    public final Handler mainHandler;
    public final AtomicBoolean pending;

    public GlobalLayoutListener(Activity view) {
        this.activityRef = new WeakReference(view);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.pending = new AtomicBoolean(false);
    }

    public final void handleLayout() {
        if (CrashGuard.isCrashing(this)) {
            return;
        }
        try {
            Runnable r = new androidx.constraintlayout.helper.widget.DeferredViewAction(this, 13);
            // Run directly on the main thread, otherwise post to it
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                r.run();
            } else {
                // Posting queues the action on the main looper, so a caller on another thread
                // returns before the action has run.
                this.mainHandler.post(r);
            }
        } catch (Throwable th) {
            CrashGuard.handleThrowable(this, th);
        }
    }

    @Override
    public final void onGlobalLayout() {
        if (CrashGuard.isCrashing(this)) {
            return;
        }
        try {
            handleLayout();
        } catch (Throwable th) {
            CrashGuard.handleThrowable(this, th);
        }
    }
}
