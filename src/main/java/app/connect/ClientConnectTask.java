/*
 * Decides whether the API clients pending on a zaaw may connect, then either reports one failure
 * or starts each connection. Clients are split by whether their Play services availability must
 * pass, and a single availability code is derived from that split. A non-zero code is posted as a
 * SignInResultTask to the handler at zaaw.a.e. Otherwise the optional sign-in client is started
 * and every client is connected, with a CallbackReportTask posted for any client whose own check
 * fails.
 */
package app.connect;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.zaaw;
import com.google.android.gms.common.api.internal.zabi;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.zal;
import com.google.android.gms.signin.zae;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public final class ClientConnectTask extends ClientTask {
    /**
     * Maps each Api.Client to its progress callback; values must be ServiceBindingCallback
     * instances, because execute casts them to read resolveOnFailure.
     */
    public final HashMap clientOptions;
    public final zaaw owner;

    public ClientConnectTask(zaaw connecting, HashMap map) {
        super(connecting);
        this.owner = connecting;
        this.clientOptions = map;
    }

    @Override
    public final void execute() {
        zaaw connecting = this.owner;
        zabi apiClient = connecting.a;
        Context context = connecting.c;
        zal availability = new zal(connecting.d);
        ArrayList needingServices = new ArrayList();
        ArrayList otherClients = new ArrayList();
        HashMap map = this.clientOptions;
        for (Api.Client client : (Set<Api.Client>) map.keySet()) {
            // Clients that do not require Play services, or whose callback resolves failures
            // itself, cannot block the whole connection and go to the second list.
            if (!client.requiresGooglePlayServices() || ((ServiceBindingCallback) map.get(client)).resolveOnFailure) {
                otherClients.add(client);
            } else {
                needingServices.add(client);
            }
        }
        boolean noneNeedServices = needingServices.isEmpty();
        int errorCode = -1;
        // With required clients present, the loop stops on the first non-zero code, so errorCode
        // is 0 only if every required client passes. Example: codes 0, 2, 0 stop at 2.
        if (!noneNeedServices) {
            int count = needingServices.size();
            for (int i = 0; i < count; i++) {
                errorCode = availability.zab(context, (Api.Client) needingServices.get(i));
                if (errorCode != 0) {
                    break;
                }
            }
        } else {
            // With no required clients, the loop stops on the first zero, so one usable client is
            // enough; if all fail, the last code is kept. An empty map leaves errorCode at -1,
            // which takes the failure path.
            int count = otherClients.size();
            for (int i = 0; i < count; i++) {
                errorCode = availability.zab(context, (Api.Client) otherClients.get(i));
                if (errorCode == 0) {
                    break;
                }
            }
        }
        if (errorCode != 0) {
            ConnectionResult connectionResult = new ConnectionResult(errorCode, null);
            SignInResultTask failureTask = new SignInResultTask(this, this.owner, connectionResult);
            Handler handler = apiClient.e;
            // Message what=1 carries the task to the client's handler; SignInResultTask kind 0
            // then hands connectionResult to the owner's d method.
            handler.sendMessage(handler.obtainMessage(1, failureTask));
            return;
        }
        // The sign-in client is started only when flag m is set and one exists, and before any
        // client connects.
        if (this.owner.m) {
            zae signInClient = this.owner.k_2;
            if (signInClient != null) {
                signInClient.zab();
            }
        }
        for (Api.Client client : (Set<Api.Client>) map.keySet()) {
            BaseGmsClient.ConnectionProgressReportCallbacks connectionProgressReportCallbacks = (BaseGmsClient.ConnectionProgressReportCallbacks) map.get(client);
            // Availability is checked again per client, so even after the overall check passed, an
            // unavailable client gets a failure report instead of a connect call.
            if (!client.requiresGooglePlayServices() || availability.zab(context, client) == 0) {
                client.connect(connectionProgressReportCallbacks);
            } else {
                CallbackReportTask reportTask = new CallbackReportTask(this.owner, connectionProgressReportCallbacks);
                Handler handler = apiClient.e;
                handler.sendMessage(handler.obtainMessage(1, reportTask));
            }
        }
    }
}
