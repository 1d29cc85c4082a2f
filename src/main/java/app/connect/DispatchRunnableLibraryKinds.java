// Library members moved unchanged out of DispatchRunnable: its kinds inside the Play services
// (lifecycle, image manager), Mobile Ads and measurement libraries. Nothing of the app calls them;
// the file stays out of the build (build-tools/keep-out.txt). DispatchRunnable keeps the app's own
// kind 24 (writing a data file).
package app.connect;

import app.concurrent.DelayedBannerRunnable;
import app.concurrent.DelegateFuture;
import app.concurrent.FutureUtils;
import app.log.DataFile;
import app.log.DataStreamable;
import app.measurement.SavedStateCreator4;
import app.measurement.UploadQueueStore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.internal.client.zzbd;
import com.google.android.gms.ads.internal.client.zzbx;
import com.google.android.gms.ads.internal.overlay.zzz;
import com.google.android.gms.ads.internal.util.client.VersionInfoParcel;
import com.google.android.gms.ads.internal.util.client.zzu;
import com.google.android.gms.ads.internal.zzt;
import com.google.android.gms.ads.nonagon.signalgeneration.TaggingLibraryJsInterface;
import com.google.android.gms.ads.nonagon.signalgeneration.zzaa;
import com.google.android.gms.ads.nonagon.signalgeneration.zzo;
import com.google.android.gms.common.api.internal.LifecycleCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.common.internal.Asserts;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.ads.dh;
import com.google.android.gms.internal.ads.in;
import com.google.android.gms.internal.ads.iz;
import com.google.android.gms.internal.ads.jo;
import com.google.android.gms.internal.ads.kn;
import com.google.android.gms.internal.ads.ko;
import com.google.android.gms.internal.ads.mz;
import com.google.android.gms.internal.ads.o4_2;
import com.google.android.gms.internal.ads.u9_2;
import com.google.android.gms.internal.ads.zzabr;
import com.google.android.gms.internal.ads.zzapu;
import com.google.android.gms.internal.ads.zzaqa;
import com.google.android.gms.internal.ads.zzbbk;
import com.google.android.gms.internal.ads.zzbbu;
import com.google.android.gms.internal.ads.zzbel;
import com.google.android.gms.internal.ads.zzbeu;
import com.google.android.gms.internal.ads.zzbkk;
import com.google.android.gms.internal.ads.zzcbv;
import com.google.android.gms.internal.ads.zzccv;
import com.google.android.gms.internal.ads.zzccw;
import com.google.android.gms.internal.ads.zzcjg;
import com.google.android.gms.internal.ads.zzdvh;
import com.google.android.gms.internal.ads.zzdvn;
import com.google.android.gms.internal.ads.zzefy;
import com.google.android.gms.internal.ads.zzehn;
import com.google.android.gms.internal.ads.zzemd;
import com.google.android.gms.internal.ads.zzep;
import com.google.android.gms.internal.ads.zzffu;
import com.google.android.gms.internal.ads.zzfgf;
import com.google.android.gms.internal.ads.zzfng;
import com.google.android.gms.internal.ads.zzftb;
import com.google.android.gms.internal.ads.zzgaa;
import com.google.android.gms.internal.ads.zzgfi;
import com.google.android.gms.internal.ads.zzgji;
import com.google.android.gms.internal.ads.zzgju;
import com.google.android.gms.internal.ads.zzgkp;
import com.google.android.gms.internal.ads.zzgks;
import com.google.android.gms.internal.ads.zzgpb;
import com.google.android.gms.internal.ads.zzht;
import com.google.android.gms.internal.ads.zzmi;
import com.google.android.gms.internal.ads.zzpz;
import com.google.android.gms.internal.ads.zzuq;
import com.google.android.gms.internal.ads.zzuu;
import com.google.android.gms.internal.ads.zzv;
import com.google.android.gms.internal.measurement.d5_2;
import com.google.android.gms.internal.measurement.zzc;
import com.google.android.gms.internal.measurement.zzd;
import com.google.android.gms.internal.measurement.zzvm;
import com.google.android.gms.measurement.internal.zzaf;
import com.google.android.gms.measurement.internal.zzah;
import com.google.android.gms.measurement.internal.zzbf;
import com.google.android.gms.measurement.internal.zzbh;
import com.google.android.gms.measurement.internal.zzic;
import com.google.android.gms.measurement.internal.zzjd;
import com.google.android.gms.measurement.internal.zzjm;
import com.google.android.gms.measurement.internal.zzlr;
import com.google.android.gms.measurement.internal.zzls;
import com.google.android.gms.measurement.internal.zzpg;
import com.google.android.gms.measurement.internal.zzpj;
import com.google.android.gms.measurement.internal.zzpk;
import com.google.android.gms.measurement.internal.zzpl;
import com.google.android.gms.measurement.internal.zzr;

