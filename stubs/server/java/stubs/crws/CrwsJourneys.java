// Stand-in for the CRWS timetable service: the journey planner over CrwsTimetable (direct trips
// and journeys with one change of line, within a search's changes, vehicles and carriers), the
// searches kept for paging, and the JSON of journeys, trains and their routes as the app's crws
// classes read it. Not the real service.
package stubs.crws;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CrwsJourneys
{
	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	static final class Leg
	{
		final CrwsTimetable.Trip trip;
		final LocalDate day;
		final int from;
		final int to;

		Leg(CrwsTimetable.Trip trip, LocalDate day, int from, int to)
		{
			this.trip = trip;
			this.day = day;
			this.from = from;
			this.to = to;
		}

		long dep()
		{
			return minutes(day) + trip.times[from];
		}

		long arr()
		{
			return minutes(day) + trip.times[to];
		}

		String desc()
		{
			return CrwsStubServer.day(day) + ":" + trip.number + ":" + from + ":" + to;
		}
	}

	static final class Journey
	{
		final List<Leg> legs;
		final long dep;
		final long arr;

		Journey(List<Leg> legs)
		{
			this.legs = legs;
			dep = legs.get(0).dep();
			arr = legs.get(legs.size() - 1).arr();
		}

		String desc()
		{
			final StringBuilder b = new StringBuilder();
			for (Leg l : legs) {
				if (b.length() > 0) {
					b.append(';');
				}
				b.append(l.desc());
			}
			return b.toString();
		}
	}

	static final class Search
	{
		int handle;
		final List<Journey> all;

		Search(List<Journey> all)
		{
			this.all = all;
		}
	}

	private final CrwsTimetable tt;

	CrwsJourneys(CrwsTimetable tt)
	{
		this.tt = tt;
	}

	static long minutes(LocalDate day)
	{
		return day.toEpochDay() * 1440;
	}

	static long minutes(LocalDateTime dateTime)
	{
		return minutes(dateTime.toLocalDate()) + dateTime.getHour() * 60 + dateTime.getMinute();
	}

	static String format(LocalDate day, int minutes)
	{
		return day.atStartOfDay().plusMinutes(minutes).format(DATE_TIME);
	}

	static String hhmm(int minutes)
	{
		return String.format("%d:%02d", (minutes / 60) % 24, minutes % 60);
	}

	/**
	 * All journeys from one stop to another on the day before/of (arrival) or of/after
	 * (departure) the date, optionally through via, on the trips allowed, with a change only when
	 * maxChanges allows one and at least minTransfer minutes for it; journeys that leave earlier
	 * and arrive no sooner than another are left out. Sorted by departure.
	 */
	Search search(CrwsTimetable.Stop from, CrwsTimetable.Stop to, CrwsTimetable.Stop via, LocalDate date, boolean isArr, int maxChanges, int minTransfer,
			Predicate<CrwsTimetable.Trip> allowed)
	{
		final List<Journey> found = new ArrayList<Journey>();
		for (int d = isArr ? -1 : 0; d <= (isArr ? 0 : 1); d++) {
			final LocalDate day = date.plusDays(d);
			for (CrwsTimetable.Trip t1 : tt.trips) {
				final int i = t1.indexOf(from.id);
				if (i < 0 || !allowed.test(t1)) {
					continue;
				}
				final int j = t1.indexOf(to.id);
				if (j > i) {
					found.add(new Journey(List.of(new Leg(t1, day, i, j))));
				}
				for (int k = i + 1; maxChanges > 0 && k < t1.stops.length; k++) {
					if (t1.stops[k] == to.id) {
						break;
					}
					CrwsTimetable.Trip best = null;
					for (CrwsTimetable.Trip t2 : tt.trips) {
						final int k2 = t2.indexOf(t1.stops[k]);
						if (t2.line != t1.line && allowed.test(t2) && k2 >= 0 && t2.indexOf(to.id) > k2 && t2.times[k2] >= t1.times[k] + minTransfer
								&& (best == null || t2.times[k2] < best.times[best.indexOf(t1.stops[k])])) {
							best = t2;
						}
					}
					if (best != null) {
						found.add(new Journey(List.of(new Leg(t1, day, i, k), new Leg(best, day, best.indexOf(t1.stops[k]), best.indexOf(to.id)))));
					}
				}
			}
		}
		final List<Journey> all = new ArrayList<Journey>();
		for (Journey b : found) {
			if (via != null && !passes(b, via.id)) {
				continue;
			}
			boolean dominated = false;
			for (Journey a : found) {
				if (a != b && (via == null || passes(a, via.id)) && a.dep >= b.dep && a.arr <= b.arr && (a.dep > b.dep || a.arr < b.arr)) {
					dominated = true;
				}
			}
			if (!dominated) {
				all.add(b);
			}
		}
		all.sort((a, b) -> a.dep != b.dep ? Long.compare(a.dep, b.dep) : Long.compare(a.arr, b.arr));
		return new Search(all);
	}

	private static boolean passes(Journey j, int stopId)
	{
		for (Leg l : j.legs) {
			for (int i = l.from; i <= l.to; i++) {
				if (l.trip.stops[i] == stopId) {
					return true;
				}
			}
		}
		return false;
	}

	JSONObject page(Search search, int from, int to, Map<String, String> q) throws JSONException
	{
		final JSONArray conns = new JSONArray();
		for (int i = from; i < to; i++) {
			conns.put(toJson(search.all.get(i), i, q));
		}
		return new JSONObject().put("handle", search.handle).put("connections", conns).put("allowPrev", from > 0)
				.put("allowNext", to < search.all.size());
	}

	JSONObject toJson(Journey j, int id, Map<String, String> q) throws JSONException
	{
		int price = 0;
		final JSONArray sections = new JSONArray();
		final JSONArray trains = new JSONArray();
		for (int i = 0; i < j.legs.size(); i++) {
			final Leg l = j.legs.get(i);
			// Amounts go in hundredths of a crown, the unit the app's price models read.
			final int p = (l.to - l.from) * l.trip.line.farePerStop * 100;
			price += p;
			sections.put(new JSONObject().put("from", i).put("to", i).put("price", p).put("text", l.trip.carrier).put("subsections", new JSONArray()));
			trains.put(legJson(j, i, false));
		}
		final long len = j.arr - j.dep;
		final String timeLength = len >= 60 ? (len / 60) + " h " + (len % 60) + " min" : len + " min";
		final CrwsTimetable.Stop first = tt.stop(j.legs.get(0).trip.stops[j.legs.get(0).from]);
		final Leg lastLeg = j.legs.get(j.legs.size() - 1);
		final CrwsTimetable.Stop last = tt.stop(lastLeg.trip.stops[lastLeg.to]);
		return new JSONObject().put("id", id).put("timeLength", timeLength).put("distance", "").put("price", price / 100 + " Kč")
				.put("prices", new JSONArray().put(new JSONObject().put("price", price).put("currency", 1).put("text", "Obyčejné jízdné").put("sections", sections)))
				.put("remarks", new JSONObject().put("remarks", new JSONArray()).put("idsLine", "").put("beeperEvents", new JSONArray()))
				.put("trains", trains).put("restrictions", new JSONArray()).put("buyTicketType", sellType(j, price)).put("linkDistStart", 0).put("linkDistEnd", 0)
				.put("moveCoorXStart", first.x).put("moveCoorYStart", first.y).put("moveCoorXEnd", last.x).put("moveCoorYEnd", last.y)
				.put("auxDesc", j.desc()).put("priceOffer", parts(j, priceOffer(j, id, price, q), q));
	}

	/**
	 * How the e-shop sells a connection: a priced one is sold (1), a bus-only one among other
	 * offers (2, the fares of priceOffer's alternativeOffers); an unpriced one not at all (0).
	 */
	private static int sellType(Journey j, int price)
	{
		if (price <= 0) {
			return 0;
		}
		return j.legs.stream().allMatch(l -> !l.trip.line.isTrain) ? 2 : 1;
	}

	/**
	 * The e-shop offer of a connection: one part priced per passenger of the price request (one
	 * passenger without it), sellable (flag 1), with the handle the e-shop stand-in takes when the
	 * connection is added to a basket.
	 */
	JSONObject priceOffer(Journey j, int id, int pricePerPassenger, Map<String, String> q) throws JSONException
	{
		int passengers = 1;
		JSONArray travellers = new JSONArray();
		String offerId = "";
		final String request = q.get("priceRequest");
		if (request != null && !request.isEmpty()) {
			final JSONObject info = new JSONObject(request).optJSONObject("priceRequestInfo");
			final JSONArray list = info != null ? info.optJSONArray("passengers") : null;
			if (list != null && list.length() > 0) {
				passengers = list.length();
				travellers = list;
			}
			offerId = info != null ? info.optString("alternativeOfferId") : "";
		}
		// Journeys by bus alone are sold at two fares: the plain one and a cheaper one valid on the
		// booked trips only. A price request for one of them prices that fare.
		final JSONArray alternatives = new JSONArray();
		boolean byBus = true;
		for (Leg l : j.legs) {
			byBus &= !l.trip.line.isTrain;
		}
		if (byBus) {
			alternatives.put(new JSONObject().put("offerID", "A1").put("title", "Základní jízdné").put("description", "Platí na kterýkoli spoj")
					.put("descriptionDetails", "").put("price", fares(pricePerPassenger, travellers, passengers, null)));
			alternatives.put(new JSONObject().put("offerID", "A2").put("title", "Akční jízdné").put("description", "Platí jen na zvolený spoj")
					.put("descriptionDetails", "").put("price", fares(pricePerPassenger * 4 / 5, travellers, passengers, null)));
			if (offerId.equals("A2")) {
				pricePerPassenger = pricePerPassenger * 4 / 5;
			}
		}
		final JSONArray prices = new JSONArray();
		final int total = fares(pricePerPassenger, travellers, passengers, prices);
		final JSONObject part = new JSONObject().put("therePart", 1).put("backPart", 0)
				.put("price", total).put("prices", prices).put("currency", 0)
				.put("trains", new JSONArray()).put("flags", 0).put("errinfo", "").put("provider", "stand-in");
		return new JSONObject().put("priceHandle", "P" + Integer.toHexString((j.desc() + offerId).hashCode()) + "-" + id + "-" + passengers).put("flags", 1)
				.put("parts", new JSONArray().put(part)).put("partsBack", new JSONArray().put(backPart(part))).put("price", total)
				.put("alternativeOffers", alternatives);
	}

	/** Share of the full fare (percent) that each reduction of the passenger types list leaves to pay, by its id. */
	private static final int[] REDUCTION_PAYS = { 100, 50, 50 };

	/**
	 * The fares of the price request's passengers (an adult for each one it lacks), added up: each
	 * passenger pays the full fare less the best of its type's own reduction and those chosen; its
	 * fare type names the type and the reductions chosen. Each fare goes into prices when given,
	 * with the index of its passenger in the request (none for an adult the request lacks).
	 */
	static int fares(int full, JSONArray travellers, int passengers, JSONArray prices) throws JSONException
	{
		final JSONObject types = CrwsStubServer.passengerTypes();
		final JSONArray typeList = types.getJSONArray("passengerTypes");
		int total = 0;
		for (int i = 0; i < passengers; i++) {
			final JSONObject passenger = travellers.optJSONObject(i) != null ? travellers.optJSONObject(i) : new JSONObject();
			JSONObject type = typeList.getJSONObject(0);
			for (int k = 0; k < typeList.length(); k++) {
				if (typeList.getJSONObject(k).optInt("passengerId") == passenger.optInt("passengerId", types.optInt("defaultPassengerId"))) {
					type = typeList.getJSONObject(k);
				}
			}
			int pays = pays(type.optInt("reductionId"));
			final StringBuilder fareType = new StringBuilder(type.optString("description"));
			final JSONArray chosen = passenger.optJSONArray("reductionId");
			for (int k = 0; chosen != null && k < chosen.length(); k++) {
				pays = Math.min(pays, pays(chosen.optInt(k)));
				if (pays(chosen.optInt(k)) < 100) {
					fareType.append(", ").append(types.getJSONArray("reductions").getJSONObject(chosen.optInt(k)).optString("description"));
				}
			}
			final int fare = full * pays / 100;
			total += fare;
			if (prices != null) {
				prices.put(new JSONObject().put("passengerIdx", i < travellers.length() ? Integer.valueOf(i) : null).put("direction", 0).put("price", fare).put("currency", 0).put("fareType", fareType.toString()));
			}
		}
		return total;
	}

	private static int pays(int reductionId)
	{
		return reductionId >= 0 && reductionId < REDUCTION_PAYS.length ? REDUCTION_PAYS[reductionId] : 100;
	}

	/** The carriers whose tickets the e-shop sells. */
	static final List<String> SOLD = List.of("České dráhy", "Autobusy Kamenice");

	/**
	 * The offer of the whole journey split into its parts, one per train (the same for the way back
	 * of a return, with the part's index under backPart): a trip of a carrier the e-shop sells is
	 * sold (flag 1) for its share of each passenger's fare, a train in the first or second class
	 * ("id$name"); one of another carrier is left unsold (flag 0, with the reason). The offer sells
	 * what its parts sell: flag 1 when any part is sold, and 2 with it when only part of the route is;
	 * one of which nothing is sold comes without a price handle, as nothing of it goes to a basket.
	 * The reason is in the request's language: CrwsBase sends its id (CrwsFormats.languageIndex: 1 for
	 * English, 3 for Slovak) under the key a_2.a(6), which the stand-in table gives as "h6".
	 */
	JSONObject parts(Journey j, JSONObject offer, Map<String, String> q) throws JSONException
	{
		final JSONObject whole = offer.getJSONArray("parts").getJSONObject(0);
		final JSONArray fares = whole.getJSONArray("prices");
		int total = 0;
		for (Leg l : j.legs) {
			total += legFare(l);
		}
		final JSONArray parts = new JSONArray();
		final JSONArray partsBack = new JSONArray();
		int before = 0;
		int price = 0;
		int flags = 0;
		for (int i = 0; i < j.legs.size(); i++) {
			final Leg l = j.legs.get(i);
			final boolean sold = SOLD.contains(l.trip.carrier);
			final JSONArray prices = new JSONArray();
			int partPrice = 0;
			for (int k = 0; sold && k < fares.length(); k++) {
				final long fare = fares.getJSONObject(k).getInt("price");
				final int share = (int) (fare * (before + legFare(l)) / total - fare * before / total);
				prices.put(new JSONObject(fares.getJSONObject(k).toString()).put("price", share));
				partPrice += share;
			}
			before += legFare(l);
			price += partPrice;
			flags |= sold ? 1 : 2;
			final JSONObject part = new JSONObject(whole.toString()).put("therePart", i).put("backPart", -1).put("prices", prices).put("price", partPrice)
					.put("classes", l.trip.line.isTrain ? new JSONArray().put("1$1. třída").put("2$2. třída") : new JSONArray())
					.put("class", l.trip.line.isTrain ? "2" : "").put("trains", new JSONArray().put(new JSONObject().put("connectionTrain", i)))
					.put("flags", sold ? 1 : 0).put("errinfo", sold ? "" : "1".equals(q.get("h6"))
							? "The e-shop doesn't sell tickets of the carrier " + l.trip.carrier + "." : "Lístky dopravcu " + l.trip.carrier + " e-shop nepredáva.");
			parts.put(part);
			partsBack.put(new JSONObject(part.toString()).put("therePart", -1).put("backPart", i));
		}
		if (flags == 2) {
			offer.remove("priceHandle");
		}
		return offer.put("parts", parts).put("partsBack", partsBack).put("price", price).put("flags", flags == 2 ? 0 : flags);
	}

	/** A leg's fare for one passenger, in hundredths of a crown. */
	static int legFare(Leg l)
	{
		return (l.to - l.from) * l.trip.line.farePerStop * 100;
	}

	/** The same fare sold as the way back of a return ticket. */
	private static JSONObject backPart(JSONObject part) throws JSONException
	{
		return new JSONObject(part.toString()).put("therePart", 0).put("backPart", 1);
	}

	/** Train index of a journey, with its alternatives (same line and direction, other times) when asked. */
	JSONObject legJson(Journey j, int index, boolean withAlternatives) throws JSONException
	{
		final Leg l = j.legs.get(index);
		final JSONObject ret = legJson(l, index + 1 < j.legs.size() ? j.legs.get(index + 1) : null);
		if (withAlternatives) {
			final JSONArray prev = new JSONArray();
			final JSONArray next = new JSONArray();
			for (CrwsTimetable.Trip t : tt.trips) {
				if (t != l.trip && t.line == l.trip.line && t.forward == l.trip.forward) {
					final JSONObject alt = legJson(new Leg(t, l.day, l.from, l.to), null);
					// An alternative's description names the journey it makes in the leg's place ("journey|leg")
					final List<Leg> legs = new ArrayList<Leg>(j.legs);
					legs.set(index, new Leg(t, l.day, l.from, l.to));
					alt.getJSONObject("trainData").put("auxDesc", new Journey(legs).desc() + "|" + index);
					(t.times[l.from] < l.trip.times[l.from] ? prev : next).put(alt);
				}
			}
			ret.put("prevTrains", prev).put("nextTrains", next).put("selectedTrainIndex", 0);
		}
		return ret;
	}

	private JSONObject legJson(Leg l, Leg nextLeg) throws JSONException
	{
		final CrwsTimetable.Trip t = l.trip;
		final JSONObject ret = new JSONObject().put("trainData", trainData(l)).put("from", l.from).put("to", l.to)
				.put("dateTime1", format(l.day, t.times[l.from])).put("dateTime2", format(l.day, t.times[l.to])).put("delay", t.delay)
				.put("delayText", t.delay > 0 ? "zpoždění " + t.delay + " min" : "").put("delayQuery", delayQuery(l)).put("fromTable", false)
				.put("linkDist", 0).put("linkDesc", nextLeg == null ? "" : "přestup " + (nextLeg.dep() - l.arr()) + " min")
				.put("fromDelayHistory", delayHistory(l)).put("toDelayHistory", delayHistory(l)).put("ticketSchemaEnabled", false);
		return ret;
	}

	/** A late trip was late on the two days before, too. */
	private JSONObject delayHistory(Leg l) throws JSONException
	{
		final JSONArray days = new JSONArray();
		if (l.trip.delay > 0) {
			days.put(new JSONObject().put("date", l.day.minusDays(2).toString()).put("delay", l.trip.delay - 2));
			days.put(new JSONObject().put("date", l.day.minusDays(1).toString()).put("delay", l.trip.delay + 2));
		}
		return new JSONObject().put("days", days);
	}

	JSONObject trainInfo(CrwsTimetable.Trip t) throws JSONException
	{
		final JSONArray codes = new JSONArray();
		if (t.line.isTrain) {
			codes.put(new JSONObject().put("text", "K").put("desc", "Přeprava jízdních kol").put("ttText", "").put("isPlatform", false).put("isZone", false));
		}
		// num1 is a train's number or the line number of a bus.
		return new JSONObject().put("ttIndex", 0).put("train", t.number).put("id", t.number).put("num1", t.line.isTrain ? String.valueOf(t.number) : t.line.name).put("num2", "")
				.put("name", t.name()).put("type", t.line.type).put("color", t.line.color).put("flags", 0).put("fixedCodes", codes);
	}

	/** The whole trip of a leg on its day, with the stops' times and platforms. */
	JSONObject trainData(Leg l) throws JSONException
	{
		final CrwsTimetable.Trip t = l.trip;
		final JSONArray route = new JSONArray();
		for (int i = 0; i < t.stops.length; i++) {
			final CrwsTimetable.Stop s = tt.stop(t.stops[i]);
			final JSONObject station = new JSONObject().put("station", s.id).put("key", s.id).put("name", s.name).put("coorX", s.x).put("coorY", s.y)
					.put("fixedCodes", new JSONArray()).put("state", "CZ");
			// The line's shape to the next stop, as trains' coordinates (coorX the longitude): a straight run.
			final JSONArray shape = new JSONArray();
			for (int k = i; k < Math.min(i + 2, t.stops.length) && i < t.stops.length - 1; k++) {
				shape.put(new JSONObject().put("coorX", tt.stop(t.stops[k]).x).put("coorY", tt.stop(t.stops[k]).y));
			}
			final JSONObject stop = new JSONObject().put("station", station).put("coors", shape).put("arrCycle", 0).put("depCycle", 0).put("flags", 0)
					.put("fixedCodes", new JSONArray().put(new JSONObject().put("text", t.platforms[i]).put("desc", "")
							.put("ttText", (t.line.isTrain ? "nást. " : "stan. ") + t.platforms[i]).put("isPlatform", true).put("isZone", false)));
			if (i > 0) {
				stop.put("arrDateTime", format(l.day, t.times[i]));
			}
			if (i < t.stops.length - 1) {
				stop.put("depDateTime", format(l.day, t.times[i]));
			}
			route.put(stop);
		}
		return new JSONObject().put("info", trainInfo(t)).put("route", route)
				.put("remarks", new JSONObject().put("remarks", new JSONArray().put(new JSONObject().put("type", 1).put("text", "Jede denně.")))
						.put("idsLine", t.line.name).put("beeperEvents", closures(t.line)))
				.put("restrictions", restrictions(t)).put("auxDesc", CrwsStubServer.day(l.day) + ":" + t.number + ":0:" + (t.stops.length - 1))
				// A trip whose tickets the e-shop sells is marked for its sale (flag 1).
				.put("flags", SOLD.contains(t.carrier) ? 1 : 0);
	}

	/** The stand-in's own address, set when it starts: it serves a closure's page at base + "closures/" + the line. */
	String base = "";

	private JSONArray closures(CrwsTimetable.Line line) throws JSONException
	{
		final JSONArray events = new JSONArray();
		if (line.closure != null) {
			events.put(new JSONObject().put("type", 3).put("name", line.closure[0]).put("code", "").put("description", base + "closures/" + line.name));
		}
		return events;
	}

	/** The trip's exclusions and exceptions, each with its page at base + "restrictions/" + the trip + "/" + its index. */
	private JSONArray restrictions(CrwsTimetable.Trip t) throws JSONException
	{
		final JSONArray ret = new JSONArray();
		for (int i = 0; i < t.restrictions.length; i++) {
			ret.put(new JSONObject().put("id", i + 1).put("isException", t.restrictions[i][2] == 1).put("section", t.restrictionSection(tt, i)).put("text", t.restrictionText(tt, i))
					.put("url", base + "restrictions/" + t.number + "/" + i).put("startIndex", t.restrictions[i][0]).put("endIndex", t.restrictions[i][1]).put("fromJmk", false));
		}
		return ret;
	}

	String delayQuery(Leg l)
	{
		return l.trip.number + "@" + CrwsStubServer.day(l.day);
	}

	Leg legFromDelayQuery(String dq)
	{
		final String[] p = dq.split("@");
		if (p.length != 2) {
			return null;
		}
		final CrwsTimetable.Trip t = tt.trip(Integer.parseInt(p[0]));
		return t == null ? null : new Leg(t, LocalDate.parse(p[1], DateTimeFormatter.BASIC_ISO_DATE), 0, t.stops.length - 1);
	}

	Leg legFromDesc(String desc)
	{
		if (desc != null && desc.contains("|")) {
			final Journey j = fromDesc(desc);
			final int index = Integer.parseInt(desc.substring(desc.indexOf('|') + 1));
			return j == null || index >= j.legs.size() ? null : j.legs.get(index);
		}
		final String[] p = desc == null ? new String[0] : desc.split(":");
		if (p.length != 4) {
			return null;
		}
		final CrwsTimetable.Trip t = tt.trip(Integer.parseInt(p[1]));
		return t == null ? null : new Leg(t, LocalDate.parse(p[0], DateTimeFormatter.BASIC_ISO_DATE), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
	}

	Journey fromDesc(String desc)
	{
		if (desc == null || desc.isEmpty()) {
			return null;
		}
		final List<Leg> legs = new ArrayList<Leg>();
		for (String part : desc.split("\\|")[0].split(";")) {
			final Leg l = legFromDesc(part);
			if (l == null) {
				return null;
			}
			legs.add(l);
		}
		return new Journey(legs);
	}
}
