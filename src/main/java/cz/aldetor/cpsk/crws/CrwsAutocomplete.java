/*
 * Defines three request/result pairs for a remote JSON service: searching global list items by a
 * text mask, looking up a global list item for a coordinate pair, and searching timetable objects
 * by a mask. Each request builds its URL path from combId, a fixed endpoint name and an optional
 * listId, and adds query parameters. The response JSON then goes to createResult, or a failure
 * goes to createErrorResult, producing the matching result type. Requests and results also
 * round-trip through ApiDataWriter/ApiDataReader via their CREATOR objects, so every read
 * constructor must consume fields in exactly the order save writes them. Results keep their
 * payload only when isValidResult() is true and null otherwise, and both save and the read
 * constructor test that same flag so the stream stays aligned.
 */
package cz.aldetor.cpsk.crws;

import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import cz.aldetor.cpsk.lib.utils.EqualsUtils;
import cz.aldetor.cpsk.lib.utils.JsonUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own; it only groups the nested request and result classes for the three
 * lookups.
 */
public class CrwsAutocomplete {
    /**
     * Request for global list items whose text matches mask, scoped to combId and optionally to
     * one listId; all fields are final, so instances can serve as map keys through
     * equals/hashCode.
     */
    public static class CrwsSearchGlobalListItemsParam extends CrwsBase.CrwsRequest {
        private final String combId;
        private final int listId;
        private final String mask;

        public CrwsSearchGlobalListItemsParam(String combId, int listId, String mask) {
            this.combId = combId;
            this.listId = listId;
            this.mask = mask;
        }

        /**
         * Rebuilds a request from serialized data by delegating to the reader constructor below.
         */
        public static final ApiBase.ApiCreator<CrwsSearchGlobalListItemsParam> CREATOR = new ApiBase.ApiCreator<CrwsSearchGlobalListItemsParam>() {
            @Override
            public CrwsSearchGlobalListItemsParam create(ApiDataIO.ApiDataReader dataReader) {
                return new CrwsSearchGlobalListItemsParam(dataReader);
            }

            @Override
            public CrwsSearchGlobalListItemsParam[] newArray(int length) {
                return new CrwsSearchGlobalListItemsParam[length];
            }
        };

        /**
         * Reads combId, listId, mask in the same order save writes them; reordering either side
         * would misread every later field.
         */
        public CrwsSearchGlobalListItemsParam(ApiDataIO.ApiDataReader dataReader) {
            this.combId = dataReader.readString();
            this.listId = dataReader.readInt();
            this.mask = dataReader.readString();
        }

        @Override
        public void save(final ApiDataIO.ApiDataWriter dataWriter, final int flags) {
            dataWriter.write(combId);
            dataWriter.write(listId);
            dataWriter.write(mask);
        }

        public String getCombId() {
            return combId;
        }

        public int getListId() {
            return listId;
        }

        public String getMask() {
            return mask;
        }

