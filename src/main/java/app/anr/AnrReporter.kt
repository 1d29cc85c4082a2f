/*
 * Reports an ANR in this app's own process. It asks ActivityManager for processes in error state
 * and, for any NOT_RESPONDING entry with this process's uid, turns the main thread's stack into a
 * JSON array string. It then saves a message built from the short error message and that stack.
 * CrashGuard can skip the whole method, and it receives any throwable raised inside.
 */
package app.anr

import android.app.ActivityManager
import android.os.Looper
import android.os.Process
import app.crash.CrashGuard
import app.login.CallbackDispatcher
import app.report.MessageBuilder
import app.support.DispatchTask
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import org.json.JSONArray

object AnrReporter {

    val uid = Process.myUid()
    val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Holds the last saved stack string, so the same stack seen again on a later call is not saved
     * twice.
     */
    var lastStackTrace: String = ""
    val checkTask = DispatchTask(7)

    fun reportAnr(activityManager: ActivityManager) {
        if (CrashGuard.isObjectCrashing(AnrReporter::class.java))
            return
        try {
            val errorProcesses = activityManager.processesInErrorState ?: return
            for (errorProcess in errorProcesses) {
                if (errorProcess.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING
                    && errorProcess.uid == uid
                ) {
                    val mainThread: Thread = Looper.getMainLooper().thread
                    val stackTrace = mainThread.stackTrace

                    val stackArray = JSONArray()
                    for (element in stackTrace)
                        stackArray.put(element.toString())
                    val stackString = stackArray.toString()
                    // The comparison is against the previous saved stack only, so a stack that
                    // reappears after a different one is saved again.
                    if (stackString != lastStackTrace && CallbackDispatcher.isAppThread(mainThread)) {
                        lastStackTrace = stackString
                        MessageBuilder.build(errorProcess.shortMsg, stackString).save()
                    }
                }
            }
        } catch (throwable: Throwable) {
            CrashGuard.handleThrowable(AnrReporter::class.java, throwable)
        }
    }
}
