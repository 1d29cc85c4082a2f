/*
 * Builds the requests for a stop's departure or arrival board and for one train's route, and holds
 * the parsed answers. Each request class turns its fields into URL path segments and query
 * parameters for CrwsRequest. It then parses the JSON reply into its paired result class through
 * createResult, or wraps a failure through createErrorResult. The two train results find the
 * queried stop in the returned route, rebuild every stop's dates relative to that stop's date, and
 * expose the stretch of route to draw on a map. Every model writes its fields in save and reads
 * them back in the same order in its reader constructor, with class-version checks where a field
 * was added later.
 */
package cz.aldetor.cpsk.crws;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.crws.CrwsBase.CrwsContext;
import cz.aldetor.cpsk.crws.CrwsBase.CrwsRequest;
import cz.aldetor.cpsk.crws.CrwsBase.CrwsResult;
import cz.aldetor.cpsk.crws.CrwsPlaces.CrwsObjectName;
import cz.aldetor.cpsk.crws.CrwsPlaces.CrwsObjectsInfo;
import cz.aldetor.cpsk.crws.CrwsTrains.CrwsLegend;
import cz.aldetor.cpsk.crws.CrwsTrains.CrwsMapRoute;
import cz.aldetor.cpsk.crws.CrwsTrains.CrwsMapTrip;
import cz.aldetor.cpsk.crws.CrwsTrains.CrwsRouteFilter;
import cz.aldetor.cpsk.crws.CrwsTrains.CrwsTrainDataInfo;
import cz.aldetor.cpsk.crws.CrwsTrains.CrwsTrainInfo;
import cz.aldetor.cpsk.crws.CrwsTrains.CrwsTrainParam;
import cz.aldetor.cpsk.crws.CrwsTrains.CrwsTrainQuery;
import cz.aldetor.cpsk.crws.CrwsTrains.CrwsTrainResult;
import cz.aldetor.cpsk.crws.CrwsTrains.CrwsTrainRouteInfo;
import cz.aldetor.cpsk.lib.base.ApiBase.ApiCreator;
import cz.aldetor.cpsk.lib.base.ApiBase.ApiModel;
import cz.aldetor.cpsk.lib.base.ApiDataIO.ApiDataReader;
import cz.aldetor.cpsk.lib.base.ApiDataIO.ApiDataWriter;
import cz.aldetor.cpsk.lib.task.TaskErrors.TaskError;
import cz.aldetor.cpsk.lib.task.TaskRequest.TaskRequestContext;
import cz.aldetor.cpsk.lib.utils.Defaults;
import cz.aldetor.cpsk.lib.utils.EqualsUtils;
import cz.aldetor.cpsk.lib.utils.JsonUtils;
import cz.aldetor.cpsk.lib.utils.ObjectUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static nested classes and has no state of its own; each nested model is used on its
 * own.
 */
public class CrwsDepartures {

    /**
     * One row of a departure board, built either from a JSON record of the table reply or from an
     * ApiDataReader, and written back with save in the order the reader constructor expects.
     */
    public static class CrwsDepartureTrain extends ApiModel {

        /**
         * Stored class version whose data ends after station with no timestamp; the reader
         * constructor compares the version found in the data against it to decide whether to read
         * one more long.
         */
        public static final int LEGACY_VERSION_1 = 1;

        private final String text;
        private final CrwsTrainInfo info;
        private final String owner;
        private final DateTime dateTime;
        private final boolean blink;
        /**
         * Minutes added to dateTime by hasLeft when a delay is wanted; the value -1 marks an
         * unknown delay, as hasDelay checks.
         */
        private final int delay;
        private final String delayTxt;
        private final boolean fromTable;
        private final String delayQuery;
        private final String destination;
        /**
         * Direction names in the order the JSON array lists them; immutable, so getDirection can
         * hand it out without a copy.
         */
        private final ImmutableList<String> direction;

        private final String stand;
        private final String track;
        private final String idsLine;


        private final int flags;

        private final long key;
        private final int station;
        /**
         * Wall-clock milliseconds taken when the row was parsed from JSON, or Long.MIN_VALUE for
         * rows restored from data saved before the timestamp existed; never changed after
         * construction.
         */
        private long timestamp;

        /**
         * Only dateTime is required here: getString throws JSONException when the key is missing,
         * and that aborts the whole table parse. Other numeric and boolean fields fall back to the
         * org.json opt defaults of 0 and false, so a record without "delay" gets 0, which hasDelay
         * treats as a known delay.
         */
        public CrwsDepartureTrain(final JSONObject jsonObject) throws JSONException {
            text = JsonUtils.optString(jsonObject, "text");
            // info is always a new object, so getInfo never returns null for a row parsed from
            // JSON; CrwsDepartureTableInfo skips records whose info is null before this
            // constructor runs.
            info = new CrwsTrainInfo(JsonUtils.optObject(jsonObject, "info"));
            owner = JsonUtils.optString(jsonObject, "owner");
            dateTime = CrwsDateTimes.parseDateTime(jsonObject.getString("dateTime"));
            blink = jsonObject.optBoolean("blink");
            delay = jsonObject.optInt("delay");
            delayTxt = JsonUtils.optString(jsonObject, "delayTxt");
            fromTable = jsonObject.optBoolean("fromTable");
            delayQuery = JsonUtils.optString(jsonObject, "delayQuery");
            destination = JsonUtils.optString(jsonObject, "destination");
            final ImmutableList.Builder<String> directionBuilder = new ImmutableList.Builder<String>();
            // Each array element is read with getString, so a direction entry that is not a string
            // throws JSONException.
            final JSONArray directionArr = JsonUtils.optArray(jsonObject, "direction");
            for (int i = 0; i < directionArr.length(); i++) {
                directionBuilder.add(directionArr.getString(i));
            }
            direction = directionBuilder.build();
            stand = JsonUtils.optString(jsonObject, "stand");
            track = JsonUtils.optString(jsonObject, "track");
            idsLine = JsonUtils.optString(jsonObject, "idsLine");
            flags = jsonObject.optInt("flags");
            key = jsonObject.optLong("key");
            station = jsonObject.optInt("station");
            // Set from the device clock at parse time, not from the reply, so two rows parsed from
            // the same reply can differ by a few milliseconds.
            timestamp = System.currentTimeMillis();
        }

        /**
         * Reads the fields in exactly the order save writes them; changing the order or adding a
         * field in one place without the other shifts every later read.
         */
        public CrwsDepartureTrain(final ApiDataReader reader) {
            text = reader.readString();
            info = reader.readObject(CrwsTrains.CrwsTrainInfo.CREATOR);
            owner = reader.readString();
            dateTime = reader.readDateTime();
            blink = reader.readBoolean();
            delay = reader.readInt();
            delayTxt = reader.readString();
            fromTable = reader.readBoolean();
            delayQuery = reader.readString();
            destination = reader.readString();
            direction = reader.readStrings();
            stand = reader.readString();
            track = reader.readString();
            idsLine = reader.readString();
            flags = reader.readInt();
            key = reader.readLong();
            station = reader.readInt();
            // Data saved with class version 1 or lower stops after station, so reading a long
            // there would consume the first bytes of whatever object follows; such rows get
            // Long.MIN_VALUE instead.
            if (reader.getClassVersion(CrwsDepartureTrain.class.getName()) <= LEGACY_VERSION_1) {
                timestamp = Long.MIN_VALUE;
            } else {
                timestamp = reader.readLong();
            }
        }

