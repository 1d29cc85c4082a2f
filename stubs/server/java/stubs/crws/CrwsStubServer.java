// Stand-in for the CRWS timetable web service. An HTTP server on localhost that serves the small
// timetable of CrwsTimetable and computes every answer from it: places by name prefix and by
// point (a position asked as a place is that point), journey search (from/to/via, departure or arrival, changes, change time, vehicles and
// carriers) with its pages, a journey, its trains and their alternatives, departure and arrival
// boards, train routes and positions, delays,
// passenger types, help, conditions, closure and train restriction pages and the offline-data check and download. It answers
// in the JSON the app's crws model classes parse, and with the service's error shape (an error id
// and message) on bad input. Not the real service.
package stubs.crws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves every request on a loopback HttpServer that start opens, and start also hands journeys
 * the base address that closure and restriction pages are linked under. The offline data download,
 * closure pages and restriction pages are answered directly, with 404 for an unknown hash, line,
 * trip or index. Other paths go to route while holding this object's lock, which guards the kept
 * searches and mapped journeys. A CrwsError becomes a JSON body under the keys set by
 * setErrorKeys, and a JSON or runtime failure becomes the bad-request id. Every other answer goes
 * out with status 200.
 */
public final class CrwsStubServer
{
	static final int ERR_BAD_REQUEST = 1;
	static final int ERR_UNKNOWN_PLACE = 3;
	static final int ERR_DATE_OUT_OF_RANGE = 4;
	static final int ERR_UNKNOWN_HANDLE = 5;
	static final int ERR_NOT_FOUND = 6;

	private static final List<String> KEYWORDS = Arrays.asList("timetableObjects", "globalListItems", "pointToGlobalListItem", "connections",
			"connection", "departureTables", "trains", "delays", "passengerTypes");
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final int PAGE_SIZE = 3;

	private final CrwsTimetable tt = new CrwsTimetable();
	private final CrwsJourneys journeys = new CrwsJourneys(tt);
	private final Map<Integer, CrwsJourneys.Search> searches = new HashMap<Integer, CrwsJourneys.Search>();
	/** The journeys mapped from a description, with the ids from MAPPED_IDS on that price and buy them under any search. */
	private final List<CrwsJourneys.Journey> mapped = new ArrayList<CrwsJourneys.Journey>();
	private static final int MAPPED_IDS = 1000;
	private final LocalDate startDay = LocalDate.now();
	private HttpServer server;
	private String errorIdKey = "id";
	private String errorMsgKey = "msg";

