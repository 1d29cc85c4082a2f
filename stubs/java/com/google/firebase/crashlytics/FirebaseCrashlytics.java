/*
 * Stand-in for Firebase Crashlytics (a crash-report service, not rebuilt). The served library
 * needs a FirebaseApp initialised with a registered project's google_app_id, which the app does
 * not ship, and uploads reports to Google; under Robolectric it cannot start. Only the members
 * the app calls: reports are written to the log and go nowhere else.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics
{
	private static final String TAG = "Crashlytics";
	private static FirebaseCrashlytics instance;

	private FirebaseCrashlytics()
	{
	}

	public static synchronized FirebaseCrashlytics getInstance()
	{
		if (instance == null)
		{
			instance = new FirebaseCrashlytics();
		}
		return instance;
	}

	public void setUserId(String id)
	{
	}

	public void setCustomKey(String key, String value)
	{
	}

	public void log(String message)
	{
		Log.i(TAG, message);
	}

	public void recordException(Throwable throwable)
	{
		Log.w(TAG, "non-fatal", throwable);
	}

	public void recordException(Throwable throwable, CustomKeysAndValues keys)
	{
		Log.w(TAG, "non-fatal " + keys.values, throwable);
	}
}
