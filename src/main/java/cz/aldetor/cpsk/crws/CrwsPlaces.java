/*
 * Models places of the timetable service and converts each between a compound name string, JSON
 * and the ApiDataIO stream. CrwsObjectName packs a plain name, a region and a list id into one
 * '|'-separated string and offers static parsers that split it again. CrwsTimetableObjectInfo
 * reuses those parsers when it is built from a bare name, and wraps a CrwsGlobalListItemInfo that
 * alone decides its equality. In every model, save writes the fields in the same order as the
 * reader constructor reads them, so the two must always change together.
 */
package cz.aldetor.cpsk.crws;

import android.content.Context;

import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.esws.EswsPrefs;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Places of the timetable service: names as the user enters them, items of the global lists of
 * places and the timetable objects the service finds for them.
 */
public class CrwsPlaces
{
	/**
	 * A place name. A compound name holds the plain name and, after '|' separators, the region
	 * and the list id of the global list it was picked from: "name|region|listId".
	 */
	public static class CrwsObjectName extends ApiBase.ApiModel
	{
		/**
		 * Joins the parts in createCompoundName and, escaped as a regex, splits them in getRegion
		 * and getListId. A name holding this character gives a part count other than 3, so those
		 * parsers then return "" and 0.
		 */
		public static final char SEPARATOR = '|';
		/**
		 * Empty name and not search text.
		 */
		public static final CrwsObjectName DEFAULT = new CrwsObjectName("", false);

		/**
		 * Rebuilds a name from a stream through the reader constructor, in the order save wrote
		 * it.
		 */
		public static final ApiBase.ApiCreator<CrwsObjectName> CREATOR = new ApiBase.ApiCreator<CrwsObjectName>()
		{
			@Override
			public CrwsObjectName create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsObjectName(reader);
			}

			@Override
			public CrwsObjectName[] newArray(int size)
			{
				return new CrwsObjectName[size];
			}
		};

		/**
		 * Either a plain name or "name|region|listId"; the static parsers below read its parts.
		 */
		private final String compoundName;
		/**
		 * True for a text the user typed, which the service still has to look up.
		 */
		private final boolean searchText;

		public CrwsObjectName(String compoundName, boolean searchText)
		{
			// Null becomes "" so that equals, hashCode and the parsers can call methods on the
			// field without null checks.
			this.compoundName = compoundName == null ? "" : compoundName;
			this.searchText = searchText;
		}

		public CrwsObjectName(ApiDataIO.ApiDataReader reader)
		{
			// Read in the same order as save writes them.
			compoundName = reader.readString();
			searchText = reader.readBoolean();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(compoundName);
			writer.write(searchText);
		}

		/**
		 * Builds the region as "district, country", leaving out empty parts. For name "Main",
		 * country "X", district "Y" and listId "7" the result is "Main|Y, X|7". With listId null
		 * but a region present it is "Main|Y, X|", and with a list id but no region it is
		 * "Main||7".
		 */
		public static String createCompoundName(String name, String country, String district, String listId)
		{
			final StringBuilder region = new StringBuilder();
			if (district != null && district.length() > 0) {
				region.append(district);
			}
			if (country != null && country.length() > 0) {
				if (region.length() > 0) {
					region.append(", ");
				}
				region.append(country);
			}
			// Without a region and a list id the plain name is kept; it has no separator, so
			// getRegion returns "" and getListId returns 0 for it.
			if (region.length() == 0 && (listId == null || listId.length() == 0)) {
				return name;
			}
			// A null listId becomes "", keeping the trailing separator so that the parsers still
			// find three parts.
			return name + SEPARATOR + region + SEPARATOR + (listId == null ? "" : listId);
		}

		/**
		 * The region text shown beside a suggestion: the district when flag bit 16 is set, and
		 * the country when it is not the home one.
		 */
		public static String createCountryAndRegionShortcuts(Context context, int flags, String country, String district)
		{
			final StringBuilder ret = new StringBuilder();
			if ((flags & 16) != 0 && district != null && district.length() > 0) {
				ret.append(district);
			}
			// The comparison ignores case, so a lower-case code is left out too.
			if (country != null && country.length() > 0 && !country.equalsIgnoreCase("CZ")) {
				if (ret.length() > 0) {
					ret.append(", ");
				}
				ret.append(country);
			}
			return ret.toString();
		}

		public static String getNameWithoutRegion(String compoundName)
		{
			// Everything before the first separator; a name without one is returned whole.
			final int ind = compoundName.indexOf(SEPARATOR);
			return ind < 0 ? compoundName : compoundName.substring(0, ind);
		}

