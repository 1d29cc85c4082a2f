/*
 * Stand-in for Firebase Crashlytics' custom keys (see FirebaseCrashlytics here): only the
 * members the app calls.
 */
package com.google.firebase.crashlytics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CustomKeysAndValues
{
	final Map<String, String> values;

	CustomKeysAndValues(Map<String, String> values)
	{
		this.values = values;
	}

	public static final class Builder
	{
		private final Map<String, String> values = new LinkedHashMap<>();

		public Builder putString(String key, String value)
		{
			values.put(key, value);
			return this;
		}

		public CustomKeysAndValues build()
		{
			return new CustomKeysAndValues(values);
		}
	}
}
