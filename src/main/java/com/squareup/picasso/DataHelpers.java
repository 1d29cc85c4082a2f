package com.squareup.picasso;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's own helper for the class-version maps of its stored files (it stands in this package
 * under this name): puts two classes with their versions into the map.
 */
public final class DataHelpers
{
	private DataHelpers()
	{
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void v(Class first, Map map, int firstVersion, Class second, int secondVersion)
	{
		map.put(first.getName(), firstVersion);
		map.put(second.getName(), secondVersion);
	}

	/** Puts the array under the key and returns a new empty array for the caller to fill. */
	public static JSONArray s(JSONObject obj, String key, JSONArray value) throws JSONException
	{
		obj.put(key, value);
		return new JSONArray();
	}

	/** Whether the place's name starts with the prefix (a "#loc:" place is a position). */
	public static boolean A(cz.aldetor.cpsk.crws.CrwsPlaces.CrwsTimetableObjectInfo place, String prefix)
	{
		return place != null && place.getItem().getName().startsWith(prefix);
	}
}
