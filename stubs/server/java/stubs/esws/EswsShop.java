// Stand-in for the ESWS e-shop service: the shop's state in memory (customers, preferences,
// baskets with price offers, payments, tickets and refunds). A basket's offer is the one the CRWS
// stand-in priced under the price handle the app passes (its fares, class and connection); errors
// carry the service's codes as the app's EswsEnums names them. Not the real service.
package stubs.esws;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EswsShop
{
	/** Thrown for wrong input; the server answers it in the service's error shape. */
	static final class ShopError extends RuntimeException
	{
		final int code;

		ShopError(int code, String msg)
		{
			super(msg);
			this.code = code;
		}
	}

	/** A dog's and a bike's fare, in hundredths of a crown as the app reads amounts. */
	static final int DOG_FARE = 1500;
	static final int BIKE_FARE = 3000;
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	static final class Customer
	{
		String id;
		int type;
		String email;
		String password;
		String name;
		String surname;
		String phone = "";
		String lastLogin = "";
		boolean rememberedCard;
		boolean deleteRequested;
		final Map<String, String> prefs = new LinkedHashMap<>();
		final Map<Integer, JSONObject> searchItems = new LinkedHashMap<>();
		final List<Integer> favorites = new ArrayList<>();
		final Map<Integer, String> combinations = new HashMap<>();
		JSONObject passengers;
	}

	static final class Offer
	{
		String itemId;
		String priceHandle;
		int connHandleThere;
		int connIdThere;
		int connHandleBack = -1;
		int connIdBack;
		int passengers = 1;
		/** How many of the passengers the price request named; the fares of the rest have no passenger's index. */
		int named;
		int dogs;
		int bikes;
		int activationType;
		int reservationType;
		boolean removedBack;
		final Map<String, List<Integer>> places = new HashMap<>();
		Offer rolledBackFrom;
		/** The connections that the CRWS stand-in priced (trains, stops, times, key) for each direction. */
		JSONObject conn;
		JSONObject connBack;
		/** Each passenger's fare as the CRWS price offer gave it, in hundredths, for each direction. */
		List<Integer> fares = new ArrayList<>();
		List<Integer> faresBack = new ArrayList<>();
		/** The offer's travel class, the one last chosen. */
		String travelClass = "2";
		/** Each train's travel class and reservation type as chosen, and the trains taken out, by "direction/train". */
		final Map<String, String> trainClasses = new HashMap<>();
		final Map<String, Integer> reservationTypes = new HashMap<>();
		final List<String> removed = new ArrayList<>();

		Offer copy()
		{
			Offer o = new Offer();
			o.itemId = itemId;
			o.priceHandle = priceHandle;
			o.connHandleThere = connHandleThere;
			o.connIdThere = connIdThere;
			o.connHandleBack = connHandleBack;
			o.connIdBack = connIdBack;
			o.passengers = passengers;
			o.named = named;
			o.dogs = dogs;
			o.bikes = bikes;
			o.activationType = activationType;
			o.reservationType = reservationType;
			o.removedBack = removedBack;
			o.places.putAll(places);
			o.trainClasses.putAll(trainClasses);
			o.reservationTypes.putAll(reservationTypes);
			o.removed.addAll(removed);
			o.conn = conn;
			o.connBack = connBack;
			o.fares = fares;
			o.faresBack = faresBack;
			o.travelClass = travelClass;
			return o;
		}

		/** The fares of one direction's passengers for the trains kept, as the price offer had them. */
		int partPrice(boolean back)
		{
			int p = 0;
			for (int i = 0; i < parts(back).length(); i++)
				for (int fare : shares(back, i))
					p += fare;
			return p;
		}

		/** One direction's parts as the price offer had them, one per train of its connection. */
		JSONArray parts(boolean back)
		{
			return (back ? connBack : conn).optJSONObject("priceOffer").optJSONArray("parts");
		}

		/**
		 * Each passenger's fare for a train of one direction: their share of the direction's fare
		 * by the train's section fare among those of the trains sold; none for a train unsold or
		 * taken out.
		 */
		List<Integer> shares(boolean back, int train)
		{
			JSONArray sections = (back ? connBack : conn).optJSONArray("prices").optJSONObject(0).optJSONArray("sections");
			long[] weights = new long[sections.length()];
			long total = 0;
			for (int i = 0; i < weights.length; i++)
			{
				weights[i] = (parts(back).optJSONObject(i).optInt("flags") & 1) == 0 ? 0 : sections.optJSONObject(i).optInt("price");
				total += weights[i];
			}
			long before = 0;
			for (int i = 0; i < train; i++)
				before += weights[i];
			List<Integer> shares = new ArrayList<>();
			if (weights[train] == 0 || removed.contains((back ? "1/" : "0/") + train))
				return shares;
			for (long fare : back ? faresBack : fares)
				shares.add((int) (fare * (before + weights[train]) / total - fare * before / total));
			return shares;
		}

		/** Whether a direction still sells a train. */
		boolean sells(boolean back)
		{
			return !bought(back).isEmpty();
		}

		/** The trains of a direction that are sold and kept: those its ticket carries. */
		List<Integer> bought(boolean back)
		{
			List<Integer> trains = new ArrayList<>();
			for (int i = 0; i < parts(back).length(); i++)
				if (!shares(back, i).isEmpty())
					trains.add(i);
			return trains;
		}

		/** Each passenger's fare of a direction over the trains bought. */
		List<Integer> paid(boolean back)
		{
			List<Integer> paid = new ArrayList<>(java.util.Collections.nCopies((back ? faresBack : fares).size(), 0));
			for (int train : bought(back))
				for (int k = 0; k < paid.size(); k++)
					paid.set(k, paid.get(k) + shares(back, train).get(k));
			return paid;
		}

		int price()
		{
			int p = partPrice(false) + dogs * DOG_FARE + bikes * BIKE_FARE;
			if (connHandleBack != -1 && !removedBack)
				p += partPrice(true);
			return p;
		}
	}

	static final class Basket
	{
		String id;
		String customerId;
		final List<Offer> offers = new ArrayList<>();
		String paymentState = "none";
		String returnUrl;
		String email = "";
		/** The buyer's name and phone given at payment start: the tickets' passenger. */
		JSONObject passenger = new JSONObject();
		/** The device's user id given at payment start: an anonymous buyer's history is listed by it. */
		String uuid = "";
		String paymentTime = "";
		final List<String> ticketIds = new ArrayList<>();
		/** A payment without the card page (type 0) is done when it is finished. */
		boolean immediate;
	}

	static final class Ticket
	{
		String id;
		String basketId;
		String owner;
		String mail;
		JSONObject passenger;
		String uuid = "";
		int price;
		int direction;
		String refTime;
		int activationStatus;
		int activationType;
		String provider = "";
		long validFrom;
		long validTo;
		boolean refunded;
		boolean refundInProgress;
		/** Seats reserved on the journey's train, numbered as in the train schema (coach * 100 + seat). */
		List<Integer> places = new ArrayList<>();
		/** The bought offer: its connections, fares and class. */
		Offer offer;
		/** Refunded directions of a return ticket (1 there, 2 back). */
		int refundedMask;
		int refundType;
	}

	final Map<String, Customer> customers = new HashMap<>();
	final Map<String, Customer> byEmail = new HashMap<>();
	final Map<String, Basket> baskets = new HashMap<>();
	final Map<String, Ticket> tickets = new LinkedHashMap<>();
	final Map<String, String> refunds = new HashMap<>();
	private int nextId = 1;

	private synchronized String newId(String prefix)
	{
		return prefix + (nextId++);
	}

	static String now()
	{
		return LocalDateTime.now().withNano(0).format(TIME);
	}

	/** The time stamp of synced preferences: date, time and offset, as the app reads it. */
	static String stamp()
	{
		return java.time.OffsetDateTime.now().withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}

	static void require(String value, int code, String what)
	{
		if (value == null || value.trim().isEmpty())
			throw new ShopError(code, "Missing " + what);
	}

	// ---- customers ----

	synchronized JSONObject register(JSONObject body) throws JSONException
	{
		String email = body.optString("email").trim();
		require(email, 4112, "e-mail");
		require(body.optString("password"), 4115, "password");
		require(body.optString("name"), 4101, "name");
		require(body.optString("surname"), 4103, "surname");
		if (!validEmail(email))
			throw new ShopError(4114, "Invalid e-mail");
		if (byEmail.containsKey(email.toLowerCase()))
			throw new ShopError(4105, "E-mail already registered");
		Customer c = new Customer();
		c.id = UUID.randomUUID().toString();
		// The request's type is the customer kind (0); the account's login type is 1, e-mail and password
		c.type = 1;
		c.email = email;
		c.password = body.optString("password");
		c.name = body.optString("name");
		c.surname = body.optString("surname");
		customers.put(c.id, c);
		byEmail.put(email.toLowerCase(), c);
		return new JSONObject().put("id", c.id);
	}

	/** One "@" with a name before it and a domain with a dot after it. */
	static boolean validEmail(String email)
	{
		return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	synchronized Customer customer(String idOrEmail)
	{
		Customer c = customers.get(idOrEmail);
		if (c == null && idOrEmail != null)
			c = byEmail.get(idOrEmail.toLowerCase());
		if (c == null)
			throw new ShopError(4119, "Unknown customer");
		return c;
	}

	static JSONObject info(Customer c) throws JSONException
	{
		return new JSONObject().put("id", c.id).put("type", c.type).put("mail", c.email).put("name", c.name)
				.put("surname", c.surname).put("phone", c.phone).put("lastLogin", c.lastLogin)
				.put("rememberedCard", c.rememberedCard);
	}

	synchronized JSONObject login(JSONObject body, String basketId) throws JSONException
	{
		String email = body.optString("email").trim();
		require(email, 4112, "e-mail");
		require(body.optString("password"), 4115, "password");
		Customer c = byEmail.get(email.toLowerCase());
		if (c == null)
			throw new ShopError(4111, "No customer with this e-mail");
		if (!c.password.equals(body.optString("password")))
			throw new ShopError(4116, "Wrong password");
		c.lastLogin = now();
		attachBasket(c, basketId);
		return info(c);
	}

	synchronized JSONObject loginExt(JSONObject body, String basketId) throws JSONException
	{
		String token = body.optString("token");
		require(token, 4020, "token");
		String email = "ext" + body.optInt("type") + "." + Integer.toHexString(token.hashCode()) + "@ext.local";
		Customer c = byEmail.get(email);
		if (c == null)
		{
			c = new Customer();
			c.id = UUID.randomUUID().toString();
			c.type = body.optInt("type");
			c.email = email;
			c.password = UUID.randomUUID().toString();
			c.name = "";
			c.surname = "";
			customers.put(c.id, c);
			byEmail.put(email, c);
		}
		c.lastLogin = now();
		attachBasket(c, basketId);
		return new JSONObject().put("data", c.email);
	}

	private void attachBasket(Customer c, String basketId)
	{
		if (basketId != null && !basketId.isEmpty())
			basket(basketId).customerId = c.id;
	}

	synchronized JSONObject resetPassword(JSONObject body) throws JSONException
	{
		String email = body.optString("email").trim();
		require(email, 4112, "e-mail");
		Customer c = byEmail.get(email.toLowerCase());
		if (c == null)
			throw new ShopError(4111, "No customer with this e-mail");
		c.password = UUID.randomUUID().toString().substring(0, 8);
		return new JSONObject();
	}

	synchronized JSONObject changeProfile(String id, JSONObject body) throws JSONException
	{
		Customer c = customer(id);
		String password = body.optString("password");
		if (!password.isEmpty() || !body.optString("email").equalsIgnoreCase(c.email))
		{
			if (!c.password.equals(body.optString("oldPassword")))
				throw new ShopError(4116, "Wrong password");
		}
		String email = body.optString("email").trim();
		require(email, 4112, "e-mail");
		if (!validEmail(email))
			throw new ShopError(4114, "Invalid e-mail");
		if (!email.equalsIgnoreCase(c.email))
		{
			if (byEmail.containsKey(email.toLowerCase()))
				throw new ShopError(4105, "E-mail already registered");
			byEmail.remove(c.email.toLowerCase());
			byEmail.put(email.toLowerCase(), c);
			c.email = email;
		}
		if (!password.isEmpty())
			c.password = password;
		c.name = body.optString("name", c.name);
		c.surname = body.optString("surname", c.surname);
		if (body.optBoolean("deleteCard"))
			c.rememberedCard = false;
		return info(c);
	}

	synchronized JSONObject deleteRequest(String id) throws JSONException
	{
		customer(id).deleteRequested = true;
		return new JSONObject().put("data", "1");
	}

	synchronized JSONObject customerPrefs(String id) throws JSONException
	{
		JSONArray a = new JSONArray();
		for (Map.Entry<String, String> e : customer(id).prefs.entrySet())
			a.put(new JSONObject().put("key", e.getKey()).put("value", e.getValue()));
		return new JSONObject().put("prefs", a);
	}

	synchronized JSONObject customerPref(String id, String key) throws JSONException
	{
		String v = customer(id).prefs.get(key);
		if (v == null)
			throw new ShopError(4020, "Unknown preference");
		return new JSONObject().put("key", key).put("value", v);
	}

	synchronized JSONObject saveCustomerPref(String id, String key, String value) throws JSONException
	{
		require(key, 4020, "key");
		customer(id).prefs.put(key, value == null ? "" : value);
		return new JSONObject();
	}

	synchronized JSONObject saveCustomerPrefs(String id, JSONObject body) throws JSONException
	{
		Customer c = customer(id);
		JSONArray a = body.optJSONArray("prefs");
		for (int i = 0; a != null && i < a.length(); i++)
			c.prefs.put(a.getJSONObject(i).optString("key"), a.getJSONObject(i).optString("value"));
		return new JSONObject();
	}

	synchronized JSONObject deleteCustomerPref(String id, String key) throws JSONException
	{
		customer(id).prefs.remove(key);
		return new JSONObject();
	}

	// ---- synced preferences (favourites, search items, passengers, combination) ----

	synchronized JSONObject putSearchItem(String id, JSONObject item) throws JSONException
	{
		if (item == null)
			throw new ShopError(4020, "Missing search item");
		Customer c = customer(id);
		int itemId;
		synchronized (this)
		{
			itemId = nextId++;
		}
		JSONObject copy = new JSONObject(item.toString()).put("id", itemId);
		// The server stamps each saved item with its own time (the app sends the date only).
		copy.put("timeStamp", stamp());
		c.searchItems.put(itemId, copy);
		return new JSONObject().put("data", itemId);
	}

	synchronized JSONObject addFavorite(String id, int searchItemId) throws JSONException
	{
		Customer c = customer(id);
		if (!c.searchItems.containsKey(searchItemId))
			throw new ShopError(4020, "Unknown search item");
		if (!c.favorites.contains(searchItemId))
			c.favorites.add(searchItemId);
		return new JSONObject().put("data", searchItemId);
	}

	synchronized JSONObject deleteFavorite(String id, int searchItemId) throws JSONException
	{
		customer(id).favorites.remove(Integer.valueOf(searchItemId));
		return new JSONObject();
	}

	synchronized JSONObject moveFavorite(String id, int searchItemId, int prevSearchItemId) throws JSONException
	{
		Customer c = customer(id);
		if (!c.favorites.remove(Integer.valueOf(searchItemId)))
			throw new ShopError(4020, "Unknown favourite");
		int at = prevSearchItemId < 0 ? 0 : c.favorites.indexOf(prevSearchItemId) + 1;
		c.favorites.add(Math.max(0, Math.min(at, c.favorites.size())), searchItemId);
		return new JSONObject();
	}

	/** prefsToDelete: bit 1 favourites, bit 2 history, bit 4 passengers. */
	synchronized JSONObject deletePrefs(String id, int mask) throws JSONException
	{
		Customer c = customer(id);
		if ((mask & 1) != 0)
			c.favorites.clear();
		if ((mask & 2) != 0)
			c.searchItems.keySet().retainAll(c.favorites);
		if ((mask & 4) != 0)
			c.passengers = new JSONObject().put("passengers", new JSONArray()).put("timeStamp", stamp());
		return new JSONObject();
	}

	synchronized JSONObject putCombination(String id, int tabType, String combId) throws JSONException
	{
		customer(id).combinations.put(tabType, combId == null ? "" : combId);
		return new JSONObject();
	}

	synchronized JSONObject putPassengers(String id, JSONObject body) throws JSONException
	{
		JSONArray a = body.optJSONArray("passengers");
		if (a == null)
			throw new ShopError(4020, "Missing passengers");
		customer(id).passengers = new JSONObject().put("passengers", a).put("timeStamp", stamp());
		return new JSONObject();
	}

	synchronized JSONObject passengers(String id) throws JSONException
	{
		Customer c = customer(id);
		if (c.passengers == null)
			c.passengers = new JSONObject().put("passengers", new JSONArray()).put("timeStamp", "");
		return new JSONObject(c.passengers.toString());
	}

	synchronized JSONObject formInfo(String id, int tabType, int maxCount) throws JSONException
	{
		Customer c = customer(id);
		JSONArray fav = new JSONArray();
		for (Integer f : c.favorites)
		{
			JSONObject item = c.searchItems.get(f);
			if (item != null && (tabType == 0 || item.optInt("tabType") == tabType))
				fav.put(item);
		}
		JSONArray hist = new JSONArray();
		List<JSONObject> all = new ArrayList<>(c.searchItems.values());
		for (int i = all.size() - 1; i >= 0 && (maxCount <= 0 || hist.length() < maxCount); i--)
		{
			JSONObject item = all.get(i);
			if (!c.favorites.contains(item.optInt("id")) && (tabType == 0 || item.optInt("tabType") == tabType))
				hist.put(item);
		}
		JSONArray shields = new JSONArray();
		for (Map.Entry<Integer, String> e : c.combinations.entrySet())
			shields.put(new JSONObject().put("combId", e.getValue()).put("tabType", e.getKey()).put("activation", 1));
		return new JSONObject().put("favorite", fav).put("history", hist).put("shields", shields);
	}

	synchronized JSONObject formInfoWithPassengers(String id, int tabType, int maxCount) throws JSONException
	{
		return new JSONObject().put("form", formInfo(id, tabType, maxCount)).put("passengers", passengers(id));
	}

	// ---- baskets and price offers ----

	synchronized JSONObject createBasket(String customerId) throws JSONException
	{
		Basket b = new Basket();
		b.id = newId("B");
		b.customerId = customerId == null ? "" : customerId;
		baskets.put(b.id, b);
		return new JSONObject().put("data", b.id);
	}

	synchronized Basket basket(String id)
	{
		Basket b = baskets.get(id);
		if (b == null)
			throw new ShopError(4200, "Unknown basket");
		return b;
	}

	synchronized Offer offer(Basket b, String priceHandle)
	{
		for (Offer o : b.offers)
			if (o.priceHandle.equals(priceHandle))
				return o;
		throw new ShopError(4207, "Unknown price offer");
	}

	synchronized JSONObject addToBasket(String basketId, Map<String, String> q) throws JSONException
	{
		Basket b = basket(basketId);
		require(q.get("priceHandle"), 4020, "price handle");
		require(q.get("connIdThere"), 4020, "connection");
		Offer o = new Offer();
		o.itemId = newId("I");
		o.priceHandle = q.get("priceHandle");
		o.connHandleThere = parseInt(q.get("connHandleThere"), 0);
		o.connIdThere = parseInt(q.get("connIdThere"), 0);
		if (q.get("connHandleBack") != null)
		{
			o.connHandleBack = parseInt(q.get("connHandleBack"), -1);
			o.connIdBack = parseInt(q.get("connIdBack"), 0);
		}
		// The offer is the one the timetable service priced under this handle: its passengers' fares,
		// class and connection. A return's handle prices the return; the outbound is the connection
		// priced before it.
		JSONObject priced = stubs.crws.CrwsPriceOffers.byPriceHandle(o.priceHandle);
		if (priced == null)
			throw new ShopError(4224, "Price handle not found");
		if ((priced.getJSONObject("priceOffer").optInt("flags") & 1) == 0)
			throw new ShopError(4217, "Nothing of the journey is sold");
		JSONObject part = priced.getJSONObject("priceOffer").getJSONArray("parts").getJSONObject(0);
		o.fares = fares(priced.getJSONObject("priceOffer").getJSONArray("parts"));
		o.passengers = o.fares.size();
		JSONArray pricedParts = priced.getJSONObject("priceOffer").getJSONArray("parts");
		for (int i = 0; i < pricedParts.length(); i++)
			for (int k = 0; k < pricedParts.getJSONObject(i).getJSONArray("prices").length(); k++)
				o.named = Math.max(o.named, pricedParts.getJSONObject(i).getJSONArray("prices").getJSONObject(k).optInt("passengerIdx", -1) + 1);
		o.travelClass = part.optString("class", "2");
		o.conn = priced;
		if (o.connHandleBack != -1)
		{
			o.connBack = priced;
			o.faresBack = o.fares;
			o.conn = stubs.crws.CrwsPriceOffers.byConnection(o.connHandleThere, o.connIdThere);
			if (o.conn == null)
				throw new ShopError(4225, "Connection missing");
			o.fares = resize(fares(o.conn.getJSONObject("priceOffer").getJSONArray("parts")), o.passengers);
		}
		// The offer comes with seats held on each train, one for each passenger.
		o.reservationType = 3;
		for (int i = 0; i < o.parts(false).length(); i++)
			hold(o, false, i);
		for (int i = 0; o.connBack != null && i < o.parts(true).length(); i++)
			hold(o, true, i);
		b.offers.add(o);
		return basketInfo(b);
	}

	/** Each passenger's fare of an offer's part (its price alone for an offer without them); count fixes the passengers. */
	static List<Integer> fares(JSONObject part, int count) throws JSONException
	{
		List<Integer> fares = new ArrayList<>();
		JSONArray prices = part.optJSONArray("prices");
		for (int i = 0; prices != null && i < prices.length(); i++)
			fares.add(prices.getJSONObject(i).optInt("price"));
		if (fares.isEmpty())
			fares.add(part.optInt("price"));
		return count > 0 ? resize(fares, count) : fares;
	}

	/** Each passenger's fare of an offer: the sum of their fares over its parts. */
	static List<Integer> fares(JSONArray parts) throws JSONException
	{
		List<Integer> sum = new ArrayList<>();
		for (int i = 0; i < parts.length(); i++)
		{
			List<Integer> part = fares(parts.getJSONObject(i), 0);
			for (int k = 0; k < part.size(); k++)
				if (k < sum.size())
					sum.set(k, sum.get(k) + part.get(k));
				else
					sum.add(part.get(k));
		}
		return sum;
	}

	/**
	 * Holds seats on a train of an offer for its passengers in the coach numbered as the train's
	 * class sold; none on a train without classes, unsold or without a reservation (type 2).
	 */
	static void hold(Offer o, boolean back, int train)
	{
		String key = (back ? "1/" : "0/") + train;
		JSONObject part = o.parts(back).optJSONObject(train);
		String travelClass = o.trainClasses.getOrDefault(key, part.optString("class"));
		List<Integer> seats = new ArrayList<>();
		for (int i = 0; !travelClass.isEmpty() && (part.optInt("flags") & 1) != 0 && o.reservationTypes.getOrDefault(key, o.reservationType) != 2
				&& i < o.passengers; i++)
			seats.add(parseInt(travelClass, 2) * 100 + 1 + i);
		o.places.put(key, seats);
	}

	/** The train of a return's other direction that travels a train's section the other way, or -1. */
	static int pair(Offer o, boolean back, int train) throws JSONException
	{
		if (o.connBack == null || o.removedBack)
			return -1;
		JSONObject t = trains(back ? o.connBack : o.conn).getJSONObject(train);
		JSONArray other = trains(back ? o.conn : o.connBack);
		for (int j = 0; j < other.length(); j++)
			if (stopName(other.getJSONObject(j), "from").equals(stopName(t, "to")) && stopName(other.getJSONObject(j), "to").equals(stopName(t, "from")))
				return j;
		return -1;
	}

	/** The fares for another number of passengers: the last passenger's fare for each one added. */
	static List<Integer> resize(List<Integer> fares, int count)
	{
		List<Integer> r = new ArrayList<>(fares.subList(0, Math.min(count, fares.size())));
		while (!fares.isEmpty() && r.size() < count)
			r.add(fares.get(fares.size() - 1));
		return r;
	}

	static int parseInt(String s, int def)
	{
		try
		{
			return s == null ? def : Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			throw new ShopError(4010, "Not a number: " + s);
		}
	}

	synchronized int basketPrice(Basket b)
	{
		int p = 0;
		for (Offer o : b.offers)
			p += o.price();
		return p;
	}

	JSONObject offerJson(Offer o) throws JSONException
	{
		JSONArray parts = partsJson(o, false);
		JSONArray partsBack = new JSONArray();
		if (o.connHandleBack != -1 && !o.removedBack)
			partsBack = partsJson(o, true);
		return new JSONObject().put("priceHandle", o.priceHandle).put("itemId", o.itemId).put("flags", 1)
				.put("parts", parts).put("partsBack", partsBack).put("price", o.price())
				.put("dogs", o.dogs).put("bikes", o.bikes).put("activationType", o.activationType)
				.put("reservationType", o.reservationType)
				.put("dogsInfo", new JSONObject().put("count", o.dogs).put("price", o.dogs * DOG_FARE).put("maxCount", 3))
				.put("bikesInfo", new JSONObject().put("count", o.bikes).put("price", o.bikes * BIKE_FARE).put("maxCount", 2)
						.put("reservationTypeEnabled", true));
	}

	/**
	 * One direction's parts of an offer, one per train kept; each names its index in its direction
	 * and that of its pair in the other direction of a return (-1 for none).
	 */
	JSONArray partsJson(Offer o, boolean back) throws JSONException
	{
		List<List<Integer>> kept = new ArrayList<>();
		for (boolean b : new boolean[] { false, true })
		{
			kept.add(new ArrayList<>());
			for (int i = 0; (!b || o.connBack != null && !o.removedBack) && i < o.parts(b).length(); i++)
				if (!o.removed.contains((b ? "1/" : "0/") + i))
					kept.get(b ? 1 : 0).add(i);
		}
		JSONArray parts = new JSONArray();
		List<Integer> own = kept.get(back ? 1 : 0);
		for (int n = 0; n < own.size(); n++)
		{
			int pair = kept.get(back ? 0 : 1).indexOf(pair(o, back, own.get(n)));
			parts.put(partJson(o, back, own.get(n)).put("index", n).put("therePart", back ? pair : n).put("backPart", back ? n : pair));
		}
		return parts;
	}

	JSONObject partJson(Offer o, boolean back, int train) throws JSONException
	{
		String key = (back ? "1/" : "0/") + train;
		JSONObject offered = o.parts(back).getJSONObject(train);
		JSONArray prices = new JSONArray();
		List<Integer> fares = o.shares(back, train);
		for (int i = 0; i < fares.size(); i++)
			prices.put(new JSONObject().put("passengerIdx", i < o.named ? new JSONArray().put(i) : new JSONArray()).put("direction", back ? 1 : 0)
					.put("price", fares.get(i)).put("currency", 0).put("fareType", fareTypes(back ? o.connBack : o.conn, fares.size()).get(i))
					.put("class", "").put("tarCode", "").put("warning", "").put("tarInfo", "").put("annul", "")
					.put("dph", "").put("ticketFlags", 0).put("passengerId", new JSONArray()));
		JSONArray trains = new JSONArray();
		List<Integer> places = o.places.get(key);
		JSONArray placeArr = new JSONArray();
		if (places != null)
			for (Integer p : places)
				placeArr.put(p);
		// A seat on a train sold in classes may be reserved (the e-shop's or the one chosen in the
		// plan) or left without a reservation, as the app sends the types.
		JSONArray types = new JSONArray();
		if (!fares.isEmpty() && offered.optJSONArray("classes").length() > 0)
			types.put(new JSONObject().put("type", 1).put("name", "Rezervácia miesta"))
					.put(new JSONObject().put("type", 2).put("name", "Bez rezervácie"))
					.put(new JSONObject().put("type", 3).put("name", "Výber miesta"));
		JSONObject reservations = new JSONObject().put("minCount", 0).put("maxCount", fares.size()).put("reservationTypes", types);
		trains.put(new JSONObject().put("connectionTrain", train).put("vehicleNum", places != null && !places.isEmpty() ? String.valueOf(places.get(0) / 100) : "1").put("places", placeArr)
				.put("reservationType", o.reservationTypes.getOrDefault(key, o.reservationType)).put("reservationsInfo", reservations));
		// A part is for sale as the price offer had it (flag 1, or 0); a basket's error text would say a
		// change was refused (the summary rolls it back), so an unsold part has none. The activation
		// info lists manual (1) and automatic (0) activation.
		return new JSONObject()
				.put("classes", offered.optJSONArray("classes")).put("class", o.trainClasses.getOrDefault(key, offered.optString("class")))
				.put("price", fares.stream().mapToInt(Integer::intValue).sum()).put("currency", 0).put("flags", offered.optInt("flags") & 1)
				.put("provider", "stand-in").put("prices", prices).put("trains", trains)
				.put("activationInfo", new JSONObject().put("possibleActivationTypes", new JSONArray().put(0).put(1))
						.put("activationType", o.activationType));
	}

	synchronized JSONObject basketInfo(Basket b) throws JSONException
	{
		JSONArray offers = new JSONArray();
		for (Offer o : b.offers)
			offers.put(offerJson(o));
		JSONArray t = new JSONArray();
		for (String id : b.ticketIds)
			t.put(ticketJson(tickets.get(id)));
		return new JSONObject().put("id", b.id).put("offers", offers).put("order", b.offers.size())
				.put("paymentTime", b.paymentTime).put("tickets", t).put("changes", "")
				.put("price", basketPrice(b));
	}

	synchronized JSONObject priceOfferInfo(String basketId, String priceHandle) throws JSONException
	{
		Basket b = basket(basketId);
		offer(b, priceHandle);
		return basketInfo(b);
	}

	synchronized JSONObject removeFromBasket(String basketId, String itemId) throws JSONException
	{
		Basket b = basket(basketId);
		if (!b.offers.removeIf(o -> o.itemId.equals(itemId) || o.priceHandle.equals(itemId)))
			throw new ShopError(4208, "Unknown basket item");
		return basketInfo(b);
	}

	synchronized JSONObject throwAway(String basketId) throws JSONException
	{
		Basket b = basket(basketId);
		if ("paid".equals(b.paymentState))
			throw new ShopError(4210, "Basket already paid");
		baskets.remove(basketId);
		return new JSONObject();
	}

	synchronized JSONObject setPassengers(String basketId, JSONObject body) throws JSONException
	{
		Basket b = basket(basketId);
		JSONArray a = body.optJSONArray("passengers");
		int count = a == null ? 0 : a.length();
		if (count == 0)
			throw new ShopError(4020, "No passengers");
		for (Offer o : b.offers)
		{
			o.passengers = count;
			o.fares = resize(o.fares, count);
			o.faresBack = resize(o.faresBack, count);
		}
		return basketInfo(b);
	}

	private Offer snapshot(Offer o) throws JSONException
	{
		Offer before = o.copy();
		o.rolledBackFrom = before;
		return o;
	}

	private Basket basketOf(Offer o)
	{
		for (Basket b : baskets.values())
			if (b.offers.contains(o))
				return b;
		throw new ShopError(4207, "Unknown price offer");
	}

	synchronized JSONObject trainSchema(String basketId, String priceHandle, boolean back, int train) throws JSONException
	{
		Offer o = offer(basket(basketId), priceHandle);
		List<Integer> taken = o.places.getOrDefault((back ? "1" : "0") + "/" + train, new ArrayList<>());
		// A train without seats held (no reservation) starts the choice from the seats the shop would pick.
		if (taken.isEmpty())
		{
			Offer pick = o.copy();
			pick.reservationTypes.put((back ? "1/" : "0/") + train, 1);
			hold(pick, back, train);
			taken = pick.places.get((back ? "1/" : "0/") + train);
		}
		JSONArray vehicles = new JSONArray();
		for (int v = 1; v <= 2; v++)
		{
			JSONArray places = new JSONArray();
			for (int row = 0; row < 5; row++)
				for (int col = 0; col < 4; col++)
				{
					int num = v * 100 + row * 4 + col + 1;
					places.put(new JSONObject().put("num", num).put("row", row).put("col", col)
							.put("flags", 0).put("class", v == 1 ? "1" : "2").put("info", ""));
				}
			vehicles.put(new JSONObject().put("num", String.valueOf(v)).put("flags", 0).put("places", places));
		}
		JSONArray passengers = new JSONArray();
		for (int i = 0; i < o.passengers; i++)
			passengers.put(i);
		JSONArray placesArr = new JSONArray();
		JSONArray placeDescs = new JSONArray();
		for (Integer p : taken)
		{
			placesArr.put(p);
			placeDescs.put(new JSONObject().put("num", p).put("name", String.valueOf(p)).put("vehicleNum", String.valueOf(p / 100)));
		}
		return new JSONObject().put("classes", new JSONArray().put("1").put("2"))
				.put("class", o.trainClasses.getOrDefault((back ? "1/" : "0/") + train, o.parts(back).getJSONObject(train).optString("class")))
				.put("passengers", passengers).put("places", placesArr).put("vehicleSchema", vehicles)
				.put("vehicleBgSchema", new JSONArray()).put("placeDescs", placeDescs);
	}

	synchronized JSONObject setTrainPlaces(String basketId, String priceHandle, boolean back, int train,
			Map<String, String> q) throws JSONException
	{
		Basket b = basket(basketId);
		Offer o = snapshot(offer(b, priceHandle));
		String key = (back ? "1/" : "0/") + train;
		if (back && o.connBack == null || train < 0 || train >= o.parts(back).length() || o.removed.contains(key))
			throw new ShopError(3001, "Unknown part");
		List<Integer> places = new ArrayList<>();
		for (String s : q.getOrDefault("places", "").split("-"))
			if (!s.trim().isEmpty())
				places.add(parseInt(s, 0));
		// A class the train is sold in is kept for it and named on the ticket.
		if (q.get("class") != null)
		{
			if (!o.parts(back).getJSONObject(train).getJSONArray("classes").toString().contains("\"" + q.get("class") + "$"))
				throw new ShopError(3013, "Class not offered");
			o.trainClasses.put(key, q.get("class"));
			o.travelClass = q.get("class");
		}
		if (q.get("reservationType") != null)
			o.reservationTypes.put(key, parseInt(q.get("reservationType"), 0));
		// Seats chosen are held; without them the shop picks them.
		if (places.isEmpty())
			hold(o, back, train);
		else
			o.places.put(key, places);
		return basketInfo(b);
	}

	synchronized JSONObject computeExtras(String basketId, String priceHandle, boolean bikes, int count) throws JSONException
	{
		Offer o = offer(basket(basketId), priceHandle);
		if (count < 0)
			throw new ShopError(4020, "Negative count");
		int unit = bikes ? BIKE_FARE : DOG_FARE;
		int max = bikes ? 2 : 3;
		return new JSONObject().put("count", Math.min(count, max)).put("price", unit * Math.min(count, max))
				.put("partial", count > max);
	}

	synchronized JSONObject setExtras(String basketId, String priceHandle, boolean bikes, int count) throws JSONException
	{
		Offer o = snapshot(offer(basket(basketId), priceHandle));
		if (count < 0 || count > (bikes ? 2 : 3))
			throw new ShopError(4020, "Count out of range");
		if (bikes)
			o.bikes = count;
		else
			o.dogs = count;
		return basketInfo(basketOf(o));
	}

	synchronized JSONObject setActivationType(String basketId, String priceHandle, int type) throws JSONException
	{
		Offer o = snapshot(offer(basket(basketId), priceHandle));
		o.activationType = type;
		return basketInfo(basketOf(o));
	}

	synchronized JSONObject setReservationType(String basketId, String priceHandle, int type) throws JSONException
	{
		Offer o = snapshot(offer(basket(basketId), priceHandle));
		o.reservationType = type;
		return basketInfo(basketOf(o));
	}

	/**
	 * Takes a train's part out of an offer, and out of both directions of a return the section
	 * travelled both ways; a direction left with nothing sold drops out, and the way there must
	 * keep something to sell.
	 */
	synchronized JSONObject removeFromOffer(String basketId, String priceHandle, boolean back, int train) throws JSONException
	{
		Offer o = snapshot(offer(basket(basketId), priceHandle));
		String key = (back ? "1/" : "0/") + train;
		if (back && (o.connBack == null || o.removedBack) || train < 0 || train >= o.parts(back).length() || o.removed.contains(key))
			throw new ShopError(3001, "Unknown part");
		int pair = pair(o, back, train);
		o.removed.add(key);
		if (pair >= 0)
			o.removed.add((back ? "0/" : "1/") + pair);
		if (!o.sells(false))
		{
			o.removed.removeAll(List.of(key, (back ? "0/" : "1/") + pair));
			throw new ShopError(4218, "Nothing left to buy");
		}
		o.removedBack |= o.connBack != null && !o.sells(true);
		return basketInfo(basketOf(o));
	}

	synchronized JSONObject rollback(String basketId, String priceHandle) throws JSONException
	{
		Basket b = basket(basketId);
		Offer o = offer(b, priceHandle);
		if (o.rolledBackFrom != null)
			b.offers.set(b.offers.indexOf(o), o.rolledBackFrom);
		return basketInfo(b);
	}

	// ---- payment ----

	synchronized JSONObject paymentTypes(String basketId) throws JSONException
	{
		basket(basketId);
		JSONArray a = new JSONArray()
				.put(new JSONObject().put("paymentType", 1).put("paymentTypeDetail", 0).put("name", "Platební karta")
						.put("flags", 1))
				.put(new JSONObject().put("paymentType", 2).put("paymentTypeDetail", 0).put("name", "Převodem")
						.put("flags", 0));
		return new JSONObject().put("paymentTypes", a).put("oneClickAvailable", false);
	}

	synchronized JSONObject paymentStart(String basketId, String uuid, JSONObject body, String gatewayBase) throws JSONException
	{
		Basket b = basket(basketId);
		if (b.offers.isEmpty())
			throw new ShopError(4311, "Basket is empty");
		if ("paid".equals(b.paymentState))
			throw new ShopError(4306, "Basket already paid");
		String email = body.optString("email").trim();
		Customer c = b.customerId.isEmpty() ? null : customers.get(b.customerId);
		if (email.isEmpty() && c != null)
			email = c.email;
		require(email, 4112, "e-mail");
		if (!validEmail(email))
			throw new ShopError(4114, "Invalid e-mail");
		b.email = email;
		b.passenger = new JSONObject().put("name", (body.optString("name") + " " + body.optString("surname")).trim()).put("phone", body.optString("phone"));
		b.uuid = uuid == null ? "" : uuid;
		b.returnUrl = body.optString("returnUrl");
		b.paymentState = "started";
		int type = body.optInt("paymentType", 1);
		b.immediate = type == 0;
		JSONObject info = new JSONObject().put("price", basketPrice(b)).put("immediatePaymentFinish", type == 0);
		if (type != 0)
			info.put("paymentUrl", gatewayBase + "/gateway/" + b.id);
		return info;
	}

	/** Called by the stand-in card page; returns the app's return link. */
	synchronized String gatewayPay(String basketId, boolean approve) throws JSONException
	{
		Basket b = basket(basketId);
		String ret = b.returnUrl == null ? "" : b.returnUrl;
		String sep = ret.contains("?") ? "&" : "?";
		if (!approve)
		{
			b.paymentState = "cancelled";
			return ret + sep + "errCode=4305&basket=" + b.id + "&exceptionMessage=Payment+cancelled";
		}
		b.paymentState = "approved";
		issueTickets(b);
		return ret + sep + "errCode=0&ticketId=" + String.join("|", b.ticketIds) + "&email=" + b.email + "&basket="
				+ b.id;
	}

	static JSONArray trains(JSONObject conn) throws JSONException
	{
		return conn.getJSONArray("trains");
	}

	private void issueTickets(Basket b) throws JSONException
	{
		if (!b.ticketIds.isEmpty())
			return;
		b.paymentTime = now();
		Customer c = b.customerId.isEmpty() ? null : customers.get(b.customerId);
		for (Offer o : b.offers)
		{
			Ticket t = new Ticket();
			t.id = newId("T");
			t.basketId = b.id;
			t.owner = c != null ? c.id : "";
			t.mail = b.email;
			t.passenger = b.passenger;
			t.uuid = b.uuid;
			t.price = o.price();
			t.offer = o.copy();
			// A return ticket holds both directions (3); a single one, one (0).
			t.direction = o.connHandleBack != -1 && !o.removedBack ? 3 : 0;
			// The ticket's reference time is its journey's departure.
			t.refTime = trains(o.conn).getJSONObject(o.bought(false).get(0)).optString("dateTime1");
			issueRegional(t, o);
			// The railway's tickets keep the seats the offer held on the first train bought; regional tickets carry none.
			if (!regional(t))
				t.places = o.places.getOrDefault("0/" + o.bought(false).get(0), t.places);
			tickets.put(t.id, t);
			b.ticketIds.add(t.id);
		}
	}

	synchronized JSONObject paymentCheck(String basketId) throws JSONException
	{
		Basket b = basket(basketId);
		// A card page left unpaid: the payment is still in progress and gives no ticket yet.
		if ("started".equals(b.paymentState))
			throw new ShopError(4309, "Payment in progress");
		return basketInfo(b).put("paymentState", b.paymentState);
	}

	synchronized JSONObject paymentFinish(String basketId) throws JSONException
	{
		Basket b = basket(basketId);
		// Tickets are issued when the card page approves the payment; a payment only started there
		// is still in progress, one cancelled or never started gives none.
		if ("started".equals(b.paymentState) && b.immediate)
			issueTickets(b);
		else if ("started".equals(b.paymentState))
			throw new ShopError(4309, "Payment in progress");
		else if ("cancelled".equals(b.paymentState))
			throw new ShopError(4300, "Payment cancelled");
		else if (!"approved".equals(b.paymentState) && !"paid".equals(b.paymentState))
			throw new ShopError(4205, "Payment not started");
		b.paymentState = "paid";
		return basketInfo(b);
	}

	synchronized JSONObject paymentStop(String basketId) throws JSONException
	{
		Basket b = basket(basketId);
		// A payment already approved at the gateway stays; the basket then lists its tickets. One
		// left unpaid at the card page is cancelled and gives none.
		if (!"paid".equals(b.paymentState) && !"approved".equals(b.paymentState))
		{
			boolean unpaid = "started".equals(b.paymentState);
			b.paymentState = "none";
			if (unpaid)
				throw new ShopError(4300, "Payment cancelled");
		}
		return basketInfo(b);
	}

	// ---- tickets ----

	JSONObject ticketJson(Ticket t) throws JSONException
	{
		// The bought journey as the timetable service priced it, and each passenger's fare of it.
		Offer o = t.offer;
		JSONObject place = leg(o.conn, t.places, o.bought(false));
		JSONObject back = t.direction == 3 ? leg(o.connBack, new ArrayList<>(), o.bought(true)) : new JSONObject(place.toString());
		JSONArray prices = new JSONArray();
		for (int i = 0; i < o.fares.size(); i++)
			prices.put(new JSONObject().put("direction", 0).put("price", o.paid(false).get(i)).put("currency", 0).put("fareType", fareTypes(o.conn, o.fares.size()).get(i)));
		for (int i = 0; t.direction == 3 && i < o.faresBack.size(); i++)
			prices.put(new JSONObject().put("direction", 1).put("price", o.paid(true).get(i)).put("currency", 0).put("fareType", fareTypes(o.connBack, o.faresBack.size()).get(i)));
		return new JSONObject().put("id", t.id).put("dbId", Math.abs(t.id.hashCode() % 100000)).put("mail", t.mail)
				.put("price", t.price).put("currency", 0).put("direction", t.direction).put("isBack", false)
				.put("refTime", t.refTime).put("ticketCode", "K" + t.id).put("fareType", "1").put("class", o.travelClass)
				.put("anonymous", t.owner.isEmpty()).put("annulTerms", "").put("tarInfo", "").put("warning", "")
				.put("expires", 0).put("flags", 0).put("passengers", new JSONArray().put(t.passenger)).put("attachments", new JSONArray())
				.put("prices", prices).put("pdfTicket", "").put("refunded", t.refunded)
				.put("refundInProgress", t.refundInProgress).put("there", place).put("back", back)
				.put("activationStatus", t.activationStatus).put("provider", t.provider)
				.put("idsInfo", idsInfo(t)).put("attachments", regionalAttachments(t));
	}

	/** One direction of a ticket: its connection (key, trains, stops, times), the trains bought of it and the seats held on the first. */
	static JSONObject leg(JSONObject priced, List<Integer> places, List<Integer> bought) throws JSONException
	{
		JSONObject conn = new JSONObject(priced.toString());
		conn.remove("priceOffer");
		conn.put("combId", "vlaky");
		JSONArray trains = travelled(trains(conn));
		// Reserved seats read "coach/seat"; the seat map of a train with seats can be shown.
		JSONArray ticketTrains = new JSONArray();
		for (int i : bought)
		{
			JSONArray seats = new JSONArray();
			for (Integer p : i == bought.get(0) ? places : new ArrayList<Integer>())
				seats.put(p / 100 + "/" + p);
			ticketTrains.put(new JSONObject().put("connIndex", i).put("place", seats)
					.put("vehicle", seats.length() == 0 ? "" : String.valueOf(places.get(0) / 100)).put("ticketSchemaEnabled", seats.length() > 0));
		}
		return new JSONObject().put("from", stopName(trains.getJSONObject(bought.get(0)), "from"))
				.put("to", stopName(trains.getJSONObject(bought.get(bought.size() - 1)), "to")).put("trains", ticketTrains).put("conn", conn);
	}

	static String stopName(JSONObject train, String end) throws JSONException
	{
		return station(train, end).optString("name");
	}

	static JSONObject station(JSONObject train, String end) throws JSONException
	{
		return train.getJSONObject("trainData").getJSONArray("route").getJSONObject(train.optInt(end)).getJSONObject("station");
	}

	/** A ticket's trains hold the travelled part of their routes, from the boarding stop (0) to the alighting one. */
	static JSONArray travelled(JSONArray trains) throws JSONException
	{
		for (int i = 0; i < trains.length(); i++)
		{
			JSONObject train = trains.getJSONObject(i);
			JSONArray route = train.getJSONObject("trainData").getJSONArray("route");
			JSONArray part = new JSONArray();
			for (int k = train.optInt("from"); k <= train.optInt("to"); k++)
				part.put(route.get(k));
			train.getJSONObject("trainData").put("route", part);
			train.put("from", 0).put("to", part.length() - 1);
		}
		return trains;
	}

	/** Each passenger's fare type of a direction's connection as the timetable service priced it (the last one's for a passenger added since). */
	static List<String> fareTypes(JSONObject conn, int passengers) throws JSONException
	{
		List<String> types = new ArrayList<>();
		// The first part sold has them (a part left unsold has no prices).
		JSONArray parts = conn.getJSONObject("priceOffer").getJSONArray("parts");
		JSONArray prices = null;
		for (int i = 0; i < parts.length() && (prices == null || prices.length() == 0); i++)
			prices = parts.getJSONObject(i).optJSONArray("prices");
		for (int i = 0; i < passengers; i++)
			types.add(prices == null || prices.length() == 0 ? "" : prices.getJSONObject(Math.min(i, prices.length() - 1)).optString("fareType"));
		return types;
	}

	// ---- regional (IDS) tickets ----

	/** Ticket systems a journey's ticket can belong to: the railway, then the six regional ones. */
	static final String[] PROVIDERS = { "ZSSK", "DUK", "IDSJMK", "IDSOK", "IDZK", "IDPK", "IDESKA" };
	static final long SINGLE_VALIDITY_S = 3600;
	static final long KEY_SLOT_S = 300;
	static final DateTimeFormatter ISO_ZONE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");
	static final DateTimeFormatter ISO_OFFSET = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

	/**
	 * The stand-in timetable has no tariff areas, so each journey's connection id picks its ticket
	 * system; a manual activation type leaves the ticket waiting for activation (status 1).
	 */
	void issueRegional(Ticket t, Offer o)
	{
		t.provider = PROVIDERS[Math.floorMod(o.connIdThere, PROVIDERS.length)];
		t.activationType = o.activationType;
		long now = System.currentTimeMillis() / 1000;
		if (o.activationType == 1)
			t.activationStatus = 1;
		else
			activateAt(t, now + 60);
	}

	static void activateAt(Ticket t, long since)
	{
		t.activationStatus = 0;
		t.validFrom = since;
		t.validTo = since + SINGLE_VALIDITY_S;
	}

	static boolean regional(Ticket t)
	{
		return !t.provider.isEmpty() && !"ZSSK".equals(t.provider);
	}

	static String time(long seconds, DateTimeFormatter f)
	{
		return Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).format(f);
	}

	JSONObject idsInfo(Ticket t) throws JSONException
	{
		if (!regional(t))
			return null;
		JSONObject info = new JSONObject().put("activationType", t.activationType)
				.put("activationStatus", t.activationStatus)
				.put("expiresAt", LocalDateTime.parse(t.refTime, TIME).plusDays(30).format(TIME));
		if (t.validFrom > 0)
			info.put("validFrom", time(t.validFrom, TIME)).put("validTo", time(t.validTo, TIME));
		return info;
	}

	/** Hex key of one 300-second slot, derived from the ticket id. */
	static String slotKey(Ticket t, long since)
	{
		try
		{
			byte[] d = MessageDigest.getInstance("SHA-256").digest((t.id + ":" + since).getBytes(StandardCharsets.UTF_8));
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < 4; i++)
				b.append(String.format("%02x", d[i]));
			return b.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Keys for every slot from an hour before the validity to an hour after it (ID-ESKA keys last an hour). */
	JSONArray timeKeys(Ticket t, boolean keysOnly) throws JSONException
	{
		JSONArray keys = new JSONArray();
		long slot = "IDESKA".equals(t.provider) ? 3600 : KEY_SLOT_S;
		long from = (t.validFrom - 3600) / slot * slot;
		for (long s = from; s <= t.validTo + 3600; s += slot)
			keys.put(keysOnly ? slotKey(t, s) : new JSONObject().put("since", s).put("hex", slotKey(t, s)));
		return keys;
	}

	/** The regional data of the ticket in its system's own format, as Base64 JSON. */
	JSONArray regionalAttachments(Ticket t) throws JSONException
	{
		JSONArray a = new JSONArray();
		if (!regional(t))
			return a;
		String qr = Base64.getEncoder().encodeToString(("QR" + t.id + "|" + t.provider).getBytes(StandardCharsets.UTF_8));
		// A ticket waiting for its activation has no validity yet.
		String from = t.validFrom == 0 ? "" : time(t.validFrom, ISO_OFFSET);
		String to = t.validFrom == 0 ? "" : time(t.validTo, ISO_OFFSET);
		// The journey and passengers bought: its first and last stops (the stand-in timetable has no
		// tariff areas, so each stop is a zone numbered 100 + its id), the passengers' fare types.
		JSONArray trains = trains(t.offer.conn);
		List<Integer> bought = t.offer.bought(false);
		JSONObject first = station(trains.getJSONObject(bought.get(0)), "from");
		JSONObject last = station(trains.getJSONObject(bought.get(bought.size() - 1)), "to");
		int zoneFirst = 100 + first.optInt("station");
		int zoneLast = 100 + last.optInt("station");
		JSONArray zones = new JSONArray().put(new JSONObject().put("number", zoneFirst).put("name", first.optString("name")))
				.put(new JSONObject().put("number", zoneLast).put("name", last.optString("name")));
		List<String> fareTypes = fareTypes(t.offer.conn, t.offer.fares.size());
		String tariff = String.join(", ", fareTypes);
		JSONObject j = new JSONObject();
		switch (t.provider)
		{
			case "DUK":
				// Zones of the DÚK products database (1 to 3): from the first zone to the second or third;
				// the price is per person, as the app multiplies it by the person count.
				j.put("tid", Math.abs(t.id.hashCode() % 1000000)).put("etd", "E" + t.id)
						.put("validSince", t.validFrom == 0 ? "" : time(t.validFrom, ISO_ZONE)).put("validUntil", t.validFrom == 0 ? "" : time(t.validTo, ISO_ZONE))
						.put("validZoneFrom", 1).put("validZoneTo", 2 + Math.floorMod(t.offer.connIdThere, 2)).put("issuerName", "DÚK")
						.put("keysTimestamp", (t.validFrom - 3600) / KEY_SLOT_S * KEY_SLOT_S).put("keys", timeKeys(t, true))
						.put("hasInvoice", false).put("activationProtection", 1).put("productId", 1)
						.put("activationDateTime", t.validFrom == 0 ? "" : time(t.validFrom, ISO_ZONE)).put("price", t.price / 100.0 / fareTypes.size())
						.put("personCount", fareTypes.size()).put("expiresAt", t.validFrom == 0 ? "" : time(t.validTo, ISO_ZONE))
						.put("product", new JSONObject().put("id", 1).put("name", "Jednorazovy listok").put("price", t.price)
								.put("validDurationMinutes", 60).put("tariffZoneId", 1).put("type", "single")
								.put("cpName", tariff));
				break;
			case "IDSJMK":
				j.put("qrCode", qr).put("startingStop", first.optString("name")).put("destinationStop", last.optString("name"))
						.put("isTransferTicket", bought.size() > 1).put("startingZone", zoneFirst).put("zones", new JSONArray().put(zoneFirst).put(zoneLast))
						.put("validFrom", from).put("validTo", to);
				break;
			case "IDSOK":
				j.put("qrBinaryData", qr).put("timeKeys", timeKeys(t, false)).put("number", 1).put("priceInCents", t.price)
						.put("tariffName", tariff).put("validity", "60 min").put("tariffWarning", "")
						.put("zones", zones)
						.put("validFrom", from).put("validTo", to);
				break;
			case "IDZK":
				j.put("qrBinaryData", qr).put("timeKeys", timeKeys(t, false)).put("priceInCents", t.price)
						.put("stationFrom", first.optString("name")).put("stationTo", last.optString("name")).put("tariffName", tariff)
						.put("tariffWarning", "").put("validity", "60 min").put("validFrom", from).put("validTo", to);
				break;
			case "IDPK":
				j.put("qrBinaryData", qr).put("timeKeys", timeKeys(t, false)).put("priceInCents", t.price)
						.put("ticketType", 1).put("number", 1).put("passengerCount", fareTypes.size()).put("title", "Jednorazovy")
						.put("name", tariff).put("profileName", tariff).put("stationFrom", first.optString("name"))
						.put("stationTo", last.optString("name")).put("connectionDescription", "").put("connectionInfo", "")
						.put("zoneInfo", "").put("zones", zones)
						.put("validFrom", from).put("validTo", to);
				break;
			default:
				j.put("qrBinaryData", qr).put("timeKeys", timeKeys(t, false)).put("priceInCents", t.price)
						.put("tariffNames", new JSONArray(fareTypes)).put("zoneDescription", first.optString("name") + " – " + last.optString("name"))
						.put("zoneFrom", String.valueOf(zoneFirst)).put("zoneTo", String.valueOf(zoneLast)).put("validFrom", from).put("validTo", to);
				break;
		}
		j.put("activationProtection", 60);
		if ("DUK".equals(t.provider))
			j.put("activationProtection", 1);
		String content = Base64.getEncoder().encodeToString(j.toString().getBytes(StandardCharsets.UTF_8));
		return a.put(new JSONObject().put("name", t.provider.toLowerCase() + ".json").put("type", 3).put("content", content));
	}

	synchronized Ticket ticket(String id)
	{
		Ticket t = tickets.get(id);
		if (t == null)
			throw new ShopError(3004, "Unknown ticket");
		return t;
	}

	/**
	 * Tickets of a customer (by id or e-mail), or with the login "anonymous" those bought without an
	 * account on the device with the given user id, each row at its reference time: the first load
	 * those from the time sent on, oldest first; an older page the count before it, newest first.
	 */
	synchronized JSONObject customerTickets(String who, String userId, String refTime, int count, boolean older) throws JSONException
	{
		Customer c = customers.get(who);
		if (c == null && who != null)
			c = byEmail.get(who.toLowerCase());
		List<JSONObject> rows = new ArrayList<>();
		for (Ticket t : tickets.values())
			if (c != null ? c.id.equals(t.owner) || c.email.equalsIgnoreCase(t.mail)
					: "anonymous".equals(who) ? t.owner.isEmpty() && !t.uuid.isEmpty() && t.uuid.equals(userId) : t.mail.equalsIgnoreCase(who))
			{
				rows.add(ticketJson(t));
				// A return ticket is listed once more for its way back, at that journey's departure.
				if (t.direction == 3)
					rows.add(ticketJson(t).put("isBack", true).put("refTime", trains(t.offer.connBack).getJSONObject(t.offer.bought(true).get(0)).optString("dateTime1")));
			}
		rows.sort((x, y) -> older ? y.optString("refTime").compareTo(x.optString("refTime")) : x.optString("refTime").compareTo(y.optString("refTime")));
		JSONArray a = new JSONArray();
		String last = refTime == null || refTime.isEmpty() ? "" : refTime;
		for (JSONObject row : rows)
		{
			String time = row.optString("refTime");
			// Older pages take the rows before the reference time, the first load those from it on.
			if (refTime != null && !refTime.isEmpty() && older == time.compareTo(refTime) >= 0)
				continue;
			// A page ends after count rows, but not between rows of one time: the next starts before it.
			if (older && count > 0 && a.length() >= count && !time.equals(last))
				break;
			a.put(row);
			if (older)
				last = time;
		}
		return new JSONObject().put("tickets", a).put("historyReferenceTime", last.isEmpty() ? now() : last);
	}

	synchronized JSONObject activate(String id) throws JSONException
	{
		Ticket t = ticket(id);
		if (t.refunded)
			throw new ShopError(4020, "Ticket refunded");
		if (regional(t) && t.activationStatus == 1)
			activateAt(t, System.currentTimeMillis() / 1000);
		return ticketJson(t);
	}

	synchronized JSONObject returnOperationMask(String id) throws JSONException
	{
		Ticket t = ticket(id);
		// 1 the outbound, 2 the return, 4 both together: a return ticket offers each direction not yet refunded.
		int mask = t.refunded || t.refundInProgress ? 0 : t.direction != 3 ? 1 : t.refundedMask == 0 ? 7 : ~t.refundedMask & 3;
		return new JSONObject().put("data", mask);
	}

	synchronized JSONObject refundStart(String id, int type) throws JSONException
	{
		Ticket t = ticket(id);
		if (t.refunded || t.refundInProgress)
			throw new ShopError(3008, "Refund not possible");
		int mask = returnOperationMask(id).getInt("data");
		if ((mask & type) == 0 || Integer.bitCount(type) != 1)
			throw new ShopError(3005, "Refund type not allowed");
		t.refundInProgress = true;
		t.refundType = type;
		String handle = newId("R");
		refunds.put(handle, id);
		// The fares paid for the directions refunded; a single ticket's whole price.
		int refund = t.direction != 3 ? t.price : type == 1 ? t.offer.partPrice(false) : type == 2 ? t.offer.partPrice(true)
				: t.price;
		return new JSONObject().put("refundHandle", handle).put("refund", refund).put("currency", 0)
				.put("refundMessage", "").put("trains", new JSONArray());
	}

	synchronized JSONObject refundEnd(String handle, boolean finish) throws JSONException
	{
		String id = refunds.remove(handle);
		if (id == null)
			throw new ShopError(3007, "Unknown refund");
		Ticket t = ticket(id);
		t.refundInProgress = false;
		if (finish)
			t.refundedMask |= t.direction != 3 || t.refundType == 4 ? 3 : t.refundType;
		t.refunded = t.refundedMask == 3;
		return new JSONObject().put("newTicket", new JSONObject().put("ticketId", ""));
	}

	/** Layers of a coach's seat map: its background, free seats, the ticket's seats, taken seats. */
	static final int[] IMAGE_TYPES = { 1, 2, 4, 8 };
	static final int[] IMAGE_COLOURS = { 0xE0E0E0, 0x43A047, 0x1565C0, 0xC62828 };

	/**
	 * The image "coach-type" of a seat map: one solid colour for each layer, the size of the coach's
	 * seat layout; null for an unknown image.
	 */
	static byte[] schemaImage(String id) throws java.io.IOException
	{
		String[] parts = id.split("-");
		int layer = -1;
		for (int i = 0; parts.length == 2 && i < IMAGE_TYPES.length; i++)
			if (String.valueOf(IMAGE_TYPES[i]).equals(parts[1]))
				layer = i;
		if (layer < 0)
			return null;
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(220, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				image.setRGB(x, y, IMAGE_COLOURS[layer]);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/**
	 * The seat map of a ticket's train: its two coaches (numbered as in the basket's schema) with
	 * their seats laid out four a row on the coach's background, the seats of other tickets taken,
	 * and the ticket's own seats described by the names the ticket gives them.
	 */
	synchronized JSONObject ticketTrainSchema(String id) throws JSONException
	{
		Ticket t = ticket(id);
		List<Integer> taken = new ArrayList<>();
		for (Ticket other : tickets.values())
			if (other != t)
				taken.addAll(other.places);
		JSONArray coaches = new JSONArray();
		for (int v = 1; v <= 2; v++)
		{
			JSONArray seats = new JSONArray();
			for (int i = 0; i < 20; i++)
			{
				int num = v * 100 + i + 1;
				seats.put(new JSONObject().put("desc", num).put("flags", taken.contains(num) && !t.places.contains(num) ? 1 : 0)
						.put("class", v == 1 ? "1" : "2").put("x", 10 + i % 4 * 50).put("y", 10 + i / 4 * 60)
						.put("width", 40).put("height", 50).put("info", String.valueOf(num)));
			}
			JSONArray images = new JSONArray();
			for (int type : IMAGE_TYPES)
				images.put(new JSONObject().put("id", v + "-" + type).put("imageType", type));
			coaches.put(new JSONObject().put("num", String.valueOf(v)).put("name", String.valueOf(v)).put("flags", 0)
					.put("places", seats).put("images", images));
		}
		JSONArray mine = new JSONArray();
		JSONArray descs = new JSONArray();
		for (Integer p : t.places)
		{
			mine.put(p);
			descs.put(new JSONObject().put("num", p).put("flags", 0).put("placeFlags", 0).put("name", String.valueOf(p))
					.put("ticketName", p / 100 + "/" + p).put("vehicleNum", String.valueOf(p / 100)).put("info", ""));
		}
		return new JSONObject().put("classes", new JSONArray().put("2")).put("class", "2")
				.put("passengers", new JSONArray().put(0)).put("places", mine)
				.put("vehicleSchema", new JSONArray()).put("vehicleBgSchema", coaches)
				.put("placeDescs", descs);
	}
}
