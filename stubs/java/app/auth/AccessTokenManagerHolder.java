/*
 * Stand-in for the Facebook SDK's app-events activation (see app.sdk.AppContextProvider here for
 * why the served SDK is not used). Only the member the app calls: it records the application and
 * sends nothing.
 */
package app.auth;

import android.app.Application;

public final class AccessTokenManagerHolder
{
	private static Application application;
	private static String applicationId;

	private AccessTokenManagerHolder()
	{
	}

	public static synchronized void init(Application app, String appId)
	{
		application = app;
		applicationId = appId;
	}
}
