package log;

import android.util.Log;

import app.log.CommonUtils;

/**
 * The app's log: info and warn go to the system log; the error methods also report the error as a
 * non-fatal one through the session's crash reporter (CommonUtils.reportError).
 */
public final class AppLog
{
	private AppLog()
	{
	}

	public static void info(String tag, String msg)
	{
		Log.i(tag, msg);
	}

	public static void warn(String tag, String msg)
	{
		Log.w(tag, msg);
	}

	/** Logs an error that is expected to happen now and then; it is not reported. */
	public static void logError(String tag, String msg, Throwable cause)
	{
		Log.e(tag, msg, cause);
	}

	public static void reportError(String tag, String msg)
	{
		Log.e(tag, msg);
		CommonUtils.reportError(tag, msg);
	}

	public static void reportErrorWithCause(String tag, String msg, Throwable cause)
	{
		Log.e(tag, msg, cause);
		CommonUtils.reportErrorWithCause(tag, msg, cause);
	}
}