        /**
         * Writes timestamp unconditionally as the last value, which matches the non-legacy branch
         * of the reader constructor.
         */
        @Override
        public void save(final ApiDataWriter writer, final int flags) {
            writer.write(text);
            // The flags parameter is passed on to nested model writes, while the field of the same
            // name is written as a plain int below through this.flags.
            writer.write(info, flags);
            writer.write(owner);
            writer.write(dateTime);
            writer.write(blink);
            writer.write(delay);
            writer.write(delayTxt);
            writer.write(fromTable);
            writer.write(delayQuery);
            writer.write(destination);
            writer.writeStrings(direction);
            writer.write(stand);
            writer.write(track);
            writer.write(idsLine);
            writer.write(this.flags);
            writer.write(key);
            writer.write(station);
            writer.write(timestamp);
        }


        public String getText() {
            return text;
        }

        public CrwsTrainInfo getInfo() {
            return info;
        }

        public String getOwner() {
            return owner;
        }

        public DateTime getDateTime() {
            return dateTime;
        }

        public boolean getBlink() {
            return blink;
        }

        public int getDelay() {
            return delay;
        }

        public String getDelayTxt() {
            return delayTxt;
        }

        public boolean getFromTable() {
            return fromTable;
        }

        public String getDelayQuery() {
            return delayQuery;
        }

        public String getDestination() {
            return destination;
        }

        public ImmutableList<String> getDirection() {
            return direction;
        }

        public String getStand() {
            return stand;
        }

        public String getTrack() {
            return track;
        }

        public String getIdsLine() {
            return idsLine;
        }

        public int getFlags() {
            return flags;
        }

        public long getKey() {
            return key;
        }

        public int getStation() {
            return station;
        }

        /**
         * The -1 sentinel only comes from the reply or from stored data; a record without a delay
         * key yields 0 and counts as having a delay of zero minutes.
         */
        public boolean hasDelay() {
            return delay != -1;
        }

        /**
         * The vehicle's name as the board shows it (e.g. "Os 2512" or a line number).
         */
        public String getShortName() {
            return info.getName();
        }

        /**
         * Whether the vehicle has already left: its time (plus its delay with withDelay) lies
         * before now. With wholeMinute it counts as gone only once its minute has passed, as the
         * board shows minutes.
         */
        public boolean hasLeft(boolean withDelay, boolean wholeMinute) {
            // Example: dateTime 10:05:30 with delay 3 and withDelay true gives 10:08:30; with
            // withDelay false, or with delay -1, the time stays 10:05:30.
            DateTime time = dateTime.plusMinutes(withDelay && hasDelay() ? delay : 0);
            if (wholeMinute) {
                // Pushes the time to the last millisecond of its minute, so 10:08:30 becomes
                // 10:08:59.999 and isBeforeNow turns true only from 10:09:00.
                time = time.withSecondOfMinute(59).withMillisOfSecond(999);
            }
            return time.isBeforeNow();
        }

        public long getTimestamp() {
            return timestamp;
        }

        /**
         * Factory the ApiDataReader calls to rebuild rows, for example from readImmutableList in
         * CrwsDepartureTableInfo.
         */
        public static final ApiCreator<CrwsDepartureTrain> CREATOR = new ApiCreator<CrwsDepartureTrain>() {

            @Override
            public CrwsDepartureTrain create(final ApiDataReader reader) {
                return new CrwsDepartureTrain(reader);
            }

            @Override
            public CrwsDepartureTrain[] newArray(final int size) {
                return new CrwsDepartureTrain[size];
            }
        };
    }


    /**
     * The whole board reply: header values, the rows in reply order, and the legend entries
     * gathered from those rows' train info.
     */
    public static class CrwsDepartureTableInfo extends ApiModel {

        private final String combId;
        private final int result;
        private final int flags;
        private final DateTime ref;
        private final CrwsObjectsInfo fromObjects;
        private final ImmutableList<CrwsDepartureTrain> records;
        /**
         * Taken from the reply as it stands; it is not computed from records, so it need not equal
         * the number of rows kept here.
         */
        private final int countAdded;
        /**
         * Not read from the JSON; built in the JSON constructor from the rows' train info and
         * stored as it is by save.
         */
        private final ImmutableList<CrwsLegend> legends;

        /**
         * Header fields use opt defaults, while a record that fails to parse throws JSONException
         * out of this constructor and no table is built.
         */
        public CrwsDepartureTableInfo(final JSONObject jsonObject) throws JSONException {
            combId = JsonUtils.optString(jsonObject, "combId");
            result = jsonObject.optInt("result");
            flags = jsonObject.optInt("flags");
            final String refStr = JsonUtils.optString(jsonObject, "ref");
            // A missing or empty "ref" becomes Defaults.NO_DATE_TIME, so getRef never returns null
            // for a table parsed from JSON.
            if (TextUtils.isEmpty(refStr)) {
                ref = Defaults.NO_DATE_TIME;
            } else {
                ref = CrwsDateTimes.parseRefDateTime(refStr);
            }
            fromObjects = new CrwsObjectsInfo(JsonUtils.optObject(jsonObject, "fromObjects"));
            final ImmutableList.Builder<CrwsDepartureTrain> recordsBuilder = new ImmutableList.Builder<CrwsDepartureTrain>();
            final JSONArray recordsArr = JsonUtils.optArray(jsonObject, "records");
            for (int i = 0; i < recordsArr.length(); i++) {
                // JSONObject.isNull is true both for a missing "info" key and for an explicit
                // null, so records without train info are dropped before CrwsDepartureTrain is
                // built.
                if (!recordsArr.getJSONObject(i).isNull("info")) {
                    recordsBuilder.add(new CrwsDepartureTrain(recordsArr.getJSONObject(i)));
                }
            }
            records = recordsBuilder.build();
            countAdded = jsonObject.optInt("countAdded");

            // A HashSet drops legend entries that several rows share, relying on CrwsLegend's
            // equals and hashCode; sortAndCreateList then gives the list a fixed order, since set
            // order is not defined.
            final HashSet<CrwsLegend> legendsHashSet = new HashSet<CrwsLegend>();
            final Iterator<CrwsDepartureTrain> trainIt = records.iterator();
            while (trainIt.hasNext()) {
                final CrwsDepartureTrain next = trainIt.next();
                // Each row's train info adds its own legends to the shared set, so the set must
                // exist before the loop.
                next.getInfo().addLegends(legendsHashSet);
            }
            legends = CrwsLegend.sortAndCreateList(legendsHashSet);
        }

        /**
         * Reads back the legends save stored instead of rebuilding them from the rows, so the list
         * matches what was saved.
         */
        public CrwsDepartureTableInfo(final ApiDataReader reader) {
            combId = reader.readString();
            result = reader.readInt();
            flags = reader.readInt();
            ref = reader.readDateTime();
            fromObjects = reader.readObject(CrwsObjectsInfo.CREATOR);
            records = reader.readImmutableList(CrwsDepartureTrain.CREATOR);
            countAdded = reader.readInt();
            legends = reader.readImmutableList(CrwsLegend.CREATOR);
        }

