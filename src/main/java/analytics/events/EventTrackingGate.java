/*
 * Decides whether event tracking is on by combining two checks with an availability lookup on g
 * that is stored in g.b_2. Any failed check or thrown error makes the result false.
 */
package analytics.events;

import analytics.events.g;

import j1.n0_2;

import o1.a_2;

import q0.o_2;

import app.util3.j_2;

import java.util.Set;

public final class EventTrackingGate {
    public static final EventTrackingGate INSTANCE = new EventTrackingGate();
    public static final Set STANDARD_EVENTS = j_2.N(new String[]{"fb_mobile_purchase", "StartTrial", "Subscribe"});

    public static final boolean isTrackingEnabled() {
        g sender = g.a;
        // When a_2.b reports this class, the method returns false without touching g.
        if (a_2.b(EventTrackingGate.class)) {
            return false;
        }
        try {
            boolean enabled = false;
            // Tracking can be enabled only when both o_2.f(o_2.a()) and n0_2.x() are false.
            if (!o_2.f(o_2.a()) && !n0_2.x()) {
                boolean available;
                if (!a_2.b(g.class)) {
                    try {
                        // The lookup result is cached after the first call.
                        if (g.b_2 == null) {
                            g.b_2 = sender.a(o_2.a()) != null;
                        }
                        Boolean cached = g.b_2;
                        available = cached != null ? cached : false;
                    } catch (Throwable th) {
                        a_2.a(g.class, th);
                        available = false;
                    }
                } else {
                    available = false;
                }
                if (available) {
                    enabled = true;
                }
            }
            return enabled;
        } catch (Throwable th) {
            a_2.a(EventTrackingGate.class, th);
            return false;
        }
    }
}
