/*
 * Stand-in for the Facebook SDK's initialisation (sign-in and app events, a service not rebuilt),
 * which the app's code names app.sdk.AppContextProvider. The served facebook-core needs the app id
 * of a registered Facebook app in the manifest and calls graph.facebook.com when it starts, so it
 * cannot run here. Only the members the app calls: it keeps the application context.
 */
package app.sdk;

import android.content.Context;

public final class AppContextProvider
{
	private static Context context;

	private AppContextProvider()
	{
	}

	public static synchronized void init(Context applicationContext)
	{
		context = applicationContext.getApplicationContext();
	}

	public static synchronized Context getContext()
	{
		return context;
	}
}
