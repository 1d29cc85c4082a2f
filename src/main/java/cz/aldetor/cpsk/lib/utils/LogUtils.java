/*
 * Both methods write the message at debug level to the Android log under the given tag.
 */
package cz.aldetor.cpsk.lib.utils;

import android.util.Log;

/**
 * Debug logging of the framework.
 */
public class LogUtils {
	public static void log(String tag, String message) {
		Log.d(tag, message);
	}

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}
}
