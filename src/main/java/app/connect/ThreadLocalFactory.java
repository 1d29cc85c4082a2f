/*
 * Supplies each thread its own starting value of one per-kind type the first time that thread
 * reads the ThreadLocal, so objects with mutable state, such as Cipher, Random and
 * SimpleDateFormat, start out separate for every thread. The kind passed to the constructor picks
 * the value. Kinds 2, 4, 6, 7 and 8 turn a lookup failure into IllegalStateException, kinds 3 and
 * 4 can yield null, and any kind outside 0 to 14 builds the date formatter.
 */
package app.connect;

import com.google.android.gms.internal.ads.zzhbk;
import com.google.android.gms.internal.ads.zzhbr;
import com.google.android.gms.internal.ads.zzhdc;
import com.google.android.gms.internal.ads.zzhfz;
import com.google.android.gms.internal.ads.zzhrz;
import com.google.android.gms.internal.measurement.zzabt;
import com.google.android.gms.internal.measurement.zzrn;
import com.google.android.gms.internal.measurement.zzvy;
import com.google.android.gms.internal.measurement.zzwq;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;
import java.util.WeakHashMap;

import javax.crypto.Cipher;

public final class ThreadLocalFactory extends ThreadLocal {
    /**
     * Selects the value built in initialValue; 0 to 14 have their own cases.
     */
    public final int kind;

    public ThreadLocalFactory(int i) {
        this.kind = i;
    }

    @Override // java.lang.ThreadLocal
    public final Object initialValue() {
        switch (this.kind) {
            case 0:
                // Every thread starts with FALSE until it sets its own value.
                return Boolean.FALSE;
            case 1:
                return ByteBuffer.allocate(32);
            case 2:
                try {
                    // The cipher comes from zzhrz.zza.zzb by transformation name; initialValue
                    // cannot declare checked exceptions, so a failure is rethrown unchecked.
                    return (Cipher) zzhrz.zza.zzb("AES/GCM/NoPadding");
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            case 3:
                try {
                    Cipher cipher = (Cipher) zzhrz.zza.zzb("ChaCha20-Poly1305");
                    // The cipher is returned only if zzhbr.a accepts it; a rejected cipher or a
                    // lookup exception both give null, and since ThreadLocal stores that null, the
                    // lookup is not retried on this thread.
                    if (zzhbr.a(cipher)) {
                        return cipher;
                    }
                    return null;
                } catch (GeneralSecurityException ignored) {
                    return null;
                }
            case 4:
                try {
                    Cipher sivCipher = (Cipher) zzhrz.zza.zzb("AES/GCM-SIV/NoPadding");
                    // Unlike kind 3, a rejected cipher gives null but a lookup exception still
                    // throws.
                    if (zzhbk.zzb(sivCipher)) {
                        return sivCipher;
                    }
                    return null;
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            case 5:
                ThreadLocalFactory randomHolder = zzhfz.a;
                // Provider preference: the one from zzhdc.zza(), then a Conscrypt provider created
                // by reflection, then the platform default SecureRandom.
                Provider defaultProvider = zzhdc.zza();
                SecureRandom random;
                create: {
                    if (defaultProvider != null) {
                        try {
                            random = SecureRandom.getInstance("SHA1PRNG", defaultProvider);
                            // The labeled break leaves the block with random assigned, skipping
                            // the fallbacks.
                            break create;
                        } catch (GeneralSecurityException ignored) {
                        }
                    }
                    // Falls back to Conscrypt, then to the platform default
                    Provider conscrypt = null;
                    try {
                        // Reflection keeps Conscrypt optional: if the class or its newProvider
                        // method is missing or fails, conscrypt stays null.
                        conscrypt = (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider", null).invoke(null, null);
                    } catch (ClassNotFoundException | NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
                    }
                    if (conscrypt != null) {
                        try {
                            random = SecureRandom.getInstance("SHA1PRNG", conscrypt);
                            break create;
                        } catch (GeneralSecurityException ignored) {
                        }
                    }
                    // Last resort with no named algorithm, so no NoSuchAlgorithmException can
                    // occur here.
                    random = new SecureRandom();
                }
                // One value is drawn and discarded so any self-seeding runs here, on this thread,
                // before the instance is handed out.
                random.nextLong();
                return random;
            case 6:
                try {
                    return (Cipher) zzhrz.zza.zzb("AES/ECB/NoPadding");
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            case 7:
                try {
                    return (Cipher) zzhrz.zza.zzb("AES/CTR/NoPadding");
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            case 8:
                try {
                    // Kinds 7 and 8 keep separate per-thread instances even though their
                    // transformation names differ only in case.
                    return (Cipher) zzhrz.zza.zzb("AES/CTR/NOPADDING");
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            case 9:
                return new zzabt();
            case 10:
                Thread currentThread = Thread.currentThread();
                // zzrn.zza is given the current thread before the per-thread zzwq object is
                // created.
                zzrn.zza(currentThread);
                zzwq threadState = new zzwq();
                Thread owningThread = Thread.currentThread();
                WeakHashMap weakHashMap = zzvy.c;
                // The zzwq is also registered in the shared WeakHashMap zzvy.c keyed by its
                // thread; access is synchronized because WeakHashMap is not thread-safe, and the
                // weak keys let entries go once their thread is collected.
                synchronized (weakHashMap) {
                    weakHashMap.put(owningThread, threadState);
                }
                return threadState;
            case 11:
                // Kinds 11 and 13 build the same kind of value but belong to separate ThreadLocal
                // instances.
                return new Random();
            case 12:
                // Each thread gets its own StringBuilder that already holds this prefix.
                return new StringBuilder("Picasso-");
            case 13:
                return new Random();
            case 14:
                // Autoboxed to a Long of 0, the starting value on every thread.
                return 0L;
            default:
                Locale locale = Locale.US;
                // Locale.US fixes the English day and month names, so the text does not vary with
                // the device locale.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", locale);
                // Non-lenient parsing rejects out-of-range fields such as a day of 32 instead of
                // rolling them over.
                simpleDateFormat.setLenient(false);
                // The zone is set to util.CertUtils.GMT to match the literal 'GMT' in the pattern.
                simpleDateFormat.setTimeZone(util.CertUtils.GMT);
                return simpleDateFormat;
        }
    }
}
