/*
 * Task with two modes chosen by constructor: kind 0 passes a failed availability result from
 * ClientConnectTask to its zaaw's d method, and kind 1 applies a sign-in response (zak) to a zaaw.
 * The owner and payload fields swap roles between the modes, so both must be read according to
 * kind. In kind 1 a fully successful response stores the account data on the zaaw before calling
 * f, while a failure ends in d unless the zaaw's flag l lets an unresolvable sign-in failure be
 * passed over.
 */
package app.connect;

import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.zaaw;
import com.google.android.gms.common.api.internal.zabf;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.zav;
import com.google.android.gms.signin.internal.zak;

public final class SignInResultTask extends ApiTask {
    /**
     * 0 for the constructor taking a ClientConnectTask, 1 for the one taking a zak.
     */
    public final int kind;
    public final Object owner;
    public final Object payload;

    public SignInResultTask(ClientConnectTask clientConnectTask, zabf apiClient, ConnectionResult connectionResult) {
        super(apiClient);
        this.kind = 0;
        this.owner = clientConnectTask;
        this.payload = connectionResult;
    }

    @Override
    public final void execute() {
        switch (this.kind) {
            case 0:
                ClientConnectTask clientConnectTask = (ClientConnectTask) this.owner;
                clientConnectTask.owner.d((ConnectionResult) this.payload);
                return;
            default:
                // For kind 1 the payload holds the zaaw and the owner holds the response, the
                // reverse of kind 0's layout.
                zaaw connecting = (zaaw) this.payload;
                zak response = (zak) this.owner;
                // The response is applied only when g(0) holds; otherwise it is ignored.
                if (connecting.g(0)) {
                    ConnectionResult result = response.zaa();
                    if (result.isSuccess()) {
                        // A successful sign-in must carry an account response; checkNotNull throws
                        // if it does not.
                        zav accountResponse = Preconditions.checkNotNull(response.zab());
                        ConnectionResult accountResult = accountResponse.zaa();
                        if (!accountResult.isSuccess()) {
                            String resultText = String.valueOf(accountResult);
                            Exception trace = new Exception();
                            StringBuilder sb = new StringBuilder("Sign-in succeeded with resolve account failure: ");
                            sb.append(resultText);
                            // Log.wtf records the account failure with a fresh exception for its
                            // stack trace, then the failure is passed to d as the connection's
                            // result.
                            Log.wtf("GACConnecting", sb.toString(), trace);
                            connecting.d(accountResult);
                            return;
                        }
                        // n, o, p and q are all written before f() is called; checkNotNull rejects
                        // a missing zab value.
                        connecting.n = true;
                        connecting.o = Preconditions.checkNotNull(accountResponse.zab());
                        connecting.p = accountResponse.zac();
                        connecting.q = accountResponse.zad();
                        connecting.f();
                        return;
                    }
                    // With l set and no resolution to offer, the failed sign-in does not fail the
                    // connection: a() runs and the sequence continues with f(). A failure that has
                    // a resolution always goes to d.
                    if (connecting.l && !result.hasResolution()) {
                        connecting.a();
                        connecting.f();
                        return;
                    }
                    connecting.d(result);
                    return;
                }
                return;
        }
    }

    public SignInResultTask(zaaw apiClient, zaaw connecting, zak response) {
        super(apiClient);
        this.kind = 1;
        this.payload = connecting;
        this.owner = response;
    }
}
