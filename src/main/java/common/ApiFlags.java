package common;

import android.os.Build;

/**
 * Switches that depend on the platform the app runs on.
 */
public final class ApiFlags {
	/**
	 * HttpURLConnection.getContentLengthLong exists from API level 24.
	 */
	public static final boolean useLongContentLength = Build.VERSION.SDK_INT >= 24;

	private ApiFlags() {
	}
}