		public static String getRegion(String compoundName)
		{
			// The limit -1 keeps trailing empty parts, so "Main|Y, X|" still splits into three
			// parts and its region survives. Only exactly three parts count as a compound name.
			final String[] parts = compoundName.split("\\" + SEPARATOR, -1);
			return parts.length == 3 ? parts[1] : "";
		}

		/**
		 * The name followed by its region ("district, country"), as the place is shown and typed.
		 */
		public static String getNameWithCountryAndRegionShortcuts(String compoundName)
		{
			final String region = getRegion(compoundName);
			// For "Main|Y, X|7" this gives "Main, Y, X"; for a plain "Main" it gives "Main".
			return region.length() == 0 ? getNameWithoutRegion(compoundName) : getNameWithoutRegion(compoundName) + ", " + region;
		}

		/**
		 * The district of the region part: its first item when it holds both district and
		 * country (as createCompoundName joins them), else the only item.
		 */
		public static String getDistrictShortcut(String compoundName)
		{
			// "Y, X" gives "Y" and a lone "X" gives "X". An empty region splits to one empty item
			// and gives "". A region with three or more items also gives "".
			final String[] parts = getRegion(compoundName).split(", ", -1);
			return parts.length == 2 ? parts[0] : (parts.length == 1 ? parts[0] : "");
		}

		/**
		 * The country of the region part: its second item, or "" when it has only one.
		 */
		public static String getCountryShortcut(String compoundName)
		{
			final String[] parts = getRegion(compoundName).split(", ", -1);
			// "Y, X" gives "X".
			return parts.length == 2 ? parts[1] : "";
		}

		/**
		 * The list id held in a compound name, or 0 when it has none.
		 */
		public static int getListId(String compoundName)
		{
			// Same split as getRegion. An empty or non-numeric third part gives 0 rather than an
			// exception.
			final String[] parts = compoundName.split("\\" + SEPARATOR, -1);
			if (parts.length == 3 && parts[2].length() > 0) {
				try {
					return Integer.parseInt(parts[2]);
				} catch (NumberFormatException e) {
					return 0;
				}
			}
			return 0;
		}

		public String getCompoundName()
		{
			return compoundName;
		}

		public String getName()
		{
			return getNameWithoutRegion(compoundName);
		}

		public boolean isSearchText()
		{
			return searchText;
		}

