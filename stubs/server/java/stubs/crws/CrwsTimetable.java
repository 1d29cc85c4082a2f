// Stand-in for the CRWS timetable service: the small timetable it serves. Seven stops on two
// lines that cross at Hradiště (train line S1 and bus line 310), trips both ways every day, with
// platforms and stands, fares per stop passed, one trip running late and one under an exclusion
// and an exception. Not real data.
package stubs.crws;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class CrwsTimetable
{
	static final class Stop
	{
		final int id;
		final String name;
		final String region;
		/** The country shortcut. */
		final String country;
		/** Longitude. */
		final double x;
		/** Latitude. */
		final double y;

		Stop(int id, String name, String region, String country, double x, double y)
		{
			this.id = id;
			this.name = name;
			this.region = region;
			this.country = country;
			this.x = x;
			this.y = y;
		}
	}

	static final class Line
	{
		final String name;
		final int type;
		final String category;
		final String color;
		final int farePerStop;
		final String carrier;
		/** Stops of the line in its forward direction. */
		final int[] stops;
		/** Minutes from the first stop to each stop, forward. */
		final int[] minutes;
		/** Platform (train) or stand (bus) at each stop, for the forward and the back direction. */
		final String[] platformsForward;
		final String[] platformsBack;
		final boolean isTrain;
		/** A track closure on the line (name, description in HTML) that its trips carry, or null. */
		String[] closure;

		Line(String name, int type, String category, String color, int farePerStop, String carrier, int[] stops, int[] minutes,
				String[] platformsForward, String[] platformsBack, boolean isTrain)
		{
			this.name = name;
			this.type = type;
			this.category = category;
			this.color = color;
			this.farePerStop = farePerStop;
			this.carrier = carrier;
			this.stops = stops;
			this.minutes = minutes;
			this.platformsForward = platformsForward;
			this.platformsBack = platformsBack;
			this.isTrain = isTrain;
		}
	}

	/** A trip runs every day; its stop times are minutes after midnight of the service day. */
	static final class Trip
	{
		final int number;
		final Line line;
		final boolean forward;
		final int[] stops;
		final int[] times;
		final String[] platforms;
		final int delay;
		/** The carrier that runs the trip: its line's, or another one on the line's behalf. */
		String carrier;
		/** The trip's exclusions and exceptions: the route index where each starts and ends, and 1 for an exception. */
		int[][] restrictions = new int[0][];

		Trip(int number, Line line, boolean forward, int start, int delay)
		{
			this.number = number;
			this.line = line;
			carrier = line.carrier;
			this.forward = forward;
			this.delay = delay;
			final int n = line.stops.length;
			stops = new int[n];
			times = new int[n];
			platforms = new String[n];
			final int total = line.minutes[n - 1];
			for (int i = 0; i < n; i++) {
				final int li = forward ? i : n - 1 - i;
				stops[i] = line.stops[li];
				times[i] = start + (forward ? line.minutes[li] : total - line.minutes[li]);
				platforms[i] = forward ? line.platformsForward[li] : line.platformsBack[li];
			}
		}

		/** The id of the trip's vehicle in the offline engine's list (src/main/assets/ac/cpsk.ac): 1 train, 3 bus. */
		int vehicle()
		{
			return line.isTrain ? 1 : 3;
		}

		int indexOf(int stopId)
		{
			for (int i = 0; i < stops.length; i++) {
				if (stops[i] == stopId) {
					return i;
				}
			}
			return -1;
		}

		String name()
		{
			return line.category + " " + (line.isTrain ? String.valueOf(number) : line.name);
		}

		String key()
		{
			return line.name + "-" + number;
		}

		/** The stretch of the route a restriction covers, as its first and last stop. */
		String restrictionSection(CrwsTimetable tt, int i)
		{
			return tt.stop(stops[restrictions[i][0]]).name + " – " + tt.stop(stops[restrictions[i][1]]).name;
		}

		/** What a restriction does to the trip on its stretch. */
		String restrictionText(CrwsTimetable tt, int i)
		{
			return name() + " v úseku " + restrictionSection(tt, i) + (restrictions[i][2] == 1 ? " nejazdí, za vlak jazdí náhradná autobusová doprava." : " jazdí po odklonenej trase.");
		}
	}

	final List<Stop> stops = new ArrayList<Stop>();
	final List<Line> lines = new ArrayList<Line>();
	final List<Trip> trips = new ArrayList<Trip>();
	/** The timetable is valid from this many days before to this many after the server's start day. */
	static final int VALID_DAYS_BEFORE = 30;
	static final int VALID_DAYS_AFTER = 180;
	static final int MIN_TRANSFER = 3;
	/** A point lookup finds a stop up to this far away. */
	static final double NEAR_KM = 1.0;
	static final double KM_PER_DEGREE = 111.32;

	CrwsTimetable()
	{
		stops.add(new Stop(1, "Borová", "okres Kamenice", "SK", 15.101, 49.801));
		stops.add(new Stop(2, "Dolní Ves", "okres Kamenice", "SK", 15.152, 49.812));
		stops.add(new Stop(3, "Hradiště", "okres Kamenice", "SK", 15.203, 49.823));
		stops.add(new Stop(4, "Kamenice", "okres Kamenice", "SK", 15.254, 49.834));
		stops.add(new Stop(5, "Lesná", "okres Kamenice", "SK", 15.190, 49.770));
		stops.add(new Stop(6, "Mlýnek", "okres Kamenice", "SK", 15.215, 49.870));
		stops.add(new Stop(7, "Nová Hora", "okres Kamenice", "SK", 15.228, 49.910));

		final Line s1 = new Line("S1", 1, "Os", "#1565C0", 12, "České dráhy", new int[]{1, 2, 3, 4}, new int[]{0, 12, 25, 40},
				new String[]{"1", "1", "2", "1"}, new String[]{"2", "2", "1", "2"}, true);
		final Line b310 = new Line("310", 2, "Bus", "#C62828", 9, "Autobusy Kamenice", new int[]{5, 3, 6, 7}, new int[]{0, 15, 28, 40},
				new String[]{"A", "B", "A", "A"}, new String[]{"B", "C", "B", "B"}, false);
		b310.closure = new String[]{"Výluka Mlýnek", "<p>Zastávka Mlýnek sa presúva k obecnému úradu.</p>"};
		lines.add(s1);
		lines.add(b310);

		// Train S1: Borová -> Kamenice and back; train 2503 runs 5 minutes late.
		final int[] s1Forward = {360, 480, 600, 840, 1080};
		for (int i = 0; i < s1Forward.length; i++) {
			trips.add(new Trip(2501 + 2 * i, s1, true, s1Forward[i], 2501 + 2 * i == 2503 ? 5 : 0));
		}
		final int[] s1Back = {420, 540, 780, 1020};
		for (int i = 0; i < s1Back.length; i++) {
			trips.add(new Trip(2502 + 2 * i, s1, false, s1Back[i], 0));
		}
		// Bus 310: Lesná -> Nová Hora and back.
		final int[] busForward = {380, 500, 620, 860, 1100};
		for (int i = 0; i < busForward.length; i++) {
			trips.add(new Trip(31001 + 2 * i, b310, true, busForward[i], 0));
		}
		final int[] busBack = {430, 550, 790, 1030};
		for (int i = 0; i < busBack.length; i++) {
			trips.add(new Trip(31002 + 2 * i, b310, false, busBack[i], 0));
		}
		// The last bus back is run by another carrier, whose tickets the e-shop does not sell.
		trip(31008).carrier = "Autodoprava Horák";
		// The evening train 2509 runs changed from Borová to Dolní Ves (an exclusion) and not at all from Hradiště to Kamenice (an exception).
		trip(2509).restrictions = new int[][]{{0, 1, 0}, {2, 3, 1}};
	}

	Stop stop(int id)
	{
		for (Stop s : stops) {
			if (s.id == id) {
				return s;
			}
		}
		return null;
	}

	Trip trip(int number)
	{
		for (Trip t : trips) {
			if (t.number == number) {
				return t;
			}
		}
		return null;
	}

	static String normalize(String text)
	{
		final String n = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return n.toLowerCase(Locale.ROOT).trim();
	}

	/**
	 * Stops whose name, or a word of it, starts with the mask (case and accents ignored). A mask as
	 * the app builds it from a place with its region (CrwsObjectName's
	 * getNameWithCountryAndRegionShortcuts: the name, ", " and the district, the country or
	 * "district, country") finds the stops so named in that district or country.
	 */
	List<Stop> findByPrefix(String mask)
	{
		final List<Stop> ret = new ArrayList<Stop>();
		for (Stop s : stops) {
			boolean match = startsWith(s, mask);
			for (int i = mask.indexOf(", "); i >= 0 && !match; i = mask.indexOf(", ", i + 1)) {
				final String region = normalize(mask.substring(i + 2));
				match = (region.equals(normalize(s.region)) || region.equals(normalize(s.country))
						|| region.equals(normalize(s.region + ", " + s.country))) && startsWith(s, mask.substring(0, i));
			}
			if (match) {
				ret.add(s);
			}
		}
		return ret;
	}

	private static boolean startsWith(Stop s, String mask)
	{
		final String m = normalize(mask);
		final String n = normalize(s.name);
		boolean match = n.startsWith(m);
		for (String word : n.split(" ")) {
			match |= word.startsWith(m);
		}
		return match;
	}

	/** The stop a place text names: its plain name (before a '|' region part), whole and exact. */
	Stop findByName(String text)
	{
		if (text == null) {
			return null;
		}
		final int sep = text.indexOf('|');
		final String name = normalize(sep >= 0 ? text.substring(0, sep) : text);
		for (Stop s : stops) {
			if (normalize(s.name).equals(name)) {
				return s;
			}
		}
		return null;
	}

	/** The stop nearest to longitude x, latitude y within NEAR_KM, or null when none is that near. */
	Stop nearest(double x, double y)
	{
		Stop best = null;
		double bestDist = NEAR_KM * NEAR_KM;
		for (Stop s : stops) {
			final double dx = (s.x - x) * KM_PER_DEGREE * Math.cos(Math.toRadians(y));
			final double dy = (s.y - y) * KM_PER_DEGREE;
			final double d = dx * dx + dy * dy;
			if (d < bestDist) {
				bestDist = d;
				best = s;
			}
		}
		return best;
	}

	/** Lines serving a stop, as "S1, 310". */
	String linesAt(int stopId)
	{
		final StringBuilder b = new StringBuilder();
		for (Line l : lines) {
			for (int s : l.stops) {
				if (s == stopId) {
					if (b.length() > 0) {
						b.append(", ");
					}
					b.append(l.name);
				}
			}
		}
		return b.toString();
	}
}
