/*
 * Stand-in for the Gemius audience measurement SDK (not served): only the members the app calls.
 * It keeps the settings it is given and sends no hits.
 */
package com.gemius.sdk.internal;

import android.content.Context;

public final class Dependencies
{
	private static Context appContext;

	private Dependencies()
	{
	}

	public static void init(Context context)
	{
		appContext = context.getApplicationContext();
	}
}
