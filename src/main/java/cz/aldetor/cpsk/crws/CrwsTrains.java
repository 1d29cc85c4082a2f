package cz.aldetor.cpsk.crws;

import android.graphics.Color;

import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.location.Coordinates;
import cz.aldetor.cpsk.lib.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trains (trips) of the timetable: the train itself, its route with the times at each stop, its
 * fixed codes, remarks and legends, and the interfaces the trip detail and the maps read them
 * through.
 */
public class CrwsTrains
{
	/**
	 * The parameter of a trip detail request.
	 */
	public interface ICrwsGetTripDetailParam extends CrwsBase.CrwsParamApi, ICrwsGetJourneyForMapParam
	{
		String getCombId();

		boolean getIsArr();

		String getDelayQuery();

		ICrwsGetTripDetailParam cloneWithCoors(boolean withCoors);
	}

	public interface CrwsTrainParam extends ICrwsGetTripDetailParam
	{
		@Override
		CrwsTrainParam cloneWithCoors(boolean withCoors);
	}

	public interface CrwsTrainQuery
	{
		String getCombId();

		boolean getIsArr();

		String getDelayQuery();
	}

	public interface ICrwsGetTripDetailResult extends CrwsBase.CrwsResultApi
	{
		CrwsTrainDataInfo getInfo();

		/** The ridden part of the route: the indexes of its first and last stops. */
		int getFrom();

		int getTo();
	}

	public interface CrwsTrainResult extends ICrwsGetTripDetailResult
	{
		CrwsTrainParam getTrainParam();
	}

	public interface ICrwsGetJourneyForMapParam extends CrwsBase.CrwsParamApi
	{
		String getCombId();
	}

	/**
	 * A result the journey map can draw: its trips and the legends of the first connection.
	 */
	public interface ICrwsGetJourneyForMapResult extends CrwsBase.CrwsResultApi
	{
		ImmutableList<CrwsMapTrip> getTripsForMap();

		ImmutableList<CrwsLegend> getFirstConnLegends();

		boolean canShowOnMap();

		/** The connection the trips belong to; results of a single train have none. */
		default CrwsConnections.CrwsConnectionInfo getConnection()
		{
			return null;
		}
	}

	/**
	 * A train result drawn on the map: the train (getInfo) and the ridden part of its route.
	 */
	public interface CrwsMapRoute extends ICrwsGetJourneyForMapResult
	{
		CrwsTrainDataInfo getInfo();

		int getFrom();

		int getTo();
	}

	public interface CrwsMapTrip extends TripForMap
	{
	}

	/**
	 * Lets a result adjust a route while it is parsed, e.g. to put the right dates on it.
	 */
	public interface CrwsRouteFilter
	{
		ImmutableList<CrwsTrainRouteInfo> processRoute(ImmutableList<CrwsTrainRouteInfo> route);
	}

	private static <T> ImmutableList<T> emptyIfNull(ImmutableList<T> list)
	{
		return list == null ? ImmutableList.<T>of() : list;
	}

	public static ImmutableList<CrwsFixedCodeInfo> parseFixedCodes(JSONObject json) throws JSONException
	{
		final ImmutableList.Builder<CrwsFixedCodeInfo> b = ImmutableList.builder();
		final JSONArray arr = JsonUtils.optJSONArrayNotNull(json, "fixedCodes");
		for (int i = 0; i < arr.length(); i++) {
			b.add(new CrwsFixedCodeInfo(arr.getJSONObject(i)));
		}
		return b.build();
	}

	/**
	 * A fixed code (a pictogram with its meaning) of a train or a stop, or a platform/stand.
	 */
	public static class CrwsFixedCodeInfo extends ApiBase.ApiModel
	{
		public static final ApiBase.ApiCreator<CrwsFixedCodeInfo> CREATOR = new ApiBase.ApiCreator<CrwsFixedCodeInfo>()
		{
			@Override
			public CrwsFixedCodeInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsFixedCodeInfo(reader);
			}

