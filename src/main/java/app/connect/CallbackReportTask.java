/*
 * A queued task that, when run, tells one stored progress callback that service binding ended with
 * ConnectionResult code 16.
 */
package app.connect;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.zabf;
import com.google.android.gms.common.internal.BaseGmsClient;

public final class CallbackReportTask extends ApiTask {
    public final BaseGmsClient.ConnectionProgressReportCallbacks callbacks;

    public CallbackReportTask(zabf apiClient, BaseGmsClient.ConnectionProgressReportCallbacks connectionProgressReportCallbacks) {
        super(apiClient);
        this.callbacks = connectionProgressReportCallbacks;
    }

    @Override
    public final void execute() {
        // The null argument is the resolution PendingIntent, so this result offers nothing to
        // resolve.
        this.callbacks.onReportServiceBinding(new ConnectionResult(16, null));
    }
}
