/*
 * Stand-in for Firebase Analytics (an analytics service, not rebuilt). The served library needs a
 * FirebaseApp initialised with a registered project's google_app_id and API key, which the app
 * does not ship, and brings the measurement AARs that send events to Google; under Robolectric
 * it cannot start. Only the members the app calls: events are kept in memory and go nowhere.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics
{
	private static FirebaseAnalytics instance;

	private String userId;
	private final List<Bundle> events = new ArrayList<>();

	private FirebaseAnalytics()
	{
	}

	public static synchronized FirebaseAnalytics getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	public void setUserId(String id)
	{
		userId = id;
	}

	public void logEvent(String name, Bundle params)
	{
		Bundle event = new Bundle(params);
		event.putString("event_name", name);
		synchronized (events)
		{
			events.add(event);
		}
	}
}
