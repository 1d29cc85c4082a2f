/*
 * Stand-in for the Gemius audience measurement SDK (not served): only the members the app calls.
 * It keeps the settings it is given and sends no hits.
 */
package com.gemius.sdk;

public final class Config
{
	private static boolean loggingEnabled;
	private static String appName;
	private static String appVersion;

	private Config()
	{
	}

	public static void setLoggingEnabled(boolean enabled)
	{
		loggingEnabled = enabled;
	}

	public static void setAppInfo(String name, String version)
	{
		appName = name;
		appVersion = version;
	}
}
