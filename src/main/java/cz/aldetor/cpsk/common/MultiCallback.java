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
 * One object plays many callback roles. `kind` selects the role and `payload` holds the object
 * that role works on. Each method casts `payload` to the type its role expects, so a kind/payload
 * mismatch throws ClassCastException.
 */
public final class MultiCallback implements OnCompleteListener, InitializationStatus, zzbhu, com.google.android.material.button.b, ViewActionCallback, p8.e, SearchResultListener, DataStreamable, zzr, u_2, ic.f, ic.k, TicketsCallback, s2.a_2, s_2, t.f, n.i_2, zzdr, RemoteCall {
    /**
     * Must stay volatile so the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    public static volatile MultiCallback instance;
    public final int kind;
    public Object payload;

    public MultiCallback(TaggedAdapter2 tagged) {
        this.kind = 2;
        this.payload = (zzai) tagged.target;
    }

    /**
     * Lazily creates a single shared instance with kind 0 and a null payload. The second null
     * check inside the lock stops two threads from both creating one.
     */
    public static MultiCallback getInstance() {
        if (instance == null) {
            synchronized (MultiCallback.class) {
                if (instance == null) {
                    instance = new MultiCallback(0, false);
                }
            }
        }
        return instance;
    }

    /**
     * Only error codes 2 and 4 map to the communication-error text; every other code gets the
     * unknown-error text.
     */
    public static String getErrorMessage(Context context, FormError error) {
        int code = error.getErrorCode();
        return context.getString((code == 2 || code == 4) ? R.string.err_connection_error_communication : R.string.err_unknown_error);
    }

    /**
     * Only sets kind. The boolean is not read and payload stays null.
     */
    public MultiCallback(int i, boolean z) {
        this.kind = i;
    }

    public MultiCallback(Object obj, int i) {
        this.kind = i;
        this.payload = obj;
    }

