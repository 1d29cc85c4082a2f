/*
 * Starts UpdateService, with a parameter of an empty string and true, when the settings report
 * that a refresh is due. The start call depends on the Android version: a foreground service start
 * from API 26, guarded against refusal from API 31, and a plain startService below API 26.
 */
package cz.aldetor.cpsk.activity;

import android.app.ForegroundServiceStartNotAllowedException;
import android.os.Build;

import cz.aldetor.cpsk.service.UpdateService;

public final class UpdateServiceStarter implements Runnable {
    public final MainActivity activity;

    public UpdateServiceStarter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        final int version = Build.VERSION.SDK_INT;
        // Nothing starts when updates are off in the settings or the last check is recent.
        if (activity.appContainer.getSettings().isRefreshDue()) {
            if (version >= Build.VERSION_CODES.S) {
                try {
                    // From API 31 the system can throw ForegroundServiceStartNotAllowedException,
                    // for example when the app is in the background, so the start is wrapped.
                    androidx.core.content.ContextCompat.startForegroundService(activity, UpdateService.createIntent(activity, new UpdateService.UpdateServiceParam(
                            "",
                            true
                    )));
                } catch (ForegroundServiceStartNotAllowedException ex) {
                    // The system refuses the foreground service start here; the update is skipped.
                }
            } else if (version >= Build.VERSION_CODES.O) {
                androidx.core.content.ContextCompat.startForegroundService(activity, UpdateService.createIntent(activity, new UpdateService.UpdateServiceParam(
                        "",
                        true
                )));
            } else {
                // Below API 26 there is no foreground service start call, so a plain startService
                // is used.
                activity.startService(UpdateService.createIntent(activity, new UpdateService.UpdateServiceParam(
                        "",
                        true
                )));
            }
        }

    }
}
