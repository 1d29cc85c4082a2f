/*
 * Stand-in for Firebase Remote Config (not served by the registry; a config service, not
 * rebuilt). Only the members the app calls. The defaults are read from the app's XML resource
 * (<defaultsMap> of <entry><key/><value/></entry>); a fetch never reaches a network: it reports
 * through the caller's listeners that nothing was fetched, so the defaults stay active.
 */
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;


public final class FirebaseRemoteConfig
{
	private static FirebaseRemoteConfig instance;

	private final Map<String, String> values = new HashMap<>();
	private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

	private FirebaseRemoteConfig()
	{
	}

	/** The running application, as the real library takes it from its FirebaseApp. */
	private static android.content.Context currentApplication() throws ReflectiveOperationException
	{
		return (android.content.Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
	}

	public static synchronized FirebaseRemoteConfig getInstance()
	{
		if (instance == null)
		{
			instance = new FirebaseRemoteConfig();
		}
		return instance;
	}

	public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings)
	{
		this.settings = settings;
		return Tasks.forResult(null);
	}

	/** Reads the defaults map of an XML resource of the app (the context is the app's session). */
	public Task<Void> setDefaultsAsync(int resourceId)
	{
		Map<String, String> defaults = new HashMap<>();
		try (XmlResourceParser parser = currentApplication().getResources().getXml(resourceId))
		{
			String tag = null, key = null, value = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				if (event == XmlPullParser.START_TAG)
				{
					tag = parser.getName();
				}
				else if (event == XmlPullParser.TEXT && tag != null)
				{
					if ("key".equals(tag)) key = parser.getText();
					else if ("value".equals(tag)) value = parser.getText();
				}
				else if (event == XmlPullParser.END_TAG)
				{
					if ("entry".equals(parser.getName()) && key != null)
					{
						defaults.put(key, value != null ? value : "");
						key = value = null;
					}
					tag = null;
				}
			}
		}
		catch (Exception e)
		{
			return Tasks.forException(e);
		}
		synchronized (values)
		{
			values.putAll(defaults);
		}
		return Tasks.forResult(null);
	}

	/** No config server is reachable: nothing is fetched, so nothing new is activated. */
	public Task<Boolean> fetchAndActivate()
	{
		return Tasks.forResult(Boolean.FALSE);
	}
}
