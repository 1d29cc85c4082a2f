/*
 * Enum of two app event kinds whose toString returns the stored string, which matches each
 * constant's name.
 */
package analytics.events;

public enum AppEventType {
    MOBILE_APP_INSTALL("MOBILE_APP_INSTALL"),
    CUSTOM_APP_EVENTS("CUSTOM_APP_EVENTS");

    private final String eventType;

    AppEventType(String str) {
        this.eventType = str;
    }

    @Override
    public final String toString() {
        return this.eventType;
    }
}
