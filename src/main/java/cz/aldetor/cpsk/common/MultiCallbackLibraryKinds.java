// Library members moved unchanged out of MultiCallback: its roles inside the Mobile Ads,
// measurement, consent, location, auth, billing, Retrofit, Glide and coroutine-task libraries
// (kinds and payloads of those libraries). Nothing of the app calls them; the file stays out of
// the build (build-tools/keep-out.txt). MultiCallback keeps the app's own roles.
package cz.aldetor.cpsk.common;

import app.concurrent.TaskRunnable;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.accessibility.AccessibilityManager;

import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.internal.client.t_2;
import com.google.android.gms.ads.internal.client.zzex;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.auth.AccountChangeEventsRequest;
import com.google.android.gms.auth.AccountChangeEventsResponse;
import com.google.android.gms.auth.zzl;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.api.internal.StatusCallback;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.ads.zzbhu;
import com.google.android.gms.internal.auth.zze;
import com.google.android.gms.internal.consent_sdk.zzdr;
import com.google.android.gms.internal.location.zzaj;
import com.google.android.gms.internal.location.zzdz;
import com.google.android.gms.internal.location.zzg;
import com.google.android.gms.internal.location.zzv;
import com.google.android.gms.internal.measurement.zzr;
import com.google.android.gms.internal.play_billing.zzai;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.measurement.internal.zzgs;
import com.google.android.gms.measurement.internal.zzht;
import com.google.android.gms.measurement.internal.zzpg;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.db.WatchedJourneysDb;
import cz.aldetor.cpsk.dialog.ActivationTypeDialog;
import cz.aldetor.cpsk.dialog.DateTimePickerDialog;
import cz.aldetor.cpsk.esws.EswsTicket;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.esws.EswsTicket.EswsGetTicketTrainSchemaParam;
import cz.aldetor.cpsk.fragment.FjDetailFragment;
import cz.aldetor.cpsk.fragment.FragmentCallbacks;
import cz.aldetor.cpsk.fragment.TicketDetailFragment;
import cz.aldetor.cpsk.fragment.TicketHistoryFragment;
import cz.aldetor.cpsk.fragment.TicketPagerFragment;
import cz.aldetor.cpsk.ids.ideska.view.IdeskaTicketDetailView;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.model.TicketPlacesWrapper;
import cz.aldetor.cpsk.model.TicketTrainSchemaRequest;
import cz.aldetor.cpsk.view.FjResultJourney;
import cz.aldetor.cpsk.view.SearchResultListener;
import cz.aldetor.cpsk.view.TicketsCallback;
import cz.aldetor.cpsk.view.ViewActionCallback;

import app.adapter.DelegatingAdapter;
import app.adapter.TaggedAdapter2;
import app.log.DataStreamable;
import app.log.DeviceInfo;
import app.favorites.RecentJourneysStore;
import app.util2.CommonUtils;

import eu.rekisoft.android.numberpicker.NumberPicker;

import h4.i0_2;
import h4.u_2;

import ja.l0_2;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import t.r_2;
import t.s_2;


import z3.f0_2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;

/**
 * Besides the constructors, only accept and w read kind; the other methods cast payload or their
 * argument to the type their own interface needs, so a call whose cast doesn't match what payload
 * holds throws ClassCastException.
 */
final class MultiCallbackLibraryKinds implements OnCompleteListener, InitializationStatus, zzbhu, com.google.android.material.button.b, p8.e, zzr, u_2, ic.f, ic.k, s2.a_2, s_2, t.f, n.i_2, zzdr, RemoteCall {
    /**
     * 2 when built from a TaggedAdapter2, otherwise the value given to the int constructor; fixed
     * for the object's life.
     */
    public final int kind;
    /**
     * The int constructor only seeds it with an empty container, while methods such as f, m or
     * onComplete need it to hold their own type when called.
     */
    public Object payload;

    /**
     * The cast to zzai runs here, so a target of another type fails at construction rather than at
     * first use.
     */
    public MultiCallbackLibraryKinds(TaggedAdapter2 tagged) {
        this.kind = 2;
        this.payload = (zzai) tagged.target;
    }