	/**
	 * Starts on localhost; port 0 picks a free port. Returns the base URL: the timetable service
	 * lies at base + "crws/" (settings serverUrl) and its resources at base + "res/"
	 * (serverUrlResources).
	 */
	public synchronized String start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		journeys.base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		return journeys.base;
	}

	public synchronized void stop()
	{
		if (server != null) {
			server.stop(0);
		}
		server = null;
	}

	/** Names of the two fields an error answer carries (its numeric id and its message). */
	public synchronized void setErrorKeys(String idKey, String msgKey)
	{
		errorIdKey = idKey;
		errorMsgKey = msgKey;
	}

	static final class CrwsError extends Exception
	{
		final int id;

		CrwsError(int id, String msg)
		{
			super(msg);
			this.id = id;
		}
	}

	private void handle(HttpExchange ex) throws IOException
	{
		byte[] body;
		String type = "application/json; charset=utf-8";
		try {
			final List<String> segs = new ArrayList<String>();
			for (String s : ex.getRequestURI().getRawPath().split("/")) {
				if (s.length() > 0) {
					segs.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
				}
			}
			final Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (segs.size() >= 3 && segs.get(0).equals("res") && segs.get(1).equals("data") && segs.get(2).equals("download")) {
				if (!offlineDataHash().equals(q.get("hash"))) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
				body = offlineData();
				type = "application/octet-stream";
			} else if (segs.size() == 2 && segs.get(0).equals("closures")) {
				// A closure's page, at the address its event gives: the closure's name and text
				body = null;
				for (CrwsTimetable.Line l : tt.lines) {
					if (l.name.equals(segs.get(1)) && l.closure != null) {
						body = ("<html><body><h1>" + l.closure[0] + "</h1>" + l.closure[1] + "</body></html>").getBytes(StandardCharsets.UTF_8);
					}
				}
				if (body == null) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
				type = "text/html; charset=utf-8";
			} else if (segs.size() == 3 && segs.get(0).equals("restrictions")) {
				// A train's exclusion or exception page, at the address the restriction gives: its stretch and text
				final CrwsTimetable.Trip t = tt.trip(Integer.parseInt(segs.get(1)));
				final int i = Integer.parseInt(segs.get(2));
				if (t == null || i < 0 || i >= t.restrictions.length) {
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
				body = ("<html><body><h1>" + t.restrictionSection(tt, i) + "</h1><p>" + t.restrictionText(tt, i) + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
				type = "text/html; charset=utf-8";
			} else {
				JSONObject res;
				try {
					synchronized (this) {
						res = route(segs, q);
					}
				} catch (CrwsError e) {
					res = new JSONObject();
					res.put(errorIdKey, String.valueOf(e.id));
					if (!errorMsgKey.equals(errorIdKey)) {
						res.put(errorMsgKey, e.getMessage());
					}
				}
				body = res.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (JSONException | RuntimeException e) {
			body = ("{\"" + errorIdKey + "\":\"" + ERR_BAD_REQUEST + "\"}").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static Map<String, String> query(String raw)
	{
		final Map<String, String> ret = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				final int eq = pair.indexOf('=');
				final String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				final String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				ret.put(k, v);
			}
		}
		return ret;
	}

	private JSONObject route(List<String> segs, Map<String, String> q) throws CrwsError, JSONException
	{
		if (!segs.isEmpty() && segs.get(0).equals("res")) {
			return resources(segs.subList(1, segs.size()), q);
		}
		int k = 1;
		while (k < segs.size() && !KEYWORDS.contains(segs.get(k))) {
			k++;
		}
		if (k >= segs.size()) {
			throw new CrwsError(ERR_BAD_REQUEST, "Neznámý požadavek.");
		}
		final String what = segs.get(k);
		final List<String> args = segs.subList(k + 1, segs.size());
		switch (what) {
			case "timetableObjects":
				return timetableObjects(q);
			case "globalListItems":
				return globalListItems(q);
			case "pointToGlobalListItem":
				return pointToGlobalListItem(q);
			case "connections":
				return connections(args, q);
			case "connection":
				return connectionByDesc(args, q);
			case "departureTables":
				return departureTable(segs.get(k - 1), args, q);
			case "trains":
				return train(args, q);
			case "delays":
				return delays(q);
			default:
				return passengerTypes();
		}
	}

	// ---- places

	/** A place's coorX is its latitude and coorY its longitude, as the app's place search and map picker read them. */
	JSONObject stopItem(CrwsTimetable.Stop s) throws JSONException
	{
		return new JSONObject().put("listId", 1).put("item", s.id).put("name", s.name).put("coorX", s.y).put("coorY", s.x);
	}

	JSONObject timetableObject(CrwsTimetable.Stop s) throws JSONException
	{
		final JSONArray types = new JSONArray();
		for (CrwsTimetable.Line l : tt.lines) {
			for (int id : l.stops) {
				if (id == s.id) {
					types.put(l.type);
				}
			}
		}
		return new JSONObject().put("item", stopItem(s)).put("lines", tt.linesAt(s.id)).put("trTypeIds", types).put("stCount", 1)
				.put("coorX", s.y).put("coorY", s.x).put("type", "zastávka").put("region", s.region).put("regionNeeded", false)
				.put("state", s.country).put("trCategory", types.length() > 1 ? "vlak, autobus" : "").put("iconId", -1).put("flags", 0);
	}

	private JSONObject timetableObjects(Map<String, String> q) throws JSONException
	{
		final int max = q.containsKey("maxCount") ? Integer.parseInt(q.get("maxCount")) : 10;
		final JSONArray data = new JSONArray();
		final String mask = q.getOrDefault("mask", "");
		// A position ("loc: latitude longitude", as the map asks for the user's location) is that point, named as asked.
		if (mask.startsWith("loc:")) {
			final String[] loc = mask.substring(4).trim().split("\\s+");
			data.put(new JSONObject().put("item", new JSONObject().put("name", mask).put("coorX", Double.parseDouble(loc[0]))
					.put("coorY", Double.parseDouble(loc[1]))));
		}
		for (CrwsTimetable.Stop s : tt.findByPrefix(mask)) {
			if (data.length() < max) {
				data.put(timetableObject(s));
			}
		}
		return new JSONObject().put("data", data);
	}

	private JSONObject globalListItems(Map<String, String> q) throws JSONException
	{
		final JSONArray data = new JSONArray();
		for (CrwsTimetable.Stop s : tt.findByPrefix(q.getOrDefault("mask", ""))) {
			data.put(stopItem(s));
		}
		return new JSONObject().put("data", data);
	}

	private JSONObject pointToGlobalListItem(Map<String, String> q) throws JSONException
	{
		// The point comes as the places give it (coorX the latitude); with no stop near it, no item.
		final CrwsTimetable.Stop s = tt.nearest(Double.parseDouble(q.get("coorY")), Double.parseDouble(q.get("coorX")));
		return s == null ? new JSONObject() : new JSONObject().put("data", stopItem(s));
	}

	private CrwsTimetable.Stop place(String text) throws CrwsError
	{
		// A position ("#loc: latitude longitude", as the app sends its location) names the stop nearest to it.
		final String[] loc = text != null && text.startsWith("#loc:") ? text.substring(5).trim().split("\\s+") : null;
		final CrwsTimetable.Stop s = loc != null ? tt.nearest(Double.parseDouble(loc[1]), Double.parseDouble(loc[0])) : tt.findByName(text);
		if (s == null) {
			throw new CrwsError(ERR_UNKNOWN_PLACE, "Místo „" + text + "“ nebylo nalezeno.");
		}
		return s;
	}

	private LocalDateTime dateTime(String text) throws CrwsError
	{
		final LocalDateTime ret;
		try {
			ret = text == null || text.isEmpty() ? LocalDateTime.now() : LocalDateTime.parse(text, DATE_TIME);
		} catch (DateTimeParseException e) {
			throw new CrwsError(ERR_BAD_REQUEST, "Chybné datum.");
		}
		checkDay(ret.toLocalDate());
		return ret;
	}

	private void checkDay(LocalDate day) throws CrwsError
	{
		if (day.isBefore(startDay.minusDays(CrwsTimetable.VALID_DAYS_BEFORE)) || day.isAfter(startDay.plusDays(CrwsTimetable.VALID_DAYS_AFTER))) {
			throw new CrwsError(ERR_DATE_OUT_OF_RANGE, "Datum je mimo platnost jízdního řádu.");
		}
	}

	// ---- journeys

	private JSONObject connections(List<String> args, Map<String, String> q) throws CrwsError, JSONException
	{
		if (args.isEmpty()) {
			if (q.containsKey("desc")) {
				final CrwsJourneys.Journey j = journeys.fromDesc(q.get("desc"));
				if (j == null) {
					throw new CrwsError(ERR_NOT_FOUND, "Spojení nebylo nalezeno.");
				}
				int id = 0;
				while (id < mapped.size() && !mapped.get(id).desc().equals(j.desc())) {
					id++;
				}
				if (id == mapped.size()) {
					mapped.add(j);
				}
				final JSONArray conns = new JSONArray().put(journeys.toJson(j, MAPPED_IDS + id, q));
				return new JSONObject().put("handle", 0).put("connections", conns).put("allowPrev", false).put("allowNext", false);
			}
			return search(q);
		}
		final CrwsJourneys.Search search = searches.get(Integer.parseInt(args.get(0)));
		if (search == null) {
			throw new CrwsError(ERR_UNKNOWN_HANDLE, "Výsledky hledání již nejsou k dispozici.");
		}
		if (args.size() == 1) {
			int connId = Integer.parseInt(q.get("connId"));
			final boolean prev = Boolean.parseBoolean(q.get("prevConn"));
			// A row that holds a journey mapped from a description pages from its departure among the search's journeys
			final CrwsJourneys.Journey anchor = connId >= MAPPED_IDS ? journey(search, connId) : null;
			if (anchor != null) {
				connId = 0;
				while (connId < search.all.size() && search.all.get(connId).dep < anchor.dep + (prev ? 0 : 1)) {
					connId++;
				}
				connId -= prev ? 0 : 1;
			}
			final int max = q.containsKey("maxCount") ? Integer.parseInt(q.get("maxCount")) : PAGE_SIZE;
			final int from = prev ? Math.max(0, connId - max) : connId + 1;
			final int to = prev ? connId : Math.min(search.all.size(), connId + 1 + max);
			return journeys.page(search, from, to, q);
		}
		final int connId = Integer.parseInt(args.get(1));
		final CrwsJourneys.Journey j = journey(search, connId);
		if (j == null) {
			throw new CrwsError(ERR_NOT_FOUND, "Spojení nebylo nalezeno.");
		}
		if (args.size() == 2 || args.get(2).equals("priceOffer")) {
			// The way back of a return is priced with its way there, for the same passengers.
			final String request = q.get("priceRequest");
			final JSONObject info = request == null || request.isEmpty() ? null : new JSONObject(request).optJSONObject("priceRequestInfo");
			final CrwsJourneys.Search there = info == null ? null : searches.get(info.optInt("connHandleThere", -1));
			final int idThere = info == null ? -1 : info.optInt("connIdThere", -1);
			if (there != null && journey(there, idThere) != null) {
				CrwsPriceOffers.keep(String.valueOf(there.handle), idThere, journeys.toJson(journey(there, idThere), idThere, q));
			}
			return CrwsPriceOffers.keep(args.get(0), connId, journeys.toJson(j, connId, q));
		}
		final int trainIndex = Integer.parseInt(args.get(3));
		if (trainIndex < 0 || trainIndex >= j.legs.size()) {
			throw new CrwsError(ERR_NOT_FOUND, "Spoj nebyl nalezen.");
		}
		if (args.size() >= 5 && args.get(4).equals("alternatives")) {
			return new JSONObject().put("train", journeys.legJson(j, trainIndex, true));
		}
		return journeys.legJson(j, trainIndex, false);
	}

	/** A journey of the search by its id, or one mapped from its description; null for another id. */
	private CrwsJourneys.Journey journey(CrwsJourneys.Search search, int id)
	{
		if (id >= MAPPED_IDS && id - MAPPED_IDS < mapped.size()) {
			return mapped.get(id - MAPPED_IDS);
		}
		return id >= 0 && id < search.all.size() ? search.all.get(id) : null;
	}

	private JSONObject search(Map<String, String> q) throws CrwsError, JSONException
	{
		final CrwsTimetable.Stop from = place(q.get("from"));
		final CrwsTimetable.Stop to = place(q.get("to"));
		final String viaText = q.get("via");
		final CrwsTimetable.Stop via = viaText == null || viaText.isEmpty() ? null : place(viaText);
		final LocalDateTime when = dateTime(q.get("dateTime"));
		final boolean isArr = Boolean.parseBoolean(q.get("isArr"));
		final int max = q.containsKey("maxCount") ? Integer.parseInt(q.get("maxCount")) : PAGE_SIZE;
		if (from == to) {
			throw new CrwsError(ERR_BAD_REQUEST, "Výchozí a cílové místo jsou stejné.");
		}
		// The extended parameters: the most changes, the minimum change time, the vehicles ticked off
		// (the offline engine's ids) and the carriers allowed or, without agenciesIncluded, left out.
		final int maxChanges = q.containsKey("maxChanges") ? Integer.parseInt(q.get("maxChanges")) : 4;
		final int minTransfer = q.containsKey("minChangeTime") ? Integer.parseInt(q.get("minChangeTime")) : CrwsTimetable.MIN_TRANSFER;
		final List<String> vehiclesOff = Arrays.asList(q.getOrDefault("vehiclesOff", "").split(","));
		final JSONArray agencyList = new JSONArray(q.getOrDefault("agencies", "[]"));
		final List<String> agencies = new ArrayList<String>();
		for (int i = 0; i < agencyList.length(); i++) {
			agencies.add(agencyList.getString(i));
		}
		final boolean agenciesIncluded = Boolean.parseBoolean(q.get("agenciesIncluded"));
		final CrwsJourneys.Search search = journeys.search(from, to, via, when.toLocalDate(), isArr, maxChanges, minTransfer,
				t -> !vehiclesOff.contains(String.valueOf(t.vehicle())) && (agencies.isEmpty() || agencies.contains(t.carrier) == agenciesIncluded));
		if (search.all.isEmpty()) {
			throw new CrwsError(ERR_NOT_FOUND, "Spojení nebylo nalezeno.");
		}
		search.handle = searches.size() + 1;
		searches.put(search.handle, search);
		final long t = CrwsJourneys.minutes(when);
		int first;
		int last;
		if (!isArr) {
			first = 0;
			while (first < search.all.size() && search.all.get(first).dep < t) {
				first++;
			}
			last = Math.min(search.all.size(), first + max);
		} else {
			last = 0;
			while (last < search.all.size() && search.all.get(last).arr <= t) {
				last++;
			}
			first = Math.max(0, last - max);
		}
		final JSONObject ret = new JSONObject();
		ret.put("fromObjects", new JSONObject().put("timetableObject", timetableObject(from)));
		ret.put("toObjects", new JSONObject().put("timetableObject", timetableObject(to)));
		if (via != null) {
			ret.put("viaObjects", new JSONObject().put("timetableObject", timetableObject(via)));
		}
		ret.put("connInfo", journeys.page(search, first, last, q));
		return ret;
	}

	private JSONObject connectionByDesc(List<String> args, Map<String, String> q) throws CrwsError, JSONException
	{
		final CrwsJourneys.Journey j = journeys.fromDesc(q.get("desc"));
		if (j == null) {
			throw new CrwsError(ERR_NOT_FOUND, "Spojení nebylo nalezeno.");
		}
		if (args.size() >= 2 && args.get(0).equals("trains")) {
			return journeys.legJson(j, Integer.parseInt(args.get(1)), false);
		}
		return journeys.toJson(j, 0, q);
	}

	// ---- boards, trains, delays

	private JSONObject departureTable(String combId, List<String> args, Map<String, String> q) throws CrwsError, JSONException
	{
		final CrwsTimetable.Stop stop = args.isEmpty() ? place(q.get("from")) : tt.stop(Integer.parseInt(args.get(0)));
		if (stop == null) {
			throw new CrwsError(ERR_UNKNOWN_PLACE, "Zastávka nebyla nalezena.");
		}
		final LocalDateTime when = dateTime(q.get("dateTime"));
		final boolean isDep = !"false".equals(q.get("isDep"));
		final String line = q.get("line");
		// listFrom names the global list the place comes from (the app sends the place's list id);
		// the stops are list 1, and 0 means any list.
		final int listFrom = q.containsKey("listFrom") ? Integer.parseInt(q.get("listFrom")) : 0;
		if (listFrom != 0 && listFrom != 1) {
			throw new CrwsError(ERR_UNKNOWN_PLACE, "Zastávka nebyla nalezena.");
		}
		final int max = q.containsKey("maxCount") ? Integer.parseInt(q.get("maxCount")) : 10;
		final List<Object[]> rows = new ArrayList<Object[]>();
		for (int d = 0; d <= 1; d++) {
			final LocalDate day = when.toLocalDate().plusDays(d);
			for (CrwsTimetable.Trip trip : tt.trips) {
				final int i = trip.indexOf(stop.id);
				if (i < 0 || (isDep ? i == trip.stops.length - 1 : i == 0) || (line != null && !line.isEmpty() && !line.equalsIgnoreCase(trip.line.name) && !line.equals(String.valueOf(trip.number)))) {
					continue;
				}
				final long m = CrwsJourneys.minutes(day) + trip.times[i];
				if (m >= CrwsJourneys.minutes(when)) {
					rows.add(new Object[]{m, trip, day, i});
				}
			}
		}
		rows.sort((a, b) -> Long.compare((Long) a[0], (Long) b[0]));
		final JSONArray records = new JSONArray();
		for (int r = 0; r < rows.size() && records.length() < max; r++) {
			final CrwsJourneys.Leg leg = new CrwsJourneys.Leg((CrwsTimetable.Trip) rows.get(r)[1], (LocalDate) rows.get(r)[2], 0, 0);
			final int i = (Integer) rows.get(r)[3];
			final CrwsTimetable.Trip trip = leg.trip;
			// A departure lists the stops still ahead; an arrival the stops it came through.
			final JSONArray direction = new JSONArray();
			for (int s = isDep ? i + 1 : 0; s < (isDep ? trip.stops.length : i); s++) {
				direction.put(tt.stop(trip.stops[s]).name);
			}
			records.put(new JSONObject().put("text", trip.name()).put("info", journeys.trainInfo(trip)).put("owner", trip.carrier)
					.put("dateTime", CrwsJourneys.format(leg.day, trip.times[i])).put("blink", false).put("delay", trip.delay)
					.put("delayTxt", trip.delay > 0 ? "+" + trip.delay + " min" : "").put("fromTable", true).put("delayQuery", journeys.delayQuery(leg))
					.put("destination", tt.stop(trip.stops[isDep ? trip.stops.length - 1 : 0]).name).put("direction", direction)
					.put("stand", trip.line.isTrain ? "" : trip.platforms[i]).put("track", trip.line.isTrain ? trip.platforms[i] : "")
					.put("idsLine", trip.line.name).put("flags", 0).put("key", trip.number).put("station", stop.id));
		}
		return new JSONObject().put("combId", combId).put("result", 0).put("flags", 0).put("ref", when.format(DATE_TIME))
				.put("fromObjects", new JSONObject().put("timetableObject", timetableObject(stop))).put("records", records)
				.put("countAdded", records.length());
	}

	private JSONObject train(List<String> args, Map<String, String> q) throws CrwsError, JSONException
	{
		final CrwsJourneys.Leg leg;
		if (args.size() >= 2) {
			final CrwsTimetable.Trip trip = tt.trip(Integer.parseInt(args.get(1)));
			if (trip == null) {
				throw new CrwsError(ERR_NOT_FOUND, "Spoj nebyl nalezen.");
			}
			final LocalDate day = q.containsKey("date") ? LocalDate.parse(q.get("date")) : startDay;
			checkDay(day);
			leg = new CrwsJourneys.Leg(trip, day, 0, trip.stops.length - 1);
		} else {
			leg = journeys.legFromDesc(q.get("desc"));
			if (leg == null) {
				throw new CrwsError(ERR_NOT_FOUND, "Spoj nebyl nalezen.");
			}
		}
		return journeys.trainData(leg);
	}

	private JSONObject delays(Map<String, String> q) throws CrwsError, JSONException
	{
		final String dq = q.getOrDefault("delayQuery", "");
		final CrwsJourneys.Leg leg = journeys.legFromDelayQuery(dq);
		if (leg == null) {
			throw new CrwsError(ERR_NOT_FOUND, "Poloha spoje není známa.");
		}
		final CrwsTimetable.Trip trip = leg.trip;
		final long now = CrwsJourneys.minutes(LocalDateTime.now());
		final long start = CrwsJourneys.minutes(leg.day);
		int at = 0;
		for (int i = 0; i < trip.stops.length; i++) {
			if (start + trip.times[i] + trip.delay <= now) {
				at = i;
			}
		}
		final CrwsTimetable.Stop s = tt.stop(trip.stops[at]);
		final CrwsTimetable.Stop last = tt.stop(trip.stops[trip.stops.length - 1]);
		final String regular = CrwsJourneys.hhmm(trip.times[at]);
		final String actual = CrwsJourneys.hhmm(trip.times[at] + trip.delay);
		final JSONObject info = new JSONObject().put("requested", dq).put("number", String.valueOf(trip.number)).put("category", trip.line.category)
				.put("name", trip.name()).put("diversion", false).put("nad", false).put("extra", false).put("direction", last.name)
				.put("directionKey", last.id).put("position", s.name).put("positionKey", s.id).put("regularArr", regular).put("actualArr", actual)
				.put("regularDep", regular).put("actualDep", actual).put("delay", String.valueOf(trip.delay))
				.put("confirmedDelay", String.valueOf(trip.delay)).put("comment", "").put("coorX", s.x).put("coorY", s.y).put("desc", "");
		return new JSONObject().put("state", 1).put("actualDateTime", LocalDateTime.now().withNano(0).format(DATE_TIME)).put("requested", dq)
				.put("info", new JSONArray().put(info));
	}

	static JSONObject passengerTypes() throws JSONException
	{
		final JSONArray types = new JSONArray()
				.put(new JSONObject().put("passengerId", 1).put("description", "Dospělý").put("reductionId", 0).put("flags", 0))
				.put(new JSONObject().put("passengerId", 2).put("description", "Dítě 6–15 let").put("reductionId", 1).put("flags", 0))
				.put(new JSONObject().put("passengerId", 3).put("description", "Senior 65+").put("reductionId", 2).put("flags", 0));
		final JSONArray reductions = new JSONArray()
				.put(new JSONObject().put("reductionId", 0).put("description", "Bez slevy").put("flags", 0))
				.put(new JSONObject().put("reductionId", 1).put("description", "Dětská sleva 50 %").put("flags", 0))
				.put(new JSONObject().put("reductionId", 2).put("description", "Seniorská sleva").put("flags", 0));
		return new JSONObject().put("passengerTypes", types).put("reductions", reductions).put("defaultPassengerId", 1).put("maxPassengers", 6);
	}

	// ---- resources

	private JSONObject resources(List<String> segs, Map<String, String> q) throws CrwsError, JSONException
	{
		if (segs.size() == 1 && segs.get(0).equals("help")) {
			// The app asks for "s" (Slovak) or "e" (English)
			final String body = "e".equals(q.get("lang"))
					? "<html><body><h1>Help</h1><h2 id=\"hledani\">Journey search</h2><p>Enter where you travel from and to, the time and whether it is the departure or the arrival.</p>"
					+ "<h2 id=\"odjezdy\">Departures</h2><p>Choose a stop and, if you like, a line.</p></body></html>"
					: "<html><body><h1>Pomocník</h1><h2 id=\"hledani\">Hľadanie spojenia</h2><p>Zadajte, odkiaľ a kam cestujete, čas a či ide o odchod alebo príchod.</p>"
					+ "<h2 id=\"odjezdy\">Odchody</h2><p>Vyberte zastávku a prípadne linku.</p></body></html>";
			return new JSONObject().put("body", body);
		}
		if (segs.size() == 3 && segs.get(0).equals("content") && segs.get(1).equals("conditions") && segs.get(2).matches("spcp\\.[a-z]{1,2}\\.html")) {
			// spcp.e.html is the English page, the others (spcp.s.html) Slovak
			return new JSONObject().put("body", segs.get(2).equals("spcp.e.html")
					? "<html><body><h1>Terms and conditions</h1><p>A ticket is valid for the journey printed on it.</p></body></html>"
					: "<html><body><h1>Obchodné podmienky</h1><p>Lístky platia na cestu uvedenú na lístku.</p></body></html>");
		}
		if (segs.size() == 2 && segs.get(0).equals("data") && segs.get(1).equals("check")) {
			final String current = offlineDataHash();
			return new JSONObject().put("newHash", current.equals(q.get("hash")) ? "" : current).put("exception", "");
		}
		throw new CrwsError(ERR_NOT_FOUND, "Stránka nebyla nalezena.");
	}

	/**
	 * The offline data, in the offline engine's data file format (see src/main/assets/ac/cpsk.ac):
	 * a version line (the first day of the timetable), one timetable bounding all stops and a place
	 * line for each stop, closed by the CRC-32 line the engine checks.
	 */
	byte[] offlineData()
	{
		double minX = 180, minY = 90, maxX = -180, maxY = -90;
		final StringBuilder objs = new StringBuilder();
		for (CrwsTimetable.Stop s : tt.stops) {
			objs.append("O|0|").append(s.name).append("|258|64|1|").append(s.y).append('|').append(s.x).append('|').append(s.region).append('|').append(s.country).append('\n');
			minX = Math.min(minX, s.x);
			minY = Math.min(minY, s.y);
			maxX = Math.max(maxX, s.x);
			maxY = Math.max(maxY, s.y);
		}
		final String body = "MIDOSAC|" + day(startDay) + "\nT|vlaky|Vlaky|Kamenice|vlaky|0|3||" + minY + '|' + minX + '|' + maxY + '|' + maxX + '\n' + objs;
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		final CRC32 crc = new CRC32();
		crc.update(bytes);
		return (body + "CRC|" + String.format("%08x", crc.getValue()) + '\n').getBytes(StandardCharsets.UTF_8);
	}

	/** The engine's hash of the offline data: the hex CRC-32 its last line carries. */
	String offlineDataHash()
	{
		final String data = new String(offlineData(), StandardCharsets.UTF_8);
		return data.substring(data.lastIndexOf("CRC|") + 4).trim();
	}

	static String day(LocalDate date)
	{
		return date.format(DAY);
	}
}