import cz.aldetor.cpsk.lib.base.ApiDataIO;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Runs one of many small deferred tasks, chosen by taskId, and reads each task's inputs from the
 * three untyped fields target, payload and extra, cast to the types that case expects. The general
 * constructor stores all four values as given, while the two narrower constructors fix taskId at 8
 * or 10 and fill the fields in the layout those cases read. run switches once on taskId, makes a
 * short call chain (lifecycle replay, bitmap decoding handed back through a posted runnable and a
 * latch, SQLite row updates, WebView script evaluation, measurement event filtering and
 * upload-queue bookkeeping) and returns. Any value without its own case falls to the default
 * upload-queue branch. A throwable escaping a case is rethrown unwrapped through sneakyThrow.
 */
final class DispatchRunnableLibraryKinds implements Runnable {
    /**
     * Picks the branch of run: each value listed in the switch has its own branch, and any other
     * value, negative ones and 24 included, runs the default branch.
     */
    public final int taskId;
    /**
     * Main object the chosen case acts on; its cast type differs per case, so a wrong pairing of
     * taskId and target fails with ClassCastException only when run executes, not at construction.
     */
    public final Object target;
    /**
     * Argument handed to the target's call; its type also depends on the case, e.g. a
     * ParcelFileDescriptor for case 5 (closed by run) or a Pair of Integer and zzuu for case 21.
     */
    public final Object payload;
    /**
     * Third input, usually an owner or callback; case 7 accepts null here and skips its runnable,
     * and case 10 reads its field s only when the task runs.
     */
    public final Object extra;

    /**
     * The parameter order (extra, target, payload, taskId) differs from the field order, and all
     * three object parameters share the type Object, so swapping them compiles but feeds the wrong
     * casts in run.
     */
    public DispatchRunnableLibraryKinds(Object extra, Object target, Object payload, int taskId) {
        this.taskId = taskId;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }

    /**
     * Builds the case-8 task: payload holds the WebView, extra the zzbbu, and target becomes an
     * o4_2 built from this task, zzbbk, the same WebView and z; run later hands that o4_2 to
     * evaluateJavascript as its callback.
     */
    public DispatchRunnableLibraryKinds(zzbbu zzbbu, zzbbk zzbbk, WebView webView, boolean z) {
        this.taskId = 8;
        this.payload = webView;
        this.extra = zzbbu;
        // By this point taskId, payload and extra are already set on the task passed to o4_2,
        // while target itself is still unassigned during that constructor call.
        this.target = new o4_2(this, zzbbk, webView, z);
    }

    /**
     * Builds the case-10 task: payload and target carry the two strings, passed to s.zzf in that
     * order, and extra the zzccv whose field s is looked up only when run executes.
     */
    public DispatchRunnableLibraryKinds(zzccv zzccv, String str, String str2) {
        this.taskId = 10;
        this.payload = str;
        this.target = str2;
        this.extra = zzccv;
    }


