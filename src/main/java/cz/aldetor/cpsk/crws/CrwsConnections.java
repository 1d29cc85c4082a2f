/*
 * Models the timetable service's connection data and the requests that fetch it. Each request
 * class contributes path segments and query parameters, createResult receives the answer JSON, and
 * each result parses its info object only when isValidResult holds, leaving it null otherwise.
 * Info classes read JSON through parseList and optObjectOrEmpty, so nested constructors get an
 * object even when a key is missing. Every type also saves and reads itself through ApiDataIO,
 * where the reader constructor must consume fields in exactly the order save writes them. Stored
 * journeys go back to JSON through createJSON, which writes the keys the JSON constructors read.
 */
package cz.aldetor.cpsk.crws;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import cz.aldetor.cpsk.lib.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connections (journeys) of the timetable service: the search and its pages, one connection,
 * its trains and their alternatives, the price offer for a connection and the lookups by a
 * stored connection description (auxDesc). Each request builds its path and query, each result
 * parses the JSON the service answers, and every type can be stored through ApiDataIO.
 */
public class CrwsConnections
{
	/**
	 * The remark mask that makes the service name the integrated-transport line of each train.
	 */
	public static final int REM_MASK_IDS_LINE = 586239;

	/**
	 * Parses one JSON object of an array into T. The model constructors that take a JSONObject fit
	 * it as method references, and their JSONException passes straight out of parseList.
	 */
	interface JsonParser<T>
	{
		T parse(JSONObject json) throws JSONException;
	}

	/**
	 * Builds an immutable list in array order by calling parser on each element. The loop reads
	 * the array's length without a null check, so it relies on optJSONArrayNotNull returning an
	 * array for a missing key. An element that is not a JSON object makes getJSONObject throw, and
	 * one failing element aborts the whole list.
	 */
	static <T> ImmutableList<T> parseList(JSONObject json, String key, JsonParser<T> parser) throws JSONException
	{
		final ImmutableList.Builder<T> b = ImmutableList.builder();
		final JSONArray arr = JsonUtils.optJSONArrayNotNull(json, key);
		for (int i = 0; i < arr.length(); i++) {
			b.add(parser.parse(arr.getJSONObject(i)));
		}
		return b.build();
	}

	/**
	 * org.json's optJSONObject gives null when the key is missing or holds a non-object, and this
	 * swaps that null for a new empty object. Nested constructors then run on {} and fall back to
	 * their opt defaults; CrwsDelayHistoryInfo built from {} has delay and predictionDelay of -1.
	 * Constructors that use getString, such as the train's, still throw on {}.
	 */
	static JSONObject optObjectOrEmpty(JSONObject json, String key)
	{
		final JSONObject ret = json.optJSONObject(key);
		return ret != null ? ret : new JSONObject();
	}

	/**
	 * The delay a train had at a stop on one past day.
	 */
	public static class CrwsDayDelayHistoryInfo extends ApiBase.ApiModel
	{
		/**
		 * Rebuilds an instance from stored data through the reader constructor. Every model and
		 * request here has such a creator, and readObject and readImmutableList are handed it so
		 * they know what to build.
		 */
		public static final ApiBase.ApiCreator<CrwsDayDelayHistoryInfo> CREATOR = new ApiBase.ApiCreator<CrwsDayDelayHistoryInfo>()
		{
			@Override
			public CrwsDayDelayHistoryInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsDayDelayHistoryInfo(reader);
			}

			@Override
			public CrwsDayDelayHistoryInfo[] newArray(int size)
			{
				return new CrwsDayDelayHistoryInfo[size];
			}
		};

		private final DateTime date;
		private final int delay;

		public CrwsDayDelayHistoryInfo(JSONObject json) throws JSONException
		{
			// The date is required: getString throws JSONException when the key is missing, which
			// fails the enclosing delay history and the train that holds it. A missing delay reads
			// as 0.
			date = CrwsDateTimes.parseRefDateTime(json.getString("date"));
			delay = json.optInt("delay");
		}

		public CrwsDayDelayHistoryInfo(ApiDataIO.ApiDataReader reader)
		{
			// The fields are read in the order save writes them, date then delay; changing one
			// side without the other misreads every later field of the stream.
			date = reader.readDateTime();
			delay = reader.readInt();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(date);
			writer.write(delay);
		}

		public DateTime getDate()
		{
			return date;
		}