    public MultiCallbackLibraryKinds(int kind) {
        this.kind = kind;
        // Kind 23 gets an empty Bundle, 24 an 8-byte ByteBuffer, and every other kind an empty
        // LinkedHashSet.
        switch (kind) {
            case 23:
                this.payload = new Bundle();
                break;
            case 24:
                this.payload = ByteBuffer.allocate(8);
                break;
            default:
                this.payload = new LinkedHashSet();
                break;
        }
    }

    @Override
    public void m(String host, int statusCode, Throwable error, byte[] responseBody, Map headers) {
        ((zzpg) this.payload).w(host, statusCode, error, responseBody, headers);
    }

    @Override
    public void zza(int logLevel, String logTag, List values, boolean z, boolean z2) {
        zzgs logger;
        i0_2 provider = (zzht) this.payload;
        // Shifts the level to zero-based: level 1 picks zzj, 2 picks zzc, zzb or zzd by the flags,
        // 4 picks zzk, 5 picks zzf, zze or zzh, and 3 or any other value falls through to zzi.
        int i = logLevel - 1;
        if (i != 0) {
            if (i != 1) {
                if (i != 3) {
                    if (i != 4) {
                        logger = provider.a.zzaW().zzi();
                    } else if (z) {
                        logger = provider.a.zzaW().zzf();
                    } else if (z2) {
                        logger = provider.a.zzaW().zze();
                    } else {
                        logger = provider.a.zzaW().zzh();
                    }
                } else {
                    logger = provider.a.zzaW().zzk();
                }
            } else if (z) {
                logger = provider.a.zzaW().zzc();
            } else if (z2) {
                logger = provider.a.zzaW().zzb();
            } else {
                logger = provider.a.zzaW().zzd();
            }
        } else {
            logger = provider.a.zzaW().zzj();
        }
        // One to three values are passed as arguments; an empty list, or four or more values, logs
        // the tag alone, so nothing past the third value is ever logged.
        switch (values.size()) {
            case 1:
                logger.zzb(logTag, values.get(0));
                return;
            case 2:
                logger.zzc(logTag, values.get(0), values.get(1));
                return;
            case 3:
                logger.zzd(logTag, values.get(0), values.get(1), values.get(2));
                return;
            default:
                logger.zza(logTag);
                return;
        }
    }

    @Override
    public Type f() {
        return (Type) this.payload;
    }

    /**
     * a, n and q form one set: a returns AssetFileDescriptor as the class, n opens one for a raw
     * resource id with openRawResourceFd (the theme is not used), and q closes it.
     */
    @Override
    public Class a() {
        return AssetFileDescriptor.class;
    }

    @Override
    public Object n(Resources resources, int resId, Resources.Theme theme) {
        return resources.openRawResourceFd(resId);
    }

    @Override
    public void q(Object obj) throws IOException {
        ((AssetFileDescriptor) obj).close();
    }

    @Override
    public void zza(MediaContent mediaContent) {
        ((NativeAdView) this.payload).zzb(mediaContent);
    }

    @Override
    public Object zza() {
        x3.c_2 holder = (x3.c_2) this.payload;
        return new x3.d(holder.b_2);
    }

    @Override
    public Object zza(IBinder binder) {
        AccountChangeEventsResponse response = zze.zzb(binder).zzh((AccountChangeEventsRequest) this.payload);
        zzl.d(response);
        return response.getEvents();
    }

    /**
     * Creates an ic.h_2 for the call, registers it on the call through C inside a TaggedAdapter2
     * of tag 17, and returns that same object to the caller.
     */
    @Override
    public Object p(ic.w_2 call) {
        ic.h_2 callbackTarget = new ic.h_2(call);
        call.C(new TaggedAdapter2(callbackTarget, 17));
        return callbackTarget;
    }

