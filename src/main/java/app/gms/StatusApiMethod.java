/*
 * Base for API methods whose result type is Status itself.
 */
package app.gms;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public abstract class StatusApiMethod extends BaseApiMethod {
    @Override
    public final Result createFailedResult(Status status) {
        // A Status is already a Result, so a failure is reported by returning the failing Status
        // unchanged.
        return status;
    }

    public StatusApiMethod(Api api, GoogleApiClient googleApiClient) {
        super(api, googleApiClient);
    }
}
