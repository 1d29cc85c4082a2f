/*
 * Turns a map of UI types to creators into setCornerRadius results and hands each one to a
 * showProgress.initialize. ThreeDS2Service(parameters, locale) records the pending set and the
 * locale, then asks the ButtonCustomization for a full map and applies it. initialize(uiType,
 * scale, oobContinue) reapplies the full map if the scale changed, then applies a map for one UI
 * type. Each map is applied through the static dispatcher: its second case walks the keys, and its
 * default case resolves one key.
 */
package com.albedor.threeds.sdk.infrastructure;

import android.content.Context;

import com.albedor.threeds.sdk.api.configparameters.ConfigParameters;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class ProtocolErrorEvent {
    private final ButtonCustomization customization;
    private final setOutlineProvider provider;
    private final showProgress.initialize progressInit;
    private final AtomicReference<setVelocityScale.ThreeDS2Service> scaleRef;
    /**
     * Holds the values matched against uiType.ThreeDS2ServiceInstance() whose creators are
     * skipped. It is empty until the first ThreeDS2Service call, and each call replaces it rather
     * than merging into it.
     */
    private Set<String> pending = new HashSet();
    /**
     * Starts at the device default, so initialize(uiType, ...) works before any ThreeDS2Service
     * call; afterwards it holds the last locale passed there.
     */
    private Locale locale = Locale.getDefault();

    // Counters that only steer the parity checks below.
    private static int transactionState = 1;
    private static int callbackState;

    /**
     * Passes context, config and scale in the layout the dispatcher's first case reads, and
     * returns the event that case builds.
     */
    public static ProtocolErrorEvent ThreeDS2ServiceInstance(Context context, setRemoteViewsAdapter config, setVelocityScale scale) {
        return (ProtocolErrorEvent) initialize(new Object[]{context, config, scale}, 2001312989, -2001312988, (int) System.currentTimeMillis());
    }

    public ProtocolErrorEvent(ButtonCustomization customization, setOutlineProvider provider, AtomicReference<setVelocityScale.ThreeDS2Service> scaleRef, showProgress.initialize progressInit) {
        this.customization = customization;
        this.provider = provider;
        this.progressInit = progressInit;
        this.scaleRef = scaleRef;
    }

    public void ThreeDS2Service(ConfigParameters parameters, Locale locale) {
        transactionState = (callbackState + 79) % 128;
        // The pending set is read from the provider before the map is built, because the
        // dispatcher's default case checks it while resolving each key.
        this.pending = provider.ThreeDS2ServiceInstance(parameters);
        this.locale = locale;
        initialize(new Object[]{this, customization.ThreeDS2ServiceInstance(scaleRef.get(), locale)}, 1110847232, -1110847230, System.identityHashCode(this));
        int x = transactionState + 67;
        callbackState = x % 128;
        if (x % 2 != 0) {
            throw null;
        }
    }

    public void initialize(setVelocityScale.getWarnings uiType, setVelocityScale.ThreeDS2Service scale, String oobContinue) {
        callbackState = (transactionState + 77) % 128;
        // equals is called on the stored scale, so that value must not be null. An equal scale
        // skips the full rebuild.
        if (!scaleRef.get().equals(scale)) {
            callbackState = (transactionState + 53) % 128;

            // The new scale is stored first because the rebuild just below reads it back through
            // scaleRef.get().
            scaleRef.set(scale);
            initialize(new Object[]{this, customization.ThreeDS2ServiceInstance(scaleRef.get(), locale)}, 1110847232, -1110847230, System.identityHashCode(this));
            int z = callbackState;
            int y1 = z & 91;
            transactionState = com.google.android.gms.ads.internal.util.client.a_2.z(y1, ~-(-(z ^ 91 | y1)), 1, 128);
        }

        // Runs whether or not the scale changed, so the UI type given here is always applied last,
        // with the current scale and oobContinue.
        initialize(new Object[]{this, customization.ThreeDS2Service(scaleRef.get(), uiType, oobContinue)}, 1110847232, -1110847230, System.identityHashCode(this));

        transactionState = (callbackState + 31) % 128;
    }

    public showProgress initialize() {
        int x = callbackState + 73;
        transactionState = x % 128;
        if (x % 2 == 0) {
            progressInit.initialize();
            throw null;
        }
        showProgress progress = progressInit.initialize();
        int y = transactionState + 97;
        callbackState = y % 128;
        if (y % 2 != 0) {
            throw null;
        } else {
            return progress;
        }
    }

    /**
     * Picks a case from a bitwise and arithmetic mix of a, b and time, then reads args in that
     * case's layout. Case 1 reads context, config and scale; case 2 reads an event and a map; the
     * default reads an event, a UI type and a map. Every call site with the same layout passes the
     * same a and b pair.
     */
    public static Object initialize(Object[] args, int a, int b, int time) {
        int mask = ~time | a;
        int type = (~(~a | ~b) | ~mask) * 495 + (mask * 495 + (~(a | b) * -495 + (b * -494 + a * -494)));
        switch (type) {
            case 1: {
                Context context = (Context) args[0];
                setRemoteViewsAdapter config = (setRemoteViewsAdapter) args[1];
                setVelocityScale scale = (setVelocityScale) args[2];

                ButtonCustomization customization =
                        (ButtonCustomization) ButtonCustomization.initialize(
                                new Object[]{context, config},
                                -628096726, 628096730, (int) System.currentTimeMillis());

                setOutlineProvider provider = new setOutlineProvider();

                // Seeded with the scale's current value, which initialize(uiType, ...) later
                // compares against.
                AtomicReference<setVelocityScale.ThreeDS2Service> scaleRef =
                        new AtomicReference(scale.ThreeDS2ServiceInstance());
                showProgress.initialize progressInit =
                        (showProgress.initialize) showProgress.ThreeDS2ServiceInstance(new Object[0],
                                24927468, -24927468, (int) System.currentTimeMillis());

                ProtocolErrorEvent event = new ProtocolErrorEvent(
                        customization, provider, scaleRef, progressInit);

                callbackState = (transactionState + 53) % 128;
                return event;
            }
            case 2: {
                ProtocolErrorEvent event = (ProtocolErrorEvent) args[0];
                // Keys are UI types, and values are the creators the default case may call.
                Map<isProgressShown, hideProgress.get> entries = (Map<isProgressShown, hideProgress.get>) args[1];

                int x = callbackState + 7;
                transactionState = x % 128;
                if (x % 2 == 0) {
                    entries.keySet().iterator();
                    throw null;
                }

                Iterator iterator = entries.keySet().iterator();

                while (iterator.hasNext()) {
                    transactionState = (callbackState + 3) % 128;

                    isProgressShown uiType = (isProgressShown) iterator.next();
                    // Each key is resolved by re-entering the dispatcher with the event, the key
                    // and the whole map, in the default case's layout.
                    setCornerRadius result = (setCornerRadius) initialize(new Object[]{event, uiType, entries}, -1303959114, 1303959114, System.identityHashCode(event));
                    // getSDKVersion() on the result chooses the route: true goes to
                    // progressInit.ThreeDS2Service and false to progressInit.get, both keyed by
                    // uiType.ThreeDS2ServiceInstance(). Every key is delivered, including keys
                    // that were resolved to a fallback.
                    if (result.getSDKVersion()) {
                        int y = callbackState + 23;
                        transactionState = y % 128;
                        if (y % 2 == 0) {
                            event.progressInit.ThreeDS2Service(uiType.ThreeDS2ServiceInstance(), result);
                            throw null;
                        }
                        event.progressInit.ThreeDS2Service(uiType.ThreeDS2ServiceInstance(), result);
                        transactionState = (callbackState + 15) % 128;
                    } else {
                        event.progressInit.get(uiType.ThreeDS2ServiceInstance(), result);
                        transactionState = (callbackState + 117) % 128;
                    }

                    callbackState = (transactionState + 125) % 128;
                }

                int z = transactionState;
                int t = z & 11;
                callbackState = com.google.android.gms.ads.internal.util.client.a_2.z(t, ~-(-(z ^ 11 | t)), 1, 128);

                return null;
            }
            default: {
                ProtocolErrorEvent event = (ProtocolErrorEvent) args[0];
                isProgressShown uiType = (isProgressShown) args[1];
                Map<isProgressShown, hideProgress.get> entries = (Map<isProgressShown, hideProgress.get>) args[2];

                int x = transactionState + 81;
                callbackState = x % 128;
                setCornerRadius result = null;
                hideProgress.get creator = null;
                boolean alreadyPending;
                try {
                    if (x % 2 != 0) {
                        event.pending.contains(uiType.ThreeDS2ServiceInstance());
                        throw null;
                    }
                    // Outcomes are checked in order. A value in pending gives
                    // setCornerRadius.ThreeDS2ServiceInstance() without touching the map. A
                    // missing creator gives setCornerRadius.get(). Otherwise the creator's own
                    // result is returned. For example, with pending {"A"}, key A gets the pending
                    // result even if the map holds a creator for it.
                    alreadyPending = event.pending.contains(uiType.ThreeDS2ServiceInstance());
                    if (alreadyPending) {
                        result = setCornerRadius.ThreeDS2ServiceInstance();
                    } else {
                        // A key mapped to null is treated like a missing key.
                        creator = entries.get(uiType);
                        if (creator == null) {
                            result = setCornerRadius.get();
                        }
                    }
                } catch (SecurityException e) {
                    // A SecurityException maps to setCornerRadius.ThreeDS2Service(). Because it is
                    // a RuntimeException subclass, its catch has to come before the general one.
                    return setCornerRadius.ThreeDS2Service();
                } catch (RuntimeException e) {
                    // Any other runtime failure gives the same result as a missing creator.
                    return setCornerRadius.get();
                }

                // A pending value returns here, so its creator is never called.
                if (alreadyPending) {
                    int y = transactionState;
                    int t = y & 51;
                    callbackState = com.google.android.gms.ads.internal.util.client.a_2.z(t, ~(y ^ 51 | t), 1, 128);
                    return result;
                }

                if (creator == null) {
                    int y = transactionState;
                    callbackState = com.google.android.gms.ads.internal.util.client.a_2.B(y ^ 74, (y & 74) << 1, -1, 128);
                } else {
                    int y = transactionState + 11;
                    callbackState = y % 128;
                    try {
                        // The creator runs only here. Its exceptions are mapped as in the lookup,
                        // so a creator that throws SecurityException yields
                        // setCornerRadius.ThreeDS2Service() instead of propagating.
                        result = creator.ThreeDS2Service();
                        if (y % 2 != 0) {
                            int z = 22 / 0;
                        }
                    } catch (SecurityException e) {
                        return setCornerRadius.ThreeDS2Service();
                    } catch (RuntimeException e) {
                        return setCornerRadius.get();
                    }
                    callbackState = (transactionState + 39) % 128;
                }

                int w = transactionState + 87;
                callbackState = w % 128;
                if (w % 2 != 0) {
                    int z = 53 / 0;
                }
                return result;
            }
        }
    }
}
