/*
 * Keeps a process-wide foreground flag that ProcessLifecycleOwner sets on start and clears on
 * stop, readable from any thread.
 */
package cz.aldetor.cpsk.common

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class AppForegroundObserver : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        inForeground = true
    }

    override fun onStop(owner: LifecycleOwner) {
        inForeground = false
    }

    companion object {
        /**
         * Volatile makes a write from the main thread visible to readers on other threads without
         * locking.
         */
        @Volatile
        var inForeground = false
    }
}
