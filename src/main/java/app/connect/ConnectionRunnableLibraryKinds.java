// Library members moved unchanged out of ConnectionRunnable: its kinds inside the Play services
// connection, Mobile Ads, billing, Glide, Gemius and Material text-field code. Nothing of the app
// calls them; the file stays out of the build (build-tools/keep-out.txt). ConnectionRunnable keeps
// the app's own kinds.
package app.connect;

import android.location.Location;
import android.os.RemoteException;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.ads.internal.client.zzfi;
import com.google.android.gms.ads.internal.client.zzfk;
import com.google.android.gms.ads.internal.client.zzfm;
import com.google.android.gms.ads.internal.util.client.zzo;
import com.google.android.gms.ads.internal.util.zzb;
import com.google.android.gms.ads.internal.util.zzj;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.internal.zaaw;
import com.google.android.gms.common.api.internal.zabq;
import com.google.android.gms.common.api.internal.zact;
import com.google.android.gms.internal.ads.zzbyv;
import com.google.android.material.textfield.TextInputLayout;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.AcActivity;
import cz.aldetor.cpsk.activity.AcMapActivity;
import cz.aldetor.cpsk.activity.GlobalLayoutHandler;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.PassengersActivity;
import cz.aldetor.cpsk.activity.PlacesBgActivity;
import cz.aldetor.cpsk.activity.TicketAutoCompleteFocusListener;
import cz.aldetor.cpsk.activity.TicketPaymentActivity;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.fragment.FjDetailFragment;
import cz.aldetor.cpsk.fragment.FjDetailPagerAdapter;
import cz.aldetor.cpsk.fragment.FjParamFragment;
import cz.aldetor.cpsk.fragment.FragmentCallbacks;
import cz.aldetor.cpsk.lib.dialog.DialogsFragment;
import cz.aldetor.cpsk.lib.location.LocPoint;
import cz.aldetor.cpsk.lib.location.LocPointEx;
import cz.aldetor.cpsk.lib.view.PaddedFrameLayout;
import cz.aldetor.cpsk.lib.view.PaddedLinearLayout;
import cz.aldetor.cpsk.lib.view.PaddedListView;
import cz.aldetor.cpsk.lib.view.PaddedRelativeLayout;
import cz.aldetor.cpsk.view.FjDetailTrip;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Runs one action picked by kind against the single target object, cast to the type that kind
 * needs. A target of another type throws ClassCastException, and a kind without a case, such as 4,
 * makes run return without doing anything.
 */
final class ConnectionRunnableLibraryKinds implements Runnable
{
    public final int kind;
    public final Object target;

    /**
     * Takes the target first and the kind second; kind is not checked here, so an unknown value
     * only turns run into a call that does nothing.
     */
    public ConnectionRunnableLibraryKinds(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                zaaw connecting = (zaaw) this.target;
                connecting.d.cancelAvailabilityErrorNotifications(connecting.c);
                return;
            case 1:
                ((zabq) this.target).f();
                return;
            case 2:
                ConnectionResult connectionResult = new ConnectionResult(4);
                ((zact) this.target).g.zae(connectionResult);
                return;
            case 3:
                com.google.android.gms.common.api.internal.a_2 owner = (com.google.android.gms.common.api.internal.a_2) this.target;
                // The target's lock n is held around the call to d and released in finally, so it
                // is also unlocked when d throws.
                owner.n.lock();
                try {
                    com.google.android.gms.common.api.internal.a_2.d(owner);
                    return;
                } finally {
                    owner.n.unlock();
                }
            case 5:
                com.android.billingclient.api.r_2 billingTask = (com.android.billingclient.api.r_2) this.target;
                // The state in d is reset first; then the same billingResult is both recorded
                // through i and passed to the task's own a.
                billingTask.d.a = 0;
                billingTask.d.g = null;
                com.android.billingclient.api.e billingResult = com.android.billingclient.api.u_2.l;
                billingTask.d.i(com.android.billingclient.api.s_2.a(24, 6, billingResult));
                billingTask.a(billingResult);
                return;
            case 6:
                com.bumptech.glide.o_2 request = (com.bumptech.glide.o_2) this.target;
                request.c.c(request);
                return;
            case 7:
                ((com.gemius.sdk.b) this.target).getClass();
                throw null;
            case 8:
                zzfi adLoader = ((com.google.android.gms.ads.internal.client.x_2) this.target).a;
                // If zzc() returns null, nobody is notified; otherwise zzc(1) is sent, and a
                // RemoteException from that remote call is logged, not rethrown.
                if (adLoader.zzc() != null) {
                    try {
                        adLoader.zzc().zzc(1);
                        return;
                    } catch (RemoteException e) {
                        zzo.zzj("Could not notify onAdFailedToLoad event.", e);
                        return;
                    }
                }
                return;
            case 9:
                zzfk adManager = (zzfk) this.target;
                // Same pattern as kind 8, but the listener comes from zzL() of the target itself.
                if (adManager.zzL() != null) {
                    try {
                        adManager.zzL().zzc(1);
                        return;
                    } catch (RemoteException e) {
                        zzo.zzj("Could not notify onAdFailedToLoad event.", e);
                        return;
                    }
                }
                return;
            case 10:
                ((zzfm) this.target).zzb();
                return;
            case 11:
                zzbyv adListener = (zzbyv) this.target;
                // A null target is allowed here and simply does nothing; a RemoteException is
                // logged and swallowed.
                if (adListener != null) {
                    try {
                        adListener.zzf(1);
                        return;
                    } catch (RemoteException e) {
                        zzo.zzl("#007 Could not call remote method.", e);
                    }
                }
                return;
            case 12:
                zzb worker = (zzb) this.target;
                // zzc receives the thread that executes this runnable, and it is called before
                // zza.
                worker.zzc(Thread.currentThread());
                worker.zza();
                return;
            case 13:
                ((zzj) this.target).zzP();
                return;
            case 14:
                View view = ((TextInputLayout) this.target).c.g;
                // After the simulated click, jumpDrawablesToCurrentState makes the view's
                // drawables show their new state at once instead of animating to it.
                view.performClick();
                view.jumpDrawablesToCurrentState();
                return;
            case 15:
                // The stored Exception is rethrown, wrapped in a RuntimeException, on whichever
                // thread runs this; a target that is not an Exception fails with
                // ClassCastException instead.
                throw new RuntimeException((Exception) this.target);
        }
    }


    /**
     * Always yields kind 7 with the tracker as target; the String argument is not stored.
     */
    public ConnectionRunnableLibraryKinds(com.gemius.sdk.b tracker, String str) {
        this.kind = 7;
        this.target = tracker;
    }
}
