package cz.aldetor.cpsk.lib.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reading values from the services' JSON. getString and the opt methods give an empty value for a
 * missing key (optObject gives null); getJsonObject and getJsonArray throw. A JSON null counts as
 * missing.
 */
public class JsonUtils {
	public static String getString(JSONObject json, String key) {
		return optString(json, key);
	}

	public static String optString(JSONObject json, String key) {
		return json.isNull(key) ? "" : json.optString(key, "");
	}

	public static String optStringNotNull(JSONObject json, String key) {
		return optString(json, key);
	}

	public static JSONObject getJsonObject(JSONObject json, String key) throws JSONException {
		return json.getJSONObject(key);
	}

	public static JSONArray getJsonArray(JSONObject json, String key) throws JSONException {
		return json.getJSONArray(key);
	}

	public static JSONObject optObject(JSONObject json, String key) {
		return json.optJSONObject(key);
	}

	public static JSONObject optJSONObjectNotNull(JSONObject json, String key) {
		final JSONObject value = json.optJSONObject(key);
		return value != null ? value : new JSONObject();
	}

	public static JSONArray optArray(JSONObject json, String key) {
		return optJSONArrayNotNull(json, key);
	}

	public static JSONArray optJSONArrayNotNull(JSONObject json, String key) {
		final JSONArray value = json.optJSONArray(key);
		return value != null ? value : new JSONArray();
	}
}
