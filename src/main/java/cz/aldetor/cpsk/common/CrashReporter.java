/*
 * Reports non-fatal errors to Firebase Crashlytics. The Crashlytics instance is fetched lazily,
 * once. Each report first logs a readable breadcrumb, then records a throwable with the tag and
 * message attached as custom keys. Any failure while reporting is caught and written to the
 * Android log rather than passed back to the caller.
 */
package cz.aldetor.cpsk.common;

import android.util.Log;

import app.crash.NonFatalException;

import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class CrashReporter {
    /**
     * Volatile so the double-checked locking in getCrashlytics publishes a fully set reference to
     * other threads.
     */
    public volatile FirebaseCrashlytics crashlytics;

    public final FirebaseCrashlytics getCrashlytics() {
        if (this.crashlytics == null) {
            synchronized (this) {
                // A second check inside the lock stops two racing threads from both assigning the
                // field.
                if (this.crashlytics == null) {
                    this.crashlytics = FirebaseCrashlytics.getInstance();
                }
            }
        }
        return this.crashlytics;
    }

    public final void reportNonFatal(String tag, String message, Throwable cause) {
        try {
            FirebaseCrashlytics crashlytics = getCrashlytics();
            String safeTag = tag != null ? tag : "";
            String safeMessage = message != null ? message : "";
            // The breadcrumb drops the tag segment when the tag is null or empty, for example
            // "Non-fatal: timeout" instead of "Non-fatal net: timeout".
            String breadcrumb = safeTag.isEmpty()
                    ? ("Non-fatal: " + safeMessage)
                    : ("Non-fatal " + safeTag + ": " + safeMessage);

            crashlytics.log(breadcrumb);

            // A throwable is always recorded; when no cause is given, a NonFatalException carrying
            // the tag (or an empty string) is created in its place.
            Throwable reportable = cause != null
                    ? cause
                    : new NonFatalException(tag != null ? tag : "");

            // Custom key values are cut to their first 1024 characters, so a 1500-character
            // message is stored as characters 0 to 1023.
            String tagValue = safeTag.length() > 1024 ? safeTag.substring(0, 1024) : safeTag;
            String messageValue = safeMessage.length() > 1024 ? safeMessage.substring(0, 1024) : safeMessage;

            CustomKeysAndValues customKeys =
                    new CustomKeysAndValues.Builder()
                            .putString("non_fatal_tag", tagValue)
                            .putString("non_fatal_message", messageValue)
                            .build();

            crashlytics.recordException(reportable, customKeys);
        } catch (Throwable reportingError) {
            Log.w("h", "Failed to report non-fatal error", reportingError);
        }
    }
}
