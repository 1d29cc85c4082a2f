/*
 * Pairs a ConnectionResult with an int code; Preconditions.checkNotNull rejects a null result with
 * an exception before either field is set.
 */
package app.connect;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.Preconditions;

public final class ConnectionResultHolder {
    public final int errorCode;
    public final ConnectionResult result;

    public ConnectionResultHolder(ConnectionResult connectionResult, int i) {
        Preconditions.checkNotNull(connectionResult);
        this.result = connectionResult;
        this.errorCode = i;
    }
}