        /**
         * Field order here is the one the reader constructor reads; records and legends are
         * written as lists of nested models using the passed flags.
         */
        @Override
        public void save(final ApiDataWriter writer, final int flags) {
            writer.write(combId);
            writer.write(result);
            writer.write(this.flags);
            writer.write(ref);
            writer.write(fromObjects, flags);
            writer.write(records, flags);
            writer.write(countAdded);
            writer.write(legends, flags);
        }

        public String getCombId() {
            return combId;
        }

        public int getResult() {
            return result;
        }

        public int getFlags() {
            return flags;
        }

        public DateTime getRef() {
            return ref;
        }

        public CrwsObjectsInfo getFromObjects() {
            return fromObjects;
        }

        public ImmutableList<CrwsDepartureTrain> getRecords() {
            return records;
        }

        public int getCountAdded() {
            return countAdded;
        }

        public ImmutableList<CrwsLegend> getLegends() {
            return legends;
        }

        public static final ApiCreator<CrwsDepartureTableInfo> CREATOR = new ApiCreator<CrwsDepartureTableInfo>() {

            @Override
            public CrwsDepartureTableInfo create(final ApiDataReader reader) {
                return new CrwsDepartureTableInfo(reader);
            }

            @Override
            public CrwsDepartureTableInfo[] newArray(final int size) {
                return new CrwsDepartureTableInfo[size];
            }
        };
    }

    /**
     * Request for a stop's board: which stop (by station key or by a place name), departures or
     * arrivals, a start time, an optional line filter and a row offset. forFavoriteSearch limits
     * the row count.
     */
    public static class CrwsSearchDepartureTableParam extends CrwsRequest {

        /**
         * Stored class version whose data ends after line, without listFrom; the reader
         * constructor uses it to default listFrom to 0.
         */
        public static final int LEGACY_VERSION_1 = 1;

        /**
         * Sentinel meaning no station key was chosen; addPathSegments then leaves the key out of
         * the path and addQueryParams sends the place name instead.
         */
        public static final long STATION_KEY_NOT_SET = Long.MIN_VALUE;
        private final String combId;
        private final CrwsObjectName from;
        private final long stationKey;
        private final boolean isDep;
        private final DateTime dateTime;
        private final String line;
        /**
         * Row offset sent as the listFrom query parameter; 0 for requests restored from version-1
         * data.
         */
        private final int listFrom;
        /**
         * Not set by any constructor and not written by save, so a new or restored request starts
         * with false until setForFavoriteSearch is called.
         */
        private boolean forFavoriteSearch;

        /**
         * from may be left unused when stationKey is set, since the query only reads it while
         * stationKey equals STATION_KEY_NOT_SET.
         */
        public CrwsSearchDepartureTableParam(String combId, CrwsObjectName from, long stationKey, boolean isDep, DateTime dateTime, String line, int listFrom) {
            this.combId = combId;
            this.from = from;
            this.stationKey = stationKey;
            this.isDep = isDep;
            this.dateTime = dateTime;
            this.line = line;
            this.listFrom = listFrom;
        }

        public CrwsSearchDepartureTableParam(final ApiDataReader reader) {
            combId = reader.readString();
            from = reader.readObject(CrwsObjectName.CREATOR);
            stationKey = reader.readLong();
            isDep = reader.readBoolean();
            dateTime = reader.readDateTime();
            line = reader.readString();
            // Data saved with version 1 or lower has no listFrom after line, so 0 is used and
            // nothing more is read.
            if (reader.getClassVersion(CrwsSearchDepartureTableParam.class.getName()) <= LEGACY_VERSION_1) {
                listFrom = 0;
            } else {
                listFrom = reader.readInt();
            }
        }

        /**
         * Writes listFrom last so that the non-legacy reader branch finds it right after line.
         */
        @Override
        public void save(final ApiDataWriter writer, final int flags) {
            writer.write(combId);
            writer.write(from, flags);
            writer.write(stationKey);
            writer.write(isDep);
            writer.write(dateTime);
            writer.write(line);
            writer.write(listFrom);
        }

        public String getCombId() {
            return combId;
        }

        public CrwsObjectName getFrom() {
            return from;
        }

        public long getStationKey() {
            return stationKey;
        }

        public boolean getIsDep() {
            return isDep;
        }

        public DateTime getDateTime() {
            return dateTime;
        }

        public String getLine() {
            return line;
        }

        public int getListFrom() {
            return listFrom;
        }

        public static final ApiCreator<CrwsSearchDepartureTableParam> CREATOR = new ApiCreator<CrwsSearchDepartureTableParam>() {

            @Override
            public CrwsSearchDepartureTableParam create(final ApiDataReader reader) {
                return new CrwsSearchDepartureTableParam(reader);
            }

            @Override
            public CrwsSearchDepartureTableParam[] newArray(final int size) {
                return new CrwsSearchDepartureTableParam[size];
            }
        };

        /**
         * Compares every request field including forFavoriteSearch, so two requests that differ
         * only in that flag are unequal; hashCode mixes the same fields, keeping the two
         * consistent.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final CrwsSearchDepartureTableParam that = (CrwsSearchDepartureTableParam) o;

            if (stationKey != that.stationKey) return false;
            if (isDep != that.isDep) return false;
            if (listFrom != that.listFrom) return false;
            if (forFavoriteSearch != that.forFavoriteSearch) return false;
            if (combId != null ? !combId.equals(that.combId) : that.combId != null) return false;
            if (from != null ? !from.equals(that.from) : that.from != null) return false;
            if (dateTime != null ? !dateTime.equals(that.dateTime) : that.dateTime != null)
                return false;
            if (line != null ? !line.equals(that.line) : that.line != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = combId != null ? combId.hashCode() : 0;
            result = 31 * result + (from != null ? from.hashCode() : 0);
            // Folds the 64-bit key into 32 bits by xoring its high half into its low half, as
            // Long.hashCode does.
            result = 31 * result + (int) (stationKey ^ (stationKey >>> 32));
            result = 31 * result + (isDep ? 1 : 0);
            result = 31 * result + (dateTime != null ? dateTime.hashCode() : 0);
            result = 31 * result + (line != null ? line.hashCode() : 0);
            result = 31 * result + listFrom;
            result = 31 * result + (forFavoriteSearch ? 1 : 0);
            return result;
        }

        /**
         * Builds the path combId, "departureTables" and, when a key is set, the key as decimal
         * text; for example a key of 5 gives three segments ending in "5".
         */
        @Override
        protected void addPathSegments(CrwsContext context, final TaskRequestContext taskContext, final List<String> pathSegments) {
            pathSegments.add(combId);
            pathSegments.add("departureTables");
            if (stationKey != STATION_KEY_NOT_SET) {
                pathSegments.add(String.valueOf(stationKey));
            }
        }

        @Override
        protected void addQueryParams(CrwsContext context, final TaskRequestContext taskContext, final Map<String, String> queryParams) {
            // The place name is sent only when no station key is in the path, so from can be left
            // unused for keyed requests but must not be null for unkeyed ones, because
            // getTextForCrws is called on it.
            if (stationKey == STATION_KEY_NOT_SET) {
                queryParams.put("from", from.getTextForCrws(context));
            }
            // isDep is always sent, as "true" or "false".
            queryParams.put("isDep", String.valueOf(isDep));
            // A dateTime equal to Defaults.NO_DATE_TIME is left out of the query entirely rather
            // than formatted.
            if (!ObjectUtils.isEqual(dateTime, Defaults.NO_DATE_TIME)) {
                queryParams.put("dateTime", CrwsDateTimes.formatDateTime(dateTime));
            }
            // TextUtils.isEmpty covers both null and "", so either leaves the line filter out.
            if (!TextUtils.isEmpty(line)) {
                queryParams.put("line", line);
            }
            // Both detail values are fixed for every board request and do not depend on any field.
            queryParams.put("ttInfoDetails", String.valueOf(256469));
            queryParams.put("ttDetails", String.valueOf(289919638356099105L));
            queryParams.put("listFrom", String.valueOf(listFrom));
            // A favourite-stop request caps the reply at 4 rows; other requests send no maxCount.
            if (forFavoriteSearch) {
                queryParams.put("maxCount", String.valueOf(4));
            }
        }