    /**
     * Kind 23 starts with an empty Bundle and kind 24 with an 8-byte buffer, the exact size d()
     * needs for one long. Any other kind starts with an empty LinkedHashSet.
     */
    public MultiCallback(int kind) {
        this.kind = kind;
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
    public void init() {
        RecentJourneysStore store = (RecentJourneysStore) this.payload;
        UnmodifiableListIterator immutableList = ImmutableList.of().listIterator();
        store.items = ImmutableList.of();
    }

    private final void noop() {
    }

    private final void noopString(String str) {
    }

    @Override
    public void m(String host, int statusCode, Throwable error, byte[] responseBody, Map headers) {
        ((zzpg) this.payload).w(host, statusCode, error, responseBody, headers);
    }

    @Override
    public void zza(int logLevel, String logTag, List values, boolean z, boolean z2) {
        zzgs logger;
        i0_2 provider = (zzht) this.payload;
        // Shifts to zero-based, so i == 0 is level 1, 1 is level 2, 3 is level 4 and 4 is level 5.
        // Level 3 and any unlisted level fall through to zzi().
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
        // One to three values are passed as arguments. With zero or more than three values only
        // the tag is logged and the values are dropped.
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

    @Override
    public Class a() {
        return AssetFileDescriptor.class;
    }

    /**
     * Together with a() and q() this opens a raw resource as an AssetFileDescriptor and later
     * closes it. Each descriptor returned here should reach q().
     */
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
     * The same ic.h_2 is both registered on the call, inside a kind-17 TaggedAdapter2, and
     * returned, so the caller holds the object the call reports to.
     */
    @Override
    public Object p(ic.w_2 call) {
        ic.h_2 callbackTarget = new ic.h_2(call);
        call.C(new TaggedAdapter2(callbackTarget, 17));
        return callbackTarget;
    }

    /**
     * A null result from the wrapped converter becomes Optional.empty() rather than null.
     */
    @Override
    public Object convert(Object obj) {
        l0_2 body = (l0_2) obj;
        return Optional.ofNullable(((ic.k) this.payload).convert(body));
    }

    @Override
    public void onBasketTickets(EswsBasket.EswsBasketTicketsInfo ticketsInfo) {
        int length;
        switch (this.kind) {
            case 9:
                TicketDetailFragment.showTicketsInfo((TicketDetailFragment) this.payload, ticketsInfo);
                return;
            default:
                // Any kind other than 9 expects a TicketHistoryFragment payload. A ticket matches
                // only when id, isBack and refTime all agree. The first match wins, and with no
                // match nothing is opened.
                TicketHistoryFragment ticketHistoryFragment = (TicketHistoryFragment) this.payload;
                length = ticketHistoryFragment.tickets.size() - 1;
                for (int i = 0; i <= length; i++) {
                    if (((EswsBasket.EswsBasketTicketsInfo) ticketHistoryFragment.tickets.get(i)).getId().equals(ticketsInfo.getId()) && ((EswsBasket.EswsBasketTicketsInfo) ticketHistoryFragment.tickets.get(i)).isBack() == ticketsInfo.isBack() && ((EswsBasket.EswsBasketTicketsInfo) ticketHistoryFragment.tickets.get(i)).getRefTime().equals(ticketsInfo.getRefTime())) {
                        // Must be set before the pager is pushed, because currentTicketIndex i
                        // indexes this same list.
                        ticketHistoryFragment.appState.pagerTickets = ticketHistoryFragment.tickets;
                        MainActivity mainActivity = ticketHistoryFragment.mainActivity;
                        Bundle bundle = new Bundle();
                        bundle.putInt("currentTicketIndex", i);
                        TicketPagerFragment ticketPagerFragment = new TicketPagerFragment();
                        ticketPagerFragment.setArguments(bundle);
                        mainActivity.pushFragment(ticketPagerFragment);
                        return;
                    }
                }
                return;
        }
    }

    @Override
    public void onConnection(CrwsConnections.CrwsConnectionInfo connectionInfo) {
        switch (this.kind) {
            case 9:
                TicketDetailFragment ticketDetailFragment = (TicketDetailFragment) this.payload;
                // Needs a non-null connection with a non-empty combId; anything else shows the
                // journey-detail error instead.
                if (connectionInfo != null && connectionInfo.getCombId() != null && connectionInfo.getCombId().length() > 0) {
                    ticketDetailFragment.startActivity(MainActivity.fjDetailIntent(ticketDetailFragment.session.context, null, null, false, true, connectionInfo));
                    return;
                } else {
                    ticketDetailFragment.showMessage(0, ticketDetailFragment.getString(R.string.tickets_summary_journey_detail_error));
                    return;
                }
            default:
                TicketHistoryFragment ticketHistoryFragment = (TicketHistoryFragment) this.payload;
                if (connectionInfo == null || connectionInfo.getCombId() == null || connectionInfo.getCombId().length() <= 0) {
                    ticketHistoryFragment.showMessage(0, ticketHistoryFragment.getString(R.string.tickets_summary_journey_detail_error));
                    return;
                } else {
                    String str = TicketHistoryFragment.schemaBundleKey;
                    ((MainActivity) ticketHistoryFragment.connectionListener).pushFragment(FjDetailFragment.newInstance(null, null, false, true, false, null, connectionInfo));
                    return;
                }
        }
    }

    /**
     * Kind 9 opens the dialog for the fragment's current ticket id and does not use str. Kind 10
     * uses str as the id. Other kinds do nothing.
     */
    @Override
    public void onError(String str) {
        TicketDetailFragment ticketDetailFragment;
        switch (this.kind) {
            case 9:
                ticketDetailFragment = (TicketDetailFragment) this.payload;
                ActivationTypeDialog newInstance = ActivationTypeDialog.newInstance(ticketDetailFragment.ticket.getId());
                newInstance.listener = new FragmentCallbacks(this, 2);
                newInstance.show(ticketDetailFragment.getActivity().getSupportFragmentManager(), ActivationTypeDialog.TAG);
                return;
            case 10:
                ActivationTypeDialog newInstance2 = ActivationTypeDialog.newInstance(str);
                newInstance2.listener = new FragmentCallbacks(this, 3);
                newInstance2.show(((TicketHistoryFragment) this.payload).getActivity().getSupportFragmentManager(), ActivationTypeDialog.TAG);
                return;
            default:
                return;
        }
    }

    @Override
    public void onCancel() {
        // Kind 10 does nothing. Kinds other than 9 and 10 expect an IdeskaTicketDetailView whose
        // callback is a DelegatingAdapter targeting a TicketDetailFragment.
        switch (this.kind) {
            case 9:
                TicketDetailFragment ticketDetailFragment = (TicketDetailFragment) this.payload;
                String str = TicketDetailFragment.TRAIN_SCHEMA_KEY;
                ticketDetailFragment.mainActivity.openOptionsMenu();
                return;
            case 10:
                return;
            default:
                TicketDetailFragment detailFragment = (TicketDetailFragment) ((DelegatingAdapter) ((IdeskaTicketDetailView) this.payload).callback).target;
                String str2 = TicketDetailFragment.TRAIN_SCHEMA_KEY;
                detailFragment.mainActivity.openOptionsMenu();
                return;
        }
    }

    /**
     * Expects the same IdeskaTicketDetailView chain as the default branch of onCancel.
     */
    @Override
    public void onTicketsLoaded(EswsBasket.EswsBasketTicketsInfo ticketsInfo) {
        TicketDetailFragment.showTicketsInfo((TicketDetailFragment) ((DelegatingAdapter) ((IdeskaTicketDetailView) this.payload).callback).target, ticketsInfo);
    }

    @Override
    public void readData(ApiDataIO.ApiDataInputStreamWrp inputStream) {
        // The leading int from writeData is read and discarded. Skipping this read would shift the
        // stream and break readImmutableList.
        inputStream.readInt();
        RecentJourneysStore store = (RecentJourneysStore) this.payload;
        store.items = inputStream.readImmutableList(WatchedJourneysDb.WatchedJourney.CREATOR);
    }

    @Override
    public void onComplete(Task task) {
        q9.h_2 continuation = (q9.h_2) this.payload;
        Exception exception = task.getException();
        // An exception takes priority over cancellation. A cancelled task calls b(null) instead of
        // resuming with a result.
        if (exception == null) {
            if (task.isCanceled()) {
                continuation.b(null);
                return;
            } else {
                continuation.resumeWith(task.getResult());
                return;
            }
        }
        continuation.resumeWith(com.bumptech.glide.c_2.q(exception));
    }

    @Override
    public void onTicketPlaces(TicketPlacesWrapper placesWrapper) {
        switch (this.kind) {
            case 9:
                TicketDetailFragment ticketDetailFragment = (TicketDetailFragment) this.payload;
                // Nothing happens unless the fragment is ready and a request can be built from the
                // places. Pending tasks are cancelled before the new schema task starts.
                if (ticketDetailFragment.isReady()) {
                    TicketTrainSchemaRequest createTrainSchemaRequest = CommonUtils.createTrainSchemaRequest(placesWrapper);
                    if (createTrainSchemaRequest != null) {
                        ticketDetailFragment.cancelPendingTasks();
                        EswsTicket.EswsGetTicketTrainSchemaParam buildTrainSchemaParam = CommonUtils.buildTrainSchemaParam(ticketDetailFragment.mainActivity, createTrainSchemaRequest);
                        buildTrainSchemaParam.toString();
                        Bundle bundle = new Bundle();
                        bundle.putParcelable(TicketDetailFragment.TRAIN_SCHEMA_KEY, createTrainSchemaRequest);
                        ticketDetailFragment.swipeRefresh.setRefreshing(true);
                        ticketDetailFragment.taskFragment.executeTask("TASK_GET_TICKET_TRAIN_SCHEMA", buildTrainSchemaParam, bundle, false, ticketDetailFragment.taskOwnerId);
                        return;
                    }
                    return;
                }
                return;
            default:
                TicketHistoryFragment ticketHistoryFragment = (TicketHistoryFragment) this.payload;
                // Same flow as kind 9, using the history fragment's own bundle key, refresh layout
                // and task owner.
                if (ticketHistoryFragment.isReady()) {
                    TicketTrainSchemaRequest createTrainSchemaRequest2 = CommonUtils.createTrainSchemaRequest(placesWrapper);
                    if (createTrainSchemaRequest2 != null) {
                        ticketHistoryFragment.cancelTasks();
                        EswsTicket.EswsGetTicketTrainSchemaParam buildTrainSchemaParam2 = CommonUtils.buildTrainSchemaParam(ticketHistoryFragment.mainActivity, createTrainSchemaRequest2);
                        buildTrainSchemaParam2.toString();
                        Bundle bundle2 = new Bundle();
                        bundle2.putParcelable(TicketHistoryFragment.schemaBundleKey, createTrainSchemaRequest2);
                        ticketHistoryFragment.refreshLayout.setRefreshing(true);
                        ticketHistoryFragment.taskFragment.executeTask("TASK_GET_TICKET_TRAIN_SCHEMA", buildTrainSchemaParam2, bundle2, false, ticketHistoryFragment.taskOwnerId);
                        return;
                    }
                    return;
                }
                return;
        }
    }

    /**
     * Feeds the key bytes, then the long as 8 big-endian bytes; for example, 1L adds seven 0x00
     * bytes and then 0x01. The buffer must hold at least 8 bytes, as kind 24 makes it.
     */
    @Override
    public void d(byte[] bArr, Object obj, MessageDigest messageDigest) {
        Long l = (Long) obj;
        messageDigest.update(bArr);
        ByteBuffer byteBuffer = (ByteBuffer) this.payload;
        // The buffer is shared across calls, so writes are serialized. The position is reset to 0
        // so putLong always fills bytes 0–7 and array() returns exactly them.
        synchronized (byteBuffer) {
            byteBuffer.position(0);
            messageDigest.update(byteBuffer.putLong(l.longValue()).array());
        }
    }

    @Override
    public void accept(Object obj, Object obj2) throws RemoteException {
        // Kind 26 sends the PendingIntent payload. Any other kind sends the
        // LocationSettingsRequest payload. A null payload throws in Preconditions before the
        // service is called.
        switch (this.kind) {
            case 26:
                BaseGmsClient client = (zzg) obj;
                Api api = zzaj.zzb;
                z3.f resultHolder = new z3.f((TaskCompletionSource) obj2);
                PendingIntent pendingIntent = (PendingIntent) this.payload;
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

    /**
     * Always marks the dialog changed. With touch exploration on, only the last change within 250
     * ms posts its runnable, because an earlier pending one is removed first.
     */
    @Override
    public void onPickerChanged(NumberPicker numberPicker) {
        DateTimePickerDialog dialog = (DateTimePickerDialog) this.payload;
        dialog.changed = true;
        AccessibilityManager am = dialog.accessibilityManager;
        if (am != null && am.isEnabled() && dialog.accessibilityManager.isTouchExplorationEnabled()) {
            TaskRunnable runnable = dialog.dateRunnable;
            if (runnable != null) {
                dialog.handler.removeCallbacks(runnable);
            }
            TaskRunnable dateRunnable = new TaskRunnable(17, this, numberPicker);
            dialog.dateRunnable = dateRunnable;
            dialog.handler.postDelayed(dateRunnable, 250L);
        }
    }

    @Override
    public void onDataChanged() {
        switch (this.kind) {
            case 9:
                TicketDetailFragment ticketDetailFragment = (TicketDetailFragment) this.payload;
                // Only attached child views are visited, so delay views are refreshed on screen
                // and the adapter notify covers the rest.
                for (int i = 0; i < ticketDetailFragment.ticketList.getChildCount(); i++) {
                    if (ticketDetailFragment.ticketList.getChildAt(i) instanceof FjResultJourney) {
                        ((FjResultJourney) ticketDetailFragment.ticketList.getChildAt(i)).updateDelayViews();
                    }
                }
                ticketDetailFragment.ticketAdapter.notifyDataSetChanged();
                return;
            default:
                TicketHistoryFragment ticketHistoryFragment = (TicketHistoryFragment) this.payload;
                for (int i2 = 0; i2 < ticketHistoryFragment.listView.getChildCount(); i2++) {
                    if (ticketHistoryFragment.listView.getChildAt(i2) instanceof FjResultJourney) {
                        ((FjResultJourney) ticketHistoryFragment.listView.getChildAt(i2)).updateDelayViews();
                    }
                }
                ticketHistoryFragment.adapter.notifyDataSetChanged();
                return;
        }
    }

    /**
     * Write order must match readData: the version code first, then the items.
     */
    @Override
    public void writeData(ApiDataIO.ApiDataOutputStreamWrp wrp) {
        RecentJourneysStore store = (RecentJourneysStore) this.payload;
        wrp.write(DeviceInfo.getVersionCode(store.context));
        wrp.write(store.items, 0);
    }

    /**
     * Kind 21 builds from a Context and passes this as the factory. Other kinds build from
     * Resources with the Uri-to-AssetFileDescriptor loader taken from the factory.
     */
    @Override
    public r_2 w(t.z factory) {
        switch (this.kind) {
            case 21:
                return new t.b((Context) this.payload, this);
            default:
                return new t.b((Resources) this.payload, factory.c(Uri.class, AssetFileDescriptor.class));
        }
    }

    @Override
    public Map getAdapterStatusMap() {
        HashMap hashMap = new HashMap();
        // The payload must be non-null, otherwise this throws. The map always holds exactly one
        // entry.
        Objects.requireNonNull((zzex) this.payload);
        hashMap.put("com.google.android.gms.ads.MobileAds", new t_2());
        return hashMap;
    }

    @Override
    public void onSelected(String str, String str2, String str3) {
        switch (this.kind) {
            case 9:
                TicketDetailFragment ticketDetailFragment = (TicketDetailFragment) this.payload;
                String str4 = TicketDetailFragment.TRAIN_SCHEMA_KEY;
                ticketDetailFragment.mainActivity.openFjSearch(str, str2, str3);
                return;
            default:
                TicketHistoryFragment ticketHistoryFragment = (TicketHistoryFragment) this.payload;
                String str5 = TicketHistoryFragment.schemaBundleKey;
                ticketHistoryFragment.mainActivity.openFjSearch(str, str2, str3);
                return;
        }
    }

    public void requestConsent(Activity activity, boolean isCollectingDeviceInformation) {
        ConsentRequestParameters requestParameters = new ConsentRequestParameters.Builder().build();
        // Replaces whatever payload this instance held before. Both consent callbacks receive this
        // instance and the activity.
        this.payload = UserMessagingPlatform.getConsentInformation(activity);
        ((ConsentInformation) this.payload).requestConsentInfoUpdate(activity, requestParameters, new ConsentInfoCallback(this, activity, isCollectingDeviceInformation), new ConsentFailureCallback(this, activity));
    }
}
