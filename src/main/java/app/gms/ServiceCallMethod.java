/*
 * Runs one service call whose outcome is a Status. doExecute casts the connected client, creates a
 * StatusCallback2 bound to this method and hands it to the service's zae call. The callback later
 * sets this method's result.
 */
package app.gms;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.service.zah;
import com.google.android.gms.common.internal.service.zal;

public final class ServiceCallMethod extends StatusApiMethod {
    @Override
    public final void doExecute(Api.AnyClient client) throws RemoteException {
        // The client must be a zah, or this cast throws ClassCastException before any call is
        // made.
        zah serviceClient = (zah) client;
        StatusCallback2 statusCallback2 = new StatusCallback2(this);
        zal service = (zal) serviceClient.getService();
        service.zae(statusCallback2);
    }

    public ServiceCallMethod(Api api, GoogleApiClient googleApiClient) {
        super(api, googleApiClient);
    }
}
