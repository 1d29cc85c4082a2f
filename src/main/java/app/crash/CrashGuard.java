package app.crash;

import android.util.Log;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps a part that has thrown from running again: handleThrowable marks the object (a class or
 * an instance) as crashing and logs the throwable, and isCrashing then tells the part to skip its
 * work. A throwable is never rethrown, so a failing helper can't stop the app.
 */
public final class CrashGuard
{
	private static final String TAG = "CrashGuard";
	private static final Set<Object> crashing = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Object, Boolean>()));

	private CrashGuard()
	{
	}

	public static boolean isCrashing(Object object)
	{
		return object != null && crashing.contains(object);
	}

	public static void handleThrowable(Object object, Throwable throwable)
	{
		if (object != null)
		{
			crashing.add(object);
		}
		Log.w(TAG, "Disabled after a failure: " + object, throwable);
	}
}