    @Override
    public Object convert(Object obj) {
        l0_2 body = (l0_2) obj;
        // Optional.ofNullable turns a null from the converter in payload into an empty Optional,
        // so the result is never null.
        return Optional.ofNullable(((ic.k) this.payload).convert(body));
    }

    @Override
    public void onComplete(Task task) {
        q9.h_2 continuation = (q9.h_2) this.payload;
        // The exception is checked first, so a failed task never reaches the cancelled branch; a
        // cancelled task without exception calls b(null), a successful one resumes with its
        // result.
        Exception exception = task.getException();
        if (exception == null) {
            if (task.isCanceled()) {
                continuation.b(null);
                return;
            } else {
                continuation.resumeWith(task.getResult());
                return;
            }
        }
        // Resumes the continuation with whatever com.bumptech.glide.c_2.q builds from the
        // exception.
        continuation.resumeWith(com.bumptech.glide.c_2.q(exception));
    }

    /**
     * Feeds the digest the given bytes, then the eight big-endian bytes of the Long; a value of 1
     * adds 00 00 00 00 00 00 00 01. payload must be the kind-24 buffer.
     */
    @Override
    public void d(byte[] bArr, Object obj, MessageDigest messageDigest) {
        Long l = (Long) obj;
        messageDigest.update(bArr);
        ByteBuffer byteBuffer = (ByteBuffer) this.payload;
        // Every call on this object shares the one buffer, so the lock keeps concurrent calls from
        // mixing their bytes.
        synchronized (byteBuffer) {
            // After one putLong the position is 8; without the rewind the next putLong on this
            // 8-byte buffer would throw BufferOverflowException.
            byteBuffer.position(0);
            messageDigest.update(byteBuffer.putLong(l.longValue()).array());
        }
    }

    @Override
    public void accept(Object obj, Object obj2) throws RemoteException {
        // Kind 26 registers the PendingIntent in payload with the client's service; every other
        // kind sends the LocationSettingsRequest in payload, with obj2 wrapped in f0_2 for the
        // reply.
        switch (this.kind) {
            case 26:
                BaseGmsClient client = (zzg) obj;
                Api api = zzaj.zzb;
                z3.f resultHolder = new z3.f((TaskCompletionSource) obj2);
                PendingIntent pendingIntent = (PendingIntent) this.payload;
                // Both checks run before the service is reached: a null PendingIntent throws
                // NullPointerException with this message, and in the other branch a null request
                // throws IllegalArgumentException.
                Preconditions.checkNotNull(pendingIntent, "PendingIntent must be specified.");
                Preconditions.checkNotNull(resultHolder, "ResultHolder not provided.");
                ((zzv) client.getService()).zzn(pendingIntent, new StatusCallback(resultHolder));
                return;
            default:
                BaseGmsClient settingsClient = (zzdz) obj;
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) obj2;
                LocationSettingsRequest locationSettingsRequest = (LocationSettingsRequest) this.payload;
                Preconditions.checkArgument(locationSettingsRequest != null, "locationSettingsRequest can't be null");
                ((zzv) settingsClient.getService()).zzD(locationSettingsRequest, new f0_2(taskCompletionSource), null);
                return;
        }
    }

    @Override
    public r_2 w(t.z factory) {
        // Kind 21 builds a t.b from the Context in payload with this object as its second
        // argument; other kinds use the Resources in payload and what factory.c returns for Uri
        // and AssetFileDescriptor.
        switch (this.kind) {
            case 21:
                return new t.b((Context) this.payload, this);
            default:
                return new t.b((Resources) this.payload, factory.c(Uri.class, AssetFileDescriptor.class));
        }
    }

    @Override
    public Map getAdapterStatusMap() {
        // The cast comes before the check, so a null payload reaches requireNonNull and throws
        // NullPointerException; otherwise each call returns a new map with one entry keyed by the
        // Mobile Ads class name.
        HashMap hashMap = new HashMap();
        Objects.requireNonNull((zzex) this.payload);
        hashMap.put("com.google.android.gms.ads.MobileAds", new t_2());
        return hashMap;
    }
}