        /**
         * Called with the JSON reply; the result decides validity in its superclass and only then
         * parses the table.
         */
        @Override
        protected CrwsSearchDepartureTableResult createResult(CrwsContext context, final TaskRequestContext taskContext, final JSONObject jsonObject) throws JSONException {
            return new CrwsSearchDepartureTableResult(this, jsonObject);
        }

        @Override
        public CrwsSearchDepartureTableResult createErrorResult(CrwsContext context, final TaskRequestContext taskContext, final TaskError error) {
            return new CrwsSearchDepartureTableResult(this, error, null);
        }


        /**
         * Marks the search of a favourite stop's next departures (shown on its row in the form):
         * the service is asked for only the few rows the row shows.
         */
        public void setForFavoriteSearch(boolean forFavoriteSearch) {
            this.forFavoriteSearch = forFavoriteSearch;
        }

        /**
         * Each clone copies all constructor fields but forFavoriteSearch, so the copy starts with
         * that flag false and it must be set again when still wanted.
         */
        public CrwsSearchDepartureTableParam cloneWithStationKey(long stationKey) {
            return new CrwsSearchDepartureTableParam(combId, from, stationKey, isDep, dateTime, line, listFrom);
        }

        public CrwsSearchDepartureTableParam cloneWithLine(String line) {
            return new CrwsSearchDepartureTableParam(combId, from, stationKey, isDep, dateTime, line, listFrom);
        }

        public CrwsSearchDepartureTableParam cloneWithIsDep(boolean isDep) {
            return new CrwsSearchDepartureTableParam(combId, from, stationKey, isDep, dateTime, line, listFrom);
        }
    }


    /**
     * Answer to a board request: the validity and error handling of CrwsResult plus the parsed
     * table, present only for a valid result.
     */
    public static class CrwsSearchDepartureTableResult extends CrwsResult<CrwsSearchDepartureTableParam> {

        private final CrwsDepartureTableInfo info;

        /**
         * Used for failures with a null info, as createErrorResult does.
         */
        public CrwsSearchDepartureTableResult(final CrwsSearchDepartureTableParam param, final TaskError taskError, final CrwsDepartureTableInfo info) {
            super(param, taskError);
            this.info = info;
        }

        /**
         * super reads validity from the reply first; only a valid reply is parsed into a table,
         * and any other leaves info null.
         */
        public CrwsSearchDepartureTableResult(final CrwsSearchDepartureTableParam param, final JSONObject jsonObject) throws JSONException {
            super(param, jsonObject);
            if (isValidResult()) {
                info = new CrwsDepartureTableInfo(jsonObject);
            } else {
                info = null;
            }
        }

        /**
         * Reads info only when the stored result is valid, which is exactly when save wrote it.
         */
        public CrwsSearchDepartureTableResult(final ApiDataReader reader) {
            super(reader);
            if (isValidResult()) {
                info = reader.readObject(CrwsDepartureTableInfo.CREATOR);
            } else {
                info = null;
            }
        }

        /**
         * The superclass part comes first because the reader constructor needs its validity before
         * deciding whether info follows.
         */
        @Override
        public void save(final ApiDataWriter writer, final int flags) {
            super.save(writer, flags);
            if (isValidResult()) {
                writer.write(info, flags);
            }
        }

        /**
         * Null whenever isValidResult is false.
         */
        public CrwsDepartureTableInfo getInfo() {
            return info;
        }

        public static final ApiCreator<CrwsSearchDepartureTableResult> CREATOR = new ApiCreator<CrwsSearchDepartureTableResult>() {

            @Override
            public CrwsSearchDepartureTableResult create(final ApiDataReader reader) {
                return new CrwsSearchDepartureTableResult(reader);
            }

            @Override
            public CrwsSearchDepartureTableResult[] newArray(final int size) {
                return new CrwsSearchDepartureTableResult[size];
            }
        };
    }


    /**
     * Request for one train's route when the train is named by a description string (auxDesc)
     * rather than by timetable and train numbers. station, dateTime and isArr are not sent; the
     * result uses them to find the queried stop in the route.
     */
    public static class CrwsMapTrainDataAuxDescParam extends CrwsRequest implements CrwsTrainQuery, CrwsTrainParam {

        public static final ApiCreator<CrwsMapTrainDataAuxDescParam> CREATOR = new ApiCreator<CrwsMapTrainDataAuxDescParam>() {

            @Override
            public CrwsMapTrainDataAuxDescParam create(final ApiDataReader reader) {
                return new CrwsMapTrainDataAuxDescParam(reader);
            }

            @Override
            public CrwsMapTrainDataAuxDescParam[] newArray(final int size) {
                return new CrwsMapTrainDataAuxDescParam[size];
            }
        };
        private final String combId;
        private final int station;
        private final DateTime dateTime;
        private final boolean isArr;
        private final String delayQuery;
        private final boolean withCoors;
        private final boolean canShowIdsLine;
        private final String auxDesc;
        /**
         * How many route stops the map stretch runs past the queried stop; the result adds it to
         * the stop's index in getTo.
         */
        private final int fromToDifference;

        /**
         * The arguments are stored as given with no checks; the result later reads station,
         * dateTime, isArr, delayQuery and fromToDifference through the getters.
         */
        public CrwsMapTrainDataAuxDescParam(String combId, int station, DateTime dateTime, boolean isArr, String delayQuery, boolean withCoors, boolean canShowIdsLine, String auxDesc, int fromToDifference) {
            this.combId = combId;
            this.station = station;
            this.dateTime = dateTime;
            this.isArr = isArr;
            this.delayQuery = delayQuery;
            this.withCoors = withCoors;
            this.canShowIdsLine = canShowIdsLine;
            this.auxDesc = auxDesc;
            this.fromToDifference = fromToDifference;
        }

        /**
         * Reads in the same order save writes, with no class-version branch.
         */
        public CrwsMapTrainDataAuxDescParam(final ApiDataReader reader) {
            combId = reader.readString();
            station = reader.readInt();
            dateTime = reader.readDateTime();
            isArr = reader.readBoolean();
            delayQuery = reader.readString();
            withCoors = reader.readBoolean();
            canShowIdsLine = reader.readBoolean();
            auxDesc = reader.readString();
            fromToDifference = reader.readInt();
        }

        @Override
        public void save(final ApiDataWriter writer, final int flags) {
            writer.write(combId);
            writer.write(station);
            writer.write(dateTime);
            writer.write(isArr);
            writer.write(delayQuery);
            writer.write(withCoors);
            writer.write(canShowIdsLine);
            writer.write(auxDesc);
            writer.write(fromToDifference);
        }

        @Override
        public String getCombId() {
            return combId;
        }

        public int getStation() {
            return station;
        }