		public int getDelay()
		{
			return delay;
		}
	}

	/**
	 * The delays a train had at a stop on the past days.
	 */
	public static class CrwsDelayHistoryInfo extends ApiBase.ApiModel
	{
		public static final ApiBase.ApiCreator<CrwsDelayHistoryInfo> CREATOR = new ApiBase.ApiCreator<CrwsDelayHistoryInfo>()
		{
			@Override
			public CrwsDelayHistoryInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsDelayHistoryInfo(reader);
			}

			@Override
			public CrwsDelayHistoryInfo[] newArray(int size)
			{
				return new CrwsDelayHistoryInfo[size];
			}
		};

		private final ImmutableList<CrwsDayDelayHistoryInfo> days;
		/** The delay at the stop today (minutes, -1 unknown) and the delay the history predicts. */
		private final int delay;
		private final int predictionDelay;
		/** The days are averages over a longer period, not single runs. */
		private final boolean aggregated;

		public CrwsDelayHistoryInfo(JSONObject json) throws JSONException
		{
			// Day entries keep the service's order, and isEmpty looks only at this list.
			days = parseList(json, "days", CrwsDayDelayHistoryInfo::new);
			// Both delays fall back to -1 when absent, while a day's delay falls back to 0, so
			// here -1 can tell an unknown delay from a zero one.
			delay = json.optInt("delay", -1);
			predictionDelay = json.optInt("predictionDelay", -1);
			aggregated = json.optBoolean("aggregated");
		}

		public CrwsDelayHistoryInfo(ApiDataIO.ApiDataReader reader)
		{
			days = reader.readImmutableList(CrwsDayDelayHistoryInfo.CREATOR);
			delay = reader.readInt();
			predictionDelay = reader.readInt();
			aggregated = reader.readBoolean();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			// The list is written first and read first; the reader constructor mirrors this order
			// field by field.
			writer.write(days, flags);
			writer.write(delay);
			writer.write(predictionDelay);
			writer.write(aggregated);
		}

		public ImmutableList<CrwsDayDelayHistoryInfo> getDayDelaysHistory()
		{
			return days;
		}

		public int getDelay()
		{
			return delay;
		}

		public int getPredictionDelay()
		{
			return predictionDelay;
		}

		public boolean isAggregated()
		{
			return aggregated;
		}

		public boolean isEmpty()
		{
			// Only the day list counts: a history with a known delay or prediction but no days is
			// still empty, and the train's hasSomethingInDelayHistory then ignores it.
			return days.isEmpty();
		}
	}

	/**
	 * The coaches recommended for boarding, as a comma list of 1-based coach numbers.
	 */
	public static class CrwsRecommendedCoachInfo extends ApiBase.ApiModel
	{
		public static final ApiBase.ApiCreator<CrwsRecommendedCoachInfo> CREATOR = new ApiBase.ApiCreator<CrwsRecommendedCoachInfo>()
		{
			@Override
			public CrwsRecommendedCoachInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsRecommendedCoachInfo(reader);
			}

			@Override
			public CrwsRecommendedCoachInfo[] newArray(int size)
			{
				return new CrwsRecommendedCoachInfo[size];
			}
		};

		private final int count;
		private final String coaches;
		/** The coaches are numbered from the other end of the train. */
		private final boolean rev;

		public CrwsRecommendedCoachInfo(JSONObject json) throws JSONException
		{
			// count falls back to 0 and rev to false when absent. coaches holds the numbers as
			// text the way the service wrote them and is not parsed into integers here.
			count = json.optInt("count");
			coaches = JsonUtils.optStringNotNull(json, "coaches");
			rev = json.optBoolean("rev");
		}

		public CrwsRecommendedCoachInfo(ApiDataIO.ApiDataReader reader)
		{
			count = reader.readInt();
			coaches = reader.readString();
			rev = reader.readBoolean();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(count);
			writer.write(coaches);
			writer.write(rev);
		}

		public boolean isRev()
		{
			return rev;
		}

		public int getCount()
		{
			return count;
		}

		public String getCoaches()
		{
			return coaches;
		}
	}

	/**
	 * A hint on a transfer (walk) between two trains: a short and a full description.
	 */
	public static class CrwsLinkHintInfo extends ApiBase.ApiModel
	{
		public static final ApiBase.ApiCreator<CrwsLinkHintInfo> CREATOR = new ApiBase.ApiCreator<CrwsLinkHintInfo>()
		{
			@Override
			public CrwsLinkHintInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsLinkHintInfo(reader);
			}

			@Override
			public CrwsLinkHintInfo[] newArray(int size)
			{
				return new CrwsLinkHintInfo[size];
			}
		};

		/** The short description of the walk and the full one (the path, stairs, lifts). */
		private final String desc;
		private final String fullDesc;

		public CrwsLinkHintInfo(JSONObject json) throws JSONException
		{
			// Both texts go through optStringNotNull, so a hint without a full description still
			// builds.
			desc = JsonUtils.optStringNotNull(json, "desc");
			fullDesc = JsonUtils.optStringNotNull(json, "fullDesc");
		}

		public CrwsLinkHintInfo(ApiDataIO.ApiDataReader reader)
		{
			desc = reader.readString();
			fullDesc = reader.readString();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(desc);
			writer.write(fullDesc);
		}

		public String getDesc()
		{
			return desc;
		}

		public String getFullDesc()
		{
			return fullDesc;
		}
	}

	/**
	 * The price of a part of a priced section, between train indexes from and to.
	 */
	public static class CrwsSubsectionPriceInfo extends ApiBase.ApiModel
	{
		public static final ApiBase.ApiCreator<CrwsSubsectionPriceInfo> CREATOR = new ApiBase.ApiCreator<CrwsSubsectionPriceInfo>()
		{
			@Override
			public CrwsSubsectionPriceInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsSubsectionPriceInfo(reader);
			}

			@Override
			public CrwsSubsectionPriceInfo[] newArray(int size)
			{
				return new CrwsSubsectionPriceInfo[size];
			}
		};

		private final int from;
		private final int to;
		private final int price;
		private final String text;

		public CrwsSubsectionPriceInfo(JSONObject json) throws JSONException
		{
			// from and to fall back to 0 when absent, so a missing bound reads as train index 0.
			from = json.optInt("from");
			to = json.optInt("to");
			price = json.optInt("price");
			text = JsonUtils.optStringNotNull(json, "text");
		}

		public CrwsSubsectionPriceInfo(ApiDataIO.ApiDataReader reader)
		{
			from = reader.readInt();
			to = reader.readInt();
			price = reader.readInt();
			text = reader.readString();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(from);
			writer.write(to);
			writer.write(price);
			writer.write(text);
		}

		public int getFrom()
		{
			return from;
		}

		public int getTo()
		{
			return to;
		}

		public int getPrice()
		{
			return price;
		}

		public String getText()
		{
			return text;
		}

		/**
		 * Writes exactly the keys the JSON constructor reads, so createJSON followed by the JSON
		 * constructor gives back the same four values; the section's createJSON nests these
		 * objects.
		 */
		public JSONObject createJSON() throws JSONException
		{
			final JSONObject json = new JSONObject();
			json.put("from", from);
			json.put("to", to);
			json.put("price", price);
			json.put("text", text);
			return json;
		}
	}

	/**
	 * The price of a section of a journey (the trains from..to of one carrier).
	 */
	public static class CrwsSectionPriceInfo extends ApiBase.ApiModel
	{
		public static final ApiBase.ApiCreator<CrwsSectionPriceInfo> CREATOR = new ApiBase.ApiCreator<CrwsSectionPriceInfo>()
		{
			@Override
			public CrwsSectionPriceInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsSectionPriceInfo(reader);
			}

			@Override
			public CrwsSectionPriceInfo[] newArray(int size)
			{
				return new CrwsSectionPriceInfo[size];
			}
		};

		private final int from;
		private final int to;
		private final int price;
		private final String text;
		private final ImmutableList<CrwsSubsectionPriceInfo> subsections;

		public CrwsSectionPriceInfo(JSONObject json) throws JSONException
		{
			from = json.optInt("from");
			to = json.optInt("to");
			price = json.optInt("price");
			text = JsonUtils.optStringNotNull(json, "text");
			// Sub-sections keep the service's order and are written back in that order by
			// createJSON.
			subsections = parseList(json, "subsections", CrwsSubsectionPriceInfo::new);
		}

		public CrwsSectionPriceInfo(ApiDataIO.ApiDataReader reader)
		{
			from = reader.readInt();
			to = reader.readInt();
			price = reader.readInt();
			text = reader.readString();
			subsections = reader.readImmutableList(CrwsSubsectionPriceInfo.CREATOR);
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(from);
			writer.write(to);
			writer.write(price);
			writer.write(text);
			writer.write(subsections, flags);
		}

		public int getFrom()
		{
			return from;
		}

		public int getTo()
		{
			return to;
		}

		public int getPrice()
		{
			return price;
		}

		public String getText()
		{
			return text;
		}

		public ImmutableList<CrwsSubsectionPriceInfo> getSubsections()
		{
			return subsections;
		}

		public JSONObject createJSON() throws JSONException
		{
			// Rebuilds the JSON with the keys the constructor reads, with subsections as an array
			// of their own createJSON objects, so a stored section parses back the same.
			final JSONObject json = new JSONObject();
			json.put("from", from);
			json.put("to", to);
			json.put("price", price);
			json.put("text", text);
			final JSONArray subsectionsArr = new JSONArray();
			for (CrwsSubsectionPriceInfo subsection : subsections) {
				subsectionsArr.put(subsection.createJSON());
			}
			json.put("subsections", subsectionsArr);
			return json;
		}
	}

	/**
	 * A price of the journey for one passenger kind, split into sections.
	 */
	public static class CrwsPriceInfo extends ApiBase.ApiModel
	{
		public static final ApiBase.ApiCreator<CrwsPriceInfo> CREATOR = new ApiBase.ApiCreator<CrwsPriceInfo>()
		{
			@Override
			public CrwsPriceInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsPriceInfo(reader);
			}

			@Override
			public CrwsPriceInfo[] newArray(int size)
			{
				return new CrwsPriceInfo[size];
			}
		};

		private final int price;
		private final int currency;
		private final String text;
		private final ImmutableList<CrwsSectionPriceInfo> sections;

		public CrwsPriceInfo(JSONObject json) throws JSONException
		{
			// price and currency fall back to 0 when missing; currency stays the service's numeric
			// code and is not interpreted here.
			price = json.optInt("price");
			currency = json.optInt("currency");
			text = JsonUtils.optStringNotNull(json, "text");
			sections = parseList(json, "sections", CrwsSectionPriceInfo::new);
		}

		public CrwsPriceInfo(ApiDataIO.ApiDataReader reader)
		{
			price = reader.readInt();
			currency = reader.readInt();
			text = reader.readString();
			sections = reader.readImmutableList(CrwsSectionPriceInfo.CREATOR);
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(price);
			writer.write(currency);
			writer.write(text);
			writer.write(sections, flags);
		}

		public int getPrice()
		{
			return price;
		}

		public int getCurrency()
		{
			return currency;
		}

		public String getText()
		{
			return text;
		}

		public ImmutableList<CrwsSectionPriceInfo> getSections()
		{
			return sections;
		}

		public JSONObject createJSON() throws JSONException
		{
			// Used by CrwsConnectionInfo.createJSON: a stored price keeps each section with its
			// sub-sections nested, in list order.
			final JSONObject json = new JSONObject();
			json.put("price", price);
			json.put("currency", currency);
			json.put("text", text);
			final JSONArray sectionsArr = new JSONArray();
			for (CrwsSectionPriceInfo section : sections) {
				sectionsArr.put(section.createJSON());
			}
			json.put("sections", sectionsArr);
			return json;
		}
	}

	/**
	 * The parameters a list of connections was searched with, as the service echoes them.
	 */
	public static class ConnectionParmsInfo extends ApiBase.ApiModel
	{
		public static final ApiBase.ApiCreator<ConnectionParmsInfo> CREATOR = new ApiBase.ApiCreator<ConnectionParmsInfo>()
		{
			@Override
			public ConnectionParmsInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new ConnectionParmsInfo(reader);
			}

			@Override
			public ConnectionParmsInfo[] newArray(int size)
			{
				return new ConnectionParmsInfo[size];
			}
		};

		private final String from;
		private final String to;
		private final String via;
		private final DateTime dateTime;
		private final boolean isArr;

		public ConnectionParmsInfo(JSONObject json) throws JSONException
		{
			// Only dateTime is required. The names go through optStringNotNull and isArr falls
			// back to false. Unlike the delay history dates, this uses parseDateTime rather than
			// parseRefDateTime.
			from = JsonUtils.optStringNotNull(json, "from");
			to = JsonUtils.optStringNotNull(json, "to");
			via = JsonUtils.optStringNotNull(json, "via");
			dateTime = CrwsDateTimes.parseDateTime(json.getString("dateTime"));
			isArr = json.optBoolean("isArr");
		}

		public ConnectionParmsInfo(ApiDataIO.ApiDataReader reader)
		{
			from = reader.readString();
			to = reader.readString();
			via = reader.readString();
			dateTime = reader.readDateTime();
			isArr = reader.readBoolean();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(from);
			writer.write(to);
			writer.write(via);
			writer.write(dateTime);
			writer.write(isArr);
		}

		public String getFrom()
		{
			return from;
		}

		public String getTo()
		{
			return to;
		}

		public String getVia()
		{
			return via;
		}

		public DateTime getDateTime()
		{
			return dateTime;
		}

		public boolean getIsArr()
		{
			return isArr;
		}
	}

	/**
	 * Who asks for a price offer, as the price request sends it.
	 */
	public static class CrwsClientInfo extends ApiBase.ApiModel
	{
		public static final ApiBase.ApiCreator<CrwsClientInfo> CREATOR = new ApiBase.ApiCreator<CrwsClientInfo>()
		{
			@Override
			public CrwsClientInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsClientInfo(reader);
			}

			@Override
			public CrwsClientInfo[] newArray(int size)
			{
				return new CrwsClientInfo[size];
			}
		};

		private final String userId;

		public CrwsClientInfo(String userId)
		{
			this.userId = userId;
		}

		public CrwsClientInfo(ApiDataIO.ApiDataReader reader)
		{
			userId = reader.readString();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(userId);
		}

		public String getUserId()
		{
			return userId;
		}

		public JSONObject createJSON() throws JSONException
		{
			// org.json's put with a null value removes the key, so a null userId yields an empty
			// object rather than a null entry.
			final JSONObject json = new JSONObject();
			json.put("userId", userId);
			return json;
		}
	}

	/**
	 * One train of a connection: the train with its route, the ridden stretch (route indexes
	 * from..to, departing at dateTime1 and arriving at dateTime2), its delay, the walk to the
	 * next train, the delay records of both ends and the earlier and later trains that could
	 * take its place. The JSON it was read from is kept, so that a stored journey can be written
	 * back as the service sent it.
	 */
	public static class CrwsConnectionTrainInfo extends ApiBase.ApiModel implements CrwsTrains.CrwsMapTrip, CrwsTransferLink
	{
		/**
		 * Marks an unknown delay. getDelay returns it as is, hasDelay compares with it, and
		 * allTrainsCanFollow turns it into 0 with Math.max.
		 */
		public static final int NO_DELAY = -1;

		public static final ApiBase.ApiCreator<CrwsConnectionTrainInfo> CREATOR = new ApiBase.ApiCreator<CrwsConnectionTrainInfo>()
		{
			@Override
			public CrwsConnectionTrainInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsConnectionTrainInfo(reader);
			}

			@Override
			public CrwsConnectionTrainInfo[] newArray(int size)
			{
				return new CrwsConnectionTrainInfo[size];
			}
		};

		/**
		 * The raw JSON text of the train as received. createJSON parses it again, so setDelay and
		 * the other setters change only the fields, never what createJSON returns.
		 */
		private final String source;
		private final CrwsTrains.CrwsTrainDataInfo trainData;
		/**
		 * Route indexes of the boarding and leaving stops within trainData's route; getDepStop and
		 * getArrStop index the route with them.
		 */
		private final int from;
		private final int to;
		private final DateTime dateTime1;
		private final DateTime dateTime2;
		/**
		 * Not final, like delayText, delayQuery and timestamp, because the setters below refresh a
		 * stored copy.
		 */
		private int delay;
		private String delayText;
		private String delayQuery;
		private final boolean fromTable;
		/**
		 * canFollow compares this value against the gap between trains counted in whole minutes.
		 */
		private final int linkDist;
		private final String linkDesc;
		/**
		 * Never null after JSON parsing, since an absent history is built from an empty object.
		 */
		private final CrwsDelayHistoryInfo fromDelayHistory;
		private final CrwsDelayHistoryInfo toDelayHistory;
		private final ImmutableList<CrwsConnectionTrainInfo> prevTrains;
		private final ImmutableList<CrwsConnectionTrainInfo> nextTrains;
		/**
		 * Mutable so the train pager can record its choice; getCurrentTrain() turns it into a
		 * train.
		 */
		private int selectedTrainIndex;
		private final CrwsRecommendedCoachInfo recommendedCoaches;
		private final boolean ticketSchemaEnabled;
		private final boolean someTrainsCutInBackConnection;
		private long timestamp;

		public CrwsConnectionTrainInfo(JSONObject json) throws JSONException
		{
			// Captured before anything else is read, from the complete object including the nested
			// alternatives, so the stored copy writes back every key the service sent.
			source = json.toString();
			// The route is parsed with the ridden bounds from and to, which are read again for the
			// fields below; missing bounds read as 0 in both places.
			trainData = new CrwsTrains.CrwsTrainDataInfo(optObjectOrEmpty(json, "trainData"), null, true, json.optInt("from"), json.optInt("to"));
			from = json.optInt("from");
			to = json.optInt("to");
			// Both times are required: a missing dateTime1 or dateTime2 throws JSONException and
			// fails the whole connection being parsed.
			dateTime1 = CrwsDateTimes.parseDateTime(json.getString("dateTime1"));
			dateTime2 = CrwsDateTimes.parseDateTime(json.getString("dateTime2"));
			// An absent delay becomes NO_DELAY, so a delay of 0 from the service stays a known,
			// on-time value.
			delay = json.optInt("delay", NO_DELAY);
			delayText = JsonUtils.optStringNotNull(json, "delayText");
			delayQuery = JsonUtils.optStringNotNull(json, "delayQuery");
			fromTable = json.optBoolean("fromTable");
			linkDist = json.optInt("linkDist");
			linkDesc = JsonUtils.optStringNotNull(json, "linkDesc");
			fromDelayHistory = new CrwsDelayHistoryInfo(optObjectOrEmpty(json, "fromDelayHistory"));
			toDelayHistory = new CrwsDelayHistoryInfo(optObjectOrEmpty(json, "toDelayHistory"));
			// Alternatives are parsed by this same constructor, so each one keeps its own source
			// and timestamp and, if the service nests them, alternatives of its own.
			prevTrains = parseList(json, "prevTrains", CrwsConnectionTrainInfo::new);
			nextTrains = parseList(json, "nextTrains", CrwsConnectionTrainInfo::new);
			// Defaults to 0, which makes getCurrentTrain() return this train.
			selectedTrainIndex = json.optInt("selectedTrainIndex");
			final JSONObject coaches = json.optJSONObject("recommendedCoaches");
			// Stays null when the service sends no coach recommendation; save and the reader use
			// writeOpt and readOptObject so the null survives storage.
			recommendedCoaches = coaches == null ? null : new CrwsRecommendedCoachInfo(coaches);
			ticketSchemaEnabled = json.optBoolean("ticketSchemaEnabled");
			someTrainsCutInBackConnection = json.optBoolean("someTrainsCutInBackConnection");
			// The time of parsing, not a value from the JSON; stored copies keep it until
			// setTimestamp replaces it.
			timestamp = System.currentTimeMillis();
		}

		public CrwsConnectionTrainInfo(ApiDataIO.ApiDataReader reader)
		{
			// Reads fields in the order save writes them. prevTrains and nextTrains use this
			// class's CREATOR, so alternatives are rebuilt recursively.
			source = reader.readString();
			trainData = reader.readObject(CrwsTrains.CrwsTrainDataInfo.CREATOR);
			from = reader.readInt();
			to = reader.readInt();
			dateTime1 = reader.readDateTime();
			dateTime2 = reader.readDateTime();
			delay = reader.readInt();
			delayText = reader.readString();
			delayQuery = reader.readString();
			fromTable = reader.readBoolean();
			linkDist = reader.readInt();
			linkDesc = reader.readString();
			fromDelayHistory = reader.readObject(CrwsDelayHistoryInfo.CREATOR);
			toDelayHistory = reader.readObject(CrwsDelayHistoryInfo.CREATOR);
			prevTrains = reader.readImmutableList(CREATOR);
			nextTrains = reader.readImmutableList(CREATOR);
			selectedTrainIndex = reader.readInt();
			recommendedCoaches = reader.readOptObject(CrwsRecommendedCoachInfo.CREATOR);
			ticketSchemaEnabled = reader.readBoolean();
			someTrainsCutInBackConnection = reader.readBoolean();
			timestamp = reader.readLong();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(source);
			writer.write(trainData, flags);
			writer.write(from);
			writer.write(to);
			writer.write(dateTime1);
			writer.write(dateTime2);
			writer.write(delay);
			writer.write(delayText);
			writer.write(delayQuery);
			writer.write(fromTable);
			writer.write(linkDist);
			writer.write(linkDesc);
			writer.write(fromDelayHistory, flags);
			writer.write(toDelayHistory, flags);
			writer.write(prevTrains, flags);
			writer.write(nextTrains, flags);
			writer.write(selectedTrainIndex);
			writer.writeOpt(recommendedCoaches, flags);
			writer.write(ticketSchemaEnabled);
			writer.write(someTrainsCutInBackConnection);
			writer.write(timestamp);
		}

		public JSONObject createJSON() throws JSONException
		{
			// Each call returns a new object parsed from source, so callers may change it without
			// touching this train. The JSON shows the train as received, not as later setter calls
			// left it.
			return new JSONObject(source);
		}

		public CrwsTrains.CrwsTrainDataInfo getTrainData()
		{
			return trainData;
		}

		@Override
		public CrwsTrains.CrwsTrainDataInfo getTrip()
		{
			return trainData;
		}

		public CrwsTrains.CrwsTrainInfo getInfo()
		{
			return trainData.getInfo();
		}

		public int getId()
		{
			return trainData.getInfo().getId();
		}

		public String getLongName()
		{
			return trainData.getLongName();
		}

		public String getNum1()
		{
			return trainData.getInfo().getNum1();
		}

		@Override
		public int getFrom()
		{
			return from;
		}

		@Override
		public int getTo()
		{
			return to;
		}

		public CrwsTrains.CrwsTrainRouteInfo getDepStop()
		{
			// Indexes the route with from; ImmutableList.get throws IndexOutOfBoundsException when
			// the route is shorter than that.
			return trainData.getRoute().get(from);
		}

		public CrwsTrains.CrwsTrainRouteInfo getArrStop()
		{
			return trainData.getRoute().get(to);
		}

		public DateTime getDateTime1()
		{
			return dateTime1;
		}

		public DateTime getDateTime2()
		{
			return dateTime2;
		}

		public int getDelay()
		{
			return delay;
		}

		public boolean hasDelay()
		{
			// A delay of 0 counts as known; only NO_DELAY means none.
			return delay != NO_DELAY;
		}

		public String getDelayText()
		{
			return delayText;
		}

		@Override
		public String getDelayQuery()
		{
			return delayQuery;
		}

		public boolean getFromTable()
		{
			return fromTable;
		}

		@Override
		public int getLinkDist()
		{
			return linkDist;
		}

		@Override
		public String getFormattedLinkDesc()
		{
			return linkDesc;
		}

		@Override
		public ImmutableList<?> getTransferCoors()
		{
			// Always empty: a connection train carries no transfer coordinates here.
			return ImmutableList.of();
		}

		public CrwsDelayHistoryInfo getFromDelayHistory()
		{
			return fromDelayHistory;
		}

		public CrwsDelayHistoryInfo getToDelayHistory()
		{
			return toDelayHistory;
		}

		public boolean hasSomethingInDelayHistory()
		{
			// True when either end has any day entries; a delay or prediction without days does
			// not count.
			return !fromDelayHistory.isEmpty() || !toDelayHistory.isEmpty();
		}

		public ImmutableList<CrwsConnectionTrainInfo> getPrevTrains()
		{
			return prevTrains;
		}

		public ImmutableList<CrwsConnectionTrainInfo> getNextTrains()
		{
			return nextTrains;
		}

		/**
		 * The train shown on a page of the detail's train pager: page 7 is this train, lower pages
		 * the earlier alternatives (page 6 the last of them), higher pages the later ones; null
		 * where there is none.
		 */
		public CrwsConnectionTrainInfo getCurrentTrain(int position)
		{
			// Page 7 is this train itself, the fixed anchor around which earlier and later
			// alternatives are laid out.
			if (position == 7)
				return this;
			if (position < 7)
			{
				// Counts back from the end of prevTrains. With three earlier trains, page 6 gives
				// index 2 (the last), page 4 gives index 0, and page 3 gives -1, so null.
				int ind = prevTrains.size() - (7 - position);
				return ind >= 0 ? prevTrains.get(ind) : null;
			}
			// Counts forward from page 8. With two later trains, page 8 gives index 0, page 9
			// index 1, and page 10 index 2, past the end, so null.
			int ind = position - 8;
			return ind < nextTrains.size() ? nextTrains.get(ind) : null;
		}

		/** The train chosen among the alternatives (selectedTrainIndex); this one when none is. */
		public CrwsConnectionTrainInfo getCurrentTrain()
		{
			// Maps the index onto a pager page: 0 gives page 7 (this train), -1 page 6 (the last
			// earlier train), 2 page 9 (the second later one). An index beyond the alternatives
			// falls back to this train through atPage.
			return atPage(7 + selectedTrainIndex);
		}

		public int getSelectedTrainIndex()
		{
			return selectedTrainIndex;
		}

		/** The pager's choice among the alternatives: 0 this train, -1 the one before, 1 the next. */
		public void setSelectedTrainIndex(int selectedTrainIndex)
		{
			this.selectedTrainIndex = selectedTrainIndex;
		}

		/** The train shown on a page of the train pager; this one where the page has none. */
		private CrwsConnectionTrainInfo atPage(int position)
		{
			// Replaces the null of getCurrentTrain(int) with this train, so the per-page getters
			// below always have a train to read.
			CrwsConnectionTrainInfo train = getCurrentTrain(position);
			return train != null ? train : this;
		}

		public CrwsTrains.CrwsTrainDataInfo getTrainData(int position)
		{
			// A page without an alternative shows this train's own data.
			return atPage(position).trainData;
		}

		/** The train data of the alternative left of this train in the pager (the one before). */
		public CrwsTrains.CrwsTrainDataInfo getTrainDataLeft()
		{
			// Page 6; without earlier trains it falls back to this train's own data, so the result
			// is never null.
			return getTrainData(6);
		}

		/** The train data of the alternative right of this train in the pager (the next one). */
		public CrwsTrains.CrwsTrainDataInfo getTrainDataRight()
		{
			return getTrainData(8);
		}

		public int getFrom(int position)
		{
			// The page getters read the page train's own fields directly, so they see that
			// alternative's values, its delay included.
			return atPage(position).from;
		}

		public int getTo(int position)
		{
			return atPage(position).to;
		}

		public DateTime getDateTime1(int position)
		{
			return atPage(position).dateTime1;
		}

		public DateTime getDateTime2(int position)
		{
			return atPage(position).dateTime2;
		}

		public int getDelay(int position)
		{
			return atPage(position).delay;
		}

		public String getDelayText(int position)
		{
			return atPage(position).delayText;
		}

		public boolean getFromTable(int position)
		{
			return atPage(position).fromTable;
		}

		public CrwsRecommendedCoachInfo getRecommendedCoaches()
		{
			return recommendedCoaches;
		}

		public boolean getTicketSchemaEnabled()
		{
			return ticketSchemaEnabled;
		}

		/** For a back ticket, the service left out earlier alternatives of this train. */
		public boolean isSomeTrainsCutInBackConnection()
		{
			return someTrainsCutInBackConnection;
		}

		/**
		 * Whether this train can be caught after a train arriving at prevArrival: 0 it can, 1 it
		 * leaves before that arrival, 2 the time between is shorter than the walk to it (linkDist).
		 */
		public int canFollow(DateTime prevArrival)
		{
			// Without either time nothing can be judged, and the train counts as catchable.
			if (prevArrival == null || dateTime1 == null)
				return 0;
			// Whole minutes, truncated toward zero. Arrival 10:00 with departure 10:03 and
			// linkDist 5 gives 3, less than 5, so 2; departure 9:58 gives -2, so 1; departure
			// 10:07 gives 0. A departure less than a minute before the arrival truncates to 0, so
			// it never yields 1. Delays are not applied.
			long minutes = (dateTime1.getMillis() - prevArrival.getMillis()) / 60000L;
			return minutes < 0 ? 1 : (minutes < linkDist ? 2 : 0);
		}

		/** The train's category (its type id), as request ids of its stops are built from. */
		public int getCategory()
		{
			// Returns the same value as getId.
			return trainData.getInfo().getId();
		}

		/** The train's subcategory (its type within the category). */
		public int getSubCategory()
		{
			return trainData.getInfo().getType();
		}

		public long getTimestamp()
		{
			return timestamp;
		}

		/** The ticket history copies the live delay of a train onto its stored copy. */
		public void setDelay(int delay) { this.delay = delay; }

		/**
		 * Like the other setters, this changes only the field; createJSON still returns the text
		 * from source.
		 */
		public void setDelayText(String delayText) { this.delayText = delayText; }

		public void setDelayQuery(String delayQuery) { this.delayQuery = delayQuery; }

		public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

		/**
		 * The train has left its first ridden stop, its delay included.
		 */
		public boolean hasDeparted()
		{
			// Only a known delay moves the time. dateTime1 10:00 with delay 5 counts as departed
			// after 10:05; with NO_DELAY it counts as departed after 10:00. Joda compares against
			// the current system time.
			return dateTime1.plusMinutes(hasDelay() ? delay : 0).isBeforeNow();
		}

		/**
		 * Every stop of the ridden stretch has a position.
		 */
		public boolean canShowOnMap()
		{
			// Walks the ridden stops from..to inclusive. The size bound means indexes past the end
			// of the route are left unchecked instead of throwing, and from greater than to checks
			// nothing and returns true.
			for (int i = from; i <= to && i < trainData.getRoute().size(); i++) {
				if (!trainData.getRoute().get(i).getStation().getCoor().isValid()) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * A train of a connection together with its alternatives (its prevTrains and nextTrains).
	 */
	public static class CrwsConnectionTrainAlternativesInfo extends ApiBase.ApiModel
	{
		public static final ApiBase.ApiCreator<CrwsConnectionTrainAlternativesInfo> CREATOR = new ApiBase.ApiCreator<CrwsConnectionTrainAlternativesInfo>()
		{
			@Override
			public CrwsConnectionTrainAlternativesInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsConnectionTrainAlternativesInfo(reader);
			}

			@Override
			public CrwsConnectionTrainAlternativesInfo[] newArray(int size)
			{
				return new CrwsConnectionTrainAlternativesInfo[size];
			}
		};

		private final CrwsConnectionTrainInfo train;

		public CrwsConnectionTrainAlternativesInfo(JSONObject json) throws JSONException
		{
			// A missing train key gives {}, on which the train constructor throws JSONException
			// because dateTime1 is required; the result then fails to parse instead of holding an
			// empty train.
			train = new CrwsConnectionTrainInfo(optObjectOrEmpty(json, "train"));
		}

		public CrwsConnectionTrainAlternativesInfo(ApiDataIO.ApiDataReader reader)
		{
			train = reader.readObject(CrwsConnectionTrainInfo.CREATOR);
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(train, flags);
		}

		public CrwsConnectionTrainInfo getTrain()
		{
			return train;
		}
	}

	/**
	 * A connection: its trains, length, prices, remarks, restrictions, the e-shop's price offer
	 * when it was asked for, the walks at its start and end, and the description (auxDesc) that
	 * finds it again.
	 */
	public static class CrwsConnectionInfo extends ApiBase.ApiModel
	{
		public static final ApiBase.ApiCreator<CrwsConnectionInfo> CREATOR = new ApiBase.ApiCreator<CrwsConnectionInfo>()
		{
			@Override
			public CrwsConnectionInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsConnectionInfo(reader);
			}

			@Override
			public CrwsConnectionInfo[] newArray(int size)
			{
				return new CrwsConnectionInfo[size];
			}
		};

		/**
		 * combId is the first segment of every request path in this file, and every connection
		 * carries the one it was fetched with.
		 */
		private final String combId;
		private final int id;
		private final String timeLength;
		private final String distance;
		private final String price;
		private final ImmutableList<CrwsPriceInfo> prices;
		private final CrwsTrains.CrwsRemarksInfo remarks;
		private final ImmutableList<CrwsConnectionTrainInfo> trains;
		private final ImmutableList<CrwsRestrictions.CrwsRestriction> restrictions;
		private final ImmutableList<CrwsTrains.CrwsLegend> legends;
		/**
		 * Falls back to 0 when the service sends none.
		 */
		private final int buyTicketType;
		private final EswsBasket.EswsBasketOffersInfo priceOffer;
		private final int linkDistStart;
		private final int linkDistEnd;
		private final double moveCoorXStart;
		private final double moveCoorYStart;
		private final double moveCoorXEnd;
		private final double moveCoorYEnd;
		/**
		 * The description that the auxDesc requests send as desc to find this connection again; it
		 * is empty for connections built from parts.
		 */
		private final String auxDesc;
		private final long timeStamp;

		public CrwsConnectionInfo(String combId, int id, String timeLength, String distance, String price, ImmutableList<CrwsPriceInfo> prices,
				CrwsTrains.CrwsRemarksInfo remarks, ImmutableList<CrwsConnectionTrainInfo> trains, ImmutableList<CrwsRestrictions.CrwsRestriction> restrictions,
				ImmutableList<CrwsTrains.CrwsLegend> legends, int buyTicketType, EswsBasket.EswsBasketOffersInfo priceOffer, int linkDistStart, int linkDistEnd,
				double moveCoorXStart, double moveCoorYStart, double moveCoorXEnd, double moveCoorYEnd)
		{
			// Connections built from parts get an empty auxDesc and the current time as timeStamp.
			this(combId, id, timeLength, distance, price, prices, remarks, trains, restrictions, legends, buyTicketType, priceOffer, linkDistStart, linkDistEnd,
					moveCoorXStart, moveCoorYStart, moveCoorXEnd, moveCoorYEnd, "", System.currentTimeMillis());
		}

		private CrwsConnectionInfo(String combId, int id, String timeLength, String distance, String price, ImmutableList<CrwsPriceInfo> prices,
				CrwsTrains.CrwsRemarksInfo remarks, ImmutableList<CrwsConnectionTrainInfo> trains, ImmutableList<CrwsRestrictions.CrwsRestriction> restrictions,
				ImmutableList<CrwsTrains.CrwsLegend> legends, int buyTicketType, EswsBasket.EswsBasketOffersInfo priceOffer, int linkDistStart, int linkDistEnd,
				double moveCoorXStart, double moveCoorYStart, double moveCoorXEnd, double moveCoorYEnd, String auxDesc, long timeStamp)
		{
			this.combId = combId;
			this.id = id;
			this.timeLength = timeLength;
			this.distance = distance;
			this.price = price;
			this.prices = prices;
			this.remarks = remarks;
			this.trains = trains;
			this.restrictions = restrictions;
			this.legends = legends;
			this.buyTicketType = buyTicketType;
			this.priceOffer = priceOffer;
			this.linkDistStart = linkDistStart;
			this.linkDistEnd = linkDistEnd;
			this.moveCoorXStart = moveCoorXStart;
			this.moveCoorYStart = moveCoorYStart;
			this.moveCoorXEnd = moveCoorXEnd;
			this.moveCoorYEnd = moveCoorYEnd;
			this.auxDesc = auxDesc;
			this.timeStamp = timeStamp;
		}

		/**
		 * The same connection with another price offer.
		 */
		public CrwsConnectionInfo(CrwsConnectionInfo src, EswsBasket.EswsBasketOffersInfo priceOffer)
		{
			// Shares every immutable list with src; only priceOffer differs, and auxDesc and
			// timeStamp are carried over.
			this(src.combId, src.id, src.timeLength, src.distance, src.price, src.prices, src.remarks, src.trains, src.restrictions, src.legends,
					src.buyTicketType, priceOffer, src.linkDistStart, src.linkDistEnd, src.moveCoorXStart, src.moveCoorYStart, src.moveCoorXEnd,
					src.moveCoorYEnd, src.auxDesc, src.timeStamp);
		}

		/**
		 * The same connection with one train replaced (by the train with its alternatives).
		 */
		public CrwsConnectionInfo cloneWithTrain(int index, CrwsConnectionTrainInfo train)
		{
			// index must be a position in trains, or ArrayList.set throws
			// IndexOutOfBoundsException. The new train goes into a copy, so this connection's list
			// stays unchanged; legends are carried over as they are.
			final ArrayList<CrwsConnectionTrainInfo> list = new ArrayList<CrwsConnectionTrainInfo>(trains);
			list.set(index, train);
			return new CrwsConnectionInfo(combId, id, timeLength, distance, price, prices, remarks, ImmutableList.copyOf(list), restrictions, legends,
					buyTicketType, priceOffer, linkDistStart, linkDistEnd, moveCoorXStart, moveCoorYStart, moveCoorXEnd, moveCoorYEnd, auxDesc, timeStamp);
		}

		/**
		 * A connection as stored by createJSON, which holds its combId.
		 */
		public CrwsConnectionInfo(JSONObject json, boolean withPriceOffer) throws JSONException
		{
			// The combId comes from the stored JSON itself, where createJSON writes it; service
			// answers pass it in through the three-argument constructor instead.
			this(json, JsonUtils.optStringNotNull(json, "combId"), withPriceOffer);
		}

		public CrwsConnectionInfo(JSONObject json, String combId, boolean withPriceOffer) throws JSONException
		{
			// Parses a connection from a service answer or from storage. combId is the caller's,
			// and withPriceOffer decides whether a priceOffer object in the JSON is read at all.
			this.combId = combId;
			id = json.optInt("id");
			timeLength = JsonUtils.optStringNotNull(json, "timeLength");
			distance = JsonUtils.optStringNotNull(json, "distance");
			price = JsonUtils.optStringNotNull(json, "price");
			prices = parseList(json, "prices", CrwsPriceInfo::new);
			// A missing remarks object becomes {} for the remarks constructor.
			remarks = new CrwsTrains.CrwsRemarksInfo(optObjectOrEmpty(json, "remarks"));
			trains = parseList(json, "trains", CrwsConnectionTrainInfo::new);
			restrictions = CrwsRestrictions.parseRestrictions(json);
			// Legends of all trains are merged into a set, so a legend shared by several trains
			// appears once (by CrwsLegend's equals and hashCode), and sortAndCreateList then
			// orders them into the list.
			final HashSet<CrwsTrains.CrwsLegend> legendSet = new HashSet<CrwsTrains.CrwsLegend>();
			for (CrwsConnectionTrainInfo train : trains) {
				legendSet.addAll(train.getTrainData().getLegends());
			}
			legends = CrwsTrains.CrwsLegend.sortAndCreateList(legendSet);
			buyTicketType = json.optInt("buyTicketType");
			// With withPriceOffer false any priceOffer in the JSON is ignored: connection lists
			// pass false, and the single-connection results pass true.
			final JSONObject offer = withPriceOffer ? json.optJSONObject("priceOffer") : null;
			priceOffer = offer == null ? null : new EswsBasket.EswsBasketOffersInfo(offer);
			linkDistStart = json.optInt("linkDistStart");
			linkDistEnd = json.optInt("linkDistEnd");
			// org.json's optDouble gives NaN for a missing key. NaN then marks that there is no
			// walk, both for getMoveCoorsStart and getMoveCoorsEnd and for createJSON.
			moveCoorXStart = json.optDouble("moveCoorXStart");
			moveCoorYStart = json.optDouble("moveCoorYStart");
			moveCoorXEnd = json.optDouble("moveCoorXEnd");
			moveCoorYEnd = json.optDouble("moveCoorYEnd");
			auxDesc = JsonUtils.optStringNotNull(json, "auxDesc");
			// A stored timeStamp survives a round trip; an answer without one is stamped with the
			// parse time.
			timeStamp = json.optLong("timeStamp", System.currentTimeMillis());
		}

		public CrwsConnectionInfo(ApiDataIO.ApiDataReader reader)
		{
			// Reads every field in save's order; priceOffer is optional on both sides through
			// readOptObject and writeOpt.
			combId = reader.readString();
			id = reader.readInt();
			timeLength = reader.readString();
			distance = reader.readString();
			price = reader.readString();
			prices = reader.readImmutableList(CrwsPriceInfo.CREATOR);
			remarks = reader.readObject(CrwsTrains.CrwsRemarksInfo.CREATOR);
			trains = reader.readImmutableList(CrwsConnectionTrainInfo.CREATOR);
			restrictions = reader.readImmutableList(CrwsRestrictions.CrwsRestriction.CREATOR);
			legends = reader.readImmutableList(CrwsTrains.CrwsLegend.CREATOR);
			buyTicketType = reader.readInt();
			priceOffer = reader.readOptObject(EswsBasket.EswsBasketOffersInfo.CREATOR);
			linkDistStart = reader.readInt();
			linkDistEnd = reader.readInt();
			moveCoorXStart = reader.readDouble();
			moveCoorYStart = reader.readDouble();
			moveCoorXEnd = reader.readDouble();
			moveCoorYEnd = reader.readDouble();
			auxDesc = reader.readString();
			timeStamp = reader.readLong();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(combId);
			writer.write(id);
			writer.write(timeLength);
			writer.write(distance);
			writer.write(price);
			writer.write(prices, flags);
			writer.write(remarks, flags);
			writer.write(trains, flags);
			writer.write(restrictions, flags);
			writer.write(legends, flags);
			writer.write(buyTicketType);
			writer.writeOpt(priceOffer, flags);
			writer.write(linkDistStart);
			writer.write(linkDistEnd);
			writer.write(moveCoorXStart);
			writer.write(moveCoorYStart);
			writer.write(moveCoorXEnd);
			writer.write(moveCoorYEnd);
			writer.write(auxDesc);
			writer.write(timeStamp);
		}

		/**
		 * The connection as the JSON it is stored in (saved and watched journeys); the trains are
		 * written as the service sent them. The price offer is not stored.
		 */
		public JSONObject createJSON() throws JSONException
		{
			// Writes the keys the JSON constructor reads, except priceOffer and legends. Legends
			// are gathered again from the trains when the JSON is parsed, and a connection parsed
			// back from it has no price offer.
			final JSONObject json = new JSONObject();
			json.put("combId", combId);
			json.put("id", id);
			json.put("timeLength", timeLength);
			json.put("distance", distance);
			json.put("price", price);
			final JSONArray pricesArr = new JSONArray();
			for (CrwsPriceInfo priceInfo : prices) {
				pricesArr.put(priceInfo.createJSON());
			}
			json.put("prices", pricesArr);
			json.put("remarks", remarks.createJSON());
			final JSONArray trainsArr = new JSONArray();
			for (CrwsConnectionTrainInfo train : trains) {
				// Each train writes its source JSON, so stored trains keep every key the service
				// sent, alternatives included.
				trainsArr.put(train.createJSON());
			}
			json.put("trains", trainsArr);
			final JSONArray restrictionsArr = new JSONArray();
			for (CrwsRestrictions.CrwsRestriction restriction : restrictions) {
				restrictionsArr.put(restriction.createJSON());
			}
			json.put("restrictions", restrictionsArr);
			json.put("buyTicketType", buyTicketType);
			json.put("linkDistStart", linkDistStart);
			json.put("linkDistEnd", linkDistEnd);
			// org.json's put rejects NaN with JSONException, so a missing walk's coordinates are
			// left out and read back as NaN by optDouble. Only X is tested; Y is written along
			// with it.
			if (!Double.isNaN(moveCoorXStart)) {
				json.put("moveCoorXStart", moveCoorXStart);
				json.put("moveCoorYStart", moveCoorYStart);
			}
			if (!Double.isNaN(moveCoorXEnd)) {
				json.put("moveCoorXEnd", moveCoorXEnd);
				json.put("moveCoorYEnd", moveCoorYEnd);
			}
			json.put("auxDesc", auxDesc);
			json.put("timeStamp", timeStamp);
			return json;
		}

		/**
		 * The moments a watched journey notifies at, ascending: minutesBeforeDep before the first
		 * departure (before every departure with forAllDepartures) and minutesBeforeArr before
		 * the last arrival; with useDelays the known delays move them. Keys are "trainIndex-0"
		 * for a departure and "trainIndex-1" for the arrival.
		 */
		public List<TimedLabel> getListOfNotifTimes(int minutesBeforeDep, int minutesBeforeArr, boolean forAllDepartures, boolean useDelays)
		{
			// Example: two trains, the first leaving 8:00 with delay 3 and the second arriving
			// 10:00 with NO_DELAY; minutesBeforeDep 10, minutesBeforeArr 5, useDelays true. The
			// list holds "0-0" at 7:53 and "1-1" at 9:55; forAllDepartures adds "1-0" ten minutes
			// before the second train leaves.
			final ArrayList<TimedLabel> ret = new ArrayList<TimedLabel>();
			for (int i = 0; i < trains.size(); i++) {
				if (i == 0 || forAllDepartures) {
					final CrwsConnectionTrainInfo train = trains.get(i);
					// hasDelay keeps NO_DELAY from shifting the time by -1; without useDelays the
					// timetable times are used.
					final int delay = useDelays && train.hasDelay() ? train.getDelay() : 0;
					ret.add(new TimedLabel(i + "-0", train.getDateTime1().plusMinutes(delay - minutesBeforeDep).getMillis()));
				}
			}
			// No trains give an empty list; otherwise exactly one arrival label is added, for the
			// last train.
			if (!trains.isEmpty()) {
				final CrwsConnectionTrainInfo last = trains.get(trains.size() - 1);
				final int delay = useDelays && last.hasDelay() ? last.getDelay() : 0;
				ret.add(new TimedLabel((trains.size() - 1) + "-1", last.getDateTime2().plusMinutes(delay - minutesBeforeArr).getMillis()));
			}
			// Departure labels come in train order and the arrival last; sorting matters when a
			// large minutesBeforeArr puts the arrival notice before a departure notice.
			Collections.sort(ret);
			return ret;
		}

		/**
		 * The train a watched journey is on or waits for: the first one whose arrival, moved by
		 * its known delay with useDelays, is still ahead; null once the last one has arrived.
		 */
		/**
		 * Whether the first train has left: its departure (plus its delay with withDelay) lies
		 * before now. With wholeMinute it counts as gone only once its minute has passed.
		 */
		public boolean firstTrainHasLeft(boolean withDelay, boolean wholeMinute)
		{
			// trains must not be empty: get(0) throws IndexOutOfBoundsException.
			final CrwsConnectionTrainInfo first = trains.get(0);
			DateTime time = first.getDateTime1().plusMinutes(withDelay && first.hasDelay() ? first.getDelay() : 0);
			if (wholeMinute) {
				// Pushes the time to the last millisecond of its minute, so a 10:05 departure
				// counts as gone only from 10:06:00; at 10:05:30 it has not left.
				time = time.withSecondOfMinute(59).withMillisOfSecond(999);
			}
			return time.isBeforeNow();
		}

		public CrwsConnectionTrainInfo getCurrentTrain(boolean useDelays)
		{
			// Trains are checked in order and the first whose arrival still lies ahead wins. At
			// 10:00, with trains arriving 9:00 and 11:00, the second is returned; with useDelays
			// and a delay of 70 on the first, it arrives 10:10 and is returned instead.
			for (CrwsConnectionTrainInfo train : trains) {
				final int delay = useDelays && train.hasDelay() ? train.getDelay() : 0;
				if (train.getDateTime2().plusMinutes(delay).isAfterNow()) {
					return train;
				}
			}
			return null;
		}

		public boolean canShowOnMap()
		{
			// One train with a stop lacking a position hides the whole connection; a connection
			// without trains passes.
			for (CrwsConnectionTrainInfo train : trains) {
				if (!train.canShowOnMap()) {
					return false;
				}
			}
			return true;
		}

		public String getCombId()
		{
			return combId;
		}

		public int getId()
		{
			return id;
		}

		public String getTimeLength()
		{
			return timeLength;
		}

		public String getDistance()
		{
			return distance;
		}

		public String getPrice()
		{
			return price;
		}

		public ImmutableList<CrwsPriceInfo> getPrices()
		{
			return prices;
		}

		public CrwsTrains.CrwsRemarksInfo getRemarks()
		{
			return remarks;
		}

		/**
		 * The walk from the searched start point to the first stop as map points, the start point
		 * first; empty when the search started at a stop.
		 */
		public ImmutableList<LatLng> getMoveCoorsStart()
		{
			// A walk exists only when both coordinates are numbers and not both 0, and there is a
			// train to walk to. The service's X is longitude and Y latitude, so LatLng takes Y
			// first.
			if (Double.isNaN(moveCoorXStart) || Double.isNaN(moveCoorYStart) || moveCoorXStart == 0 && moveCoorYStart == 0 || trains.isEmpty())
				return ImmutableList.of();
			// The second point is the stop where the first train is boarded, at route index
			// getFrom.
			final CrwsConnectionTrainInfo first = trains.get(0);
			return ImmutableList.of(new LatLng(moveCoorYStart, moveCoorXStart),
					first.getTrainData().getRoute().get(first.getFrom()).getStation().getCoor().latLng);
		}

		/**
		 * The walk from the last stop to the searched destination as map points, the destination
		 * first; empty when the search ended at a stop.
		 */
		public ImmutableList<LatLng> getMoveCoorsEnd()
		{
			if (Double.isNaN(moveCoorXEnd) || Double.isNaN(moveCoorYEnd) || moveCoorXEnd == 0 && moveCoorYEnd == 0 || trains.isEmpty())
				return ImmutableList.of();
			// The second point is the stop where the last train is left, at route index getTo.
			final CrwsConnectionTrainInfo last = trains.get(trains.size() - 1);
			return ImmutableList.of(new LatLng(moveCoorYEnd, moveCoorXEnd),
					last.getTrainData().getRoute().get(last.getTo()).getStation().getCoor().latLng);
		}

		public ImmutableList<CrwsConnectionTrainInfo> getTrains()
		{
			return trains;
		}

		public ImmutableList<CrwsRestrictions.CrwsRestriction> getRestrictions()
		{
			return restrictions;
		}

		public ImmutableList<CrwsTrains.CrwsLegend> getLegends()
		{
			return legends;
		}

		public int getBuyTicketType()
		{
			return buyTicketType;
		}

		public EswsBasket.EswsBasketOffersInfo getPriceOffer()
		{
			return priceOffer;
		}

		/**
		 * True when the connection's price offer lists more than one alternative offer to choose from.
		 */
		public boolean canShowAlternativeOffers()
		{
			return priceOffer != null && priceOffer.getAlternativeOffers().size() > 1;
		}

		public int getLinkDistStart()
		{
			return linkDistStart;
		}

		public int getLinkDistEnd()
		{
			return linkDistEnd;
		}

		public double getMoveCoorXStart()
		{
			return moveCoorXStart;
		}

		public double getMoveCoorYStart()
		{
			return moveCoorYStart;
		}

		public double getMoveCoorXEnd()
		{
			return moveCoorXEnd;
		}

		public double getMoveCoorYEnd()
		{
			return moveCoorYEnd;
		}

		public String getAuxDesc()
		{
			return auxDesc;
		}

		public long getTimeStamp()
		{
			return timeStamp;
		}

		public DateTime getDepDateTime()
		{
			// Needs at least one train: an empty list throws IndexOutOfBoundsException here and in
			// the three getters below.
			return trains.get(0).getDateTime1();
		}

		public DateTime getArrDateTime()
		{
			return trains.get(trains.size() - 1).getDateTime2();
		}

		public CrwsTrains.CrwsTrainRouteInfo getDepStop()
		{
			return trains.get(0).getDepStop();
		}

		public CrwsTrains.CrwsTrainRouteInfo getArrStop()
		{
			return trains.get(trains.size() - 1).getArrStop();
		}

		/**
		 * False when, with the delays known now, a train arrives after the next one leaves, so
		 * the connection cannot be kept (and no ticket is offered for it).
		 */
		public boolean allTrainsCanFollow()
		{
			// Compares each pair of neighbours: the arrival of train i plus its delay against the
			// departure of train i+1 plus its delay, with Math.max turning NO_DELAY into 0.
			// Arrival 10:00 delayed 7 (10:07) against an on-time 10:05 departure gives false; if
			// the next train is 3 late (10:08) the pair passes. Equal times pass, since isAfter is
			// strict, and linkDist is not counted. Pairs with a missing time are skipped.
			for (int i = 0; i + 1 < trains.size(); i++)
			{
				DateTime arr = trains.get(i).getDateTime2();
				DateTime dep = trains.get(i + 1).getDateTime1();
				if (arr != null && dep != null && arr.plusMinutes(Math.max(0, trains.get(i).getDelay())).isAfter(dep.plusMinutes(Math.max(0, trains.get(i + 1).getDelay()))))
					return false;
			}
			return true;
		}

		/** No price was asked for yet (the price request of this connection was skipped). */
		public boolean priceOfferSkipped()
		{
			return priceOffer == null;
		}

		/** The e-shop sells a ticket for a part of the route only, which the user is told first. */
		public boolean showTicketPartRouteDialog(boolean withReturn)
		{
			// Both conditions come from the offer, with withReturn passed to getCanBuyTicketEsws;
			// without an offer the answer is false.
			return priceOffer != null && priceOffer.getBuyPartTicketEsws() && priceOffer.getCanBuyTicketEsws(withReturn);
		}

		public boolean sameAuxDescAsOther(CrwsConnectionInfo other)
		{
			// False for a null other or a null own auxDesc; otherwise plain string equality.
			return other != null && auxDesc != null && auxDesc.equals(other.getAuxDesc());
		}
	}

	/**
	 * A list (page) of connections of one search, kept by the service under handle.
	 */
	public static class CrwsConnectionListInfo extends ApiBase.ApiModel
	{
		public static final ApiBase.ApiCreator<CrwsConnectionListInfo> CREATOR = new ApiBase.ApiCreator<CrwsConnectionListInfo>()
		{
			@Override
			public CrwsConnectionListInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsConnectionListInfo(reader);
			}

			@Override
			public CrwsConnectionListInfo[] newArray(int size)
			{
				return new CrwsConnectionListInfo[size];
			}
		};

		/**
		 * The service's handle for the searched list; the page, connection and train requests put
		 * it into their paths.
		 */
		private final int handle;
		private final ImmutableList<CrwsConnectionInfo> connections;
		/**
		 * Both flags fall back to false, so a page without them offers no further paging.
		 */
		private final boolean allowPrev;
		private final boolean allowNext;

		public CrwsConnectionListInfo(JSONObject json, String combId) throws JSONException
		{
			handle = json.optInt("handle");
			// Every connection of the page gets the list's combId and no price offer, whatever the
			// JSON holds.
			connections = parseList(json, "connections", c -> new CrwsConnectionInfo(c, combId, false));
			allowPrev = json.optBoolean("allowPrev");
			allowNext = json.optBoolean("allowNext");
		}

		public CrwsConnectionListInfo(ApiDataIO.ApiDataReader reader)
		{
			handle = reader.readInt();
			connections = reader.readImmutableList(CrwsConnectionInfo.CREATOR);
			allowPrev = reader.readBoolean();
			allowNext = reader.readBoolean();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(handle);
			writer.write(connections, flags);
			writer.write(allowPrev);
			writer.write(allowNext);
		}

		public int getHandle()
		{
			return handle;
		}

		public ImmutableList<CrwsConnectionInfo> getConnections()
		{
			return connections;
		}

		/**
		 * The connections that leave after the outward connection there has arrived.
		 */
		public ImmutableList<CrwsConnectionInfo> getConnectionsForBackTicket(CrwsConnectionInfo there)
		{
			// Keeps the list's order. Connections without trains are skipped because
			// getDepDateTime needs a train, and there must have trains itself. The comparison is
			// strict: with there arriving 14:00, a connection leaving 14:00 is dropped and one
			// leaving 14:01 is kept.
			final ImmutableList.Builder<CrwsConnectionInfo> b = ImmutableList.builder();
			for (CrwsConnectionInfo conn : connections) {
				if (!conn.getTrains().isEmpty() && conn.getDepDateTime().isAfter(there.getArrDateTime())) {
					b.add(conn);
				}
			}
			return b.build();
		}

		public boolean getAllowPrev()
		{
			return allowPrev;
		}

		public boolean getAllowNext()
		{
			return allowNext;
		}
	}

	/**
	 * The answer to a connection search: the objects the service took the places for, and the
	 * first page of connections.
	 */
	public static class CrwsSearchConnectionInfo extends ApiBase.ApiModel
	{
		public static final ApiBase.ApiCreator<CrwsSearchConnectionInfo> CREATOR = new ApiBase.ApiCreator<CrwsSearchConnectionInfo>()
		{
			@Override
			public CrwsSearchConnectionInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsSearchConnectionInfo(reader);
			}

			@Override
			public CrwsSearchConnectionInfo[] newArray(int size)
			{
				return new CrwsSearchConnectionInfo[size];
			}
		};

		private final CrwsPlaces.CrwsObjectsInfo fromObjects;
		private final CrwsPlaces.CrwsObjectsInfo toObjects;
		private final CrwsPlaces.CrwsObjectsInfo viaObjects;
		private final CrwsConnectionListInfo connInfo;

		public CrwsSearchConnectionInfo(JSONObject json, String combId) throws JSONException
		{
			// Each part falls back to an empty object, so a missing connInfo still yields a list
			// with handle 0 and both paging flags false.
			fromObjects = new CrwsPlaces.CrwsObjectsInfo(optObjectOrEmpty(json, "fromObjects"));
			toObjects = new CrwsPlaces.CrwsObjectsInfo(optObjectOrEmpty(json, "toObjects"));
			viaObjects = new CrwsPlaces.CrwsObjectsInfo(optObjectOrEmpty(json, "viaObjects"));
			connInfo = new CrwsConnectionListInfo(optObjectOrEmpty(json, "connInfo"), combId);
		}

		public CrwsSearchConnectionInfo(ApiDataIO.ApiDataReader reader)
		{
			fromObjects = reader.readObject(CrwsPlaces.CrwsObjectsInfo.CREATOR);
			toObjects = reader.readObject(CrwsPlaces.CrwsObjectsInfo.CREATOR);
			viaObjects = reader.readObject(CrwsPlaces.CrwsObjectsInfo.CREATOR);
			connInfo = reader.readObject(CrwsConnectionListInfo.CREATOR);
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(fromObjects, flags);
			writer.write(toObjects, flags);
			writer.write(viaObjects, flags);
			writer.write(connInfo, flags);
		}

		public CrwsPlaces.CrwsObjectsInfo getFromObjects()
		{
			return fromObjects;
		}

		public CrwsPlaces.CrwsObjectsInfo getToObjects()
		{
			return toObjects;
		}

		public CrwsPlaces.CrwsObjectsInfo getViaObjects()
		{
			return viaObjects;
		}

		public CrwsConnectionListInfo getConnInfo()
		{
			return connInfo;
		}

		public ImmutableList<CrwsConnectionInfo> getConnections()
		{
			return connInfo.getConnections();
		}
	}

	/**
	 * Searches connections from a place to another, optionally via a third, departing at (or,
	 * with isArr, arriving by) dateTime. The path is combId/connections.
	 */
	public static class CrwsSearchConnectionsParam extends CrwsBase.CrwsRequest
	{
		public static final ApiBase.ApiCreator<CrwsSearchConnectionsParam> CREATOR = new ApiBase.ApiCreator<CrwsSearchConnectionsParam>()
		{
			@Override
			public CrwsSearchConnectionsParam create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsSearchConnectionsParam(reader);
			}

			@Override
			public CrwsSearchConnectionsParam[] newArray(int size)
			{
				return new CrwsSearchConnectionsParam[size];
			}
		};

		private final String combId;
		/**
		 * from and to are required by addQueryParams; via may be null and is optional in storage
		 * too.
		 */
		private final CrwsPlaces.CrwsObjectName from;
		private final CrwsPlaces.CrwsObjectName to;
		private final CrwsPlaces.CrwsObjectName via;
		private final DateTime dateTime;
		private final boolean isArr;
		/**
		 * A negative value leaves the number of changes to the service, while 0 asks for direct
		 * connections only.
		 */
		private final int maxChanges;
		private final int maxCount;
		/**
		 * When set, every request adds remMask REM_MASK_IDS_LINE to its query.
		 */
		private final boolean canShowIdsLine;
		/** The extended parameters: the minimum change time (-1 standard), the ids of the vehicles ticked off, the carriers (the only ones allowed with agenciesIncluded, else the ones left out), the checkbox flags (barrierless 1, low floor 2, bikes 4, children 8, no reservation 32) and walking at the beginning and end. */
		private final int minChangeTime;
		private final ImmutableList<Integer> vehiclesOff;
		private final ImmutableList<String> agencies;
		private final boolean agenciesIncluded;
		private final int searchFlags;
		private final boolean walking;

		public CrwsSearchConnectionsParam(String combId, CrwsPlaces.CrwsObjectName from, CrwsPlaces.CrwsObjectName to, CrwsPlaces.CrwsObjectName via, DateTime dateTime, boolean isArr, int maxChanges, int maxCount, boolean canShowIdsLine)
		{
			// The short form leaves every extended parameter at the value addQueryParams skips:
			// -1, empty lists, flags 0 and walking true, so the query carries only the basic keys.
			this(combId, from, to, via, dateTime, isArr, maxChanges, maxCount, canShowIdsLine, -1, ImmutableList.<Integer>of(), ImmutableList.<String>of(), false, 0, true);
		}

		/** A search with the extended parameters of the journey form (direct journeys only allow no change and no change time). */
		public CrwsSearchConnectionsParam(String combId, CrwsPlaces.CrwsObjectName from, CrwsPlaces.CrwsObjectName to, CrwsPlaces.CrwsObjectName via, DateTime dateTime, boolean isArr, cz.aldetor.cpsk.db.FjParamsDb.FjExtParam ext)
		{
			// Direct journeys force maxChanges 0 and minChangeTime -1 whatever the form holds;
			// maxCount 0 leaves the count to the service and canShowIdsLine is off. Bit 16 of the
			// form's flags is cleared, so flags 21 become 5.
			this(combId, from, to, via, dateTime, isArr, ext.isDirectJourneysOnly() ? 0 : ext.getMaxChanges(), 0, false, ext.isDirectJourneysOnly() ? -1 : ext.getMinInterchangeTime(),
					vehiclesOff(ext.getVehicles()), ext.getAgencies().getNames(), ext.getAgencies().isChecked(), ext.getFlags() & ~16, ext.isWalkingBeginningEnd());
		}

		public CrwsSearchConnectionsParam(String combId, CrwsPlaces.CrwsObjectName from, CrwsPlaces.CrwsObjectName to, CrwsPlaces.CrwsObjectName via, DateTime dateTime, boolean isArr, int maxChanges, int maxCount, boolean canShowIdsLine,
				int minChangeTime, ImmutableList<Integer> vehiclesOff, ImmutableList<String> agencies, boolean agenciesIncluded, int searchFlags, boolean walking)
		{
			this.minChangeTime = minChangeTime;
			this.vehiclesOff = vehiclesOff;
			this.agencies = agencies;
			this.agenciesIncluded = agenciesIncluded;
			this.searchFlags = searchFlags;
			this.walking = walking;
			this.combId = combId;
			this.from = from;
			this.to = to;
			this.via = via;
			this.dateTime = dateTime;
			this.isArr = isArr;
			this.maxChanges = maxChanges;
			this.maxCount = maxCount;
			this.canShowIdsLine = canShowIdsLine;
		}

		public CrwsSearchConnectionsParam(ApiDataIO.ApiDataReader reader)
		{
			// Reads in save's order; the three places are optional objects, so a null via survives
			// storage.
			combId = reader.readString();
			from = reader.readOptObject(CrwsPlaces.CrwsObjectName.CREATOR);
			to = reader.readOptObject(CrwsPlaces.CrwsObjectName.CREATOR);
			via = reader.readOptObject(CrwsPlaces.CrwsObjectName.CREATOR);
			dateTime = reader.readDateTime();
			isArr = reader.readBoolean();
			maxChanges = reader.readInt();
			maxCount = reader.readInt();
			canShowIdsLine = reader.readBoolean();
			minChangeTime = reader.readInt();
			vehiclesOff = reader.readIntegers();
			agencies = reader.readStrings();
			agenciesIncluded = reader.readBoolean();
			searchFlags = reader.readInt();
			walking = reader.readBoolean();
		}

		/** The ids of the vehicles ticked off (an empty list: all allowed). */
		static ImmutableList<Integer> vehiclesOff(ImmutableList<cz.aldetor.cpsk.db.FjParamsDb.Vehicle> vehicles)
		{
			// Keeps the form's order; with every vehicle enabled the list is empty and
			// addQueryParams sends no vehiclesOff.
			final ImmutableList.Builder<Integer> b = ImmutableList.builder();
			for (cz.aldetor.cpsk.db.FjParamsDb.Vehicle v : vehicles) {
				if (!v.isEnabled()) {
					b.add(v.getId());
				}
			}
			return b.build();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(combId);
			writer.writeOpt(from, flags);
			writer.writeOpt(to, flags);
			writer.writeOpt(via, flags);
			writer.write(dateTime);
			writer.write(isArr);
			writer.write(maxChanges);
			writer.write(maxCount);
			writer.write(canShowIdsLine);
			writer.write(minChangeTime);
			writer.writeIntegers(vehiclesOff);
			writer.writeStrings(agencies);
			writer.write(agenciesIncluded);
			writer.write(searchFlags);
			writer.write(walking);
		}

		public String getCombId()
		{
			return combId;
		}

		public CrwsPlaces.CrwsObjectName getFrom()
		{
			return from;
		}

		public CrwsPlaces.CrwsObjectName getTo()
		{
			return to;
		}

		public CrwsPlaces.CrwsObjectName getVia()
		{
			return via;
		}

		public DateTime getDateTime()
		{
			return dateTime;
		}

		public boolean isArr()
		{
			return isArr;
		}

		public int getMaxChanges()
		{
			return maxChanges;
		}

		public int getMaxCount()
		{
			return maxCount;
		}

		public boolean canShowIdsLine()
		{
			return canShowIdsLine;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (!(obj instanceof CrwsSearchConnectionsParam)) return false;
			final CrwsSearchConnectionsParam o = (CrwsSearchConnectionsParam) obj;
			// Compares all fields, the lists element by element in order; vehiclesOff and agencies
			// are dereferenced, so the constructors must be given lists, not null.
			return (combId == null ? o.combId == null : combId.equals(o.combId)) && (from == null ? o.from == null : from.equals(o.from)) && (to == null ? o.to == null : to.equals(o.to)) && (via == null ? o.via == null : via.equals(o.via)) && (dateTime == null ? o.dateTime == null : dateTime.equals(o.dateTime)) && isArr == o.isArr && maxChanges == o.maxChanges && maxCount == o.maxCount && canShowIdsLine == o.canShowIdsLine
					&& minChangeTime == o.minChangeTime && vehiclesOff.equals(o.vehiclesOff) && agencies.equals(o.agencies) && agenciesIncluded == o.agenciesIncluded && searchFlags == o.searchFlags && walking == o.walking;
		}

		@Override
		public int hashCode()
		{
			// Mixes the same fields equals compares, so equal requests hash alike.
			int h = 17;
			h = 31 * h + (combId == null ? 0 : combId.hashCode());
			h = 31 * h + (from == null ? 0 : from.hashCode());
			h = 31 * h + (to == null ? 0 : to.hashCode());
			h = 31 * h + (via == null ? 0 : via.hashCode());
			h = 31 * h + (dateTime == null ? 0 : dateTime.hashCode());
			h = 31 * h + (isArr ? 1 : 0);
			h = 31 * h + (int) maxChanges;
			h = 31 * h + (int) maxCount;
			h = 31 * h + (canShowIdsLine ? 1 : 0);
			h = 31 * h + minChangeTime;
			h = 31 * h + vehiclesOff.hashCode();
			h = 31 * h + agencies.hashCode();
			h = 31 * h + (agenciesIncluded ? 1 : 0);
			h = 31 * h + searchFlags;
			h = 31 * h + (walking ? 1 : 0);
			return h;
		}

		@Override
		protected void addPathSegments(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, List<String> segments)
		{
			segments.add(combId);
			segments.add("connections");
		}

		@Override
		protected void addQueryParams(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, Map<String, String> queryParams)
		{
			// from and to are dereferenced, so they must not be null; via is sent only when it
			// exists and its compound name is not empty.
			queryParams.put("from", from.getTextForCrws(context));
			queryParams.put("to", to.getTextForCrws(context));
			if (via != null && via.getCompoundName().length() > 0) {
				queryParams.put("via", via.getTextForCrws(context));
			}
			queryParams.put("dateTime", CrwsDateTimes.formatDateTime(dateTime));
			queryParams.put("isArr", String.valueOf(isArr));
			// -1 leaves the limits to the service.
			if (maxChanges >= 0) {
				// maxChanges 0 is sent and asks for no change at all; maxCount below goes out only
				// when positive.
				queryParams.put("maxChanges", String.valueOf(maxChanges));
			}
			if (maxCount > 0) {
				queryParams.put("maxCount", String.valueOf(maxCount));
			}
			if (canShowIdsLine) {
				queryParams.put("remMask", String.valueOf(REM_MASK_IDS_LINE));
			}
			// The extended parameters go only where they differ from the service's defaults.
			if (minChangeTime >= 0) {
				// A minChangeTime of 0 is sent; only negative values leave the service's standard.
				queryParams.put("minChangeTime", String.valueOf(minChangeTime));
			}
			if (!vehiclesOff.isEmpty()) {
				// The ids go out joined with commas, for example 1,4,7.
				queryParams.put("vehiclesOff", android.text.TextUtils.join(",", vehiclesOff));
			}
			if (!agencies.isEmpty()) {
				// The agencies travel as JSON array text, for example ["A","B"], and the include
				// flag is sent only together with them.
				queryParams.put("agencies", new JSONArray(agencies).toString());
				queryParams.put("agenciesIncluded", String.valueOf(agenciesIncluded));
			}
			if (searchFlags != 0) {
				queryParams.put("searchFlags", String.valueOf(searchFlags));
			}
			if (!walking) {
				// walking is sent only when it is turned off, as the string false.
				queryParams.put("walking", "false");
			}
		}

		@Override
		protected CrwsSearchConnectionsResult createResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, JSONObject json) throws JSONException
		{
			// The result decides from the JSON whether it is valid and parses the info only then.
			return new CrwsSearchConnectionsResult(this, json);
		}

		@Override
		public CrwsSearchConnectionsResult createErrorResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, TaskErrors.TaskError error)
		{
			// An error result carries no info, so getInfo returns null for it.
			return new CrwsSearchConnectionsResult(this, error, null);
		}
	}

	/**
	 * The connections found, with the objects the service took the places for.
	 */
	public static class CrwsSearchConnectionsResult extends CrwsBase.CrwsResult<CrwsSearchConnectionsParam>
	{
		public static final ApiBase.ApiCreator<CrwsSearchConnectionsResult> CREATOR = new ApiBase.ApiCreator<CrwsSearchConnectionsResult>()
		{
			@Override
			public CrwsSearchConnectionsResult create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsSearchConnectionsResult(reader);
			}

			@Override
			public CrwsSearchConnectionsResult[] newArray(int size)
			{
				return new CrwsSearchConnectionsResult[size];
			}
		};

		private final CrwsSearchConnectionInfo info;

		public CrwsSearchConnectionsResult(CrwsSearchConnectionsParam param, TaskErrors.TaskError error, CrwsSearchConnectionInfo info)
		{
			super(param, error);
			this.info = info;
		}

		public CrwsSearchConnectionsResult(CrwsSearchConnectionsParam param, JSONObject json) throws JSONException
		{
			super(param, json);
			// The info exists only for a valid result; the request's combId is passed down to
			// every connection.
			info = isValidResult() ? new CrwsSearchConnectionInfo(json, param.getCombId()) : null;
		}

		public CrwsSearchConnectionsResult(ApiDataIO.ApiDataReader reader)
		{
			super(reader);
			// Reads the info only when the base part says valid, exactly as save writes it, so a
			// stored error result holds no info.
			info = isValidResult() ? reader.readObject(CrwsSearchConnectionInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			super.save(writer, flags);
			if (isValidResult()) {
				writer.write(info, flags);
			}
		}

		/**
		 * Null unless the result is valid.
		 */
		public CrwsSearchConnectionInfo getInfo()
		{
			return info;
		}
	}

	/**
	 * Loads the connections before (mode MODE_PREV) or after (MODE_NEXT) connection connId of
	 * a searched list. The path is combId/connections/handle.
	 */
	public static class CrwsGetConnectionsPageParam extends CrwsBase.CrwsRequest
	{
		public static final ApiBase.ApiCreator<CrwsGetConnectionsPageParam> CREATOR = new ApiBase.ApiCreator<CrwsGetConnectionsPageParam>()
		{
			@Override
			public CrwsGetConnectionsPageParam create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsGetConnectionsPageParam(reader);
			}

			@Override
			public CrwsGetConnectionsPageParam[] newArray(int size)
			{
				return new CrwsGetConnectionsPageParam[size];
			}
		};

		private final String combId;
		/**
		 * handle comes from a searched list's getHandle and connId names the connection the page
		 * starts from.
		 */
		private final int handle;
		private final int connId;
		private final int mode;
		private final int maxCount;
		private final boolean canShowIdsLine;

		public CrwsGetConnectionsPageParam(String combId, int handle, int connId, int mode, int maxCount, boolean canShowIdsLine)
		{
			this.combId = combId;
			this.handle = handle;
			this.connId = connId;
			this.mode = mode;
			this.maxCount = maxCount;
			this.canShowIdsLine = canShowIdsLine;
		}

		public CrwsGetConnectionsPageParam(ApiDataIO.ApiDataReader reader)
		{
			combId = reader.readString();
			handle = reader.readInt();
			connId = reader.readInt();
			mode = reader.readInt();
			maxCount = reader.readInt();
			canShowIdsLine = reader.readBoolean();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(combId);
			writer.write(handle);
			writer.write(connId);
			writer.write(mode);
			writer.write(maxCount);
			writer.write(canShowIdsLine);
		}

		public String getCombId()
		{
			return combId;
		}

		public int getHandle()
		{
			return handle;
		}

		public int getConnId()
		{
			return connId;
		}

		public int getMode()
		{
			return mode;
		}

		public int getMaxCount()
		{
			return maxCount;
		}

		public boolean canShowIdsLine()
		{
			return canShowIdsLine;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (!(obj instanceof CrwsGetConnectionsPageParam)) return false;
			final CrwsGetConnectionsPageParam o = (CrwsGetConnectionsPageParam) obj;
			// Every field takes part, so two page requests that differ only in mode are different
			// requests.
			return (combId == null ? o.combId == null : combId.equals(o.combId)) && handle == o.handle && connId == o.connId && mode == o.mode && maxCount == o.maxCount && canShowIdsLine == o.canShowIdsLine;
		}

		@Override
		public int hashCode()
		{
			int h = 17;
			h = 31 * h + (combId == null ? 0 : combId.hashCode());
			h = 31 * h + (int) handle;
			h = 31 * h + (int) connId;
			h = 31 * h + (int) mode;
			h = 31 * h + (int) maxCount;
			h = 31 * h + (canShowIdsLine ? 1 : 0);
			return h;
		}

		@Override
		protected void addPathSegments(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, List<String> segments)
		{
			segments.add(combId);
			segments.add("connections");
			// The handle points into the list the service keeps for the search, so it is only
			// meaningful with the same combId.
			segments.add(String.valueOf(handle));
		}

		@Override
		protected void addQueryParams(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, Map<String, String> queryParams)
		{
			queryParams.put("connId", String.valueOf(connId));
			// The service gets a boolean that is true only for MODE_PREV, so MODE_NEXT and any
			// other mode fetch the following page.
			queryParams.put("prevConn", String.valueOf(mode == MODE_PREV));
			if (maxCount > 0) {
				queryParams.put("maxCount", String.valueOf(maxCount));
			}
			if (canShowIdsLine) {
				queryParams.put("remMask", String.valueOf(REM_MASK_IDS_LINE));
			}
		}

		@Override
		protected CrwsGetConnectionsPageResult createResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, JSONObject json) throws JSONException
		{
			return new CrwsGetConnectionsPageResult(this, json);
		}

		@Override
		public CrwsGetConnectionsPageResult createErrorResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, TaskErrors.TaskError error)
		{
			return new CrwsGetConnectionsPageResult(this, error, null);
		}

		/**
		 * The values of mode; addQueryParams tests only MODE_PREV.
		 */
		public static final int MODE_PREV = 1;
		public static final int MODE_NEXT = 2;
	}

	/**
	 * A page of connections; its allowPrev and allowNext tell whether more lie beyond it.
	 */
	public static class CrwsGetConnectionsPageResult extends CrwsBase.CrwsResult<CrwsGetConnectionsPageParam>
	{
		public static final ApiBase.ApiCreator<CrwsGetConnectionsPageResult> CREATOR = new ApiBase.ApiCreator<CrwsGetConnectionsPageResult>()
		{
			@Override
			public CrwsGetConnectionsPageResult create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsGetConnectionsPageResult(reader);
			}

			@Override
			public CrwsGetConnectionsPageResult[] newArray(int size)
			{
				return new CrwsGetConnectionsPageResult[size];
			}
		};

		private final CrwsConnectionListInfo info;

		public CrwsGetConnectionsPageResult(CrwsGetConnectionsPageParam param, TaskErrors.TaskError error, CrwsConnectionListInfo info)
		{
			super(param, error);
			this.info = info;
		}

		public CrwsGetConnectionsPageResult(CrwsGetConnectionsPageParam param, JSONObject json) throws JSONException
		{
			super(param, json);
			// A page is parsed like the search's connection list, so its connections get this
			// combId and no price offer.
			info = isValidResult() ? new CrwsConnectionListInfo(json, param.getCombId()) : null;
		}

		public CrwsGetConnectionsPageResult(ApiDataIO.ApiDataReader reader)
		{
			super(reader);
			info = isValidResult() ? reader.readObject(CrwsConnectionListInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			super.save(writer, flags);
			if (isValidResult()) {
				writer.write(info, flags);
			}
		}

		/**
		 * Null unless the result is valid.
		 */
		public CrwsConnectionListInfo getInfo()
		{
			return info;
		}
	}

	/**
	 * One connection of a searched list, with its trains' routes (and their coordinates when
	 * withCoors). The path is combId/connections/handle/connId.
	 */
	public static class CrwsGetConnectionParam extends CrwsBase.CrwsRequest implements CrwsTrains.ICrwsGetJourneyForMapParam
	{
		public static final ApiBase.ApiCreator<CrwsGetConnectionParam> CREATOR = new ApiBase.ApiCreator<CrwsGetConnectionParam>()
		{
			@Override
			public CrwsGetConnectionParam create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsGetConnectionParam(reader);
			}

			@Override
			public CrwsGetConnectionParam[] newArray(int size)
			{
				return new CrwsGetConnectionParam[size];
			}
		};

		private final String combId;
		private final int handle;
		private final int connId;
		/**
		 * isArr is kept, compared and stored but not put into the path or query; getIsArr exposes
		 * it.
		 */
		private final boolean isArr;
		private final boolean withCoors;
		private final boolean canShowIdsLine;

		public CrwsGetConnectionParam(String combId, int handle, int connId, boolean isArr, boolean withCoors, boolean canShowIdsLine)
		{
			this.combId = combId;
			this.handle = handle;
			this.connId = connId;
			this.isArr = isArr;
			this.withCoors = withCoors;
			this.canShowIdsLine = canShowIdsLine;
		}

		public CrwsGetConnectionParam(ApiDataIO.ApiDataReader reader)
		{
			combId = reader.readString();
			handle = reader.readInt();
			connId = reader.readInt();
			isArr = reader.readBoolean();
			withCoors = reader.readBoolean();
			canShowIdsLine = reader.readBoolean();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(combId);
			writer.write(handle);
			writer.write(connId);
			writer.write(isArr);
			writer.write(withCoors);
			writer.write(canShowIdsLine);
		}

		public String getCombId()
		{
			return combId;
		}

		public int getHandle()
		{
			return handle;
		}

		public int getConnId()
		{
			return connId;
		}

		public boolean isArr()
		{
			return isArr;
		}

		public boolean getWithCoors()
		{
			return withCoors;
		}

		public boolean canShowIdsLine()
		{
			return canShowIdsLine;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (!(obj instanceof CrwsGetConnectionParam)) return false;
			final CrwsGetConnectionParam o = (CrwsGetConnectionParam) obj;
			return (combId == null ? o.combId == null : combId.equals(o.combId)) && handle == o.handle && connId == o.connId && isArr == o.isArr && withCoors == o.withCoors && canShowIdsLine == o.canShowIdsLine;
		}

		@Override
		public int hashCode()
		{
			int h = 17;
			h = 31 * h + (combId == null ? 0 : combId.hashCode());
			h = 31 * h + (int) handle;
			h = 31 * h + (int) connId;
			h = 31 * h + (isArr ? 1 : 0);
			h = 31 * h + (withCoors ? 1 : 0);
			h = 31 * h + (canShowIdsLine ? 1 : 0);
			return h;
		}

		@Override
		protected void addPathSegments(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, List<String> segments)
		{
			segments.add(combId);
			segments.add("connections");
			segments.add(String.valueOf(handle));
			segments.add(String.valueOf(connId));
		}

		@Override
		protected void addQueryParams(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, Map<String, String> queryParams)
		{
			// withCoors is always sent, as true or false.
			queryParams.put("withCoors", String.valueOf(withCoors));
			if (canShowIdsLine) {
				queryParams.put("remMask", String.valueOf(REM_MASK_IDS_LINE));
			}
		}

		@Override
		protected CrwsGetConnectionResult createResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, JSONObject json) throws JSONException
		{
			return new CrwsGetConnectionResult(this, json);
		}

		@Override
		public CrwsGetConnectionResult createErrorResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, TaskErrors.TaskError error)
		{
			return new CrwsGetConnectionResult(this, error, null);
		}

		public boolean getIsArr()
		{
			return isArr;
		}
	}

	/**
	 * One connection; the journey map draws its trains.
	 */
	public static class CrwsGetConnectionResult extends CrwsBase.CrwsResult<CrwsGetConnectionParam> implements CrwsTrains.ICrwsGetJourneyForMapResult
	{
		public static final ApiBase.ApiCreator<CrwsGetConnectionResult> CREATOR = new ApiBase.ApiCreator<CrwsGetConnectionResult>()
		{
			@Override
			public CrwsGetConnectionResult create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsGetConnectionResult(reader);
			}

			@Override
			public CrwsGetConnectionResult[] newArray(int size)
			{
				return new CrwsGetConnectionResult[size];
			}
		};

		private final CrwsConnectionInfo info;

		public CrwsGetConnectionResult(CrwsGetConnectionParam param, TaskErrors.TaskError error, CrwsConnectionInfo info)
		{
			super(param, error);
			this.info = info;
		}

		public CrwsGetConnectionResult(CrwsGetConnectionParam param, JSONObject json) throws JSONException
		{
			super(param, json);
			// Parses the connection with withPriceOffer true, so a priceOffer in the answer is
			// read.
			info = isValidResult() ? new CrwsConnectionInfo(json, param.getCombId(), true) : null;
		}

		public CrwsGetConnectionResult(ApiDataIO.ApiDataReader reader)
		{
			super(reader);
			info = isValidResult() ? reader.readObject(CrwsConnectionInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			super.save(writer, flags);
			if (isValidResult()) {
				writer.write(info, flags);
			}
		}

		/**
		 * Null unless the result is valid.
		 */
		public CrwsConnectionInfo getInfo()
		{
			return info;
		}

		@Override
		public ImmutableList<CrwsTrains.CrwsMapTrip> getTripsForMap()
		{
			// info must be non-null, that is, the result valid; each train of the connection
			// becomes one map trip, in order.
			return ImmutableList.<CrwsTrains.CrwsMapTrip>copyOf(info.getTrains());
		}

		@Override
		public CrwsConnectionInfo getConnection()
		{
			return info;
		}

		@Override
		public ImmutableList<CrwsTrains.CrwsLegend> getFirstConnLegends()
		{
			// These are the legends gathered from all trains of the connection when it was parsed.
			return info.getLegends();
		}

		@Override
		public boolean canShowOnMap()
		{
			return info.canShowOnMap();
		}
	}

	/**
	 * One train of a connection with its whole route. The path is
	 * combId/connections/handle/connId/trains/trainIndex.
	 */
	public static class CrwsGetConnectionTrainParam extends CrwsBase.CrwsRequest implements CrwsTrains.CrwsTrainParam
	{
		public static final ApiBase.ApiCreator<CrwsGetConnectionTrainParam> CREATOR = new ApiBase.ApiCreator<CrwsGetConnectionTrainParam>()
		{
			@Override
			public CrwsGetConnectionTrainParam create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsGetConnectionTrainParam(reader);
			}

			@Override
			public CrwsGetConnectionTrainParam[] newArray(int size)
			{
				return new CrwsGetConnectionTrainParam[size];
			}
		};

		private final String combId;
		private final int handle;
		private final int connId;
		private final int trainIndex;
		/**
		 * delayQuery is not put into the path or query; it takes part only in equals, hashCode and
		 * storage, and cloneWithCoors carries it over.
		 */
		private final String delayQuery;
		private final boolean withCoors;
		private final boolean canShowIdsLine;

		public CrwsGetConnectionTrainParam(String combId, int handle, int connId, int trainIndex, String delayQuery, boolean withCoors, boolean canShowIdsLine)
		{
			this.combId = combId;
			this.handle = handle;
			this.connId = connId;
			this.trainIndex = trainIndex;
			this.delayQuery = delayQuery;
			this.withCoors = withCoors;
			this.canShowIdsLine = canShowIdsLine;
		}

		public CrwsGetConnectionTrainParam(ApiDataIO.ApiDataReader reader)
		{
			combId = reader.readString();
			handle = reader.readInt();
			connId = reader.readInt();
			trainIndex = reader.readInt();
			delayQuery = reader.readString();
			withCoors = reader.readBoolean();
			canShowIdsLine = reader.readBoolean();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(combId);
			writer.write(handle);
			writer.write(connId);
			writer.write(trainIndex);
			writer.write(delayQuery);
			writer.write(withCoors);
			writer.write(canShowIdsLine);
		}

		public String getCombId()
		{
			return combId;
		}

		public int getHandle()
		{
			return handle;
		}

		public int getConnId()
		{
			return connId;
		}

		public int getTrainIndex()
		{
			return trainIndex;
		}

		public String getDelayQuery()
		{
			return delayQuery;
		}

		public boolean getWithCoors()
		{
			return withCoors;
		}

		public boolean canShowIdsLine()
		{
			return canShowIdsLine;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (!(obj instanceof CrwsGetConnectionTrainParam)) return false;
			final CrwsGetConnectionTrainParam o = (CrwsGetConnectionTrainParam) obj;
			return (combId == null ? o.combId == null : combId.equals(o.combId)) && handle == o.handle && connId == o.connId && trainIndex == o.trainIndex && (delayQuery == null ? o.delayQuery == null : delayQuery.equals(o.delayQuery)) && withCoors == o.withCoors && canShowIdsLine == o.canShowIdsLine;
		}

		@Override
		public int hashCode()
		{
			int h = 17;
			h = 31 * h + (combId == null ? 0 : combId.hashCode());
			h = 31 * h + (int) handle;
			h = 31 * h + (int) connId;
			h = 31 * h + (int) trainIndex;
			h = 31 * h + (delayQuery == null ? 0 : delayQuery.hashCode());
			h = 31 * h + (withCoors ? 1 : 0);
			h = 31 * h + (canShowIdsLine ? 1 : 0);
			return h;
		}

		@Override
		protected void addPathSegments(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, List<String> segments)
		{
			segments.add(combId);
			segments.add("connections");
			segments.add(String.valueOf(handle));
			segments.add(String.valueOf(connId));
			segments.add("trains");
			segments.add(String.valueOf(trainIndex));
		}

		@Override
		protected void addQueryParams(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, Map<String, String> queryParams)
		{
			queryParams.put("withCoors", String.valueOf(withCoors));
			if (canShowIdsLine) {
				queryParams.put("remMask", String.valueOf(REM_MASK_IDS_LINE));
			}
		}

		@Override
		protected CrwsGetConnectionTrainResult createResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, JSONObject json) throws JSONException
		{
			return new CrwsGetConnectionTrainResult(this, json);
		}

		@Override
		public CrwsGetConnectionTrainResult createErrorResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, TaskErrors.TaskError error)
		{
			return new CrwsGetConnectionTrainResult(this, error, null);
		}

		@Override
		public boolean getIsArr()
		{
			// Always false for a train of a connection.
			return false;
		}

		@Override
		public CrwsGetConnectionTrainParam cloneWithCoors(boolean withCoors)
		{
			// Copies every field but withCoors, so the request for coordinates differs from the
			// first only there.
			return new CrwsGetConnectionTrainParam(combId, handle, connId, trainIndex, delayQuery, withCoors, canShowIdsLine);
		}
	}

	/**
	 * A train of a connection: the ridden part of its route runs from getFrom to getTo.
	 */
	public static class CrwsGetConnectionTrainResult extends CrwsBase.CrwsResult<CrwsGetConnectionTrainParam> implements CrwsTrains.CrwsTrainResult, CrwsTrains.CrwsMapRoute
	{
		public static final ApiBase.ApiCreator<CrwsGetConnectionTrainResult> CREATOR = new ApiBase.ApiCreator<CrwsGetConnectionTrainResult>()
		{
			@Override
			public CrwsGetConnectionTrainResult create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsGetConnectionTrainResult(reader);
			}

			@Override
			public CrwsGetConnectionTrainResult[] newArray(int size)
			{
				return new CrwsGetConnectionTrainResult[size];
			}
		};

		private final CrwsConnectionTrainInfo info;

		public CrwsGetConnectionTrainResult(CrwsGetConnectionTrainParam param, TaskErrors.TaskError error, CrwsConnectionTrainInfo info)
		{
			super(param, error);
			this.info = info;
		}

		public CrwsGetConnectionTrainResult(CrwsGetConnectionTrainParam param, JSONObject json) throws JSONException
		{
			super(param, json);
			// The train's fields sit at the top level of the answer, so the whole JSON goes to the
			// train constructor, which requires dateTime1 and dateTime2.
			info = isValidResult() ? new CrwsConnectionTrainInfo(json) : null;
		}

		public CrwsGetConnectionTrainResult(ApiDataIO.ApiDataReader reader)
		{
			super(reader);
			info = isValidResult() ? reader.readObject(CrwsConnectionTrainInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			super.save(writer, flags);
			if (isValidResult()) {
				writer.write(info, flags);
			}
		}

		/**
		 * Null unless the result is valid.
		 */
		public CrwsConnectionTrainInfo getTrain()
		{
			return info;
		}

		@Override
		public CrwsTrains.CrwsTrainParam getTrainParam()
		{
			return getParam();
		}

		/**
		 * The train's data (route, remarks); null unless the result is valid.
		 */
		@Override
		public CrwsTrains.CrwsTrainDataInfo getInfo()
		{
			// Null-tolerant, unlike getFrom, getTo, getFirstConnLegends, canShowOnMap and
			// getTripsForMap, which all need a valid result.
			return info == null ? null : info.getTrainData();
		}

		@Override
		public int getFrom()
		{
			return info.getFrom();
		}

		@Override
		public int getTo()
		{
			return info.getTo();
		}

		@Override
		public ImmutableList<CrwsTrains.CrwsLegend> getFirstConnLegends()
		{
			// Only the legends of this one train, not of the whole connection.
			return info.getTrainData().getLegends();
		}

		@Override
		public boolean canShowOnMap()
		{
			return info.canShowOnMap();
		}

		@Override
		public ImmutableList<CrwsTrains.CrwsMapTrip> getTripsForMap()
		{
			// The map draws this train alone, over its ridden stretch.
			return ImmutableList.<CrwsTrains.CrwsMapTrip>of(info);
		}

		/** Every stop from index from to index to has a position. */
		public boolean canShowOnMap(int from, int to)
		{
			// Same check as the train's own canShowOnMap but over the caller's range: both ends
			// inclusive, indexes past the route's end skipped, and from greater than to returns
			// true.
			for (int i = from; i <= to && i < info.getTrainData().getRoute().size(); i++) {
				if (!info.getTrainData().getRoute().get(i).getStation().getCoor().isValid()) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * The trains that can replace train trainIndex of a connection (earlier and later ones on
	 * the same stretch). The path is combId/connections/handle/connId/trains/trainIndex/alternatives.
	 */
	public static class CrwsGetConnectionTrainAlternativesParam extends CrwsBase.CrwsRequest implements CrwsTrains.CrwsTrainParam
	{
		public static final ApiBase.ApiCreator<CrwsGetConnectionTrainAlternativesParam> CREATOR = new ApiBase.ApiCreator<CrwsGetConnectionTrainAlternativesParam>()
		{
			@Override
			public CrwsGetConnectionTrainAlternativesParam create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsGetConnectionTrainAlternativesParam(reader);
			}

			@Override
			public CrwsGetConnectionTrainAlternativesParam[] newArray(int size)
			{
				return new CrwsGetConnectionTrainAlternativesParam[size];
			}
		};

		private final String combId;
		private final int handle;
		private final int connId;
		private final int trainIndex;
		private final String delayQuery;
		private final boolean withCoors;
		private final boolean canShowIdsLine;
		/**
		 * Always sent in the query, as true or false.
		 */
		private final boolean withPrevNext;

		public CrwsGetConnectionTrainAlternativesParam(String combId, int handle, int connId, int trainIndex, String delayQuery, boolean withCoors, boolean canShowIdsLine, boolean withPrevNext)
		{
			this.combId = combId;
			this.handle = handle;
			this.connId = connId;
			this.trainIndex = trainIndex;
			this.delayQuery = delayQuery;
			this.withCoors = withCoors;
			this.canShowIdsLine = canShowIdsLine;
			this.withPrevNext = withPrevNext;
		}

		public CrwsGetConnectionTrainAlternativesParam(ApiDataIO.ApiDataReader reader)
		{
			combId = reader.readString();
			handle = reader.readInt();
			connId = reader.readInt();
			trainIndex = reader.readInt();
			delayQuery = reader.readString();
			withCoors = reader.readBoolean();
			canShowIdsLine = reader.readBoolean();
			withPrevNext = reader.readBoolean();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(combId);
			writer.write(handle);
			writer.write(connId);
			writer.write(trainIndex);
			writer.write(delayQuery);
			writer.write(withCoors);
			writer.write(canShowIdsLine);
			writer.write(withPrevNext);
		}

		public String getCombId()
		{
			return combId;
		}

		public int getHandle()
		{
			return handle;
		}

		public int getConnId()
		{
			return connId;
		}

		public int getTrainIndex()
		{
			return trainIndex;
		}

		public String getDelayQuery()
		{
			return delayQuery;
		}

		public boolean getWithCoors()
		{
			return withCoors;
		}

		public boolean canShowIdsLine()
		{
			return canShowIdsLine;
		}

		public boolean getWithPrevNext()
		{
			return withPrevNext;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (!(obj instanceof CrwsGetConnectionTrainAlternativesParam)) return false;
			final CrwsGetConnectionTrainAlternativesParam o = (CrwsGetConnectionTrainAlternativesParam) obj;
			return (combId == null ? o.combId == null : combId.equals(o.combId)) && handle == o.handle && connId == o.connId && trainIndex == o.trainIndex && (delayQuery == null ? o.delayQuery == null : delayQuery.equals(o.delayQuery)) && withCoors == o.withCoors && canShowIdsLine == o.canShowIdsLine && withPrevNext == o.withPrevNext;
		}

		@Override
		public int hashCode()
		{
			int h = 17;
			h = 31 * h + (combId == null ? 0 : combId.hashCode());
			h = 31 * h + (int) handle;
			h = 31 * h + (int) connId;
			h = 31 * h + (int) trainIndex;
			h = 31 * h + (delayQuery == null ? 0 : delayQuery.hashCode());
			h = 31 * h + (withCoors ? 1 : 0);
			h = 31 * h + (canShowIdsLine ? 1 : 0);
			h = 31 * h + (withPrevNext ? 1 : 0);
			return h;
		}

		@Override
		protected void addPathSegments(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, List<String> segments)
		{
			segments.add(combId);
			segments.add("connections");
			segments.add(String.valueOf(handle));
			segments.add(String.valueOf(connId));
			segments.add("trains");
			segments.add(String.valueOf(trainIndex));
			segments.add("alternatives");
		}

		@Override
		protected void addQueryParams(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, Map<String, String> queryParams)
		{
			queryParams.put("withCoors", String.valueOf(withCoors));
			// withPrevNext is always sent, as true or false.
			queryParams.put("withPrevNext", String.valueOf(withPrevNext));
			if (canShowIdsLine) {
				queryParams.put("remMask", String.valueOf(REM_MASK_IDS_LINE));
			}
		}

		@Override
		protected CrwsGetConnectionTrainAlternativesResult createResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, JSONObject json) throws JSONException
		{
			return new CrwsGetConnectionTrainAlternativesResult(this, json);
		}

		@Override
		public CrwsGetConnectionTrainAlternativesResult createErrorResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, TaskErrors.TaskError error)
		{
			return new CrwsGetConnectionTrainAlternativesResult(this, error, null);
		}

		@Override
		public boolean getIsArr()
		{
			return false;
		}

		@Override
		public CrwsGetConnectionTrainAlternativesParam cloneWithCoors(boolean withCoors)
		{
			return new CrwsGetConnectionTrainAlternativesParam(combId, handle, connId, trainIndex, delayQuery, withCoors, canShowIdsLine, withPrevNext);
		}
	}

	/**
	 * A train of a connection with its alternatives.
	 */
	public static class CrwsGetConnectionTrainAlternativesResult extends CrwsBase.CrwsResult<CrwsGetConnectionTrainAlternativesParam> implements CrwsTrains.CrwsTrainResult, CrwsTrains.CrwsMapRoute
	{
		public static final ApiBase.ApiCreator<CrwsGetConnectionTrainAlternativesResult> CREATOR = new ApiBase.ApiCreator<CrwsGetConnectionTrainAlternativesResult>()
		{
			@Override
			public CrwsGetConnectionTrainAlternativesResult create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsGetConnectionTrainAlternativesResult(reader);
			}

			@Override
			public CrwsGetConnectionTrainAlternativesResult[] newArray(int size)
			{
				return new CrwsGetConnectionTrainAlternativesResult[size];
			}
		};

		private final CrwsConnectionTrainAlternativesInfo info;

		public CrwsGetConnectionTrainAlternativesResult(CrwsGetConnectionTrainAlternativesParam param, TaskErrors.TaskError error, CrwsConnectionTrainAlternativesInfo info)
		{
			super(param, error);
			this.info = info;
		}

		public CrwsGetConnectionTrainAlternativesResult(CrwsGetConnectionTrainAlternativesParam param, JSONObject json) throws JSONException
		{
			super(param, json);
			// Here the train sits under the key train, unlike the plain train answer, where it is
			// the top level.
			info = isValidResult() ? new CrwsConnectionTrainAlternativesInfo(json) : null;
		}

		public CrwsGetConnectionTrainAlternativesResult(ApiDataIO.ApiDataReader reader)
		{
			super(reader);
			info = isValidResult() ? reader.readObject(CrwsConnectionTrainAlternativesInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			super.save(writer, flags);
			if (isValidResult()) {
				writer.write(info, flags);
			}
		}

		/**
		 * Null unless the result is valid.
		 */
		public CrwsConnectionTrainAlternativesInfo getAlternatives()
		{
			return info;
		}

		@Override
		public CrwsTrains.CrwsTrainParam getTrainParam()
		{
			return getParam();
		}

		/**
		 * The train's data (route, remarks); null unless the result is valid.
		 */
		@Override
		public CrwsTrains.CrwsTrainDataInfo getInfo()
		{
			// Reaches through the alternatives object to the train's data; the other getters below
			// need a valid result.
			return info == null ? null : info.getTrain().getTrainData();
		}

		@Override
		public int getFrom()
		{
			return info.getTrain().getFrom();
		}

		@Override
		public int getTo()
		{
			return info.getTrain().getTo();
		}

		@Override
		public ImmutableList<CrwsTrains.CrwsLegend> getFirstConnLegends()
		{
			return info.getTrain().getTrainData().getLegends();
		}

		@Override
		public boolean canShowOnMap()
		{
			return info.getTrain().canShowOnMap();
		}

		@Override
		public ImmutableList<CrwsTrains.CrwsMapTrip> getTripsForMap()
		{
			// Only the train itself is drawn, not its alternatives.
			return ImmutableList.<CrwsTrains.CrwsMapTrip>of(info.getTrain());
		}
	}

	/**
	 * A connection with the e-shop's price offer for it; priceRequest is the JSON of the
	 * passengers and options to price. The path is combId/connections/handle/connId/priceOffer.
	 */
	public static class CrwsGetConnectionWithPriceRequestParam extends CrwsBase.CrwsRequest
	{
		public static final ApiBase.ApiCreator<CrwsGetConnectionWithPriceRequestParam> CREATOR = new ApiBase.ApiCreator<CrwsGetConnectionWithPriceRequestParam>()
		{
			@Override
			public CrwsGetConnectionWithPriceRequestParam create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsGetConnectionWithPriceRequestParam(reader);
			}

			@Override
			public CrwsGetConnectionWithPriceRequestParam[] newArray(int size)
			{
				return new CrwsGetConnectionWithPriceRequestParam[size];
			}
		};

		private final String combId;
		private final int handle;
		private final int connId;
		private final boolean withCoors;
		/**
		 * withTrainAlternatives is kept, compared, stored and cloned, but addQueryParams does not
		 * send it.
		 */
		private final boolean withTrainAlternatives;
		/**
		 * The JSON of passengers and options as text; it goes into the query as it is, under
		 * priceRequest.
		 */
		private final String priceRequest;
		private final boolean canShowIdsLine;

		public CrwsGetConnectionWithPriceRequestParam(String combId, int handle, int connId, boolean withCoors, boolean withTrainAlternatives, String priceRequest, boolean canShowIdsLine)
		{
			this.combId = combId;
			this.handle = handle;
			this.connId = connId;
			this.withCoors = withCoors;
			this.withTrainAlternatives = withTrainAlternatives;
			this.priceRequest = priceRequest;
			this.canShowIdsLine = canShowIdsLine;
		}

		public CrwsGetConnectionWithPriceRequestParam(ApiDataIO.ApiDataReader reader)
		{
			combId = reader.readString();
			handle = reader.readInt();
			connId = reader.readInt();
			withCoors = reader.readBoolean();
			withTrainAlternatives = reader.readBoolean();
			priceRequest = reader.readString();
			canShowIdsLine = reader.readBoolean();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(combId);
			writer.write(handle);
			writer.write(connId);
			writer.write(withCoors);
			writer.write(withTrainAlternatives);
			writer.write(priceRequest);
			writer.write(canShowIdsLine);
		}

		public String getCombId()
		{
			return combId;
		}

		public int getHandle()
		{
			return handle;
		}

		public int getConnId()
		{
			return connId;
		}

		public boolean getWithCoors()
		{
			return withCoors;
		}

		public boolean getWithTrainAlternatives()
		{
			return withTrainAlternatives;
		}

		public String getPriceRequest()
		{
			return priceRequest;
		}

		public CrwsGetConnectionWithPriceRequestParam cloneWithPriceRequestInfo(String priceRequest)
		{
			// Keeps the connection and options and changes only the priced request, so each
			// priceRequest gives a request that equals and hashCode tell apart.
			return new CrwsGetConnectionWithPriceRequestParam(combId, handle, connId, withCoors, withTrainAlternatives, priceRequest, canShowIdsLine);
		}

		public boolean canShowIdsLine()
		{
			return canShowIdsLine;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (!(obj instanceof CrwsGetConnectionWithPriceRequestParam)) return false;
			final CrwsGetConnectionWithPriceRequestParam o = (CrwsGetConnectionWithPriceRequestParam) obj;
			return (combId == null ? o.combId == null : combId.equals(o.combId)) && handle == o.handle && connId == o.connId && withCoors == o.withCoors && withTrainAlternatives == o.withTrainAlternatives && (priceRequest == null ? o.priceRequest == null : priceRequest.equals(o.priceRequest)) && canShowIdsLine == o.canShowIdsLine;
		}

		@Override
		public int hashCode()
		{
			int h = 17;
			h = 31 * h + (combId == null ? 0 : combId.hashCode());
			h = 31 * h + (int) handle;
			h = 31 * h + (int) connId;
			h = 31 * h + (withCoors ? 1 : 0);
			h = 31 * h + (withTrainAlternatives ? 1 : 0);
			h = 31 * h + (priceRequest == null ? 0 : priceRequest.hashCode());
			h = 31 * h + (canShowIdsLine ? 1 : 0);
			return h;
		}

		@Override
		protected void addPathSegments(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, List<String> segments)
		{
			segments.add(combId);
			segments.add("connections");
			segments.add(String.valueOf(handle));
			segments.add(String.valueOf(connId));
			segments.add("priceOffer");
		}

		@Override
		protected void addQueryParams(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, Map<String, String> queryParams)
		{
			queryParams.put("withCoors", String.valueOf(withCoors));
			// The text is put into the map unchanged; the query carries it as one value.
			queryParams.put("priceRequest", priceRequest);
			if (canShowIdsLine) {
				queryParams.put("remMask", String.valueOf(REM_MASK_IDS_LINE));
			}
		}

		@Override
		protected CrwsGetConnectionWithPriceRequestResult createResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, JSONObject json) throws JSONException
		{
			return new CrwsGetConnectionWithPriceRequestResult(this, json);
		}

		@Override
		public CrwsGetConnectionWithPriceRequestResult createErrorResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, TaskErrors.TaskError error)
		{
			return new CrwsGetConnectionWithPriceRequestResult(this, error, null);
		}
	}

	/**
	 * The connection with its price offer (getInfo().getPriceOffer()).
	 */
	public static class CrwsGetConnectionWithPriceRequestResult extends CrwsBase.CrwsResult<CrwsGetConnectionWithPriceRequestParam>
	{
		public static final ApiBase.ApiCreator<CrwsGetConnectionWithPriceRequestResult> CREATOR = new ApiBase.ApiCreator<CrwsGetConnectionWithPriceRequestResult>()
		{
			@Override
			public CrwsGetConnectionWithPriceRequestResult create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsGetConnectionWithPriceRequestResult(reader);
			}

			@Override
			public CrwsGetConnectionWithPriceRequestResult[] newArray(int size)
			{
				return new CrwsGetConnectionWithPriceRequestResult[size];
			}
		};

		private final CrwsConnectionInfo info;

		public CrwsGetConnectionWithPriceRequestResult(CrwsGetConnectionWithPriceRequestParam param, TaskErrors.TaskError error, CrwsConnectionInfo info)
		{
			super(param, error);
			this.info = info;
		}

		public CrwsGetConnectionWithPriceRequestResult(CrwsGetConnectionWithPriceRequestParam param, JSONObject json) throws JSONException
		{
			super(param, json);
			// withPriceOffer is true, so the offer sent with the connection is parsed and
			// available through getPriceOffer.
			info = isValidResult() ? new CrwsConnectionInfo(json, param.getCombId(), true) : null;
		}

		public CrwsGetConnectionWithPriceRequestResult(ApiDataIO.ApiDataReader reader)
		{
			super(reader);
			info = isValidResult() ? reader.readObject(CrwsConnectionInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			super.save(writer, flags);
			if (isValidResult()) {
				writer.write(info, flags);
			}
		}

		/**
		 * Null unless the result is valid.
		 */
		public CrwsConnectionInfo getInfo()
		{
			return info;
		}
	}

	/**
	 * A connection found again by its description (auxDesc), as stored with a saved journey.
	 * The path is combId/connection.
	 */
	public static class CrwsGetConnectionAuxDescParam extends CrwsBase.CrwsRequest
	{
		public static final ApiBase.ApiCreator<CrwsGetConnectionAuxDescParam> CREATOR = new ApiBase.ApiCreator<CrwsGetConnectionAuxDescParam>()
		{
			@Override
			public CrwsGetConnectionAuxDescParam create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsGetConnectionAuxDescParam(reader);
			}

			@Override
			public CrwsGetConnectionAuxDescParam[] newArray(int size)
			{
				return new CrwsGetConnectionAuxDescParam[size];
			}
		};

		private final String combId;
		private final String auxDesc;
		private final boolean withCoors;
		private final boolean canShowIdsLine;

		public CrwsGetConnectionAuxDescParam(String combId, String auxDesc, boolean withCoors, boolean canShowIdsLine)
		{
			this.combId = combId;
			this.auxDesc = auxDesc;
			this.withCoors = withCoors;
			this.canShowIdsLine = canShowIdsLine;
		}

		public CrwsGetConnectionAuxDescParam(ApiDataIO.ApiDataReader reader)
		{
			combId = reader.readString();
			auxDesc = reader.readString();
			withCoors = reader.readBoolean();
			canShowIdsLine = reader.readBoolean();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(combId);
			writer.write(auxDesc);
			writer.write(withCoors);
			writer.write(canShowIdsLine);
		}

		public String getCombId()
		{
			return combId;
		}

		public String getAuxDesc()
		{
			return auxDesc;
		}

		public boolean getWithCoors()
		{
			return withCoors;
		}

		public boolean canShowIdsLine()
		{
			return canShowIdsLine;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (!(obj instanceof CrwsGetConnectionAuxDescParam)) return false;
			final CrwsGetConnectionAuxDescParam o = (CrwsGetConnectionAuxDescParam) obj;
			return (combId == null ? o.combId == null : combId.equals(o.combId)) && (auxDesc == null ? o.auxDesc == null : auxDesc.equals(o.auxDesc)) && withCoors == o.withCoors && canShowIdsLine == o.canShowIdsLine;
		}

		@Override
		public int hashCode()
		{
			int h = 17;
			h = 31 * h + (combId == null ? 0 : combId.hashCode());
			h = 31 * h + (auxDesc == null ? 0 : auxDesc.hashCode());
			h = 31 * h + (withCoors ? 1 : 0);
			h = 31 * h + (canShowIdsLine ? 1 : 0);
			return h;
		}

		@Override
		protected void addPathSegments(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, List<String> segments)
		{
			segments.add(combId);
			// The singular segment connection selects one connection by its description;
			// CrwsMapConnectionAuxDescParam uses connections with the same desc parameter to get a
			// list.
			segments.add("connection");
		}

		@Override
		protected void addQueryParams(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, Map<String, String> queryParams)
		{
			// The auxDesc travels as the query parameter desc, not in the path.
			queryParams.put("desc", auxDesc);
			queryParams.put("withCoors", String.valueOf(withCoors));
			if (canShowIdsLine) {
				queryParams.put("remMask", String.valueOf(REM_MASK_IDS_LINE));
			}
		}

		@Override
		protected CrwsGetConnectionAuxDescResult createResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, JSONObject json) throws JSONException
		{
			return new CrwsGetConnectionAuxDescResult(this, json);
		}

		@Override
		public CrwsGetConnectionAuxDescResult createErrorResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, TaskErrors.TaskError error)
		{
			return new CrwsGetConnectionAuxDescResult(this, error, null);
		}
	}

	/**
	 * The connection described by the auxDesc.
	 */
	public static class CrwsGetConnectionAuxDescResult extends CrwsBase.CrwsResult<CrwsGetConnectionAuxDescParam>
	{
		public static final ApiBase.ApiCreator<CrwsGetConnectionAuxDescResult> CREATOR = new ApiBase.ApiCreator<CrwsGetConnectionAuxDescResult>()
		{
			@Override
			public CrwsGetConnectionAuxDescResult create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsGetConnectionAuxDescResult(reader);
			}

			@Override
			public CrwsGetConnectionAuxDescResult[] newArray(int size)
			{
				return new CrwsGetConnectionAuxDescResult[size];
			}
		};

		private final CrwsConnectionInfo info;

		public CrwsGetConnectionAuxDescResult(CrwsGetConnectionAuxDescParam param, TaskErrors.TaskError error, CrwsConnectionInfo info)
		{
			super(param, error);
			this.info = info;
		}

		public CrwsGetConnectionAuxDescResult(CrwsGetConnectionAuxDescParam param, JSONObject json) throws JSONException
		{
			super(param, json);
			// The found connection takes this request's combId and its price offer, if the answer
			// has one.
			info = isValidResult() ? new CrwsConnectionInfo(json, param.getCombId(), true) : null;
		}

		public CrwsGetConnectionAuxDescResult(ApiDataIO.ApiDataReader reader)
		{
			super(reader);
			info = isValidResult() ? reader.readObject(CrwsConnectionInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			super.save(writer, flags);
			if (isValidResult()) {
				writer.write(info, flags);
			}
		}

		/**
		 * Null unless the result is valid.
		 */
		public CrwsConnectionInfo getInfo()
		{
			return info;
		}
	}

	/**
	 * The current state (delays included) of the connections described by an auxDesc, as the
	 * watched journeys and the ticket history refresh them. The path is combId/connections.
	 */
	public static class CrwsMapConnectionAuxDescParam extends CrwsBase.CrwsRequest
	{
		public static final ApiBase.ApiCreator<CrwsMapConnectionAuxDescParam> CREATOR = new ApiBase.ApiCreator<CrwsMapConnectionAuxDescParam>()
		{
			@Override
			public CrwsMapConnectionAuxDescParam create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsMapConnectionAuxDescParam(reader);
			}

			@Override
			public CrwsMapConnectionAuxDescParam[] newArray(int size)
			{
				return new CrwsMapConnectionAuxDescParam[size];
			}
		};

		private final String combId;
		private final String auxDesc;
		private final boolean withCoors;
		private final boolean canShowIdsLine;
		private final int maxCount;

		public CrwsMapConnectionAuxDescParam(String combId, String auxDesc, boolean withCoors, boolean canShowIdsLine, int maxCount)
		{
			this.combId = combId;
			this.auxDesc = auxDesc;
			this.withCoors = withCoors;
			this.canShowIdsLine = canShowIdsLine;
			this.maxCount = maxCount;
		}

		public CrwsMapConnectionAuxDescParam(ApiDataIO.ApiDataReader reader)
		{
			combId = reader.readString();
			auxDesc = reader.readString();
			withCoors = reader.readBoolean();
			canShowIdsLine = reader.readBoolean();
			maxCount = reader.readInt();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(combId);
			writer.write(auxDesc);
			writer.write(withCoors);
			writer.write(canShowIdsLine);
			writer.write(maxCount);
		}

		public String getCombId()
		{
			return combId;
		}

		public String getAuxDesc()
		{
			return auxDesc;
		}

		public boolean getWithCoors()
		{
			return withCoors;
		}

		public boolean canShowIdsLine()
		{
			return canShowIdsLine;
		}

		public int getMaxCount()
		{
			return maxCount;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (!(obj instanceof CrwsMapConnectionAuxDescParam)) return false;
			final CrwsMapConnectionAuxDescParam o = (CrwsMapConnectionAuxDescParam) obj;
			return (combId == null ? o.combId == null : combId.equals(o.combId)) && (auxDesc == null ? o.auxDesc == null : auxDesc.equals(o.auxDesc)) && withCoors == o.withCoors && canShowIdsLine == o.canShowIdsLine && maxCount == o.maxCount;
		}

		@Override
		public int hashCode()
		{
			int h = 17;
			h = 31 * h + (combId == null ? 0 : combId.hashCode());
			h = 31 * h + (auxDesc == null ? 0 : auxDesc.hashCode());
			h = 31 * h + (withCoors ? 1 : 0);
			h = 31 * h + (canShowIdsLine ? 1 : 0);
			h = 31 * h + (int) maxCount;
			return h;
		}

		@Override
		protected void addPathSegments(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, List<String> segments)
		{
			segments.add(combId);
			// The same path as a new search; the desc parameter instead of from, to and dateTime
			// makes it a lookup.
			segments.add("connections");
		}

		@Override
		protected void addQueryParams(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, Map<String, String> queryParams)
		{
			queryParams.put("desc", auxDesc);
			queryParams.put("withCoors", String.valueOf(withCoors));
			if (canShowIdsLine) {
				queryParams.put("remMask", String.valueOf(REM_MASK_IDS_LINE));
			}
			if (maxCount > 0) {
				// A positive maxCount caps the answer; 0 or less leaves the count to the service.
				queryParams.put("maxCount", String.valueOf(maxCount));
			}
		}

		@Override
		protected CrwsMapConnectionAuxDescResult createResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, JSONObject json) throws JSONException
		{
			return new CrwsMapConnectionAuxDescResult(this, json);
		}

		@Override
		public CrwsMapConnectionAuxDescResult createErrorResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, TaskErrors.TaskError error)
		{
			return new CrwsMapConnectionAuxDescResult(this, error, null);
		}
	}

	/**
	 * The connections matching the auxDesc, first the described one.
	 */
	public static class CrwsMapConnectionAuxDescResult extends CrwsBase.CrwsResult<CrwsMapConnectionAuxDescParam>
	{
		public static final ApiBase.ApiCreator<CrwsMapConnectionAuxDescResult> CREATOR = new ApiBase.ApiCreator<CrwsMapConnectionAuxDescResult>()
		{
			@Override
			public CrwsMapConnectionAuxDescResult create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsMapConnectionAuxDescResult(reader);
			}

			@Override
			public CrwsMapConnectionAuxDescResult[] newArray(int size)
			{
				return new CrwsMapConnectionAuxDescResult[size];
			}
		};

		private final CrwsConnectionListInfo info;

		public CrwsMapConnectionAuxDescResult(CrwsMapConnectionAuxDescParam param, TaskErrors.TaskError error, CrwsConnectionListInfo info)
		{
			super(param, error);
			this.info = info;
		}

		public CrwsMapConnectionAuxDescResult(CrwsMapConnectionAuxDescParam param, JSONObject json) throws JSONException
		{
			super(param, json);
			// Parsed as a list page, so the connections get this combId and no price offer.
			info = isValidResult() ? new CrwsConnectionListInfo(json, param.getCombId()) : null;
		}

		public CrwsMapConnectionAuxDescResult(ApiDataIO.ApiDataReader reader)
		{
			super(reader);
			info = isValidResult() ? reader.readObject(CrwsConnectionListInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			super.save(writer, flags);
			if (isValidResult()) {
				writer.write(info, flags);
			}
		}

		/**
		 * Null unless the result is valid.
		 */
		public CrwsConnectionListInfo getInfo()
		{
			return info;
		}
	}

	/**
	 * One train of the connection described by an auxDesc. The path is combId/connection/trains/trainIndex.
	 */
	public static class CrwsMapConnectionTrainAuxDescParam extends CrwsBase.CrwsRequest
	{
		public static final ApiBase.ApiCreator<CrwsMapConnectionTrainAuxDescParam> CREATOR = new ApiBase.ApiCreator<CrwsMapConnectionTrainAuxDescParam>()
		{
			@Override
			public CrwsMapConnectionTrainAuxDescParam create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsMapConnectionTrainAuxDescParam(reader);
			}

			@Override
			public CrwsMapConnectionTrainAuxDescParam[] newArray(int size)
			{
				return new CrwsMapConnectionTrainAuxDescParam[size];
			}
		};

		private final String combId;
		private final String auxDesc;
		private final int trainIndex;
		private final boolean withCoors;
		private final boolean canShowIdsLine;

		public CrwsMapConnectionTrainAuxDescParam(String combId, String auxDesc, int trainIndex, boolean withCoors, boolean canShowIdsLine)
		{
			this.combId = combId;
			this.auxDesc = auxDesc;
			this.trainIndex = trainIndex;
			this.withCoors = withCoors;
			this.canShowIdsLine = canShowIdsLine;
		}

		public CrwsMapConnectionTrainAuxDescParam(ApiDataIO.ApiDataReader reader)
		{
			combId = reader.readString();
			auxDesc = reader.readString();
			trainIndex = reader.readInt();
			withCoors = reader.readBoolean();
			canShowIdsLine = reader.readBoolean();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(combId);
			writer.write(auxDesc);
			writer.write(trainIndex);
			writer.write(withCoors);
			writer.write(canShowIdsLine);
		}

		public String getCombId()
		{
			return combId;
		}

		public String getAuxDesc()
		{
			return auxDesc;
		}

		public int getTrainIndex()
		{
			return trainIndex;
		}

		public boolean getWithCoors()
		{
			return withCoors;
		}

		public boolean canShowIdsLine()
		{
			return canShowIdsLine;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (!(obj instanceof CrwsMapConnectionTrainAuxDescParam)) return false;
			final CrwsMapConnectionTrainAuxDescParam o = (CrwsMapConnectionTrainAuxDescParam) obj;
			return (combId == null ? o.combId == null : combId.equals(o.combId)) && (auxDesc == null ? o.auxDesc == null : auxDesc.equals(o.auxDesc)) && trainIndex == o.trainIndex && withCoors == o.withCoors && canShowIdsLine == o.canShowIdsLine;
		}

		@Override
		public int hashCode()
		{
			int h = 17;
			h = 31 * h + (combId == null ? 0 : combId.hashCode());
			h = 31 * h + (auxDesc == null ? 0 : auxDesc.hashCode());
			h = 31 * h + (int) trainIndex;
			h = 31 * h + (withCoors ? 1 : 0);
			h = 31 * h + (canShowIdsLine ? 1 : 0);
			return h;
		}

		@Override
		protected void addPathSegments(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, List<String> segments)
		{
			segments.add(combId);
			segments.add("connection");
			segments.add("trains");
			// The train is picked by its index within the described connection, which desc in the
			// query identifies.
			segments.add(String.valueOf(trainIndex));
		}

		@Override
		protected void addQueryParams(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, Map<String, String> queryParams)
		{
			queryParams.put("desc", auxDesc);
			queryParams.put("withCoors", String.valueOf(withCoors));
			if (canShowIdsLine) {
				queryParams.put("remMask", String.valueOf(REM_MASK_IDS_LINE));
			}
		}

		@Override
		protected CrwsMapConnectionTrainAuxDescResult createResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, JSONObject json) throws JSONException
		{
			return new CrwsMapConnectionTrainAuxDescResult(this, json);
		}

		@Override
		public CrwsMapConnectionTrainAuxDescResult createErrorResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, TaskErrors.TaskError error)
		{
			return new CrwsMapConnectionTrainAuxDescResult(this, error, null);
		}
	}

	/**
	 * The train of the described connection.
	 */
	public static class CrwsMapConnectionTrainAuxDescResult extends CrwsBase.CrwsResult<CrwsMapConnectionTrainAuxDescParam>
	{
		public static final ApiBase.ApiCreator<CrwsMapConnectionTrainAuxDescResult> CREATOR = new ApiBase.ApiCreator<CrwsMapConnectionTrainAuxDescResult>()
		{
			@Override
			public CrwsMapConnectionTrainAuxDescResult create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsMapConnectionTrainAuxDescResult(reader);
			}

			@Override
			public CrwsMapConnectionTrainAuxDescResult[] newArray(int size)
			{
				return new CrwsMapConnectionTrainAuxDescResult[size];
			}
		};

		private final CrwsConnectionTrainInfo info;

		public CrwsMapConnectionTrainAuxDescResult(CrwsMapConnectionTrainAuxDescParam param, TaskErrors.TaskError error, CrwsConnectionTrainInfo info)
		{
			super(param, error);
			this.info = info;
		}

		public CrwsMapConnectionTrainAuxDescResult(CrwsMapConnectionTrainAuxDescParam param, JSONObject json) throws JSONException
		{
			super(param, json);
			// The whole answer is the train, as with CrwsGetConnectionTrainResult, so dateTime1
			// and dateTime2 must be present.
			info = isValidResult() ? new CrwsConnectionTrainInfo(json) : null;
		}

		public CrwsMapConnectionTrainAuxDescResult(ApiDataIO.ApiDataReader reader)
		{
			super(reader);
			info = isValidResult() ? reader.readObject(CrwsConnectionTrainInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			super.save(writer, flags);
			if (isValidResult()) {
				writer.write(info, flags);
			}
		}

		/**
		 * Null unless the result is valid.
		 */
		public CrwsConnectionTrainInfo getInfo()
		{
			return info;
		}
	}
}
