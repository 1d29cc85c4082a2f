/*
 * Pairs a Measure with a long timestamp, both fixed at construction.
 */
package app.dispatch;

public final class TimedValue {
    public final Measure value;
    public final long timeMillis;

    public TimedValue(long millis, Measure value) {
        this.timeMillis = millis;
        this.value = value;
    }
}
