package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.asCoroutineDispatcher

abstract class MainThreadHandler {

    companion object {
        @Volatile
        private var choreographer: Choreographer? = null

        /**
         * Runs at class load; any failure is swallowed so loading never throws.
         */
        init {
            // Dispatcher for the main looper; stays null when it cannot be created.
            runCatching { createHandler(Looper.getMainLooper()).asCoroutineDispatcher() }.getOrNull()
        }

        /**
         * Creates an asynchronous [Handler] for the given [looper].
         * Falls back to a plain [Handler] when the asynchronous constructor is unavailable.
         */
        @JvmStatic
        fun createHandler(looper: Looper): Handler {
            // From API 28 the async factory exists; it is looked up reflectively, so a failed
            // lookup throws rather than falling back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return Handler::class.java.getDeclaredMethod(
                    "createAsync",
                    Looper::class.java,
                ).invoke(null, looper) as Handler
            }
            // Before API 28 the async flag is only on a non-public constructor. Without it,
            // messages are not marked asynchronous.
            val constructor = try {
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.java,
                )
            } catch (ignored: NoSuchMethodException) {
                return Handler(looper)
            }
            // A null callback plus true for the async flag.
            return constructor.newInstance(looper, null, true)
        }
    }
}