    @Override
    public final void run() {
        // A single try wraps the whole switch, so a throwable from any case reaches the catch at
        // the end of run.
        try {
            switch (this.taskId) {
                // Replays the lifecycle up to the recorded state with cumulative thresholds: a
                // state of 3 calls onCreate, onStart and onResume in that order; 5 adds onStop and
                // onDestroy; 0 or less calls nothing.
                case 0: {
                    LifecycleCallback lifecycleCallback = (LifecycleCallback) this.target;
                    StatusLine statusLine = (StatusLine) this.extra;

                    // The saved Bundle is optional: with a null savedState onCreate receives null,
                    // otherwise the nested bundle stored under the key held in payload, which
                    // Bundle.getBundle returns as null when that key is absent.
                    if (statusLine.state > 0) {
                        Bundle bundle = (Bundle) statusLine.savedState;
                        lifecycleCallback.onCreate(bundle != null ? bundle.getBundle((String) this.payload) : null);
                    }

                    if (statusLine.state >= 2) {
                        lifecycleCallback.onStart();
                    }

                    if (statusLine.state >= 3) {
                        lifecycleCallback.onResume();
                    }

                    // States 4 and 5 still pass through onStart and onResume first, so the
                    // callback sees the whole forward sequence before the stop.
                    if (statusLine.state >= 4) {
                        lifecycleCallback.onStop();
                    }

                    if (statusLine.state >= 5) {
                        lifecycleCallback.onDestroy();
                    }
                    return;
                }

                // Forwards payload as a String and extra as a Map to zzz.zzk unchanged.
                case 1: {
                    final zzz zzz = (zzz) this.target;
                    final String str = (String) this.payload;
                    final Map map = (Map) this.extra;
                    zzz.zzk(str, map);
                    return;
                }

                // payload must be a Bundle and extra an l_2; target is cast at the call itself.
                case 2: {
                    final Bundle bundle2 = (Bundle) this.payload;
                    final com.google.android.gms.ads.nonagon.signalgeneration.l_2 l = (com.google.android.gms.ads.nonagon.signalgeneration.l_2) this.extra;
                    ((TaggingLibraryJsInterface) this.target).zza(bundle2, l);
                    return;
                }

                // payload is passed as a plain Object, with no cast, while extra must be a Pair.
                case 3: {
                    final zzo zzo = (zzo) this.target;
                    final Object payload10 = this.payload;
                    final Pair pair10 = (Pair) this.extra;
                    zzo.zzd(payload10, pair10);
                    return;
                }

                // Calls the static zzaa.zzf with null as its second argument, payload as a String
                // and extra as an array of Pair.
                case 4: {
                    zzdvn zzdvn = (zzdvn) this.target;
                    zzaa.zzf(zzdvn, null, (String) this.payload, (Pair[]) this.extra);
                    return;
                }

                // Decodes the image for key off the main thread, then posts it to the
                // ImageManager's handler in a b runnable together with a one-count latch and
                // blocks on that latch.
                case 5: {
                    final Uri key = (Uri) target;
                    final ParcelFileDescriptor payload3 = (ParcelFileDescriptor) this.payload;
                    // The assertion throws before any decoding when run is on the main thread.
                    Asserts.checkNotMainThread("LoadBitmapFromDiskRunnable can't be executed in the main thread");
                    Bitmap bitmap = null;
                    // With a null descriptor both decoding and closing are skipped, and a null
                    // bitmap is still posted for key.
                    if (payload3 != null) {
                        try {
                            bitmap = BitmapFactory.decodeFileDescriptor(payload3.getFileDescriptor());
                        } catch (OutOfMemoryError outOfMemoryError) {
                            Log.e("ImageManager", "OOM while loading bitmap for uri: ".concat(String.valueOf(key)), outOfMemoryError);
                        }
                        // The descriptor is closed after any decode attempt that reaches this
                        // point, and a failed close is only logged.
                        try {
                            payload3.close();
                        } catch (IOException e) {
                            Log.e("ImageManager", "closed failed", e);
                        }
                    }
                    // The latch is created after decoding and passed into the posted runnable, so
                    // the wait below covers only the delivery on the handler's thread.
                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    final ImageManager imageManager = (ImageManager) this.extra;
                    imageManager.b.post(new com.google.android.gms.common.images.b(imageManager, key, bitmap, countDownLatch));
                    try {
                        // An interrupt ends the wait early and is only logged with the uri.
                        countDownLatch.await();
                    } catch (InterruptedException ex) {
                        Log.w("ImageManager", "Latch interrupted while posting ".concat(String.valueOf(key)));
                    }
                    return;
                }

                // Delegates to zzabr.b.zzc with payload and extra.
                case 6: {
                    final zzabr zzabr = (zzabr) this.target;
                    final zzv p1 = (zzv) this.payload;
                    final zzht zzht = (zzht) this.extra;
                    // getClass() is called for its null check: a null target throws
                    // NullPointerException before the delegated call; the value read from zzep.zza
                    // just after is unused.
                    zzabr.getClass();
                    String ignored = zzep.zza;
                    zzabr.b.zzc(p1, zzht);
                    return;
                }

                // zzl is called on zzapu before either report, and the optional runnable in extra
                // runs after both.
                case 7: {
                    final zzapu zzapu = (zzapu) this.target;
                    zzapu.zzl();
                    final zzaqa zzaqa = (zzaqa) this.payload;
                    // When zzaqa.zzc() is true the value zzaqa.zza goes to zzs; otherwise
                    // zzaqa.zzc goes to zzt. Exactly one of the two runs.
                    if (zzaqa.zzc()) {
                        zzapu.zzs(zzaqa.zza);
                    } else {
                        zzapu.zzt(zzaqa.zzc);
                    }
                    // The zzd flag picks the closing call: zzc with "intermediate-response" when
                    // set, zzd with "done" when not.
                    if (zzaqa.zzd) {
                        zzapu.zzc("intermediate-response");
                    } else {
                        zzapu.zzd("done");
                    }
                    // A null runnable is allowed and simply skipped.
                    final Runnable runnable = (Runnable) this.extra;
                    if (runnable != null) {
                        runnable.run();
                    }
                    return;
                }

                // Evaluates a script that returns the page body's text, delivering the result to
                // the o4_2 callback.
                case 8: {
                    o4_2 textCallback = (o4_2) this.target;
                    WebView webView = (WebView) this.payload;
                    // When JavaScript is disabled on the WebView nothing is evaluated and the
                    // callback is never invoked.
                    if (webView.getSettings().getJavaScriptEnabled()) {
                        try {
                            webView.evaluateJavascript("(function() { return  {text:document.body.innerText}})();", textCallback);
                        } catch (Throwable throwable) {
                            textCallback.onReceiveValue("");
                        }
                    }
                    return;
                }

                // Calls onAdManagerAdViewLoaded on extra's listener only when adManagerAdView.zza
                // accepts payload; otherwise it only logs "Could not bind.".
                case 9: {
                    AdManagerAdView adManagerAdView = (AdManagerAdView) this.target;
                    zzbx zzbx4 = (zzbx) this.payload;
                    if (adManagerAdView.zza(zzbx4))
                        ((zzbkk) this.extra).a.onAdManagerAdViewLoaded(adManagerAdView);
                    else
                        com.google.android.gms.ads.internal.util.client.zzo.zzi("Could not bind.");
                    return;
                }

                // The field s of the zzccv in extra is read here, when the task runs, not when the
                // task is built.
                case 10: {
                    final zzccw s = ((zzccv) this.extra).s;
                    // A null s ends the task and both strings are dropped without any call.
                    if (s == null) {
                        return;
                    }
                    s.zzf((String) this.payload, (String) this.target);
                    return;
                }

                // Passes payload as a String and extra as the ValueCallback to evaluator.h.
                case 11: {
                    u9_2 evaluator = (u9_2) this.target;
                    String str2 = (String) this.payload;
                    ValueCallback valueCallback = (ValueCallback) this.extra;
                    evaluator.h(str2, valueCallback);
                    return;
                }

                // Times the call zzt.zzc().zze(context, afmaVersion) using
                // zzt.zzk().elapsedRealtime(), and reports the elapsed figure only when the flag
                // zzoJ reads true.
                case 12: {
                    final zzcjg zzcjg3 = (zzcjg) this.target;
                    final Context context = (Context) this.payload;
                    final VersionInfoParcel versionInfoParcel = (VersionInfoParcel) this.extra;
                    long currentTimeMillis = zzt.zzk().elapsedRealtime();
                    zzt.zzc().zze(context, versionInfoParcel.afmaVersion);

                    zzbel zzoJ = zzbeu.zzoJ;
                    if (((Boolean) zzbd.zzc().zzd(zzoJ)).booleanValue()) {
                        // The end time is taken after zze returns and after the flag lookup, so
                        // both count toward the figure; a start of 1000 and an end of 1250 send
                        // "250" under webview_startup_l.
                        long elapsedRealtime = zzt.zzk().elapsedRealtime() - currentTimeMillis;
                        zzdvh zzdvh1 = zzcjg3.b.zza();
                        zzdvh1.zzc("action", "webview_startup_l");
                        // The capacity is the digit count of the value; it only presizes the
                        // builder, and the text equals String.valueOf(elapsedRealtime).
                        int length = String.valueOf(elapsedRealtime).length();
                        StringBuilder sb = new StringBuilder(length);
                        sb.append(elapsedRealtime);
                        String string = sb.toString();
                        zzdvh1.zzc("webview_startup_l", string);
                        zzdvh1.zzd();
                    }
                    zzbel zzoP = zzbeu.zzoP;
                    // The second flag zzoP also needs API level 24 or higher before an h_2 built
                    // from zzcjg3 and code 23 is handed to zzcbv.zzf.
                    if (((Boolean) zzbd.zzc().zzd(zzoP)).booleanValue() && Build.VERSION.SDK_INT >= 24) {
                        zzcbv.zzf.execute(new com.google.android.gms.internal.ads.h_2(zzcjg3, 23));
                    }
                    return;
                }

                // Passes null for the last two arguments of zzfng.zzb.
                case 13: {
                    final zzfng zzfng = (zzfng) this.target;
                    String payload11 = (String) this.payload;
                    com.google.android.gms.ads.internal.util.client.zzv callback = (com.google.android.gms.ads.internal.util.client.zzv) this.extra;
                    zzfng.zzb(payload11, callback, null, null);
                    return;
                }

                // Sets event_state to 1 on every offline_buffered_pings row whose gws_query_id
                // equals payload, then calls zzefy.d with the same database and extra.
                case 14: {
                    final SQLiteDatabase sqLiteDatabase = (SQLiteDatabase) this.target;
                    final String d2 = (String) this.payload;
                    final String[] args = {d2};
                    final zzu p8 = (zzu) this.extra;

                    // The value read from zzefy.c is not used.
                    int ignored = zzefy.c;
                    final ContentValues contentValues = new ContentValues();
                    contentValues.put("event_state", 1);
                    // The query id is bound as a selection argument, not spliced into the where
                    // clause; the count of updated rows is not checked, so zero matches still go
                    // on to zzefy.d.
                    sqLiteDatabase.update("offline_buffered_pings", contentValues, "gws_query_id = ?", args);
                    zzefy.d(sqLiteDatabase, p8);

                    return;
                }

                // Calls the static zzemd.a with target, payload and extra in that order.
                case 15: {
                    final zzfgf zzfgf = (zzfgf) this.target;
                    final zzffu zzffu = (zzffu) this.payload;
                    final zzehn zzehn = (zzehn) this.extra;
                    zzemd.a(zzfgf, zzffu, zzehn);
                    return;
                }

                // Validates payload through in.a.zza before storing a derived value in in.g.
                case 16: {
                    in in = (in) this.target;
                    zzftb zzftb4 = (zzftb) this.payload;
                    zzgaa zzgaa5 = (zzgaa) this.extra;
                    // A rejection throws zzgfi with code 2 and leaves in.g unchanged.
                    if (!in.a.zza(zzftb4))
                        throw new zzgfi(2);
                    // Stores "2." followed by the result of zzgaa5.zza().zza(); a result of "abc"
                    // gives "2.abc".
                    in.g.set("2." + zzgaa5.zza().zza());
                    return;
                }

                // Fills the map passed as payload in place, in three stages whose order decides
                // which value a repeated key keeps.
                case 17: {
                    final HashMap hashMap = (HashMap) this.payload;
                    final Context context2 = (Context) this.extra;
                    kn kn = (kn) this.target;
                    // Entries from kn.d.zzb() go in first, so whatever kn.a adds next can
                    // overwrite them.
                    hashMap.putAll(kn.d.zzb());
                    kn.a(hashMap);
                    // These two puts come last, so "f" ends as "q" and "ctx" as the context in
                    // extra even if an earlier stage set those keys.
                    hashMap.put("f", "q");
                    hashMap.put("ctx", context2);
                    return;
                }

                // Builds a Bundle with the caller package and, only when ko.b returns false for
                // them, the trimmed sessionToken and appId from payload, then hands it to
                // zzgji.zzf with a jo wrapping ko and the zzgks callback.
                case 18: {
                    final ko ko = (ko) this.target;
                    zzgju zzgju = (zzgju) this.payload;
                    zzgks zzgks = (zzgks) this.extra;
                    String str5 = ko.b;
                    try {
                        dh dh = ko.a;
                        // throw null raises NullPointerException, which the RemoteException catch
                        // below does not take, so it leaves through run's outer catch.
                        if (dh == null) {
                            throw null;
                        }
                        zzgji zzgji = (zzgji) dh.k;
                        // When dh.k is null no request is made and zzgks is never called.
                        if (zzgji != null) {
                            Bundle bundle4 = new Bundle();
                            bundle4.putString("callerPackage", str5);
                            String str6 = zzgju.zza();
                            // getClass() only forces a null check before trim.
                            if (!ko.b(str6)) {
                                str6.getClass();
                                bundle4.putString("sessionToken", str6.trim());
                            }
                            String str7 = zzgju.zzb();
                            if (!ko.b(str7)) {
                                str7.getClass();
                                bundle4.putString("appId", str7.trim());
                            }
                            zzgji.zzf(bundle4, new jo(ko, zzgks));
                        }
                    } catch (RemoteException remoteException) {
                        ko.c.zzd(remoteException, "dismiss overlay display from: %s", str5);
                    }
                    return;
                }

                // Builds the show request: caller package, window token, optional trimmed
                // adFieldEnifd and appId, gravity, vertical margin, window width, and fixed zeros
                // for displayMode and triggerMode.
                case 19: {
                    final ko ko3 = (ko) this.target;
                    zzgkp zzgkp2 = (zzgkp) this.payload;
                    zzgks zzgks2 = (zzgks) this.extra;
                    String str8 = ko3.b;
                    try {
                        dh dh2 = ko3.a;
                        if (dh2 == null) {
                            throw null;
                        }
                        zzgji zzgji2 = (zzgji) dh2.k;
                        if (zzgji2 != null) {
                            Bundle bundle5 = new Bundle();
                            bundle5.putString("callerPackage", str8);
                            bundle5.putBinder("windowToken", zzgkp2.zza());
                            String str9 = zzgkp2.zzj();
                            if (!ko.b(str9)) {
                                str9.getClass();
                                bundle5.putString("adFieldEnifd", str9.trim());
                            }
                            // Gravity, vertical margin and width are copied from zzgkp2 without
                            // checks.
                            bundle5.putInt("layoutGravity", zzgkp2.zzc());
                            bundle5.putFloat("layoutVerticalMargin", zzgkp2.zzd());
                            bundle5.putInt("displayMode", 0);
                            bundle5.putInt("triggerMode", 0);
                            bundle5.putInt("windowWidthPx", zzgkp2.zzh());
                            String str10 = null;
                            if (!ko.b(str10)) {
                                throw null;
                            }
                            String str11 = null;
                            if (!ko.b(str11)) {
                                throw null;
                            }
                            String str12 = zzgkp2.zzb();
                            if (!ko.b(str12)) {
                                str12.getClass();
                                bundle5.putString("appId", str12.trim());
                            }
                            if (!ko.b(str10)) {
                                throw null;
                            }
                            // Set to true whenever this point is reached; the bundle then goes to
                            // zzgji2.zze with the caller package and a jo wrapping ko3 and zzgks2.
                            bundle5.putBoolean("stableSessionToken", true);
                            zzgji2.zze(str8, bundle5, new jo(ko3, zzgks2));
                        }
                    } catch (RemoteException remoteException2) {
                        ko3.c.zzd(remoteException2, "show overlay display from: %s", str8);
                    }
                    return;
                }

                // Passes the result of zzgpb4.zzi() and extra to izVar.c.zzz.
                case 20: {
                    iz izVar = (iz) this.target;
                    zzgpb zzgpb4 = (zzgpb) this.payload;
                    zzuu zzuu5 = (zzuu) this.extra;
                    izVar.c.zzz(zzgpb4.zzi(), zzuu5);
                    return;
                }

                // Unpacks payload's Pair into an int and a zzuu and forwards them with extra to
                // mz.b.j, cast to zzmi.
                case 21: {
                    final mz mz = (mz) this.target;
                    final Pair pair = (Pair) this.payload;
                    // Unboxing to int throws NullPointerException when the Pair's first element is
                    // null.
                    int intValue = (Integer) pair.first;
                    zzuu value = (zzuu) pair.second;
                    zzuq zzuq = (zzuq) this.extra;
                    ((zzmi) mz.b.j).zzcX(intValue, value, zzuq);
                    return;
                }

                // Same sequence as case 6, but delegating to zzpz.b.zzm.
                case 22: {
                    final zzpz zzpz = (zzpz) this.target;
                    final zzv m1 = (zzv) this.payload;
                    final zzht zzht2 = (zzht) this.extra;
                    zzpz.getClass();
                    String ignored = zzep.zza;
                    zzpz.b.zzm(m1, zzht2);
                    return;
                }

                // extra must be a d5_2 and is used only through its DelegateFuture type.
                case 23: {
                    zzvm zzvm = (zzvm) this.target;
                    DelayedBannerRunnable delayedBannerRunnable = (DelayedBannerRunnable) this.payload;
                    DelegateFuture resultFuture = (d5_2) this.extra;
                    Object obj;
                    try {
                        // Takes the result of delayedBannerRunnable through FutureUtils.getResult.
                        obj = FutureUtils.getResult(delayedBannerRunnable);
                    } catch (Throwable e3) {
                        // When getting the result throws, resultFuture is set to
                        // delayedBannerRunnable itself and zzvm.f is left untouched.
                        resultFuture.setFuture(delayedBannerRunnable);
                        return;
                    }
                    // On success the value is first stored in zzvm.f, and resultFuture is then set
                    // to that same future.
                    DelegateFuture s = zzvm.f;
                    s.set(obj);
                    resultFuture.setFuture(s);
                    return;
                }

                // Calls P on zzjd.a before either write for the zzah in target.
                case 25: {
                    final zzr zzr = (zzr) this.payload;
                    zzjd zzjd = (zzjd) this.extra;
                    final zzpg zzpg = zzjd.a;
                    zzpg.P();
                    zzah zzah = (zzah) this.target;
                    // A null from zzah.zzc.zza() picks U; any other value picks T. Both receive
                    // zzah and the zzr from payload.
                    if (zzah.zzc.zza() == null) {
                        zzpg.U(zzah, zzr);
                    } else {
                        zzpg.T(zzah, zzr);
                    }
                    return;
                }

                // Runs one measurement event through the evaluator stored for zzr2.zza in
                // zzpg2.zzh().k, then passes the result on through zzpg2.e, each such call
                // preceded by P(). Every path that finishes without an uncaught throwable sends at
                // least one event.
                case 26: {
                    zzbh eventOriginal = (zzbh) this.target;
                    final zzr zzr2 = (zzr) this.payload;
                    final zzjd zzjd2 = (zzjd) this.extra;

                    zzjd2.getClass();
                    final zzpg zzpg2 = zzjd2.a;
                    zzbh event = eventOriginal;

                    // A _cmp event whose zzb is not null, whose zze() is not 0 and whose _cis is
                    // "referrer broadcast" or "referrer API" is logged and replaced by a copy
                    // named _cmpx with the same parameters; later steps use that copy.
                    if ("_cmp".equals(eventOriginal.zza)) {
                        final zzbf zzbf0 = eventOriginal.zzb;
                        if (zzbf0 != null && zzbf0.zze() != 0) {
                            String source = zzbf0.a.getString("_cis");
                            if ("referrer broadcast".equals(source) || "referrer API".equals(source)) {
                                zzpg2.zzaW().zzi().zzb("Event has been filtered ", eventOriginal.toString());
                                event = new zzbh("_cmpx", zzbf0, eventOriginal.zzc, eventOriginal.zzd, eventOriginal.zze);
                            }
                        }
                    }

                    com.google.android.gms.measurement.internal.zzht zzht1 = zzpg2.zzh();
                    final String str13 = zzr2.zza;
                    zzc eventEvaluator = null;
                    // An empty or null app id skips the lookup, leaving the evaluator null.
                    if (!TextUtils.isEmpty(str13)) eventEvaluator = (zzc) zzht1.k.get(str13);

                    // With no evaluator the event, possibly renamed, goes straight to e.
                    if (eventEvaluator == null) {
                        zzpg2.zzaW().zzk().zzb("EES not loaded for", zzr2.zza);
                        zzpg2.P();
                        zzpg2.e(event, zzr2);
                        return;
                    }

                    boolean applied = false;
                    try {
                        zzpk zzp = zzpg2.zzp();
                        final Bundle bundle9 = event.zzb.zzf();
                        zzp.getClass();
                        final HashMap map2 = zzpk.K(bundle9, true);
                        final String str15 = event.zza;
                        // zzjm.zza maps the event name, and when it returns null the raw name is
                        // used instead.
                        final String zza3 = zzjm.zza(str15);
                        String str14;
                        if (zza3 == null)
                            str14 = str15;
                        else
                            str14 = zza3;

                        // The evaluator receives the chosen name, event.zzd and the parameters
                        // from zzpk.K(bundle, true); its boolean result decides whether the
                        // evaluator's output is used.
                        applied = eventEvaluator.zzb(new com.google.android.gms.internal.measurement.zzaa(str14, event.zzd, map2));
                    } catch (zzd zzd2) {
                        zzpg2.zzaW().zzb().zzc("EES error. appId, eventName", zzr2.zzb, event.zza);
                    }

                    // An evaluator that was not applied leaves the event as is, and nothing
                    // created by it is sent.
                    if (!applied) {
                        zzpg2.zzaW().zzk().zzb("EES was not applied to event", event.zza);
                        zzpg2.P();
                        zzpg2.e(event, zzr2);
                        return;
                    }

                    // When zzc() reports an edit, the event from zze().zzc(), converted by zzpk.c,
                    // is sent in place of the original; otherwise the possibly renamed event goes
                    // on.
                    if (eventEvaluator.zzc()) {
                        zzpg2.zzaW().zzk().zzb("EES edited event", event.zza);
                        zzpk zzp2 = zzpg2.zzp();
                        final com.google.android.gms.internal.measurement.zzaa editedEvent = eventEvaluator.zze().zzc();
                        zzp2.getClass();
                        final zzbh zzbh6 = zzpk.c(editedEvent);
                        zzpg2.P();
                        zzpg2.e(zzbh6, zzr2);
                    } else {
                        zzpg2.P();
                        zzpg2.e(event, zzr2);
                    }

                    // Created events go out after the main event, in list order, each converted by
                    // zzpk.c and each with its own P() call first.
                    if (eventEvaluator.zzd()) {
                        for (com.google.android.gms.internal.measurement.zzaa createdEvent : (List<com.google.android.gms.internal.measurement.zzaa>) eventEvaluator.zze().zzf()) {
                            zzpg2.zzaW().zzk().zzb("EES logging created event", createdEvent.zzb());
                            zzpg2.zzp().getClass();
                            final zzbh zzch = zzpk.c(createdEvent);
                            zzpg2.P();
                            zzpg2.e(zzch, zzr2);
                        }
                    }
                    return;
                }

                // Calls P on zzjdc.a, then c with the event and the string from payload.
                case 27: {
                    final zzbh event = (zzbh) this.target;
                    final String str23 = (String) this.payload;
                    final zzjd zzjdc = (zzjd) this.extra;

                    zzjdc.a.P();
                    zzjdc.a.c(event, str23);
                    return;
                }

                // Same shape as case 25 for a zzpl: P first, then one of two writes.
                case 28: {
                    final zzr zzr3 = (zzr) this.payload;
                    zzjd zzjd4 = (zzjd) this.extra;
                    final zzpg zzpg4 = zzjd4.a;
                    zzpg4.P();
                    zzpl zzpl = (zzpl) this.target;
                    // A null zzpl.zza() sends only zzpl.zzb to R; otherwise the whole zzpl goes to
                    // Q.
                    if (zzpl.zza() == null) {
                        zzpg4.R(zzpl.zzb, zzr3);
                    } else {
                        zzpg4.Q(zzpl, zzr3);
                    }
                    return;
                }

                // Settles one queued upload batch from a client upload result: zzaf.zza is the row
                // id, zzaf.zzb the result code and zzaf.zzc an optional pending signal row id;
                // zzpg5.E holds backoff records per destination.
                default: {
                    final zzjd zzjd5 = (zzjd) this.target;
                    final zzr zzr4 = (zzr) this.payload;
                    final zzaf zzaf = (zzaf) this.extra;

                    final zzpg zzpg5 = zzjd5.a;

                    zzpg5.P();
                    // checkNotNull throws NullPointerException when zzr4 carries no app id, before
                    // any database work.
                    final String appId = Preconditions.checkNotNull(zzr4.zza);
                    final HashMap backoffStates = zzpg5.E;
                    zzpg5.zzaX().zzg();
                    zzpg5.Y();
                    final UploadQueueStore queueStore = zzpg5.zzj();
                    final long rowId = zzaf.zza;
                    queueStore.zzg();
                    queueStore.checkInitialized();

                    zzpj batch = null;
                    Cursor query = null;
                    try {
                        final String[] columns = {
                                "rowId",
                                "app_id",
                                "measurement_batch",
                                "upload_uri",
                                "upload_headers",
                                "upload_type",
                                "retry_count",
                                "creation_timestamp",
                                "associated_row_id",
                                "last_upload_timestamp"};
                        // Reads at most one row, by rowId bound as an argument; the column indexes
                        // below follow the order of columns, and the row id given to createBatch
                        // comes from zzaf, not column 0.
                        query = queueStore.getDatabase().query("upload_queue", columns, "rowId=?", new String[]{String.valueOf(rowId)}, null, null, null, "1");
                        // With no matching row batch stays null and the task ends at the
                        // missing-batch check.
                        if (query.moveToFirst()) {
                            batch = queueStore.createBatch(
                                    Preconditions.checkNotNull(query.getString(1)),
                                    rowId,
                                    query.getBlob(2),
                                    query.getString(3),
                                    query.getString(4),
                                    query.getInt(5),
                                    query.getInt(6),
                                    query.getLong(7),
                                    query.getLong(8),
                                    query.getLong(9));
                        }
                    } catch (SQLiteException ex) {
                        // A query error is only logged and leaves batch null; the cursor is closed
                        // in finally on every path.
                        queueStore.service.zzaW().zzb().zzc("Error to querying MeasurementBatch from upload_queue. rowId", rowId, ex);
                    } finally {
                        // query stays null when the query call itself throws, hence the check
                        // before closing.
                        if (query != null) {
                            query.close();
                        }
                    }

                    // A missing batch ends the task after a log line, with no retry count or
                    // backoff change.
                    if (batch == null) {
                        zzpg5.zzaW().zze().zzc("[sgtm] Queued batch doesn't exist. appId, rowId", appId, rowId);
                        return;
                    }

                    // zze() of the batch is the key into backoffStates, so all batches for one
                    // destination share one backoff record.
                    final String destination = batch.zze();
                    final int zza6 = zzaf.zzb;
                    // On success the destination's backoff record is dropped and the batch row
                    // deleted, then the pending signal row named by zzc is promoted.
                    if (zza6 == zzlr.SUCCESS.zza()) {
                        if (backoffStates.containsKey(destination)) {
                            backoffStates.remove(destination);
                        }
                        final UploadQueueStore batchStore = zzpg5.zzj();
                        final Long l6 = rowId;
                        batchStore.deleteBatch(l6);
                        zzpg5.zzaW().zzk().zzc("[sgtm] queued batch deleted after successful client upload. appId, rowId", appId, l6);
                        final long pendingRowId = zzaf.zzc;
                        // A zzc of 0 or less skips the promotion and the call to o(appId).
                        if (pendingRowId > 0L) {
                            final UploadQueueStore signalStore = zzpg5.zzj();
                            signalStore.zzg();
                            final zzic service = signalStore.service;
                            signalStore.checkInitialized();
                            final Long l7 = pendingRowId;
                            Preconditions.checkNotNull(l7);
                            final ContentValues contentValues3 = new ContentValues();
                            contentValues3.put("upload_type", zzls.GOOGLE_SIGNAL.zza());
                            contentValues3.put("creation_timestamp", service.zzba().currentTimeMillis());
                            try {
                                // Changes upload_type from the pending code to the signal code and
                                // restamps creation_timestamp, matching rowid, app_id and the
                                // pending type together, so a row that is already promoted or
                                // belongs to another app stays as it is and counts as not updated.
                                final long n10 = signalStore.getDatabase().update("upload_queue", contentValues3,
                                        "rowid=? AND app_id=? AND upload_type=?",
                                        new String[]{String.valueOf(pendingRowId), appId, String.valueOf(zzls.GOOGLE_SIGNAL_PENDING.zza())});
                                // Zero or several updated rows are only logged; o(appId) still
                                // runs.
                                if (n10 != 1L) {
                                    service.zzaW().zze().zzc("Google Signal pending batch not updated. appId, rowId", appId, l7);
                                }
                            } catch (SQLiteException ex2) {
                                service.zzaW().zzb().zzd("Failed to update google Signal pending batch. appid, rowId", appId, pendingRowId, ex2);
                                // A SQLite failure is logged and rethrown, skipping o(appId) and
                                // the log line after it; the batch row has already been deleted by
                                // then.
                                throw ex2;
                            }
                            zzpg5.zzaW().zzk().zzc("[sgtm] queued Google Signal batch updated. appId, signalRowId", appId, zzaf.zzc);
                            zzpg5.o(appId);
                        }
                    } else {
                        // Only BACKOFF creates or advances a backoff record; any other failure
                        // code just increments the retry count below.
                        if (zza6 == zzlr.BACKOFF.zza()) {
                            SavedStateCreator4 savedStateCreator5 = (SavedStateCreator4) backoffStates.get(destination);
                            // A first backoff for a destination keeps the new SavedStateCreator4's
                            // own initial values; later ones increment retryCount and recompute
                            // nextRetryAt from it.
                            if (savedStateCreator5 == null) {
                                savedStateCreator5 = new SavedStateCreator4(zzpg5);
                                backoffStates.put(destination, savedStateCreator5);
                            } else {
                                savedStateCreator5.retryCount++;
                                savedStateCreator5.nextRetryAt = savedStateCreator5.computeNextRetryAt();
                            }
                            final long currentTimeMillis2 = zzpg5.zzba().currentTimeMillis();
                            // Logged in whole seconds by integer division: a nextRetryAt 90500 ms
                            // after now logs 90, and one already in the past logs a negative
                            // number.
                            final long retryDelay = savedStateCreator5.nextRetryAt - currentTimeMillis2;
                            zzpg5.zzaW().zzk().zzd("[sgtm] Putting sGTM server in backoff mode. appId, destination, nextRetryInSeconds", appId, destination, retryDelay / 1000L);
                        }
                        // Every result other than success, backoff or not, increments the stored
                        // retry count of the batch row in zzaf.zza.
                        final UploadQueueStore retryStore = zzpg5.zzj();
                        final Long failedRowId = zzaf.zza;
                        retryStore.incrementRetryCount(failedRowId);
                        zzpg5.zzaW().zzk().zzc("[sgtm] increased batch retry count after failed client upload. appId, rowId", appId, failedRowId);
                    }
                    return;
                }
            }
        } catch (Throwable throwable) {
            // Passes the caught throwable on unchanged, so callers see its original type rather
            // than a wrapper.
            throw sneakyThrow(throwable);
        }
    }

    // rethrows checked exceptions from the tasks without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so this throws any Throwable as it is; the declared
        // RuntimeException return only lets callers write throw sneakyThrow(...) and no value is
        // ever returned.
        throw (T) thrown;
    }
}
