/*
 * Tracks whether the observed lifecycle is started by setting a shared volatile flag in onStart
 * and onStop, which any thread can read through the companion.
 */
package cz.aldetor.cpsk.common

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import log.AppLog

class AppLifecycleObserver : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        AppLog.info("AppLifecycleObserver", "onStart")
        started = true
    }

    override fun onStop(owner: LifecycleOwner) {
        AppLog.info("AppLifecycleObserver", "onStop")
        started = false
    }

    companion object {
        // True while the observed lifecycle is between onStart and onStop
        @Volatile
        var started: Boolean = false
            /**
             * Only the observer's callbacks can change the flag, and all instances share it.
             */
            private set

        val isStarted get() = started
    }
}