		/**
		 * The text sent to the service names the place with its region and list, so that the
		 * service picks the same object.
		 */
		public String getTextForCrws(Object textContext)
		{
			return compoundName;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof CrwsObjectName)) return false;
			final CrwsObjectName that = (CrwsObjectName) o;
			// Typed search text and a picked name with the same string are not equal, since
			// searchText is compared too.
			return searchText == that.searchText && compoundName.equals(that.compoundName);
		}

		@Override
		public int hashCode()
		{
			// Uses the same two fields as equals, so equal names hash alike.
			return 31 * compoundName.hashCode() + (searchText ? 1 : 0);
		}

		@Override
		public String toString()
		{
			return compoundName;
		}
	}

	/**
	 * One item of a global list of places (stops, towns, addresses).
	 */
	public static class CrwsGlobalListItemInfo extends ApiBase.ApiModel
	{
		public static final ApiBase.ApiCreator<CrwsGlobalListItemInfo> CREATOR = new ApiBase.ApiCreator<CrwsGlobalListItemInfo>()
		{
			@Override
			public CrwsGlobalListItemInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsGlobalListItemInfo(reader);
			}

			@Override
			public CrwsGlobalListItemInfo[] newArray(int size)
			{
				return new CrwsGlobalListItemInfo[size];
			}
		};

		/**
		 * The list id and the item number identify the entry within the global lists.
		 */
		private final int listId;
		private final int item;
		private final String name;
		/**
		 * Both coordinates are NaN when they are unknown, and hasValidCoor tests for that.
		 */
		private final double coorX;
		private final double coorY;

		public CrwsGlobalListItemInfo(int listId, int item, String name, double coorX, double coorY)
		{
			this.listId = listId;
			this.item = item;
			this.name = name;
			this.coorX = coorX;
			this.coorY = coorY;
		}

		/**
		 * Missing listId or item read as 0, a missing name as a non-null string, and missing
		 * coordinates as NaN.
		 */
		public CrwsGlobalListItemInfo(JSONObject json)
		{
			listId = json.optInt("listId");
			item = json.optInt("item");
			name = JsonUtils.optStringNotNull(json, "name");
			coorX = json.optDouble("coorX", Double.NaN);
			coorY = json.optDouble("coorY", Double.NaN);
		}

		public CrwsGlobalListItemInfo(ApiDataIO.ApiDataReader reader)
		{
			// Same order as save.
			listId = reader.readInt();
			item = reader.readInt();
			name = reader.readString();
			coorX = reader.readDouble();
			coorY = reader.readDouble();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(listId);
			writer.write(item);
			writer.write(name);
			writer.write(coorX);
			writer.write(coorY);
		}

		public JSONObject createJSON() throws JSONException
		{
			final JSONObject json = new JSONObject();
			json.put("listId", listId);
			json.put("item", item);
			json.put("name", name);
			// org.json rejects NaN numbers in put, so unknown coordinates are left out; reading
			// them back through optDouble restores NaN.
			if (hasValidCoor()) {
				json.put("coorX", coorX);
				json.put("coorY", coorY);
			}
			return json;
		}

		public int getListId()
		{
			return listId;
		}

		public int getItem()
		{
			return item;
		}

		public String getName()
		{
			return name;
		}

		public double getCoorX()
		{
			return coorX;
		}

		public double getCoorY()
		{
			return coorY;
		}

		public boolean hasValidCoor()
		{
			return !Double.isNaN(coorX) && !Double.isNaN(coorY);
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof CrwsGlobalListItemInfo)) return false;
			final CrwsGlobalListItemInfo that = (CrwsGlobalListItemInfo) o;
			// Coordinates are ignored: the same list, item and name make equal items.
			return listId == that.listId && item == that.item && (name == null ? that.name == null : name.equals(that.name));
		}

		@Override
		public int hashCode()
		{
			// Hashes the same three fields as equals.
			return 31 * (31 * listId + item) + (name == null ? 0 : name.hashCode());
		}
	}

	/**
	 * A place as the timetable knows it: its global list item, the lines and transport types
	 * that serve it and where it lies.
	 */
	public static class CrwsTimetableObjectInfo extends ApiBase.ApiModel
	{
		/**
		 * Bits of the flags field; getCanDisableAgencies and getCanDisableVehicles test them. Only
		 * the JSON and reader constructors can set them.
		 */
		public static final int FLAG_CAN_DISABLE_AGENCIES = 1;
		public static final int FLAG_CAN_DISABLE_VEHICLES = 2;

		public static final ApiBase.ApiCreator<CrwsTimetableObjectInfo> CREATOR = new ApiBase.ApiCreator<CrwsTimetableObjectInfo>()
		{
			@Override
			public CrwsTimetableObjectInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsTimetableObjectInfo(reader);
			}

			@Override
			public CrwsTimetableObjectInfo[] newArray(int size)
			{
				return new CrwsTimetableObjectInfo[size];
			}
		};

		private final CrwsGlobalListItemInfo item;
		private final String lines;
		/**
		 * Ids of the transport types serving the place; empty for a place known by name only.
		 */
		private final ImmutableList<Integer> trTypeIds;
		private final int stCount;
		private final double coorX;
		private final double coorY;
		private final String type;
		private final String region;
		private final boolean regionNeeded;
		private final String state;
		private final String trCategory;
		/**
		 * -1 when the JSON carries none and for places built from a name.
		 */
		private final int iconId;
		private final int flags;

		public CrwsTimetableObjectInfo(CrwsGlobalListItemInfo item, String lines, ImmutableList<Integer> trTypeIds, int stCount, double coorX, double coorY,
				String state, String region, boolean regionNeeded, String type, String trCategory, int iconId)
		{
			this.item = item;
			this.lines = lines;
			this.trTypeIds = trTypeIds;
			this.stCount = stCount;
			this.coorX = coorX;
			this.coorY = coorY;
			this.type = type;
			this.region = region;
			this.regionNeeded = regionNeeded;
			this.state = state;
			this.trCategory = trCategory;
			this.iconId = iconId;
			// Objects built from fields carry no flags, so both getCanDisable methods return false
			// for them.
			this.flags = 0;
		}

		/**
		 * A place known by its name only, as typed or as stored by an older version.
		 */
		public CrwsTimetableObjectInfo(String name)
		{
			// For "Main|Y, X|7" the item gets list id 7, item number 0 and the whole compound
			// string as its name, the region becomes "Y, X", and the coordinates are NaN. getName
			// therefore returns the compound string, not "Main".
			this(new CrwsGlobalListItemInfo(CrwsObjectName.getListId(name), 0, name, Double.NaN, Double.NaN), "", ImmutableList.<Integer>of(), 0,
					Double.NaN, Double.NaN, "", CrwsObjectName.getRegion(name), false, "", "", -1);
		}

		public CrwsTimetableObjectInfo(JSONObject json) throws JSONException
		{
			item = new CrwsGlobalListItemInfo(JsonUtils.optJSONObjectNotNull(json, "item"));
			lines = JsonUtils.optStringNotNull(json, "lines");
			final ImmutableList.Builder<Integer> b = ImmutableList.builder();
			final JSONArray arr = JsonUtils.optJSONArrayNotNull(json, "trTypeIds");
			// getInt throws JSONException for an element that is not a number, and the constructor
			// passes it on.
			for (int i = 0; i < arr.length(); i++) {
				b.add(arr.getInt(i));
			}
			trTypeIds = b.build();
			stCount = json.optInt("stCount");
			coorX = json.optDouble("coorX", Double.NaN);
			coorY = json.optDouble("coorY", Double.NaN);
			type = JsonUtils.optStringNotNull(json, "type");
			region = JsonUtils.optStringNotNull(json, "region");
			regionNeeded = json.optBoolean("regionNeeded");
			state = JsonUtils.optStringNotNull(json, "state");
			trCategory = JsonUtils.optStringNotNull(json, "trCategory");
			// Defaults to -1, matching the name constructor.
			iconId = json.optInt("iconId", -1);
			// Missing flags read as 0.
			flags = json.optInt("flags");
		}

		public CrwsTimetableObjectInfo(ApiDataIO.ApiDataReader reader)
		{
			// Same order as save; the integers read are copied into an immutable list.
			item = reader.readObject(CrwsGlobalListItemInfo.CREATOR);
			lines = reader.readString();
			trTypeIds = ImmutableList.copyOf(reader.readIntegers());
			stCount = reader.readInt();
			coorX = reader.readDouble();
			coorY = reader.readDouble();
			type = reader.readString();
			region = reader.readString();
			regionNeeded = reader.readBoolean();
			state = reader.readString();
			trCategory = reader.readString();
			iconId = reader.readInt();
			flags = reader.readInt();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			// The item is written with the caller's flags argument, which shadows the field of the
			// same name.
			writer.write(item, flags);
			writer.write(lines);
			writer.writeIntegers(trTypeIds);
			writer.write(stCount);
			writer.write(coorX);
			writer.write(coorY);
			writer.write(type);
			writer.write(region);
			writer.write(regionNeeded);
			writer.write(state);
			writer.write(trCategory);
			writer.write(iconId);
			// this.flags is the object's own field, not the save argument.
			writer.write(this.flags);
		}

		public JSONObject createJSON() throws JSONException
		{
			final JSONObject json = new JSONObject();
			json.put("item", item.createJSON());
			json.put("lines", lines);
			// Written as a JSON array of numbers, read back element by element in the JSON
			// constructor.
			json.put("trTypeIds", new JSONArray(trTypeIds));
			json.put("stCount", stCount);
			// NaN is left out for the same reason as in CrwsGlobalListItemInfo.createJSON.
			if (hasValidTimetableCoor()) {
				json.put("coorX", coorX);
				json.put("coorY", coorY);
			}
			json.put("type", type);
			json.put("region", region);
			json.put("regionNeeded", regionNeeded);
			json.put("state", state);
			json.put("trCategory", trCategory);
			json.put("iconId", iconId);
			json.put("flags", flags);
			return json;
		}

		public EswsPrefs.EswsPrefsObjectItemInfo convertToPrefsObjectItemInfo(Context context)
		{
			final String name = item.getName();
			// Passes the short name without region, then the full compound name, the region, the
			// list id and the icon id; the place counts as "my location" when its name starts with
			// the app's prefix.
			return new EswsPrefs.EswsPrefsObjectItemInfo(CrwsObjectName.getNameWithoutRegion(name), name, region, item.getListId(), iconId,
					name.startsWith(CrwsEnums.MY_LOCATION_PREFIX), false);
		}

		public static CrwsTimetableObjectInfo convertFromPrefsObjectItemInfo(EswsPrefs.EswsPrefsObjectItemInfo info)
		{
			// The account keeps a "my location" place as "loc: …" (EswsPrefsObjectItemInfo.createJSON); it comes back under the app's prefix
			return new CrwsTimetableObjectInfo(info.isMyPosition() && info.getAdvancedName().startsWith("loc:") ? "#" + info.getAdvancedName() : info.getAdvancedName());
		}

		public CrwsGlobalListItemInfo getItem()
		{
			return item;
		}

		public String getName()
		{
			return item.getName();
		}

		public int getListId()
		{
			return item.getListId();
		}

		public String getLines()
		{
			return lines;
		}

		public ImmutableList<Integer> getTrTypeId()
		{
			return trTypeIds;
		}

		public ImmutableList<Integer> getTrTypeIds()
		{
			return trTypeIds;
		}

		public int getStCount()
		{
			return stCount;
		}

		public double getCoorX()
		{
			return coorX;
		}

		public double getCoorY()
		{
			return coorY;
		}

		public boolean hasValidTimetableCoor()
		{
			return !Double.isNaN(coorX) && !Double.isNaN(coorY);
		}

		public String getType()
		{
			return type;
		}

		public String getRegion()
		{
			return region;
		}

		public boolean isRegionNeeded()
		{
			return regionNeeded;
		}

		public String getState()
		{
			return state;
		}

		public String getTrCategory()
		{
			return trCategory;
		}

		public int getIconId()
		{
			return iconId;
		}

		/**
		 * The suggestion image id, which is the place's global list id (3 is a station): the given
		 * one when useListId is set (offline suggestions carry no object), else the object's own.
		 */
		public static int getImgId(boolean useListId, int listId, CrwsTimetableObjectInfo info)
		{
			// A null info also falls back to listId.
			return useListId || info == null ? listId : info.getItem().getListId();
		}

		public int getFlags()
		{
			return flags;
		}

		public boolean getCanDisableAgencies()
		{
			return (flags & FLAG_CAN_DISABLE_AGENCIES) != 0;
		}

		public boolean getCanDisableVehicles()
		{
			return (flags & FLAG_CAN_DISABLE_VEHICLES) != 0;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof CrwsTimetableObjectInfo)) return false;
			// Only the item counts: objects with the same item but other lines, types or
			// coordinates are equal.
			return item.equals(((CrwsTimetableObjectInfo) o).item);
		}

		@Override
		public int hashCode()
		{
			// Matches equals by hashing the item alone.
			return item.hashCode();
		}
	}

	/**
	 * What the service made of a place the user entered: the object it picked, or, when the
	 * name was ambiguous, the candidates to choose from.
	 */
	public static class CrwsObjectsInfo extends ApiBase.ApiModel
	{
		public static final ApiBase.ApiCreator<CrwsObjectsInfo> CREATOR = new ApiBase.ApiCreator<CrwsObjectsInfo>()
		{
			@Override
			public CrwsObjectsInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsObjectsInfo(reader);
			}

			@Override
			public CrwsObjectsInfo[] newArray(int size)
			{
				return new CrwsObjectsInfo[size];
			}
		};

		private final CrwsTimetableObjectInfo timetableObject;
		private final ImmutableList<CrwsTimetableObjectInfo> items;

		public CrwsObjectsInfo(JSONObject json) throws JSONException
		{
			// Null when the answer has no object under that key; getTimetableObject then returns
			// null.
			final JSONObject obj = json.optJSONObject("timetableObject");
			timetableObject = obj == null ? null : new CrwsTimetableObjectInfo(obj);
			final ImmutableList.Builder<CrwsTimetableObjectInfo> b = ImmutableList.builder();
			final JSONArray arr = JsonUtils.optJSONArrayNotNull(json, "items");
			for (int i = 0; i < arr.length(); i++) {
				// getJSONObject throws JSONException for an element that is not an object.
				b.add(new CrwsTimetableObjectInfo(arr.getJSONObject(i)));
			}
			items = b.build();
		}

		public CrwsObjectsInfo(ApiDataIO.ApiDataReader reader)
		{
			// readOptObject pairs with writeOpt in save, so a null timetableObject is kept across
			// storage.
			timetableObject = reader.readOptObject(CrwsTimetableObjectInfo.CREATOR);
			items = reader.readImmutableList(CrwsTimetableObjectInfo.CREATOR);
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.writeOpt(timetableObject, flags);
			writer.write(items, flags);
		}

		public CrwsTimetableObjectInfo getTimetableObject()
		{
			return timetableObject;
		}

		public ImmutableList<CrwsTimetableObjectInfo> getItems()
		{
			return items;
		}
	}
}