        public DateTime getDateTime() {
            return dateTime;
        }

        @Override
        public boolean getIsArr() {
            return isArr;
        }

        @Override
        public String getDelayQuery() {
            return delayQuery;
        }

        public boolean getWithCoors() {
            return withCoors;
        }

        public boolean isCanShowIdsLine() {
            return canShowIdsLine;
        }

        public String getAuxDesc() {
            return auxDesc;
        }

        public int getFromToDifference() {
            return fromToDifference;
        }

        /**
         * Static form of getFromToDifference for callers that take the request as an argument.
         */
        public static int getToOffset(CrwsMapTrainDataAuxDescParam param) {
            return param.getFromToDifference();
        }

        /**
         * Compares every field, matching hashCode, so two requests built from the same values are
         * equal.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final CrwsMapTrainDataAuxDescParam that = (CrwsMapTrainDataAuxDescParam) o;

            if (station != that.station) return false;
            if (isArr != that.isArr) return false;
            if (withCoors != that.withCoors) return false;
            if (canShowIdsLine != that.canShowIdsLine) return false;
            if (fromToDifference != that.fromToDifference) return false;
            if (combId != null ? !combId.equals(that.combId) : that.combId != null) return false;
            if (dateTime != null ? !dateTime.equals(that.dateTime) : that.dateTime != null)
                return false;
            if (delayQuery != null ? !delayQuery.equals(that.delayQuery) : that.delayQuery != null)
                return false;
            if (auxDesc != null ? !auxDesc.equals(that.auxDesc) : that.auxDesc != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = combId != null ? combId.hashCode() : 0;
            result = 31 * result + station;
            result = 31 * result + (dateTime != null ? dateTime.hashCode() : 0);
            result = 31 * result + (isArr ? 1 : 0);
            result = 31 * result + (delayQuery != null ? delayQuery.hashCode() : 0);
            result = 31 * result + (withCoors ? 1 : 0);
            result = 31 * result + (canShowIdsLine ? 1 : 0);
            result = 31 * result + (auxDesc != null ? auxDesc.hashCode() : 0);
            result = 31 * result + fromToDifference;
            return result;
        }

        /**
         * Path is combId then "trains"; the train itself is picked by the desc query parameter,
         * not by a path segment.
         */
        @Override
        protected void addPathSegments(CrwsContext context, final TaskRequestContext taskContext, final List<String> pathSegments) {
            pathSegments.add(combId);
            pathSegments.add("trains");
        }

        @Override
        protected void addQueryParams(CrwsContext context, final TaskRequestContext taskContext, final Map<String, String> queryParams) {
            // The remMask value is added only when canShowIdsLine is set; otherwise no remMask
            // parameter is sent.
            if (canShowIdsLine) {
                queryParams.put("remMask", String.valueOf(586239));
            }
            // withCoors picks one of two fixed ttDetails values; cloneWithCoors is how a caller
            // switches between them.
            if (withCoors) {
                queryParams.put("ttDetails", String.valueOf(864691128457273633L));
            } else {
                queryParams.put("ttDetails", String.valueOf(9007336693702691L));
            }
            // desc is always sent, so a null auxDesc still goes into the map.
            queryParams.put("desc", auxDesc);
        }

        /**
         * The result uses this request's station, dateTime and isArr to locate the queried stop in
         * the parsed route.
         */
        @Override
        protected CrwsMapTrainDataAuxDescResult createResult(CrwsContext context, final TaskRequestContext taskContext, final JSONObject jsonObject) throws JSONException {
            return new CrwsMapTrainDataAuxDescResult(this, jsonObject);
        }

        @Override
        public CrwsMapTrainDataAuxDescResult createErrorResult(CrwsContext context, final TaskRequestContext taskContext, final TaskError error) {
            // A tripStopInd of -1 makes canShowOnMap return false for error results.
            return new CrwsMapTrainDataAuxDescResult(this, error, null, -1);
        }

        /**
         * Copies every field, changing only withCoors.
         */
        @Override
        public CrwsMapTrainDataAuxDescParam cloneWithCoors(boolean withCoors) {
            return new CrwsMapTrainDataAuxDescParam(combId, station, dateTime, isArr, delayQuery, withCoors, canShowIdsLine, auxDesc, fromToDifference);
        }
    }


    /**
     * Route of one train found by description, with the index of the queried stop and one map trip
     * that runs from that stop for fromToDifference stops.
     */
    public static class CrwsMapTrainDataAuxDescResult extends CrwsResult<CrwsMapTrainDataAuxDescParam> implements CrwsTrainResult, CrwsMapRoute {

        @Override
        public CrwsTrainParam getTrainParam() {
            return super.getParam();
        }

        /**
         * Mutable holder for the matched index: locals captured by the anonymous route filter must
         * be effectively final, so the filter writes its result into this object instead.
         */
        private static class WrappedInd {
            public int value;
        }


        private final CrwsTrainDataInfo info;
        private final int tripStopInd;
        /**
         * Built on the first getTripsForMap call and reused afterwards; it is neither saved nor
         * read back.
         */
        private ImmutableList<CrwsMapTrip> tripsForMap;

        /**
         * Used for failures with a null info and -1, as createErrorResult does.
         */
        public CrwsMapTrainDataAuxDescResult(final CrwsMapTrainDataAuxDescParam param, final TaskError taskError, final CrwsTrainDataInfo info, int tripStopInd) {
            super(param, taskError);
            this.info = info;
            this.tripStopInd = tripStopInd;
        }