			@Override
			public CrwsFixedCodeInfo[] newArray(int size)
			{
				return new CrwsFixedCodeInfo[size];
			}
		};

		private final String text;
		private final String desc;
		private final String ttText;
		private final boolean isPlatform;
		private final boolean isZone;

		public CrwsFixedCodeInfo(String text, String desc, String ttText, boolean isPlatform, boolean isZone)
		{
			this.text = text;
			this.desc = desc;
			this.ttText = ttText;
			this.isPlatform = isPlatform;
			this.isZone = isZone;
		}

		public CrwsFixedCodeInfo(JSONObject json)
		{
			this(JsonUtils.optStringNotNull(json, "text"), JsonUtils.optStringNotNull(json, "desc"), JsonUtils.optStringNotNull(json, "ttText"),
					json.optBoolean("isPlatform"), json.optBoolean("isZone"));
		}

		public CrwsFixedCodeInfo(ApiDataIO.ApiDataReader reader)
		{
			text = reader.readString();
			desc = reader.readString();
			ttText = reader.readString();
			isPlatform = reader.readBoolean();
			isZone = reader.readBoolean();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(text);
			writer.write(desc);
			writer.write(ttText);
			writer.write(isPlatform);
			writer.write(isZone);
		}

		public String getText()
		{
			return text;
		}

		public String getDesc()
		{
			return desc;
		}

		public String getTtText()
		{
			return ttText;
		}

		public boolean getIsPlatform()
		{
			return isPlatform;
		}

		public boolean getIsZone()
		{
			return isZone;
		}