        @Override
        public int hashCode() {
            // Mixes the same three fields that equals compares, with 17 as seed and 29 as
            // multiplier, so equal requests always hash alike.
            int result = 17;
            result = 29 * result + EqualsUtils.hashCodeCheckNull(combId);
            result = 29 * result + listId;
            result = 29 * result + EqualsUtils.hashCodeCheckNull(mask);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof CrwsSearchGlobalListItemsParam))
                return false;
            CrwsSearchGlobalListItemsParam other = (CrwsSearchGlobalListItemsParam) obj;
            if (other == null)
                return false;
            return (EqualsUtils.equalsCheckNull(combId, other.combId) && (listId == other.listId) && EqualsUtils.equalsCheckNull(mask, other.mask));
        }

        @Override
        public CrwsSearchGlobalListItemsResult createErrorResult(final CrwsBase.CrwsContext crwsContext, final TaskRequest.TaskRequestContext requestContext, final TaskErrors.TaskError error) {
            // An error result carries no items, so getItems() on it returns null.
            return new CrwsSearchGlobalListItemsResult(this,error, null);
        }

        @Override
        protected void addPathSegments(final CrwsBase.CrwsContext crwsContext, final TaskRequest.TaskRequestContext requestContext, final List<String> segments) {
            // Segment order forms the path: for combId "A" and listId 5 the segments are [A,
            // globalListItems, 5].
            segments.add(combId);
            segments.add("globalListItems");
            // A listId of 0 means no list restriction: the same example with listId 0 yields only
            // [A, globalListItems].
            if (listId != 0) {
                segments.add(String.valueOf(listId));
            }
        }

        @Override
        protected void addQueryParams(final CrwsBase.CrwsContext crwsContext, final TaskRequest.TaskRequestContext requestContext, final Map<String, String> queryParams) {
            // The mask goes in unchanged; any escaping is left to whatever assembles the query
            // string from this map.
            queryParams.put("mask", mask);
        }

        @Override
        protected CrwsSearchGlobalListItemsResult createResult(final CrwsBase.CrwsContext crwsContext, final TaskRequest.TaskRequestContext requestContext, final JSONObject result) throws JSONException {
            // The constructor called here parses the JSON and may throw JSONException when the
            // data array is absent or malformed.
            return new CrwsSearchGlobalListItemsResult(this, result);
        }
    }

    /**
     * Result of the global list item search: the request it answers, an error status from the base
     * class, and the matched items.
     */
    public static class CrwsSearchGlobalListItemsResult extends CrwsBase.CrwsResult<CrwsSearchGlobalListItemsParam> {
        private final ImmutableList<CrwsPlaces.CrwsGlobalListItemInfo> items;

        /**
         * Used for error results and direct construction; items is stored as given, including
         * null.
         */
        public CrwsSearchGlobalListItemsResult(final CrwsSearchGlobalListItemsParam request, final TaskErrors.TaskError error, final ImmutableList<CrwsPlaces.CrwsGlobalListItemInfo> items) {
            super(request, error);
            this.items = items;
        }

        public CrwsSearchGlobalListItemsResult(CrwsSearchGlobalListItemsParam request, JSONObject result) throws JSONException {
            // The error status is taken from the response JSON before any payload parsing, and
            // isValidResult() then decides whether the data array is read.
            super(request, CrwsBase.CrwsError.create(result));
            if (isValidResult()) {
                ImmutableList.Builder<CrwsPlaces.CrwsGlobalListItemInfo> itemsBuilder = new ImmutableList.Builder<>();
                // Each element of the "data" array becomes one item, and the list keeps the
                // response order.
                JSONArray items = JsonUtils.getJsonArray(result, "data");
                for (int i = 0; i < items.length(); i++) {
                    itemsBuilder.add(new CrwsPlaces.CrwsGlobalListItemInfo(items.getJSONObject(i)));
                }
                this.items = itemsBuilder.build();
            } else {
                // Invalid responses leave items null rather than empty, so callers must test for
                // null or check isValidResult() first.
                this.items = null;
            }
        }

        public static final ApiBase.ApiCreator<CrwsSearchGlobalListItemsResult> CREATOR = new ApiBase.ApiCreator<CrwsSearchGlobalListItemsResult>() {
            @Override
            public CrwsSearchGlobalListItemsResult create(ApiDataIO.ApiDataReader dataReader) {
                return new CrwsSearchGlobalListItemsResult(dataReader);
            }

            @Override
            public CrwsSearchGlobalListItemsResult[] newArray(int length) {
                return new CrwsSearchGlobalListItemsResult[length];
            }
        };

        public CrwsSearchGlobalListItemsResult(ApiDataIO.ApiDataReader dataReader) {
            // The base class reads its own fields first; only then is the validity flag known,
            // which decides whether an item list follows in the stream.
            super(dataReader);
            if (isValidResult()) {
                items = dataReader.readImmutableList(CrwsPlaces.CrwsGlobalListItemInfo.CREATOR);
            } else {
                items = null;
            }
        }

        @Override
        public void save(final ApiDataIO.ApiDataWriter dataWriter, final int flags) {
            super.save(dataWriter, flags);
            // Writing items only for valid results mirrors the reader constructor; dropping this
            // check on one side alone would desynchronize the stream.
            if (isValidResult()) {
                dataWriter.write(items, flags);
            }
        }

        public ImmutableList<CrwsPlaces.CrwsGlobalListItemInfo> getItems() {
            return items;
        }
    }

    /**
     * Request that sends a coordinate pair and expects back one global list item, scoped to combId
     * and optionally to one listId.
     */
    public static class CrwsPointToGlobalListItemParam extends CrwsBase.CrwsRequest {
        private final String combId;
        private final int listId;
        private final double coorX, coorY;

        public CrwsPointToGlobalListItemParam(String combId, int listId, double coorX, double coorY) {
            this.combId = combId;
            this.listId = listId;
            this.coorX = coorX;
            this.coorY = coorY;
        }

        public static final ApiBase.ApiCreator<CrwsPointToGlobalListItemParam> CREATOR = new ApiBase.ApiCreator<CrwsPointToGlobalListItemParam>() {
            @Override
            public CrwsPointToGlobalListItemParam create(ApiDataIO.ApiDataReader dataReader) {
                return new CrwsPointToGlobalListItemParam(dataReader);
            }

            @Override
            public CrwsPointToGlobalListItemParam[] newArray(int length) {
                return new CrwsPointToGlobalListItemParam[length];
            }
        };

        /**
         * Field order here (string, int, two doubles) must match save exactly.
         */
        public CrwsPointToGlobalListItemParam(ApiDataIO.ApiDataReader dataReader) {
            this.combId = dataReader.readString();
            this.listId = dataReader.readInt();
            this.coorX = dataReader.readDouble();
            this.coorY = dataReader.readDouble();
        }

        @Override
        public void save(final ApiDataIO.ApiDataWriter dataWriter, final int flags) {
            dataWriter.write(combId);
            dataWriter.write(listId);
            dataWriter.write(coorX);
            dataWriter.write(coorY);
        }

        public String getCombId() {
            return combId;
        }

        public int getListId() {
            return listId;
        }

        public double getCoorX() {
            return coorX;
        }

        public double getCoorY() {
            return coorY;
        }

        @Override
        public int hashCode() {
            int result = 17;
            result = 29 * result + EqualsUtils.hashCodeCheckNull(combId);
            result = 29 * result + listId;
            // Coordinates are scaled by 10^7 and truncated to int; for example 14.4213 becomes
            // 144213000. Beyond about 214.7 the cast saturates at Integer.MAX_VALUE, which still
            // keeps equal values hashing alike.
            result = 29 * result + (int)(coorX * 10000000);
            result = 29 * result + (int)(coorY * 10000000);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof CrwsPointToGlobalListItemParam))
                return false;
            CrwsPointToGlobalListItemParam other = (CrwsPointToGlobalListItemParam) obj;
            if (other == null)
                return false;
            // Coordinates are compared with exact double equality, so values differing only in a
            // late digit are different requests even though they format to the same query string.
            return (EqualsUtils.equalsCheckNull(combId, other.combId) && (listId == other.listId) && (coorX == other.coorX) && (coorY == other.coorY));
        }

        @Override
        public CrwsPointToGlobalListItemResult createErrorResult(final CrwsBase.CrwsContext crwsContext, final TaskRequest.TaskRequestContext requestContext, final TaskErrors.TaskError error) {
            // The error result holds no item, so getItem() returns null.
            return new CrwsPointToGlobalListItemResult(this,error, null);
        }

        @Override
        protected void addPathSegments(final CrwsBase.CrwsContext crwsContext, final TaskRequest.TaskRequestContext requestContext, final List<String> segments) {
            segments.add(combId);
            // Path layout matches the mask search: combId, the endpoint name, and listId only when
            // it is non-zero.
            segments.add("pointToGlobalListItem");
            if (listId != 0) {
                segments.add(String.valueOf(listId));
            }
        }

        @Override
        protected void addQueryParams(final CrwsBase.CrwsContext crwsContext, final TaskRequest.TaskRequestContext requestContext, final Map<String, String> queryParams) {
            // Locale.ENGLISH forces a decimal point regardless of the device locale, and six
            // decimals round the value, e.g. 14.4213456 is sent as "14.421346" and 14.42 as
            // "14.420000".
            queryParams.put("coorX", String.format(Locale.ENGLISH, "%.06f", coorX));
            queryParams.put("coorY", String.format(Locale.ENGLISH, "%.06f", coorY));
        }

        @Override
        protected CrwsPointToGlobalListItemResult createResult(final CrwsBase.CrwsContext crwsContext, final TaskRequest.TaskRequestContext requestContext, final JSONObject result) {
            return new CrwsPointToGlobalListItemResult(this, result);
        }
    }

    /**
     * Result holding at most one global list item for the coordinate request.
     */
    public static class CrwsPointToGlobalListItemResult extends CrwsBase.CrwsResult<CrwsPointToGlobalListItemParam> {
        private final CrwsPlaces.CrwsGlobalListItemInfo item;

        public CrwsPointToGlobalListItemResult(CrwsPointToGlobalListItemParam request, TaskErrors.TaskError error, CrwsPlaces.CrwsGlobalListItemInfo item) {
            super(request, error);
            this.item = item;
        }

        public CrwsPointToGlobalListItemResult(CrwsPointToGlobalListItemParam request, JSONObject result) {
            super(request, CrwsBase.CrwsError.create(result));
            if (isValidResult()) {
                // optJSONObject returns null when "data" is missing or not an object, so a valid
                // response can still yield a null item; callers cannot rely on isValidResult()
                // alone to mean an item exists.
                JSONObject itemJson = result.optJSONObject("data");
                if (itemJson != null) {
                    this.item = new CrwsPlaces.CrwsGlobalListItemInfo(itemJson);
                } else {
                    this.item = null;
                }
            } else {
                this.item = null;
            }
        }

        public static final ApiBase.ApiCreator<CrwsPointToGlobalListItemResult> CREATOR = new ApiBase.ApiCreator<CrwsPointToGlobalListItemResult>() {
            @Override
            public CrwsPointToGlobalListItemResult create(ApiDataIO.ApiDataReader dataReader) {
                return new CrwsPointToGlobalListItemResult(dataReader);
            }

            @Override
            public CrwsPointToGlobalListItemResult[] newArray(int length) {
                return new CrwsPointToGlobalListItemResult[length];
            }
        };

        public CrwsPointToGlobalListItemResult(ApiDataIO.ApiDataReader dataReader) {
            // Base fields come first, then the item only when the result is valid, mirroring save
            // below.
            super(dataReader);
            if (isValidResult()) {
                item = dataReader.readObject(CrwsPlaces.CrwsGlobalListItemInfo.CREATOR);
            } else {
                item = null;
            }
        }

        @Override
        public void save(final ApiDataIO.ApiDataWriter dataWriter, final int flags) {
            super.save(dataWriter, flags);
            if (isValidResult()) {
                // Written only for valid results, matching the guarded readObject call in the
                // reader constructor.
                dataWriter.write(item, flags);
            }
        }

        public CrwsPlaces.CrwsGlobalListItemInfo getItem() {
            return item;
        }
    }

    /**
     * Request searching timetable objects by mask, with optional searchMode, ttInfoDetails and
     * maxCount; a value of -1 in any of those three omits its query parameter.
     */
    public static class CrwsSearchTimetableObjectParam extends CrwsBase.CrwsRequest {
        private final String combId;
        private final int listId;
        private final String mask;
        private final int searchMode;
        private final int ttInfoDetails;
        private final int maxCount;

        public static final int MAX_COUNT_DEFAULT = 10;

        /**
         * No defaulting happens here: passing -1 leaves the parameter to the server, while 0 or
         * any other value is sent as given.
         */
        public CrwsSearchTimetableObjectParam(String combId, int listId, String mask, int searchMode, int ttInfoDetails, int maxCount) {
            this.combId = combId;
            this.listId = listId;
            this.mask = mask;
            this.searchMode = searchMode;
            this.ttInfoDetails = ttInfoDetails;
            this.maxCount = maxCount;
        }

        public static final ApiBase.ApiCreator<CrwsSearchTimetableObjectParam> CREATOR = new ApiBase.ApiCreator<CrwsSearchTimetableObjectParam>() {
            @Override
            public CrwsSearchTimetableObjectParam create(ApiDataIO.ApiDataReader dataReader) {
                return new CrwsSearchTimetableObjectParam(dataReader);
            }

            @Override
            public CrwsSearchTimetableObjectParam[] newArray(int length) {
                return new CrwsSearchTimetableObjectParam[length];
            }
        };

        /**
         * Six fields read in the exact order save writes them; adding a field means changing both
         * places together.
         */
        public CrwsSearchTimetableObjectParam(ApiDataIO.ApiDataReader dataReader) {
            this.combId = dataReader.readString();
            this.listId = dataReader.readInt();
            this.mask = dataReader.readString();
            this.searchMode = dataReader.readInt();
            this.ttInfoDetails = dataReader.readInt();
            this.maxCount = dataReader.readInt();
        }

        @Override
        public void save(final ApiDataIO.ApiDataWriter dataWriter, final int flags) {
            dataWriter.write(combId);
            dataWriter.write(listId);
            dataWriter.write(mask);
            dataWriter.write(searchMode);
            dataWriter.write(ttInfoDetails);
            dataWriter.write(maxCount);
        }

        public String getCombId() {
            return combId;
        }

        public int getListId() {
            return listId;
        }

        public String getMask() {
            return mask;
        }

        public int getSearchMode() {
            return searchMode;
        }

        public int getTtInfoDetails() {
            return ttInfoDetails;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Uses getClass() rather than instanceof, so a subclass instance never equals a plain
            // instance, unlike the other two requests in this group.
            if (o == null || getClass() != o.getClass()) return false;

            CrwsSearchTimetableObjectParam that = (CrwsSearchTimetableObjectParam) o;

            if (listId != that.listId) return false;
            if (searchMode != that.searchMode) return false;
            if (ttInfoDetails != that.ttInfoDetails) return false;
            if (maxCount != that.maxCount) return false;
            // Null-safe comparison: two null combIds count as equal, and a null against a non-null
            // never does.
            if (combId != null ? !combId.equals(that.combId) : that.combId != null) return false;
            return mask != null ? mask.equals(that.mask) : that.mask == null;

        }

        @Override
        public int hashCode() {
            // Combines all six fields with multiplier 31, matching the fields equals checks, with
            // null strings contributing 0.
            int result = combId != null ? combId.hashCode() : 0;
            result = 31 * result + listId;
            result = 31 * result + (mask != null ? mask.hashCode() : 0);
            result = 31 * result + searchMode;
            result = 31 * result + ttInfoDetails;
            result = 31 * result + maxCount;
            return result;
        }

        @Override
        public CrwsSearchTimetableObjectResult createErrorResult(final CrwsBase.CrwsContext crwsContext, final TaskRequest.TaskRequestContext requestContext, final TaskErrors.TaskError error) {
            return new CrwsSearchTimetableObjectResult(this, error, null);
        }

        @Override
        protected void addPathSegments(final CrwsBase.CrwsContext crwsContext, final TaskRequest.TaskRequestContext requestContext, final List<String> segments) {
            segments.add(combId);
            // Path layout: combId, "timetableObjects", then listId only when non-zero.
            segments.add("timetableObjects");
            if (listId != 0) {
                segments.add(String.valueOf(listId));
            }
        }

        @Override
        protected void addQueryParams(final CrwsBase.CrwsContext crwsContext, final TaskRequest.TaskRequestContext requestContext, final Map<String, String> queryParams) {
            queryParams.put("mask", mask);
            // Each optional parameter is included only when not -1; for example searchMode -1,
            // ttInfoDetails 2 and maxCount 10 give the query keys mask, ttInfoDetails=2 and
            // maxCount=10.
            if (searchMode != -1) {
                queryParams.put("searchMode", String.valueOf(searchMode));
            }
            if (ttInfoDetails != -1) {
                queryParams.put("ttInfoDetails", String.valueOf(ttInfoDetails));
            }
            if (maxCount != -1) {
                queryParams.put("maxCount", String.valueOf(maxCount));
            }
        }

        @Override
        protected CrwsSearchTimetableObjectResult createResult(final CrwsBase.CrwsContext crwsContext, final TaskRequest.TaskRequestContext requestContext, final JSONObject result) throws JSONException {
            return new CrwsSearchTimetableObjectResult(this, result);
        }
    }

    /**
     * Result of the timetable object search: the ordered matches for a valid response, otherwise
     * null.
     */
    public static class CrwsSearchTimetableObjectResult extends CrwsBase.CrwsResult<CrwsSearchTimetableObjectParam> {
        private final ImmutableList<CrwsPlaces.CrwsTimetableObjectInfo> items;

        /**
         * Used for error results; items may be null and is stored without checks.
         */
        public CrwsSearchTimetableObjectResult(final CrwsSearchTimetableObjectParam request, final TaskErrors.TaskError error, final ImmutableList<CrwsPlaces.CrwsTimetableObjectInfo> items) {
            super(request, error);
            this.items = items;
        }

        public CrwsSearchTimetableObjectResult(CrwsSearchTimetableObjectParam request, JSONObject result) throws JSONException {
            // As with the other results, the error is built from the JSON first and the "data"
            // array is parsed only when isValidResult() allows it.
            super(request, CrwsBase.CrwsError.create(result));
            if (isValidResult()) {
                ImmutableList.Builder<CrwsPlaces.CrwsTimetableObjectInfo> itemsBuilder = new ImmutableList.Builder<>();
                JSONArray items = JsonUtils.getJsonArray(result, "data");
                // Converts each array element in order; a non-object element makes getJSONObject
                // throw, which propagates out of this constructor.
                for (int i = 0; i < items.length(); i++) {
                    itemsBuilder.add(new CrwsPlaces.CrwsTimetableObjectInfo(items.getJSONObject(i)));
                }
                this.items = itemsBuilder.build();
            } else {
                // Null rather than an empty list marks an invalid response.
                this.items = null;
            }
        }

        public static final ApiBase.ApiCreator<CrwsSearchTimetableObjectResult> CREATOR = new ApiBase.ApiCreator<CrwsSearchTimetableObjectResult>() {
            @Override
            public CrwsSearchTimetableObjectResult create(ApiDataIO.ApiDataReader dataReader) {
                return new CrwsSearchTimetableObjectResult(dataReader);
            }

            @Override
            public CrwsSearchTimetableObjectResult[] newArray(int length) {
                return new CrwsSearchTimetableObjectResult[length];
            }
        };

        public CrwsSearchTimetableObjectResult(ApiDataIO.ApiDataReader dataReader) {
            // Reads the base fields, then the item list only for valid results, mirroring save.
            super(dataReader);
            if (isValidResult()) {
                items = dataReader.readImmutableList(CrwsPlaces.CrwsTimetableObjectInfo.CREATOR);
            } else {
                items = null;
            }
        }

        @Override
        public void save(final ApiDataIO.ApiDataWriter dataWriter, final int flags) {
            super.save(dataWriter, flags);
            // The write is conditional for the same reason as in the other results: the reader
            // only expects the list when the result is valid.
            if (isValidResult()) {
                dataWriter.write(items, flags);
            }
        }

        public ImmutableList<CrwsPlaces.CrwsTimetableObjectInfo> getItems() {
            return items;
        }

    }
}