        /**
         * For a valid reply the train data is parsed with a route filter that finds the queried
         * stop and re-dates the route around it; any other reply leaves info null and tripStopInd
         * -1.
         */
        public CrwsMapTrainDataAuxDescResult(final CrwsMapTrainDataAuxDescParam param, final JSONObject jsonObject) throws JSONException {
            super(param, jsonObject);
            if (isValidResult()) {
                final WrappedInd ind = new WrappedInd();
                // Starts at -1 so that a route with no matching stop leaves the value below zero
                // and the re-dating step is skipped.
                ind.value = -1;
                info = new CrwsTrainDataInfo(jsonObject, new CrwsRouteFilter() {
                    @Override
                    public ImmutableList<CrwsTrainRouteInfo> processRoute(ImmutableList<CrwsTrainRouteInfo> route) {
                        // Takes the first stop whose station number equals the request's station
                        // and whose arrival time (for isArr) or departure time equals the
                        // request's dateTime to the millisecond. For example, request station 42
                        // departing 08:15 matches the first route entry at station 42 whose
                        // departure is exactly 08:15.
                        for (int i = 0; i < route.size(); i++) {
                            final CrwsTrainRouteInfo crwsTrainRouteInfo = route.get(i);
                            if (crwsTrainRouteInfo.getStation().getStation() == param.getStation()
                                    && (param.getIsArr() ? crwsTrainRouteInfo.getArrDateTimeValid() : crwsTrainRouteInfo.getDepDateTimeValid()).getMillis() == param.getDateTime().getMillis()) {
                                ind.value = i;
                                break;
                            }
                        }
                        if (ind.value >= 0) {
                            // Every stop's dates are rebuilt from the param's date (toLocalDate()), shifted
                            // by how many cycles the stop lies from the matched stop's cycle.
                            // Example: the matched departure is in cycle 2; a stop arriving in
                            // cycle 3 gets off.plusDays(1), one in cycle 2 gets off itself, and one in
                            // cycle 1 gets off.plusDays(-1).
                            final LocalDate off = param.getDateTime().toLocalDate();
                            // The cycle of the matched stop's arrival or departure, whichever the
                            // request asked about, is the zero point the other stops' cycles are
                            // measured from.
                            final int offsetCycle;
                            if (param.getIsArr()) {
                                offsetCycle = route.get(ind.value).getArrCycle();
                            } else {
                                offsetCycle = route.get(ind.value).getDepCycle();
                            }
                            ImmutableList.Builder<CrwsTrainRouteInfo> recordsBuilder = ImmutableList.builder();
                            final Iterator<CrwsTrainRouteInfo> it = route.iterator();
                            while (it.hasNext()) {
                                final CrwsTrainRouteInfo next = it.next();
                                LocalDate corrOffset;
                                if (next.getArrCycle() == offsetCycle) {
                                    // A stop in the reference cycle whose arrival k() is 0 but
                                    // whose departure falls in another cycle takes the departure
                                    // cycle's shift for its arrival too. For example, arrival
                                    // cycle 2, departure cycle 3 and offsetCycle 2 give off.plusDays(1)
                                    // for both.
                                    if (next.getArrDateTimeValid().getMillis() == 0 && next.getArrCycle() != next.getDepCycle()) {
                                        corrOffset = off.plusDays(next.getDepCycle() - offsetCycle);
                                    } else {
                                        corrOffset = off;
                                    }
                                } else {
                                    // A stop in another cycle is moved by the cycle difference in
                                    // days; with offsetCycle 2, arrival cycle 0 gives
                                    // off.plusDays(-2).
                                    corrOffset = off.plusDays(next.getArrCycle() - offsetCycle);
                                }
                                // Departure dates follow the same shift without the zero-arrival
                                // special case, so a stop's arrival and departure can land on
                                // different dates.
                                final LocalDate corrDepOffset;
                                if (next.getDepCycle() == offsetCycle) {
                                    corrDepOffset = off;
                                } else {
                                    corrDepOffset = off.plusDays(next.getDepCycle() - offsetCycle);
                                }
                                // Each stop is replaced by a copy carrying the rebuilt dates; the
                                // original entries are left as they are and the new list replaces
                                // route.
                                recordsBuilder.add(next.cloneWithDates(corrOffset, corrDepOffset));
                            }
                            route = recordsBuilder.build();
                        }
                        // With no match the route is returned unchanged, keeping the reply's own
                        // dates.
                        return route;
                    }
                }, true, -1, -1);
                // With no match this falls back to the first stop, so a valid result parsed from
                // JSON never holds -1. Only the error and non-valid paths store -1.
                tripStopInd = Math.max(0, ind.value);
            } else {
                info = null;
                tripStopInd = -1;
            }
        }

        /**
         * Reads info and tripStopInd only for a valid stored result, in the order save writes
         * them.
         */
        public CrwsMapTrainDataAuxDescResult(final ApiDataReader reader) {
            super(reader);
            if (isValidResult()) {
                info = reader.readObject(CrwsTrainDataInfo.CREATOR);
                tripStopInd = reader.readInt();
            } else {
                info = null;
                tripStopInd = -1;
            }
        }

        /**
         * tripStopInd is saved after info, so a restored result keeps the index without running
         * the route filter again.
         */
        @Override
        public void save(final ApiDataWriter writer, final int flags) {
            super.save(writer, flags);
            if (isValidResult()) {
                writer.write(info, flags);
                writer.write(tripStopInd);
            }
        }

        @Override
        public CrwsTrainDataInfo getInfo() {
            return info;
        }

        public int getTripStopInd() {
            return tripStopInd;
        }

        /**
         * The route index of the queried stop, as JourneyLegAdapter reads it.
         */
        public static int getStationIndex(CrwsMapTrainDataAuxDescResult result) {
            return result.getTripStopInd();
        }

        public static CrwsTrainDataInfo getTrainInfo(CrwsMapTrainDataAuxDescResult result) {
            return result.getInfo();
        }

        /**
         * Reads info directly, so it is meant for valid results only, where info is set.
         */
        @Override
        public ImmutableList<CrwsLegend> getFirstConnLegends() {
            return info.getLegends();
        }

        public static final ApiCreator<CrwsMapTrainDataAuxDescResult> CREATOR = new ApiCreator<CrwsMapTrainDataAuxDescResult>() {

            @Override
            public CrwsMapTrainDataAuxDescResult create(final ApiDataReader reader) {
                return new CrwsMapTrainDataAuxDescResult(reader);
            }

            @Override
            public CrwsMapTrainDataAuxDescResult[] newArray(final int size) {
                return new CrwsMapTrainDataAuxDescResult[size];
            }
        };

        /**
         * Example: tripStopInd 3 and fromToDifference 4 give from 3 and to 7.
         */
        @Override
        public int getFrom() {
            return tripStopInd;
        }

        @Override
        public int getTo() {
            return tripStopInd + getParam().getFromToDifference();
        }