		/**
		 * A code of the replacement bus service (NAD, "náhradní autobusová doprava"), shown in red.
		 */
		public static boolean isNad(String ttText)
		{
			return ttText != null && ttText.trim().toUpperCase(java.util.Locale.ROOT).startsWith("NAD");
		}
	}

	/**
	 * One line of a legend: a fixed code and what it means. Legends sort by their text.
	 */
	public static class CrwsLegend extends ApiBase.ApiModel implements Comparable<CrwsLegend>
	{
		public static final ApiBase.ApiCreator<CrwsLegend> CREATOR = new ApiBase.ApiCreator<CrwsLegend>()
		{
			@Override
			public CrwsLegend create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsLegend(reader);
			}

			@Override
			public CrwsLegend[] newArray(int size)
			{
				return new CrwsLegend[size];
			}
		};

		private final String text;
		private final String desc;
		/** The code in the timetable font (empty when it has none), and whether it is a platform. */
		private final String ttText;
		private final boolean isPlatform;

		public CrwsLegend(CrwsFixedCodeInfo fc)
		{
			this.text = fc.getText();
			this.desc = fc.getDesc();
			this.ttText = fc.getTtText();
			this.isPlatform = fc.getIsPlatform();
		}

		public CrwsLegend(ApiDataIO.ApiDataReader reader)
		{
			text = reader.readString();
			desc = reader.readString();
			ttText = reader.readString();
			isPlatform = reader.readBoolean();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(text);
			writer.write(desc);
			writer.write(ttText);
			writer.write(isPlatform);
		}

		public String getTtText()
		{
			return ttText;
		}

		public boolean getIsPlatform()
		{
			return isPlatform;
		}

		public static ImmutableList<CrwsLegend> sortAndCreateList(Set<CrwsLegend> legends)
		{
			final ArrayList<CrwsLegend> list = new ArrayList<CrwsLegend>(legends);
			Collections.sort(list);
			return ImmutableList.copyOf(list);
		}

		public String getText()
		{
			return text;
		}

		public String getDesc()
		{
			return desc;
		}

		@Override
		public int compareTo(CrwsLegend o)
		{
			return text.compareTo(o.text);
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof CrwsLegend)) return false;
			final CrwsLegend that = (CrwsLegend) o;
			return text.equals(that.text) && desc.equals(that.desc);
		}

		@Override
		public int hashCode()
		{
			return 31 * text.hashCode() + desc.hashCode();
		}
	}

	/**
	 * A remark on a train (e.g. "runs on workdays"), with its kind.
	 */
	public static class CrwsRemarkInfo extends ApiBase.ApiModel
	{
		public static final ApiBase.ApiCreator<CrwsRemarkInfo> CREATOR = new ApiBase.ApiCreator<CrwsRemarkInfo>()
		{
			@Override
			public CrwsRemarkInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsRemarkInfo(reader);
			}

			@Override
			public CrwsRemarkInfo[] newArray(int size)
			{
				return new CrwsRemarkInfo[size];
			}
		};

		private final int type;
		private final String text;

		public CrwsRemarkInfo(JSONObject json)
		{
			type = json.optInt("type");
			text = JsonUtils.optStringNotNull(json, "text");
		}

		public CrwsRemarkInfo(ApiDataIO.ApiDataReader reader)
		{
			type = reader.readInt();
			text = reader.readString();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(type);
			writer.write(text);
		}

		public int getType()
		{
			return type;
		}

		public String getText()
		{
			return text;
		}
	}

	/**
	 * All remarks of a train, the integrated-transport line it runs as, and the stop events a
	 * beeper (stop alarm) can be set for.
	 */
	public static class CrwsRemarksInfo extends ApiBase.ApiModel
	{
		public static final ApiBase.ApiCreator<CrwsRemarksInfo> CREATOR = new ApiBase.ApiCreator<CrwsRemarksInfo>()
		{
			@Override
			public CrwsRemarksInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsRemarksInfo(reader);
			}

			@Override
			public CrwsRemarksInfo[] newArray(int size)
			{
				return new CrwsRemarksInfo[size];
			}
		};

		private final ImmutableList<CrwsRemarkInfo> remarks;
		private final String idsLine;
		private final ImmutableList<TripDescriptor> beeperEvents;

		public CrwsRemarksInfo(JSONObject json) throws JSONException
		{
			final ImmutableList.Builder<CrwsRemarkInfo> b = ImmutableList.builder();
			final JSONArray arr = JsonUtils.optJSONArrayNotNull(json, "remarks");
			for (int i = 0; i < arr.length(); i++) {
				b.add(new CrwsRemarkInfo(arr.getJSONObject(i)));
			}
			remarks = b.build();
			idsLine = JsonUtils.optStringNotNull(json, "idsLine");
			// Events of the train's run (outages, replacement buses, notices): type, name, code,
			// description and the items they name.
			final ImmutableList.Builder<TripDescriptor> e = ImmutableList.builder();
			final JSONArray ev = JsonUtils.optJSONArrayNotNull(json, "beeperEvents");
			for (int i = 0; i < ev.length(); i++) {
				final JSONObject o = ev.getJSONObject(i);
				// Each item names a stop of the event: its text and its station key (count).
				final ArrayList<TextCount> items = new ArrayList<>();
				final JSONArray it = JsonUtils.optJSONArrayNotNull(o, "items");
				for (int j = 0; j < it.length(); j++) {
					final JSONObject item = it.getJSONObject(j);
					items.add(new TextCount(JsonUtils.optStringNotNull(item, "text"), item.optInt("count")));
				}
				e.add(new TripDescriptor(o.optInt("type"), JsonUtils.optStringNotNull(o, "name"), JsonUtils.optStringNotNull(o, "code"),
						JsonUtils.optStringNotNull(o, "description"), items));
			}
			beeperEvents = e.build();
		}

		public CrwsRemarksInfo(ApiDataIO.ApiDataReader reader)
		{
			remarks = reader.readImmutableList(CrwsRemarkInfo.CREATOR);
			idsLine = reader.readString();
			final ImmutableList.Builder<TripDescriptor> e = ImmutableList.builder();
			for (int i = reader.readInt(); i > 0; i--) {
				final int type = reader.readInt();
				final String name = reader.readString();
				final String code = reader.readString();
				final String description = reader.readString();
				final ArrayList<TextCount> items = new ArrayList<>();
				for (int j = reader.readInt(); j > 0; j--) {
					final String text = reader.readString();
					items.add(new TextCount(text, reader.readInt()));
				}
				e.add(new TripDescriptor(type, name, code, description, items));
			}
			beeperEvents = e.build();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(remarks, flags);
			writer.write(idsLine);
			writer.write(beeperEvents.size());
			for (TripDescriptor event : beeperEvents) {
				writer.write(event.type);
				writer.write(event.name);
				writer.write(event.code);
				writer.write(event.description);
				writer.write(event.items.size());
				for (TextCount item : event.items) {
					writer.write(item.text);
					writer.write(item.count);
				}
			}
		}

		public ImmutableList<CrwsRemarkInfo> getRemarks()
		{
			return remarks;
		}

		public String getIdsLine()
		{
			return idsLine;
		}

		public ImmutableList<TripDescriptor> getBeeperEvents()
		{
			return beeperEvents;
		}

		public JSONObject createJSON() throws JSONException
		{
			final JSONObject json = new JSONObject();
			final JSONArray remarksArr = new JSONArray();
			for (CrwsRemarkInfo remark : remarks) {
				remarksArr.put(new JSONObject().put("type", remark.getType()).put("text", remark.getText()));
			}
			json.put("remarks", remarksArr);
			json.put("idsLine", idsLine);
			final JSONArray eventsArr = new JSONArray();
			for (TripDescriptor event : beeperEvents) {
				final JSONArray itemsArr = new JSONArray();
				for (TextCount item : event.items) {
					itemsArr.put(new JSONObject().put("text", item.text).put("count", item.count));
				}
				eventsArr.put(new JSONObject().put("type", event.type).put("name", event.name).put("code", event.code)
						.put("description", event.description).put("items", itemsArr));
			}
			json.put("beeperEvents", eventsArr);
			return json;
		}
	}

	/**
	 * A stop: its key in the timetable, name, position and fixed codes.
	 */
	public static class CrwsStationInfo extends ApiBase.ApiModel
	{
		public static final ApiBase.ApiCreator<CrwsStationInfo> CREATOR = new ApiBase.ApiCreator<CrwsStationInfo>()
		{
			@Override
			public CrwsStationInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsStationInfo(reader);
			}

			@Override
			public CrwsStationInfo[] newArray(int size)
			{
				return new CrwsStationInfo[size];
			}
		};

		private final int station;
		private final long key;
		private final String name;
		private final Coordinates coor;
		private final ImmutableList<CrwsFixedCodeInfo> fixedCodes;
		private final String state;

		public CrwsStationInfo(JSONObject json) throws JSONException
		{
			station = json.optInt("station");
			key = json.optLong("key");
			name = JsonUtils.optStringNotNull(json, "name");
			coor = new Coordinates(json.optDouble("coorX"), json.optDouble("coorY"));
			fixedCodes = parseFixedCodes(json);
			state = JsonUtils.optStringNotNull(json, "state");
		}

		public CrwsStationInfo(ApiDataIO.ApiDataReader reader)
		{
			station = reader.readInt();
			key = reader.readLong();
			name = reader.readString();
			coor = reader.readObject(Coordinates.CREATOR);
			fixedCodes = reader.readImmutableList(CrwsFixedCodeInfo.CREATOR);
			state = reader.readString();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(station);
			writer.write(key);
			writer.write(name);
			writer.write(coor, flags);
			writer.write(fixedCodes, flags);
			writer.write(state);
		}

		public int getStation()
		{
			return station;
		}

		public long getKey()
		{
			return key;
		}

		public String getName()
		{
			return name;
		}

		public Coordinates getCoor()
		{
			return coor;
		}

		public ImmutableList<CrwsFixedCodeInfo> getFixedCodes()
		{
			return fixedCodes;
		}

		public String getState()
		{
			return state;
		}

		/**
		 * Stops without a state code lie in the home country.
		 */
		public boolean isCzechStation()
		{
			return state.length() == 0 || state.equals("CZ");
		}
	}

	/**
	 * A train: its numbers and name, transport type, colour and fixed codes.
	 */
	public static class CrwsTrainInfo extends ApiBase.ApiModel
	{
		public static final int FLAG_DRT = 1;

		public static final ApiBase.ApiCreator<CrwsTrainInfo> CREATOR = new ApiBase.ApiCreator<CrwsTrainInfo>()
		{
			@Override
			public CrwsTrainInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsTrainInfo(reader);
			}

			@Override
			public CrwsTrainInfo[] newArray(int size)
			{
				return new CrwsTrainInfo[size];
			}
		};

		private final int ttIndex;
		private final int train;
		private final int id;
		private final String num1;
		private final String num2;
		private final String name;
		private final int type;
		private final int color;
		private final int flags;
		private final ImmutableList<CrwsFixedCodeInfo> fixedCodes;

		public CrwsTrainInfo(JSONObject json) throws JSONException
		{
			ttIndex = json.optInt("ttIndex");
			train = json.optInt("train");
			id = json.optInt("id");
			num1 = JsonUtils.optStringNotNull(json, "num1");
			num2 = JsonUtils.optStringNotNull(json, "num2");
			name = JsonUtils.optStringNotNull(json, "name");
			type = json.optInt("type");
			final String colorStr = JsonUtils.optStringNotNull(json, "color");
			color = colorStr.length() == 0 ? Color.GRAY : Color.parseColor(colorStr);
			flags = json.optInt("flags");
			fixedCodes = parseFixedCodes(json);
		}

		public CrwsTrainInfo(ApiDataIO.ApiDataReader reader)
		{
			ttIndex = reader.readInt();
			train = reader.readInt();
			id = reader.readInt();
			num1 = reader.readString();
			num2 = reader.readString();
			name = reader.readString();
			type = reader.readInt();
			color = reader.readInt();
			flags = reader.readInt();
			fixedCodes = reader.readImmutableList(CrwsFixedCodeInfo.CREATOR);
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(ttIndex);
			writer.write(train);
			writer.write(id);
			writer.write(num1);
			writer.write(num2);
			writer.write(name);
			writer.write(type);
			writer.write(color);
			writer.write(this.flags);
			writer.write(fixedCodes, flags);
		}

		/**
		 * Adds a legend for each fixed code that has a meaning.
		 */
		public void addLegends(Set<CrwsLegend> legends)
		{
			for (CrwsFixedCodeInfo fc : fixedCodes) {
				if (fc.getDesc().length() > 0) {
					legends.add(new CrwsLegend(fc));
				}
			}
		}

		public ImmutableList<CrwsLegend> getLegends()
		{
			final java.util.HashSet<CrwsLegend> set = new java.util.HashSet<CrwsLegend>();
			addLegends(set);
			return CrwsLegend.sortAndCreateList(set);
		}

		public int getTtIndex()
		{
			return ttIndex;
		}

		public int getTrain()
		{
			return train;
		}

		public int getId()
		{
			return id;
		}

		public String getNum1()
		{
			return num1;
		}

		public String getNum2()
		{
			return num2;
		}

		public String getName()
		{
			return name;
		}

		public int getType()
		{
			return type;
		}

		/**
		 * The line colour; on the dark (night) theme a colour too dark to read is lightened.
		 */
		public int getColor(boolean isNight)
		{
			if (isNight && Color.red(color) + Color.green(color) + Color.blue(color) < 160) {
				return Color.rgb(Math.min(255, Color.red(color) + 96), Math.min(255, Color.green(color) + 96), Math.min(255, Color.blue(color) + 96));
			}
			return color;
		}

		public int getFlags()
		{
			return flags;
		}

		/**
		 * A lighter shade of a colour (40 % towards white, alpha kept), for the dark theme and for
		 * values that are not exact.
		 */
		public static int getLighterColor(int color)
		{
			return Color.argb(Color.alpha(color), Color.red(color) + (255 - Color.red(color)) * 2 / 5,
					Color.green(color) + (255 - Color.green(color)) * 2 / 5, Color.blue(color) + (255 - Color.blue(color)) * 2 / 5);
		}

		/**
		 * A demand-responsive trip, which runs only when ordered.
		 */
		public boolean isDRT()
		{
			return (flags & FLAG_DRT) != 0;
		}

		/**
		 * Whether a board can be narrowed to this vehicle's line: the vehicle runs on a numbered
		 * line (num1, its line number) and the board is for a known stop.
		 */
		public boolean canFilterDeparturesByLine(CrwsPlaces.CrwsGlobalListItemInfo place)
		{
			return place != null && num1.length() > 0;
		}

		/**
		 * The timetable type of a transport type id (1 train, 2 bus, ... as the timetable symbols
		 * number them); ids outside the known range give 0, no symbol.
		 */
		public static int getTrTypeFromTrTypeId(int trTypeId)
		{
			return trTypeId >= 1 && trTypeId <= 10 ? trTypeId : 0;
		}

		public ImmutableList<CrwsFixedCodeInfo> getFixedCodes()
		{
			return fixedCodes;
		}
	}

	/**
	 * One stop of a train's route. Times are optional (the first stop has no arrival, the last
	 * no departure); the cycles count the days after the train's first day.
	 */
	public static class CrwsTrainRouteInfo extends ApiBase.ApiModel
	{
		public static final ApiBase.ApiCreator<CrwsTrainRouteInfo> CREATOR = new ApiBase.ApiCreator<CrwsTrainRouteInfo>()
		{
			@Override
			public CrwsTrainRouteInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsTrainRouteInfo(reader);
			}

			@Override
			public CrwsTrainRouteInfo[] newArray(int size)
			{
				return new CrwsTrainRouteInfo[size];
			}
		};

		private final CrwsStationInfo station;
		private final DateTime optArrDateTime;
		private final DateTime optDepDateTime;
		private final int arrCycle;
		private final int depCycle;
		private final ImmutableList<CrwsFixedCodeInfo> fixedCodes;
		private final int flags;
		private ImmutableList<Coordinates> coors = ImmutableList.of();

		private CrwsTrainRouteInfo(CrwsStationInfo station, DateTime optArrDateTime, DateTime optDepDateTime, int arrCycle, int depCycle,
				ImmutableList<CrwsFixedCodeInfo> fixedCodes, int flags)
		{
			this.station = station;
			this.optArrDateTime = optArrDateTime;
			this.optDepDateTime = optDepDateTime;
			this.arrCycle = arrCycle;
			this.depCycle = depCycle;
			this.fixedCodes = fixedCodes;
			this.flags = flags;
		}

		public CrwsTrainRouteInfo(JSONObject json) throws JSONException
		{
			station = new CrwsStationInfo(JsonUtils.optJSONObjectNotNull(json, "station"));
			final String arr = JsonUtils.optStringNotNull(json, "arrDateTime");
			final String dep = JsonUtils.optStringNotNull(json, "depDateTime");
			optArrDateTime = arr.length() == 0 ? null : CrwsDateTimes.parseDateTime(arr);
			optDepDateTime = dep.length() == 0 ? null : CrwsDateTimes.parseDateTime(dep);
			arrCycle = json.optInt("arrCycle");
			depCycle = json.optInt("depCycle");
			fixedCodes = parseFixedCodes(json);
			flags = json.optInt("flags");
			// The line's shape from this stop to the next, asked for with the coordinates.
			final JSONArray shape = JsonUtils.optJSONArrayNotNull(json, "coors");
			final ImmutableList.Builder<Coordinates> c = ImmutableList.builder();
			for (int i = 0; i < shape.length(); i++) {
				c.add(new Coordinates(shape.getJSONObject(i).optDouble("coorX"), shape.getJSONObject(i).optDouble("coorY")));
			}
			coors = c.build();
		}

		public CrwsTrainRouteInfo(ApiDataIO.ApiDataReader reader)
		{
			station = reader.readObject(CrwsStationInfo.CREATOR);
			optArrDateTime = reader.readBoolean() ? reader.readDateTime() : null;
			optDepDateTime = reader.readBoolean() ? reader.readDateTime() : null;
			arrCycle = reader.readInt();
			depCycle = reader.readInt();
			fixedCodes = reader.readImmutableList(CrwsFixedCodeInfo.CREATOR);
			flags = reader.readInt();
			coors = reader.readImmutableList(Coordinates.CREATOR);
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(station, flags);
			writer.write(optArrDateTime != null);
			if (optArrDateTime != null) {
				writer.write(optArrDateTime);
			}
			writer.write(optDepDateTime != null);
			if (optDepDateTime != null) {
				writer.write(optDepDateTime);
			}
			writer.write(arrCycle);
			writer.write(depCycle);
			writer.write(fixedCodes, flags);
			writer.write(this.flags);
			writer.write(coors, flags);
		}

		/**
		 * The same stop with its arrival moved to arrDate and its departure to depDate, keeping
		 * the times of day.
		 */
		public CrwsTrainRouteInfo cloneWithDates(LocalDate arrDate, LocalDate depDate)
		{
			final CrwsTrainRouteInfo ret = new CrwsTrainRouteInfo(station, moveToDate(optArrDateTime, arrDate), moveToDate(optDepDateTime, depDate), arrCycle, depCycle, fixedCodes, flags);
			ret.coors = coors;
			return ret;
		}

		private static DateTime moveToDate(DateTime dateTime, LocalDate date)
		{
			return dateTime == null ? null : dateTime.withDate(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());
		}

		/** Points of the line's shape from this stop towards the next one. */
		public ImmutableList<Coordinates> getCoors()
		{
			return coors;
		}

		public CrwsStationInfo getStation()
		{
			return station;
		}

		public DateTime getOptArrDateTime()
		{
			return optArrDateTime;
		}

		public DateTime getOptDepDateTime()
		{
			return optDepDateTime;
		}

		/**
		 * The arrival, or the departure at a stop the train does not arrive at.
		 */
		public DateTime getArrDateTimeValid()
		{
			return optArrDateTime != null ? optArrDateTime : optDepDateTime;
		}

		/**
		 * The departure, or the arrival at a stop the train does not leave.
		 */
		public DateTime getDepDateTimeValid()
		{
			return optDepDateTime != null ? optDepDateTime : optArrDateTime;
		}

		public int getArrCycle()
		{
			return arrCycle;
		}

		public int getDepCycle()
		{
			return depCycle;
		}

		public ImmutableList<CrwsFixedCodeInfo> getFixedCodes()
		{
			return fixedCodes;
		}

		public int getFlags()
		{
			return flags;
		}
	}

	/**
	 * A train with its route, remarks and traffic restrictions.
	 */
	public static class CrwsTrainDataInfo extends ApiBase.ApiModel
	{
		public static final int FLAG_INTERNAL_SALE = 1;

		public static final ApiBase.ApiCreator<CrwsTrainDataInfo> CREATOR = new ApiBase.ApiCreator<CrwsTrainDataInfo>()
		{
			@Override
			public CrwsTrainDataInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsTrainDataInfo(reader);
			}

			@Override
			public CrwsTrainDataInfo[] newArray(int size)
			{
				return new CrwsTrainDataInfo[size];
			}
		};

		private final CrwsTrainInfo info;
		private final ImmutableList<CrwsTrainRouteInfo> route;
		private final CrwsRemarksInfo remarks;
		private final ImmutableList<CrwsRestrictions.CrwsRestriction> restrictions;
		private final String auxDesc;
		private final int flags;
		private final ImmutableList<CrwsLegend> legends;
		/** When the data was received (the age of the delays it shows). */
		private final long timestamp;

		public CrwsTrainDataInfo(JSONObject json) throws JSONException
		{
			this(json, null, false, -1, -1);
		}

		/**
		 * Parses a train. The filter may adjust the route; with withLegends the legends of the
		 * train and of the stops from..to (all stops when -1) are gathered.
		 */
		public CrwsTrainDataInfo(JSONObject json, CrwsRouteFilter filter, boolean withLegends, int from, int to) throws JSONException
		{
			info = new CrwsTrainInfo(JsonUtils.optJSONObjectNotNull(json, "info"));
			timestamp = System.currentTimeMillis();
			final ImmutableList.Builder<CrwsTrainRouteInfo> b = ImmutableList.builder();
			final JSONArray arr = JsonUtils.optJSONArrayNotNull(json, "route");
			for (int i = 0; i < arr.length(); i++) {
				b.add(new CrwsTrainRouteInfo(arr.getJSONObject(i)));
			}
			route = filter != null ? filter.processRoute(b.build()) : b.build();
			final JSONObject remarksJson = json.optJSONObject("remarks");
			remarks = new CrwsRemarksInfo(remarksJson != null ? remarksJson : new JSONObject());
			restrictions = CrwsRestrictions.parseRestrictions(json);
			auxDesc = JsonUtils.optStringNotNull(json, "auxDesc");
			flags = json.optInt("flags");
			if (withLegends) {
				final java.util.HashSet<CrwsLegend> set = new java.util.HashSet<CrwsLegend>();
				info.addLegends(set);
				final int last = to < 0 ? route.size() - 1 : Math.min(to, route.size() - 1);
				for (int i = Math.max(0, from); i <= last; i++) {
					for (CrwsFixedCodeInfo fc : route.get(i).getFixedCodes()) {
						if (fc.getDesc().length() > 0) {
							set.add(new CrwsLegend(fc));
						}
					}
				}
				legends = CrwsLegend.sortAndCreateList(set);
			} else {
				legends = ImmutableList.of();
			}
		}

		public CrwsTrainDataInfo(ApiDataIO.ApiDataReader reader)
		{
			info = reader.readObject(CrwsTrainInfo.CREATOR);
			route = reader.readImmutableList(CrwsTrainRouteInfo.CREATOR);
			remarks = reader.readObject(CrwsRemarksInfo.CREATOR);
			restrictions = reader.readImmutableList(CrwsRestrictions.CrwsRestriction.CREATOR);
			auxDesc = reader.readString();
			flags = reader.readInt();
			legends = reader.readImmutableList(CrwsLegend.CREATOR);
			timestamp = reader.readLong();
		}

		public long getTimestamp()
		{
			return timestamp;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(info, flags);
			writer.write(route, flags);
			writer.write(remarks, flags);
			writer.write(restrictions, flags);
			writer.write(auxDesc);
			writer.write(this.flags);
			writer.write(legends, flags);
			writer.write(timestamp);
		}

		public CrwsTrainInfo getInfo()
		{
			return info;
		}

		public ImmutableList<CrwsTrainRouteInfo> getRoute()
		{
			return route;
		}

		public CrwsRemarksInfo getRemarks()
		{
			return remarks;
		}

		public ImmutableList<CrwsRestrictions.CrwsRestriction> getRestrictions()
		{
			return emptyIfNull(restrictions);
		}

		public String getAuxDesc()
		{
			return auxDesc;
		}

		public ImmutableList<CrwsLegend> getLegends()
		{
			return legends;
		}

		public String getName()
		{
			return info.getName();
		}

		/**
		 * The name with the train number, e.g. "Os 2512 Lipa".
		 */
		public String getLongName()
		{
			final String name = info.getName();
			final String num = info.getNum1();
			if (num.length() == 0 || name.contains(num)) {
				return name;
			}
			return name + " " + num;
		}

		public String getShortName()
		{
			return info.getName();
		}

		public String getNameForMap()
		{
			return getShortName();
		}

		/** The name on the vehicle's map marker; the combination does not change it here. */
		public String getNameForMap(String combId)
		{
			return getNameForMap();
		}

		public boolean isForInternalSale()
		{
			return (flags & FLAG_INTERNAL_SALE) != 0;
		}
	}
}
