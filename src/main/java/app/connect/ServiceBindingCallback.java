/*
 * Receives one client's service-binding report for one Api and forwards it to a zaaw, holding that
 * object only weakly so the callback does not keep it alive. The report must arrive on the looper
 * of connecting.a.p, and the work then runs under zaaw's lock b. The resolveOnFailure flag set at
 * construction is also read by ClientConnectTask when sorting clients.
 */
package app.connect;

import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.zaaw;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.Preconditions;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;

public final class ServiceBindingCallback implements BaseGmsClient.ConnectionProgressReportCallbacks {
    public final Api api;
    public final boolean resolveOnFailure;
    public final WeakReference clientRef;

    public ServiceBindingCallback(zaaw connecting, Api api, boolean resolveOnFailure) {
        this.clientRef = new WeakReference<>(connecting);
        this.api = api;
        this.resolveOnFailure = resolveOnFailure;
    }

    @Override // com.google.android.gms.common.internal.BaseGmsClient.ConnectionProgressReportCallbacks
    public final void onReportServiceBinding(ConnectionResult connectionResult) {
        boolean ready;
        zaaw connecting = (zaaw) this.clientRef.get();
        // Once the zaaw has been collected, the report is ignored.
        if (connecting == null) {
            return;
        }
        Lock lock = connecting.b;
        // Checked before locking; a call from any other thread throws IllegalStateException with
        // this message.
        Preconditions.checkState(Looper.myLooper() == connecting.a.p.getLooper(), "onReportServiceBinding must be called on the GoogleApiClient handler thread");
        lock.lock();
        try {
            // A failure is passed on with this callback's Api and flag only when g(0) holds; f()
            // then runs only if h() returns true.
            if (connecting.g(0)) {
                if (!connectionResult.isSuccess()) {
                    connecting.e(connectionResult, this.api, this.resolveOnFailure);
                }
                ready = connecting.h();
            } else {
                ready = false;
            }
            if (ready) {
                connecting.f();
            }
        } finally {
            // Unlocking in finally releases the lock even if one of the calls above throws.
            lock.unlock();
        }
    }
}
