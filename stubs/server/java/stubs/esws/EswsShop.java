// Stand-in for the ESWS e-shop service: the shop's state in memory (customers, preferences,
// baskets with price offers, payments, tickets and refunds). Not the real service.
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
		int dogs;
		int bikes;
		int activationType;
		int reservationType;
		boolean removedBack;
		final Map<String, List<Integer>> places = new HashMap<>();
		Offer rolledBackFrom;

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
			o.dogs = dogs;
			o.bikes = bikes;
			o.activationType = activationType;
			o.reservationType = reservationType;
			o.removedBack = removedBack;
			o.places.putAll(places);
			return o;
		}

		/** Stand-in fare: 20 CZK plus 2 CZK for each step of the connection id, per passenger. */
		int partPrice(boolean back)
		{
			int id = back ? connIdBack : connIdThere;
			return (20 + Math.abs(id % 50) * 2) * passengers;
		}

		int price()
		{
			int p = partPrice(false) + dogs * 15 + bikes * 30;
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
		require(email, 1001, "e-mail");
		require(body.optString("password"), 1002, "password");
		require(body.optString("name"), 1003, "name");
		require(body.optString("surname"), 1004, "surname");
		if (!email.contains("@"))
			throw new ShopError(1005, "Invalid e-mail");
		if (byEmail.containsKey(email.toLowerCase()))
			throw new ShopError(1006, "E-mail already registered");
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

	synchronized Customer customer(String idOrEmail)
	{
		Customer c = customers.get(idOrEmail);
		if (c == null && idOrEmail != null)
			c = byEmail.get(idOrEmail.toLowerCase());
		if (c == null)
			throw new ShopError(1101, "Unknown customer");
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
		require(email, 1001, "e-mail");
		require(body.optString("password"), 1002, "password");
		Customer c = byEmail.get(email.toLowerCase());
		if (c == null || !c.password.equals(body.optString("password")))
			throw new ShopError(1102, "Wrong e-mail or password");
		c.lastLogin = now();
		attachBasket(c, basketId);
		return info(c);
	}

	synchronized JSONObject loginExt(JSONObject body, String basketId) throws JSONException
	{
		String token = body.optString("token");
		require(token, 1007, "token");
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
		require(email, 1001, "e-mail");
		Customer c = byEmail.get(email.toLowerCase());
		if (c == null)
			throw new ShopError(1101, "Unknown customer");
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
				throw new ShopError(1102, "Wrong password");
		}
		String email = body.optString("email").trim();
		require(email, 1001, "e-mail");
		if (!email.equalsIgnoreCase(c.email))
		{
			if (byEmail.containsKey(email.toLowerCase()))
				throw new ShopError(1006, "E-mail already registered");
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
			throw new ShopError(1201, "Unknown preference");
		return new JSONObject().put("key", key).put("value", v);
	}

	synchronized JSONObject saveCustomerPref(String id, String key, String value) throws JSONException
	{
		require(key, 1202, "key");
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
			throw new ShopError(1203, "Missing search item");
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
			throw new ShopError(1204, "Unknown search item");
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
			throw new ShopError(1204, "Unknown favourite");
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
			throw new ShopError(1205, "Missing passengers");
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
			throw new ShopError(1301, "Unknown basket");
		return b;
	}

	synchronized Offer offer(Basket b, String priceHandle)
	{
		for (Offer o : b.offers)
			if (o.priceHandle.equals(priceHandle))
				return o;
		throw new ShopError(1302, "Unknown price offer");
	}

	synchronized JSONObject addToBasket(String basketId, Map<String, String> q) throws JSONException
	{
		Basket b = basket(basketId);
		require(q.get("priceHandle"), 1303, "price handle");
		require(q.get("connIdThere"), 1304, "connection");
		Offer o = new Offer();
		o.itemId = newId("I");
		o.priceHandle = q.get("priceHandle");
		// The timetable stand-in ends its price handles with the number of priced passengers.
		String[] handleParts = o.priceHandle.split("-");
		if (handleParts.length == 3 && handleParts[2].matches("[0-9]+"))
			o.passengers = Math.max(1, Integer.parseInt(handleParts[2]));
		o.connHandleThere = parseInt(q.get("connHandleThere"), 0);
		o.connIdThere = parseInt(q.get("connIdThere"), 0);
		if (q.get("connHandleBack") != null)
		{
			o.connHandleBack = parseInt(q.get("connHandleBack"), -1);
			o.connIdBack = parseInt(q.get("connIdBack"), 0);
		}
		// The offer comes with seats held in the second-class coach (2), one for each passenger.
		List<Integer> seats = new ArrayList<>();
		for (int i = 0; i < o.passengers; i++)
			seats.add(201 + i);
		o.places.put("0/0", seats);
		b.offers.add(o);
		return basketInfo(b);
	}

	static int parseInt(String s, int def)
	{
		try
		{
			return s == null ? def : Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			throw new ShopError(1305, "Not a number: " + s);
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
		JSONArray parts = new JSONArray().put(partJson(o, false));
		JSONArray partsBack = new JSONArray();
		if (o.connHandleBack != -1 && !o.removedBack)
			partsBack.put(partJson(o, true));
		return new JSONObject().put("priceHandle", o.priceHandle).put("itemId", o.itemId).put("flags", 1)
				.put("parts", parts).put("partsBack", partsBack).put("price", o.price())
				.put("dogs", o.dogs).put("bikes", o.bikes).put("activationType", o.activationType)
				.put("reservationType", o.reservationType)
				.put("dogsInfo", new JSONObject().put("count", o.dogs).put("price", o.dogs * 15).put("maxCount", 3))
				.put("bikesInfo", new JSONObject().put("count", o.bikes).put("price", o.bikes * 30).put("maxCount", 2)
						.put("reservationTypeEnabled", true));
	}

	JSONObject partJson(Offer o, boolean back) throws JSONException
	{
		JSONArray prices = new JSONArray();
		for (int i = 0; i < o.passengers; i++)
			prices.put(new JSONObject().put("passengerIdx", i).put("direction", back ? 1 : 0)
					.put("price", o.partPrice(back) / o.passengers).put("currency", 0).put("fareType", "1")
					.put("class", "2").put("tarCode", "").put("warning", "").put("tarInfo", "").put("annul", "")
					.put("dph", "").put("ticketFlags", 0).put("passengerId", new JSONArray()));
		JSONArray trains = new JSONArray();
		List<Integer> places = o.places.get((back ? "1" : "0") + "/0");
		JSONArray placeArr = new JSONArray();
		if (places != null)
			for (Integer p : places)
				placeArr.put(p);
		trains.put(new JSONObject().put("connectionTrain", 0).put("vehicleNum", places != null && !places.isEmpty() ? String.valueOf(places.get(0) / 100) : "1").put("places", placeArr)
				.put("reservationType", o.reservationType));
		return new JSONObject().put("index", back ? 1 : 0).put("therePart", back ? 0 : 1).put("backPart", back ? 1 : 0)
				.put("classes", new JSONArray().put("2|2. třída").put("1|1. třída")).put("currentClass", "2")
				.put("price", o.partPrice(back)).put("currency", 0).put("flags", 0).put("errInfo", "")
				.put("provider", "stand-in").put("prices", prices).put("trains", trains);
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
			throw new ShopError(1306, "Unknown basket item");
		return basketInfo(b);
	}

	synchronized JSONObject throwAway(String basketId) throws JSONException
	{
		Basket b = basket(basketId);
		if ("paid".equals(b.paymentState))
			throw new ShopError(1307, "Basket already paid");
		baskets.remove(basketId);
		return new JSONObject();
	}

	synchronized JSONObject setPassengers(String basketId, JSONObject body) throws JSONException
	{
		Basket b = basket(basketId);
		JSONArray a = body.optJSONArray("passengers");
		int count = a == null ? 0 : a.length();
		if (count == 0)
			throw new ShopError(1308, "No passengers");
		for (Offer o : b.offers)
			o.passengers = count;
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
		throw new ShopError(1302, "Unknown price offer");
	}

	synchronized JSONObject trainSchema(String basketId, String priceHandle, boolean back, int train) throws JSONException
	{
		Offer o = offer(basket(basketId), priceHandle);
		List<Integer> taken = o.places.getOrDefault((back ? "1" : "0") + "/" + train, new ArrayList<>());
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
		return new JSONObject().put("classes", new JSONArray().put("1").put("2")).put("class", "2")
				.put("passengers", passengers).put("places", placesArr).put("vehicleSchema", vehicles)
				.put("vehicleBgSchema", new JSONArray()).put("placeDescs", placeDescs);
	}

	synchronized JSONObject setTrainPlaces(String basketId, String priceHandle, boolean back, int train,
			Map<String, String> q) throws JSONException
	{
		Basket b = basket(basketId);
		Offer o = snapshot(offer(b, priceHandle));
		List<Integer> places = new ArrayList<>();
		for (String s : q.getOrDefault("places", "").split("-"))
			if (!s.trim().isEmpty())
				places.add(parseInt(s, 0));
		if (places.isEmpty())
			throw new ShopError(1309, "No places chosen");
		o.places.put((back ? "1" : "0") + "/" + train, places);
		if (q.get("reservationType") != null)
			o.reservationType = parseInt(q.get("reservationType"), 0);
		return basketInfo(b);
	}

	synchronized JSONObject computeExtras(String basketId, String priceHandle, boolean bikes, int count) throws JSONException
	{
		Offer o = offer(basket(basketId), priceHandle);
		if (count < 0)
			throw new ShopError(1310, "Negative count");
		int unit = bikes ? 30 : 15;
		int max = bikes ? 2 : 3;
		return new JSONObject().put("count", Math.min(count, max)).put("price", unit * Math.min(count, max))
				.put("partial", count > max);
	}

	synchronized JSONObject setExtras(String basketId, String priceHandle, boolean bikes, int count) throws JSONException
	{
		Offer o = snapshot(offer(basket(basketId), priceHandle));
		if (count < 0 || count > (bikes ? 2 : 3))
			throw new ShopError(1310, "Count out of range");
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

	synchronized JSONObject removeFromOffer(String basketId, String priceHandle, boolean back) throws JSONException
	{
		Offer o = snapshot(offer(basket(basketId), priceHandle));
		if (!back || o.connHandleBack == -1)
			throw new ShopError(1311, "Only the back part can be removed");
		o.removedBack = true;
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
			throw new ShopError(1401, "Basket is empty");
		if ("paid".equals(b.paymentState))
			throw new ShopError(4306, "Basket already paid");
		String email = body.optString("email").trim();
		Customer c = b.customerId.isEmpty() ? null : customers.get(b.customerId);
		if (email.isEmpty() && c != null)
			email = c.email;
		require(email, 1001, "e-mail");
		b.email = email;
		b.passenger = new JSONObject().put("name", (body.optString("name") + " " + body.optString("surname")).trim()).put("phone", body.optString("phone"));
		b.uuid = uuid == null ? "" : uuid;
		b.returnUrl = body.optString("returnUrl");
		b.paymentState = "started";
		int type = body.optInt("paymentType", 1);
		JSONObject info = new JSONObject().put("price", basketPrice(b)).put("immediatePaymentFinish", type == 0);
		if (type != 0)
			info.put("paymentUrl", gatewayBase + "/gateway/" + b.id);
		return info;
	}

	/** Called by the stand-in card page; returns the app's return link. */
	synchronized String gatewayPay(String basketId, boolean approve)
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

	private void issueTickets(Basket b)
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
			t.direction = o.connHandleBack != -1 && !o.removedBack ? 2 : 0;
			// The journey's train leaves an hour after the purchase: until then the ticket may be refunded.
			t.refTime = LocalDateTime.now().withNano(0).plusHours(1).format(TIME);
			issueRegional(t, o);
			// The railway's tickets keep the seats the offer held; regional tickets carry none.
			if (!regional(t))
				t.places = o.places.getOrDefault("0/0", t.places);
			tickets.put(t.id, t);
			b.ticketIds.add(t.id);
		}
	}

	synchronized JSONObject paymentCheck(String basketId) throws JSONException
	{
		Basket b = basket(basketId);
		return basketInfo(b).put("paymentState", b.paymentState);
	}

	synchronized JSONObject paymentFinish(String basketId) throws JSONException
	{
		Basket b = basket(basketId);
		if ("started".equals(b.paymentState) && b.returnUrl == null)
			throw new ShopError(1402, "Payment not done");
		if (!"approved".equals(b.paymentState) && !"paid".equals(b.paymentState))
		{
			if (!"started".equals(b.paymentState))
				throw new ShopError(1402, "Payment not done");
			issueTickets(b);
		}
		b.paymentState = "paid";
		return basketInfo(b);
	}

	synchronized JSONObject paymentStop(String basketId) throws JSONException
	{
		Basket b = basket(basketId);
		// A payment already approved at the gateway stays; the basket then lists its tickets.
		if (!"paid".equals(b.paymentState) && !"approved".equals(b.paymentState))
			b.paymentState = "none";
		return basketInfo(b);
	}

	// ---- tickets ----

	JSONObject ticketJson(Ticket t) throws JSONException
	{
		// The bought journey: one train leaving at the ticket's reference time and arriving two hours later (the
		// ticket's row in the history), in the timetable combination of the stand-in's data file.
		String arrival = LocalDateTime.parse(t.refTime, TIME).plusHours(2).format(TIME);
		JSONObject train = new JSONObject().put("trainData", new JSONObject().put("info", new JSONObject().put("num1", "R " + t.id)
				.put("name", "R " + t.id)).put("route", new JSONArray().put(new JSONObject().put("station", new JSONObject().put("name", "Žilina"))
				.put("depDateTime", t.refTime)).put(new JSONObject().put("station", new JSONObject().put("name", "Košice")).put("arrDateTime", arrival))))
				.put("from", 0).put("to", 1).put("dateTime1", t.refTime).put("dateTime2", arrival);
		// Reserved seats read "coach/seat"; the seat map of a train with seats can be shown.
		JSONArray seats = new JSONArray();
		for (Integer p : t.places)
			seats.put(p / 100 + "/" + p);
		JSONObject ticketTrain = new JSONObject().put("connIndex", 0).put("place", seats)
				.put("vehicle", t.places.isEmpty() ? "" : String.valueOf(t.places.get(0) / 100)).put("ticketSchemaEnabled", !t.places.isEmpty());
		JSONObject place = new JSONObject().put("from", "").put("to", "").put("trains", new JSONArray().put(ticketTrain))
				.put("conn", new JSONObject().put("combId", "vlaky").put("auxDesc", "T" + t.id).put("trains", new JSONArray().put(train)));
		return new JSONObject().put("id", t.id).put("dbId", Math.abs(t.id.hashCode() % 100000)).put("mail", t.mail)
				.put("price", t.price).put("currency", 0).put("direction", t.direction).put("isBack", false)
				.put("refTime", t.refTime).put("ticketCode", "K" + t.id).put("fareType", "1").put("class", "2")
				.put("anonymous", t.owner.isEmpty()).put("annulTerms", "").put("tarInfo", "").put("warning", "")
				.put("expires", 0).put("flags", 0).put("passengers", new JSONArray().put(t.passenger)).put("attachments", new JSONArray())
				.put("prices", new JSONArray()).put("pdfTicket", "").put("refunded", t.refunded)
				.put("refundInProgress", t.refundInProgress).put("there", place).put("back", new JSONObject(place.toString()))
				.put("activationStatus", t.activationStatus).put("provider", t.provider)
				.put("idsInfo", idsInfo(t)).put("attachments", regionalAttachments(t));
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
		JSONObject j = new JSONObject();
		switch (t.provider)
		{
			case "DUK":
				j.put("tid", Math.abs(t.id.hashCode() % 1000000)).put("etd", "E" + t.id)
						.put("validSince", t.validFrom == 0 ? "" : time(t.validFrom, ISO_ZONE)).put("validUntil", t.validFrom == 0 ? "" : time(t.validTo, ISO_ZONE))
						.put("validZoneFrom", 101).put("validZoneTo", 102).put("issuerName", "DÚK")
						.put("keysTimestamp", (t.validFrom - 3600) / KEY_SLOT_S * KEY_SLOT_S).put("keys", timeKeys(t, true))
						.put("hasInvoice", false).put("activationProtection", 1).put("productId", 1)
						.put("activationDateTime", t.validFrom == 0 ? "" : time(t.validFrom, ISO_ZONE)).put("price", t.price / 100.0)
						.put("personCount", 1).put("expiresAt", t.validFrom == 0 ? "" : time(t.validTo, ISO_ZONE))
						.put("product", new JSONObject().put("id", 1).put("name", "Jednorazovy listok").put("price", t.price)
								.put("validDurationMinutes", 60).put("tariffZoneId", 1).put("type", "single")
								.put("cpName", "Dospely"));
				break;
			case "IDSJMK":
				j.put("qrCode", qr).put("startingStop", "Brno hl.n.").put("destinationStop", "Blansko")
						.put("isTransferTicket", true).put("startingZone", 100).put("zones", new JSONArray().put(100).put(101))
						.put("validFrom", from).put("validTo", to);
				break;
			case "IDSOK":
				j.put("qrBinaryData", qr).put("timeKeys", timeKeys(t, false)).put("number", 1).put("priceInCents", t.price)
						.put("tariffName", "Jednorazova").put("validity", "60 min").put("tariffWarning", "")
						.put("zones", new JSONArray().put(new JSONObject().put("number", 71).put("name", "Olomouc")
								.put("tariffWarning", "")))
						.put("validFrom", from).put("validTo", to);
				break;
			case "IDZK":
				j.put("qrBinaryData", qr).put("timeKeys", timeKeys(t, false)).put("priceInCents", t.price)
						.put("stationFrom", "Zlin").put("stationTo", "Otrokovice").put("tariffName", "Jednorazova")
						.put("tariffWarning", "").put("validity", "60 min").put("validFrom", from).put("validTo", to);
				break;
			case "IDPK":
				j.put("qrBinaryData", qr).put("timeKeys", timeKeys(t, false)).put("priceInCents", t.price)
						.put("ticketType", 1).put("number", 1).put("passengerCount", 1).put("title", "Jednorazovy")
						.put("name", "Dospely").put("profileName", "Dospely").put("stationFrom", "Pardubice")
						.put("stationTo", "Chrudim").put("connectionDescription", "").put("connectionInfo", "")
						.put("zoneInfo", "").put("zones", new JSONArray().put(new JSONObject().put("number", 1)
								.put("name", "Pardubice")))
						.put("validFrom", from).put("validTo", to);
				break;
			default:
				j.put("qrBinaryData", qr).put("timeKeys", timeKeys(t, false)).put("priceInCents", t.price)
						.put("tariffNames", new JSONArray().put("Jednorazovy")).put("zoneDescription", "Kosice")
						.put("zoneFrom", "100").put("zoneTo", "101").put("validFrom", from).put("validTo", to);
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
			throw new ShopError(1501, "Unknown ticket");
		return t;
	}

	/**
	 * Tickets of a customer (by id or e-mail), or with the login "anonymous" those bought without an
	 * account on the device with the given user id; newest first, paged by reference time.
	 */
	synchronized JSONObject customerTickets(String who, String userId, String refTime, int count, boolean older) throws JSONException
	{
		Customer c = customers.get(who);
		if (c == null && who != null)
			c = byEmail.get(who.toLowerCase());
		List<Ticket> mine = new ArrayList<>();
		for (Ticket t : tickets.values())
			if (c != null ? c.id.equals(t.owner) || c.email.equalsIgnoreCase(t.mail)
					: "anonymous".equals(who) ? t.owner.isEmpty() && !t.uuid.isEmpty() && t.uuid.equals(userId) : t.mail.equalsIgnoreCase(who))
				mine.add(0, t);
		JSONArray a = new JSONArray();
		String last = refTime == null || refTime.isEmpty() ? "" : refTime;
		for (Ticket t : mine)
		{
			if (older && !last.isEmpty() && t.refTime.compareTo(refTime) >= 0)
				continue;
			if (count > 0 && a.length() >= count)
				break;
			a.put(ticketJson(t));
			last = t.refTime;
		}
		return new JSONObject().put("tickets", a).put("historyReferenceTime", last.isEmpty() ? now() : last);
	}

	synchronized JSONObject activate(String id) throws JSONException
	{
		Ticket t = ticket(id);
		if (t.refunded)
			throw new ShopError(1502, "Ticket refunded");
		if (regional(t) && t.activationStatus == 1)
			activateAt(t, System.currentTimeMillis() / 1000);
		return ticketJson(t);
	}

	synchronized JSONObject returnOperationMask(String id) throws JSONException
	{
		Ticket t = ticket(id);
		int mask = t.refunded || t.refundInProgress ? 0 : 1;
		return new JSONObject().put("data", mask);
	}

	synchronized JSONObject refundStart(String id) throws JSONException
	{
		Ticket t = ticket(id);
		if (t.refunded || t.refundInProgress)
			throw new ShopError(1503, "Refund not possible");
		t.refundInProgress = true;
		String handle = newId("R");
		refunds.put(handle, id);
		int fee = Math.min(t.price, 10);
		return new JSONObject().put("refundHandle", handle).put("refund", t.price - fee).put("currency", 0)
				.put("refundMessage", "").put("trains", new JSONArray());
	}

	synchronized JSONObject refundEnd(String handle, boolean finish) throws JSONException
	{
		String id = refunds.remove(handle);
		if (id == null)
			throw new ShopError(1504, "Unknown refund");
		Ticket t = ticket(id);
		t.refundInProgress = false;
		t.refunded = finish;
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
