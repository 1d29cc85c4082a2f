// Stand-in: the price offers that the CRWS stand-in has handed out, kept by their price handle and by
// the connection they price, as the timetable and e-shop services share them behind the real ones.
// The ESWS stand-in reads them when the app adds an offer to a basket. Not the real service.
package stubs.crws;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class CrwsPriceOffers
{
	private static final Map<String, JSONObject> BY_HANDLE = new ConcurrentHashMap<String, JSONObject>();
	private static final Map<String, JSONObject> BY_CONNECTION = new ConcurrentHashMap<String, JSONObject>();

	private CrwsPriceOffers()
	{
	}

	/** Keeps a priced connection (its JSON with the "priceOffer") of the search with the given handle. */
	static JSONObject keep(String searchHandle, int connId, JSONObject conn)
	{
		final JSONObject offer = conn.optJSONObject("priceOffer");
		if (offer != null) {
			BY_HANDLE.put(offer.optString("priceHandle"), conn);
		}
		BY_CONNECTION.put(searchHandle + "/" + connId, conn);
		return conn;
	}

	/** The connection whose price offer has this handle, or null for a handle never handed out. */
	public static JSONObject byPriceHandle(String priceHandle)
	{
		return priceHandle == null ? null : BY_HANDLE.get(priceHandle);
	}

	/** The connection of a search last priced or shown, or null. */
	public static JSONObject byConnection(int searchHandle, int connId)
	{
		return BY_CONNECTION.get(searchHandle + "/" + connId);
	}
}