        /**
         * Refuses the map for results without a matched stop, then requires valid coordinates on
         * every stop of the part to be drawn.
         */
        @Override
        public boolean canShowOnMap() {
            if (tripStopInd < 0) {
                return false;
            }
            // Arrival requests check stops 0 through tripStopInd inclusive; departure requests
            // check tripStopInd through the last stop. For example, with 10 stops and tripStopInd
            // 3, arrival checks 4 stops and departure checks 7.
            if (getParam().getIsArr()) {
                // check coors before the stop
                for (int i = 0; i <= tripStopInd; i++) {
                    if (!info.getRoute().get(i).getStation().getCoor().isValid()) {
                        return false;
                    }
                }
            } else {
                // check coors after the stop
                for (int i = tripStopInd; i < info.getRoute().size(); i++) {
                    if (!info.getRoute().get(i).getStation().getCoor().isValid()) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public ImmutableList<CrwsMapTrip> getTripsForMap() {
            // Created once; later calls return the same one-element list, whose trip reads info
            // and the request each time a getter runs.
            if (tripsForMap == null) {
                tripsForMap = ImmutableList.of(new CrwsMapTrip() {
                    @Override
                    public CrwsTrainDataInfo getTrip() {
                        return info;
                    }

                    @Override
                    public int getFrom() {
                        return tripStopInd;
                    }

                    @Override
                    public int getTo() {
                        // Same span as the result's own getTo, read from the request's field
                        // directly.
                        return tripStopInd + getParam().fromToDifference;
                    }

                    @Override
                    public String getDelayQuery() {
                        return getParam().getDelayQuery();
                    }

                    // A single train leg has no connection text or distance to show, so these
                    // return an empty string and 0.
                    @Override
                    public String getFormattedLinkDesc() {
                        return "";
                    }

                    @Override
                    public int getLinkDist() {
                        return 0;
                    }

                    @Override
                    public ImmutableList<?> getTransferCoors() {
                        // A single train has no walk after it.
                        return ImmutableList.of();
                    }
                });
            }
            return tripsForMap;
        }

    }

    /**
     * Request for one train's route named by timetable index and train number, with the stop and
     * date it is asked about. Unlike the description request, station, date and isArr are sent as
     * query parameters.
     */
    public static class CrwsGetTrainDataParam extends CrwsRequest implements CrwsTrainQuery, CrwsTrainParam {

        public static final ApiCreator<CrwsGetTrainDataParam> CREATOR = new ApiCreator<CrwsGetTrainDataParam>() {

            @Override
            public CrwsGetTrainDataParam create(final ApiDataReader reader) {
                return new CrwsGetTrainDataParam(reader);
            }

            @Override
            public CrwsGetTrainDataParam[] newArray(final int size) {
                return new CrwsGetTrainDataParam[size];
            }
        };
        private final String combId;
        private final int ttIndex;

        /**
         * Sent as the last path segment after ttIndex.
         */
        private final int train;
        private final int station;
        private final DateTime dateTime;
        private final boolean isArr;
        private final String delayQuery;
        private final boolean withCoors;
        private final boolean canShowIdsLine;

        /**
         * The arguments are stored as given with no checks.
         */
        public CrwsGetTrainDataParam(String combId, int ttIndex, int train, int station, DateTime dateTime, boolean isArr, String delayQuery, boolean withCoors, boolean canShowIdsLine) {
            this.combId = combId;
            this.ttIndex = ttIndex;
            this.train = train;
            this.station = station;
            this.dateTime = dateTime;
            this.isArr = isArr;
            this.delayQuery = delayQuery;
            this.withCoors = withCoors;
            this.canShowIdsLine = canShowIdsLine;
        }

        /**
         * Reads in the same order save writes, with no class-version branch.
         */
        public CrwsGetTrainDataParam(final ApiDataReader reader) {
            combId = reader.readString();
            ttIndex = reader.readInt();
            train = reader.readInt();
            station = reader.readInt();
            dateTime = reader.readDateTime();
            isArr = reader.readBoolean();
            delayQuery = reader.readString();
            withCoors = reader.readBoolean();
            canShowIdsLine = reader.readBoolean();
        }


        @Override
        public void save(final ApiDataWriter writer, final int flags) {
            writer.write(combId);
            writer.write(ttIndex);
            writer.write(train);
            writer.write(station);
            writer.write(dateTime);
            writer.write(isArr);
            writer.write(delayQuery);
            writer.write(withCoors);
            writer.write(canShowIdsLine);
        }


        @Override
        public String getCombId() {
            return combId;
        }

        public int getTtIndex() {
            return ttIndex;
        }

        public int getTrain() {
            return train;
        }

        public int getStation() {
            return station;
        }

        public DateTime getDateTime() {
            return dateTime;
        }

        @Override
        public boolean getIsArr() {
            return isArr;
        }

        @Override
        public String getDelayQuery() {
            return delayQuery;
        }

        public boolean getWithCoors() {
            return withCoors;
        }

        public boolean isCanShowIdsLine() {
            return canShowIdsLine;
        }

        /**
         * Mixes the same fields equals compares, starting from 17 with factor 29;
         * EqualsUtils.hashCodeCheckNull handles the nullable ones.
         */
        @Override
        public int hashCode() {
            int result = 17;
            result = 29 * result + EqualsUtils.hashCodeCheckNull(combId);
            result = 29 * result + ttIndex;
            result = 29 * result + train;
            result = 29 * result + station;
            result = 29 * result + EqualsUtils.hashCodeCheckNull(dateTime);
            result = 29 * result + (isArr ? 1 : 0);
            result = 29 * result + EqualsUtils.hashCodeCheckNull(delayQuery);
            result = 29 * result + (withCoors ? 1 : 0);
            result = 29 * result + (canShowIdsLine ? 1 : 0);
            return result;
        }

        /**
         * Uses instanceof, so an instance of a subclass with equal fields also compares equal;
         * nullable fields go through ObjectUtils.isEqual.
         */
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof CrwsGetTrainDataParam)) {
                return false;
            }
            final CrwsGetTrainDataParam other = (CrwsGetTrainDataParam) obj;
            return other != null && ObjectUtils.isEqual(combId, other.combId)
                    && ttIndex == other.ttIndex && train == other.train
                    && station == other.station && ObjectUtils.isEqual(dateTime, other.dateTime)
                    && isArr == other.isArr && ObjectUtils.isEqual(delayQuery, other.delayQuery)
                    && withCoors == other.withCoors && canShowIdsLine == other.canShowIdsLine;
        }

        /**
         * Path is combId, "trains", the timetable index and the train number, both as decimal
         * text.
         */
        @Override
        protected void addPathSegments(CrwsContext context, final TaskRequestContext taskContext, final List<String> pathSegments) {
            pathSegments.add(combId);
            pathSegments.add("trains");
            pathSegments.add(String.valueOf(ttIndex));
            pathSegments.add(String.valueOf(train));
        }

        @Override
        protected void addQueryParams(CrwsContext context, final TaskRequestContext taskContext, final Map<String, String> queryParams) {
            queryParams.put("station", String.valueOf(station));
            // Only the date part of dateTime is sent, formatted by CrwsDateTimes.formatDate; the
            // full time is kept for matching the stop in the result.
            queryParams.put("date", CrwsDateTimes.formatDate(dateTime));
            queryParams.put("isArr", String.valueOf(isArr));
            // The remMask value is added only when canShowIdsLine is set.
            if (canShowIdsLine) {
                queryParams.put("remMask", String.valueOf(586239));
            }
            // Same two fixed ttDetails values as the description request, picked by withCoors.
            if (withCoors) {
                queryParams.put("ttDetails", String.valueOf(864691128457273633L));
            } else {
                queryParams.put("ttDetails", String.valueOf(9007336693702691L));
            }
        }

        @Override
        protected CrwsGetTrainDataResult createResult(CrwsContext context, final TaskRequestContext taskContext, final JSONObject jsonObject) throws JSONException {
            return new CrwsGetTrainDataResult(this, jsonObject);
        }

        @Override
        public CrwsGetTrainDataResult createErrorResult(CrwsContext context, final TaskRequestContext taskContext, final TaskError error) {
            // A tripStopInd of -1 makes canShowOnMap return false for error results.
            return new CrwsGetTrainDataResult(this, error, null, -1);
        }

        /**
         * Copies every field, changing only withCoors.
         */
        @Override
        public CrwsGetTrainDataParam cloneWithCoors(boolean withCoors) {
            return new CrwsGetTrainDataParam(combId, ttIndex, train, station, dateTime, isArr, delayQuery, withCoors, canShowIdsLine);
        }
    }

    /**
     * Route of one train found by timetable and train number, with the index of the queried stop;
     * its map trip runs from the route start to the stop for arrivals, or from the stop to the
     * route end for departures.
     */
    public static class CrwsGetTrainDataResult extends CrwsResult<CrwsGetTrainDataParam> implements CrwsTrainResult, CrwsMapRoute {


        @Override
        public CrwsTrainParam getTrainParam() {
            return super.getParam();
        }

        /**
         * Mutable holder for the matched index, needed because the anonymous route filter cannot
         * assign to a captured local.
         */
        private static class WrappedInd {
            public int value;
        }


        private final CrwsTrainDataInfo info;
        private final int tripStopInd;
        /**
         * Built on the first getTripsForMap call and reused; not saved.
         */
        private ImmutableList<CrwsMapTrip> tripsForMap;

        public CrwsGetTrainDataResult(final CrwsGetTrainDataParam param, final TaskError taskError, final CrwsTrainDataInfo info, int tripStopInd) {
            super(param, taskError);
            this.info = info;
            this.tripStopInd = tripStopInd;
        }

        /**
         * Parses a valid reply the same way as the description result: find the queried stop,
         * re-date every stop from that stop's date, and keep the stop's index.
         */
        public CrwsGetTrainDataResult(final CrwsGetTrainDataParam param, final JSONObject jsonObject) throws JSONException {
            super(param, jsonObject);
            if (isValidResult()) {
                final WrappedInd ind = new WrappedInd();
                ind.value = -1;
                info = new CrwsTrainDataInfo(jsonObject, new CrwsRouteFilter() {
                    @Override
                    public ImmutableList<CrwsTrainRouteInfo> processRoute(ImmutableList<CrwsTrainRouteInfo> route) {
                        // The first stop with the request's station number and exactly the
                        // request's arrival or departure time, as isArr chooses, becomes the
                        // match.
                        for (int i = 0; i < route.size(); i++) {
                            final CrwsTrainRouteInfo crwsTrainRouteInfo = route.get(i);
                            if (crwsTrainRouteInfo.getStation().getStation() == param.getStation()
                                    && (param.getIsArr() ? crwsTrainRouteInfo.getArrDateTimeValid() : crwsTrainRouteInfo.getDepDateTimeValid()).getMillis() == param.getDateTime().getMillis()) {
                                ind.value = i;
                                break;
                            }
                        }
                        if (ind.value >= 0) {
                            // Only the calendar date of the request's dateTime is kept; each
                            // stop's new dates are that date shifted by its cycle distance from
                            // the matched stop.
                            final LocalDate off = param.getDateTime().toLocalDate();
                            final int offsetCycle;
                            if (param.getIsArr()) {
                                offsetCycle = route.get(ind.value).getArrCycle();
                            } else {
                                offsetCycle = route.get(ind.value).getDepCycle();
                            }
                            ImmutableList.Builder<CrwsTrainRouteInfo> recordsBuilder = ImmutableList.builder();
                            final Iterator<CrwsTrainRouteInfo> it = route.iterator();
                            while (it.hasNext()) {
                                final CrwsTrainRouteInfo next = it.next();
                                LocalDate corrOffset;
                                if (next.getArrCycle() == offsetCycle) {
                                    // A stop with an arrival time of 0 in the reference cycle
                                    // whose departure is in another cycle takes the departure
                                    // cycle's shift for its arrival as well.
                                    if (next.getArrDateTimeValid().getMillis() == 0 && next.getArrCycle() != next.getDepCycle()) {
                                        corrOffset = off.plusDays(next.getDepCycle() - offsetCycle);
                                    } else {
                                        corrOffset = off;
                                    }
                                } else {
                                    // Other arrival cycles shift by the difference in days,
                                    // negative for cycles before the matched one.
                                    corrOffset = off.plusDays(next.getArrCycle() - offsetCycle);
                                }
                                final LocalDate corrDepOffset;
                                if (next.getDepCycle() == offsetCycle) {
                                    corrDepOffset = off;
                                } else {
                                    // Departure dates shift by the departure cycle's distance from
                                    // offsetCycle.
                                    corrDepOffset = off.plusDays(next.getDepCycle() - offsetCycle);
                                }
                                recordsBuilder.add(next.cloneWithDates(corrOffset, corrDepOffset));
                            }
                            route = recordsBuilder.build();
                        }
                        // An unmatched route is returned as parsed.
                        return route;
                    }
                }, true, -1, -1);
                // A valid parsed result therefore never holds a negative index; without a match
                // the first stop, index 0, is used.
                tripStopInd = Math.max(0, ind.value);
            } else {
                info = null;
                tripStopInd = -1;
            }
        }

        /**
         * Reads info and tripStopInd only for a valid stored result.
         */
        public CrwsGetTrainDataResult(final ApiDataReader reader) {
            super(reader);
            if (isValidResult()) {
                info = reader.readObject(CrwsTrainDataInfo.CREATOR);
                tripStopInd = reader.readInt();
            } else {
                info = null;
                tripStopInd = -1;
            }
        }

        /**
         * The superclass part is written first so the reader knows whether info and the index
         * follow.
         */
        @Override
        public void save(final ApiDataWriter writer, final int flags) {
            super.save(writer, flags);
            if (isValidResult()) {
                writer.write(info, flags);
                writer.write(tripStopInd);
            }
        }

        @Override
        public CrwsTrainDataInfo getInfo() {
            return info;
        }

        public int getTripStopInd() {
            return tripStopInd;
        }

        /**
         * The route index of the queried stop, as JourneyLegAdapter reads it.
         */
        public static int getStationIndex(CrwsGetTrainDataResult result) {
            return result.getTripStopInd();
        }

        public static CrwsTrainDataInfo getTrainInfo(CrwsGetTrainDataResult result) {
            return result.getInfo();
        }

        @Override
        public ImmutableList<CrwsLegend> getFirstConnLegends() {
            return info.getLegends();
        }

        public static final ApiCreator<CrwsGetTrainDataResult> CREATOR = new ApiCreator<CrwsGetTrainDataResult>() {

            @Override
            public CrwsGetTrainDataResult create(final ApiDataReader reader) {
                return new CrwsGetTrainDataResult(reader);
            }

            @Override
            public CrwsGetTrainDataResult[] newArray(final int size) {
                return new CrwsGetTrainDataResult[size];
            }
        };

        /**
         * Both ends of the route span are the queried stop itself; the wider stretch drawn on the
         * map comes from getTripsForMap.
         */
        @Override
        public int getFrom() {
            return tripStopInd;
        }

        @Override
        public int getTo() {
            return tripStopInd;
        }

        @Override
        public boolean canShowOnMap() {
            // No matched stop means nothing to draw.
            if (tripStopInd < 0) {
                return false;
            }
            // The stops checked are the same ones the map trip spans: the start up to the stop for
            // arrivals, or the stop to the end for departures.
            if (getParam().getIsArr()) {
                // check coors before the stop
                for (int i = 0; i <= tripStopInd; i++) {
                    if (!info.getRoute().get(i).getStation().getCoor().isValid()) {
                        return false;
                    }
                }
            } else {
                // check coors after the stop
                for (int i = tripStopInd; i < info.getRoute().size(); i++) {
                    if (!info.getRoute().get(i).getStation().getCoor().isValid()) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public ImmutableList<CrwsMapTrip> getTripsForMap() {
            // Created once and reused; the trip's getters read info and the request on every call.
            if (tripsForMap == null) {
                tripsForMap = ImmutableList.of(new CrwsMapTrip() {
                    @Override
                    public CrwsTrainDataInfo getTrip() {
                        return info;
                    }

                    @Override
                    public int getFrom() {
                        // Example: with 12 stops and tripStopInd 5, an arrival request spans 0 to
                        // 5 and a departure request spans 5 to 11.
                        return getParam().getIsArr() ? 0 : tripStopInd;
                    }

                    @Override
                    public int getTo() {
                        return getParam().getIsArr() ? tripStopInd : info.getRoute().size() - 1;
                    }

                    @Override
                    public String getDelayQuery() {
                        return getParam().getDelayQuery();
                    }

                    @Override
                    public String getFormattedLinkDesc() {
                        return "";
                    }

                    @Override
                    public int getLinkDist() {
                        return 0;
                    }

                    @Override
                    public ImmutableList<?> getTransferCoors() {
                        // A single train has no walk after it.
                        return ImmutableList.of();
                    }
                });
            }
            return tripsForMap;
        }

    }
}
