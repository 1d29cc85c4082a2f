/*
 * Queries the service's delays endpoint for one combination id and turns the answer into a
 * position-and-delay snapshot. CrwsDelayQueryParam builds the request and turns the response JSON
 * into a CrwsDelayQueryResult. The result parses CrwsTrainPositionInfo only when the response
 * carries no error. That info holds a state, a timestamp and one CrwsTrainPositionCore per element
 * of the JSON "info" array. Each type persists itself through ApiDataWriter and is rebuilt through
 * a reader constructor or CREATOR, and save must write fields in the same order the reader
 * constructor reads them.
 */
package cz.aldetor.cpsk.crws;

import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.location.Coordinates;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import cz.aldetor.cpsk.lib.utils.EqualsUtils;
import cz.aldetor.cpsk.lib.utils.JsonUtils;
import cz.aldetor.cpsk.lib.utils.ObjectUtils;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrwsDelay {
    /**
     * Pairs the query parameters and error with the parsed position info. The info is absent
     * whenever the result is not valid.
     */
    static public class CrwsDelayQueryResult extends CrwsBase.CrwsResult<CrwsDelayQueryParam> {
        final public static ApiBase.ApiCreator<CrwsDelayQueryResult> CREATOR = new ApiBase.ApiCreator<CrwsDelayQueryResult>() {
            @Override
            public CrwsDelayQueryResult create(ApiDataIO.ApiDataReader reader) {
                return new CrwsDelayQueryResult(reader);
            }

            @Override
            public CrwsDelayQueryResult[] newArray(int size) {
                return new CrwsDelayQueryResult[size];
            }
        };

        private final CrwsTrainPositionInfo info;

        /**
         * createErrorResult uses this constructor with null info.
         */
        public CrwsDelayQueryResult(CrwsDelayQueryParam param, TaskErrors.TaskError errorBase, CrwsTrainPositionInfo info) {
            super(param, errorBase);
            this.info = info;
        }

        /**
         * info is parsed only when isValidResult holds; otherwise it stays null, so getInfo
         * returns null for failed responses. A JSONException from parsing is passed on to the
         * caller.
         */
        public CrwsDelayQueryResult(CrwsDelayQueryParam param, JSONObject json) throws JSONException {
            super(param, json);
            if (isValidResult()) {
                info = new CrwsTrainPositionInfo(json);
            } else {
                info = null;
            }
        }

        /**
         * The base constructor restores the error first, so isValidResult gives the same answer as
         * it did in save. That keeps the stream and the presence of info in step.
         */
        public CrwsDelayQueryResult(ApiDataIO.ApiDataReader reader) {
            super(reader);
            if (isValidResult()) {
                info = reader.readObject(CrwsTrainPositionInfo.CREATOR);
            } else {
                info = null;
            }
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter writer, int flags) {
            super.save(writer, flags);
            // info is written only when valid, which mirrors the check in the reader constructor.
            if (isValidResult()) {
                writer.write(info, flags);
            }
        }

        public CrwsTrainPositionInfo getInfo() {
            return info;
        }
    }

    static public class CrwsDelayQueryParam extends CrwsBase.CrwsRequest {
        final public static ApiBase.ApiCreator<CrwsDelayQueryParam> CREATOR = new ApiBase.ApiCreator<CrwsDelayQueryParam>() {
            @Override
            public CrwsDelayQueryParam create(ApiDataIO.ApiDataReader reader) {
                return new CrwsDelayQueryParam(reader);
            }

            @Override
            public CrwsDelayQueryParam[] newArray(int size) {
                return new CrwsDelayQueryParam[size];
            }
        };

        /**
         * combId becomes a path segment and delayQuery becomes a query parameter of the same name.
         */
        private final String combId;
        private final String delayQuery;

        public CrwsDelayQueryParam(String combId, String delayQuery) {
            this.combId = combId;
            this.delayQuery = delayQuery;
        }

        /**
         * Reads combId, then delayQuery, matching the order save writes them.
         */
        public CrwsDelayQueryParam(ApiDataIO.ApiDataReader reader) {
            this.combId = reader.readString();
            this.delayQuery = reader.readString();
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter writer, int flags) {
            writer.write(combId);
            writer.write(delayQuery);
        }

        public String getCombId() {
            return combId;
        }

        public String getDelayQuery() {
            return delayQuery;
        }

        @Override
        public int hashCode() {
            // Combines the same two fields equals compares, so equal params hash alike. That
            // matters if params are used as map keys, for example for caching.
            int hash = 17;
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(combId);
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(delayQuery);
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof CrwsDelayQueryParam)) {
                return false;
            } else {
                final CrwsDelayQueryParam param = (CrwsDelayQueryParam) other;
                return param != null &&
                        ObjectUtils.isEqual(this.combId, param.combId) &&
                        ObjectUtils.isEqual(this.delayQuery, param.delayQuery);
            }
        }

        @Override
        protected void addPathSegments(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, List<String> segments) {
            // For combId "ABC" the final path is the fixed base segment, "ABC", then "delays".
            segments.add(combId);
            segments.add("delays");
        }

        @Override
        protected void addQueryParams(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, Map<String, String> queryParams) {
            // This is put after the common parameters, and its key does not collide with theirs as
            // long as they differ from "delayQuery".
            queryParams.put("delayQuery", delayQuery);
        }

        @Override
        protected CrwsDelayQueryResult createResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, JSONObject json) throws JSONException {
            return new CrwsDelayQueryResult(this, json);
        }

        @Override
        public CrwsDelayQueryResult createErrorResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, TaskErrors.TaskError error) {
            return new CrwsDelayQueryResult(this, error, null);
        }
    }

    /**
     * Holds one entry of the "info" array, one train's position and delay fields as the service
     * sends them.
     */
    static public class CrwsTrainPositionCore extends ApiBase.ApiModel {
        final public static ApiBase.ApiCreator<CrwsTrainPositionCore> CREATOR = new ApiBase.ApiCreator<CrwsTrainPositionCore>() {
            @Override
            public CrwsTrainPositionCore create(ApiDataIO.ApiDataReader reader) {
                return new CrwsTrainPositionCore(reader);
            }

            @Override
            public CrwsTrainPositionCore[] newArray(int size) {
                return new CrwsTrainPositionCore[size];
            }
        };

        private final String requested;
        private final String number;
        private final String category;
        private final String name;
        private final boolean diversion;
        private final boolean nad;
        private final boolean extra;
        private final String direction;
        private final int directionKey;
        private final String position;
        private final int positionKey;
        private final String regularArr;
        private final String actualArr;
        private final String regularDep;
        private final String actualDep;
        private final String delay;
        private final String confirmedDelay;
        private final String comment;
        private final Coordinates coor;
        private final String desc;

        /**
         * Missing booleans become false and missing ints become 0, which are the optBoolean and
         * optInt defaults. A missing coordinate becomes NaN through optDouble, so coor is always
         * created, possibly from NaN values.
         */
        public CrwsTrainPositionCore(JSONObject json) {
            requested = JsonUtils.getString(json, "requested");
            number = JsonUtils.getString(json, "number");
            category = JsonUtils.getString(json, "category");
            name = JsonUtils.getString(json, "name");
            diversion = json.optBoolean("diversion");
            nad = json.optBoolean("nad");
            extra = json.optBoolean("extra");
            direction = JsonUtils.getString(json, "direction");
            directionKey = json.optInt("directionKey");
            position = JsonUtils.getString(json, "position");
            positionKey = json.optInt("positionKey");
            regularArr = JsonUtils.getString(json, "regularArr");
            actualArr = JsonUtils.getString(json, "actualArr");
            regularDep = JsonUtils.getString(json, "regularDep");
            actualDep = JsonUtils.getString(json, "actualDep");
            delay = JsonUtils.getString(json, "delay");
            confirmedDelay = JsonUtils.getString(json, "confirmedDelay");
            comment = JsonUtils.getString(json, "comment");
            final double coorX = json.optDouble("coorX");
            final double coorY = json.optDouble("coorY");
            coor = new Coordinates(coorX, coorY);
            desc = JsonUtils.getString(json, "desc");
        }

        /**
         * Reads all 20 fields in exactly the order save writes them. Adding a field means changing
         * both methods at the same place.
         */
        public CrwsTrainPositionCore(ApiDataIO.ApiDataReader reader) {
            requested = reader.readString();
            number = reader.readString();
            category = reader.readString();
            name = reader.readString();
            diversion = reader.readBoolean();
            nad = reader.readBoolean();
            extra = reader.readBoolean();
            direction = reader.readString();
            //noinspection WrongConstant
            directionKey = reader.readInt();
            position = reader.readString();
            positionKey = reader.readInt();
            regularArr = reader.readString();
            actualArr = reader.readString();
            regularDep = reader.readString();
            actualDep = reader.readString();
            delay = reader.readString();
            confirmedDelay = reader.readString();
            comment = reader.readString();
            coor = reader.readObject(Coordinates.CREATOR);
            desc = reader.readString();
        }

        /**
         * Writes fields in the order the reader constructor reads them. coor is written as a
         * nested object and restored through Coordinates.CREATOR.
         */
        @Override
        public void save(ApiDataIO.ApiDataWriter writer, int flags) {
            writer.write(requested);
            writer.write(number);
            writer.write(category);
            writer.write(name);
            writer.write(diversion);
            writer.write(nad);
            writer.write(extra);
            writer.write(direction);
            writer.write(directionKey);
            writer.write(position);
            writer.write(positionKey);
            writer.write(regularArr);
            writer.write(actualArr);
            writer.write(regularDep);
            writer.write(actualDep);
            writer.write(delay);
            writer.write(confirmedDelay);
            writer.write(comment);
            writer.write(coor, flags);
            writer.write(desc);
        }

        public String getRequested() {
            return requested;
        }

        public String getNumber() {
            return number;
        }

        public String getCategory() {
            return category;
        }

        public String getName() {
            return name;
        }

        public boolean getDiversion() {
            return diversion;
        }

        public boolean getNad() {
            return nad;
        }

        public boolean getExtra() {
            return extra;
        }

        public String getDirection() {
            return direction;
        }

        public int getDirectionKey() {
            return directionKey;
        }

        public String getPosition() {
            return position;
        }

        public int getPositionKey() {
            return positionKey;
        }

        public String getRegularArr() {
            return regularArr;
        }

        public String getActualArr() {
            return actualArr;
        }

        public String getRegularDep() {
            return regularDep;
        }

        public String getActualDep() {
            return actualDep;
        }

        public String getDelay() {
            return delay;
        }

        public String getConfirmedDelay() {
            return confirmedDelay;
        }

        public String getComment() {
            return comment;
        }

        public Coordinates getCoor() {
            return coor;
        }

        public String getDesc() {
            return desc;
        }
    }

    /**
     * Holds the whole delay answer: an int state (0 when missing), the time parsed by
     * CrwsDateTimes and the list of per-train entries.
     */
    static public class CrwsTrainPositionInfo extends ApiBase.ApiModel {
        final public static ApiBase.ApiCreator<CrwsTrainPositionInfo> CREATOR = new ApiBase.ApiCreator<CrwsTrainPositionInfo>() {
            @Override
            public CrwsTrainPositionInfo create(ApiDataIO.ApiDataReader reader) {
                return new CrwsTrainPositionInfo(reader);
            }

            @Override
            public CrwsTrainPositionInfo[] newArray(int size) {
                return new CrwsTrainPositionInfo[size];
            }
        };

        private final int state;
        private final DateTime actualDateTime;
        private final String requested;
        private final ImmutableList<CrwsTrainPositionCore> info;

        public CrwsTrainPositionInfo(JSONObject json) throws JSONException {
            state = json.optInt("state");
            // The timestamp string is parsed by CrwsDateTimes.parseDateTime and persisted as a
            // DateTime by save.
            actualDateTime = CrwsDateTimes.parseDateTime(JsonUtils.getString(json, "actualDateTime"));
            requested = JsonUtils.getString(json, "requested");

            final ImmutableList.Builder<CrwsTrainPositionCore> builder = new ImmutableList.Builder<CrwsTrainPositionCore>();
            final JSONArray infoJson = JsonUtils.getJsonArray(json, "info");
            // Each element must be a JSON object. Otherwise getJSONObject throws JSONException,
            // which stops the constructor and is passed on through the result constructor.
            for (int i = 0; i < infoJson.length(); i++) {
                final JSONObject singleInfoJson = infoJson.getJSONObject(i);
                builder.add(new CrwsTrainPositionCore(singleInfoJson));
            }

            // Builds an immutable list, so getInfo can hand it out without copying and callers
            // cannot change it.
            info = builder.build();
        }

        /**
         * Reads state, time, requested, then the list, in the order save writes them. The list is
         * rebuilt through CrwsTrainPositionCore.CREATOR.
         */
        public CrwsTrainPositionInfo(ApiDataIO.ApiDataReader reader) {
            //noinspection WrongConstant
            state = reader.readInt();
            actualDateTime = reader.readDateTime();
            requested = reader.readString();
            info = reader.readImmutableList(CrwsTrainPositionCore.CREATOR);
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter writer, int flags) {
            writer.write(state);
            writer.write(actualDateTime);
            writer.write(requested);
            writer.write(info, flags);
        }

        public int getState() {
            return state;
        }

        public DateTime getActualDateTime() {
            return actualDateTime;
        }

        public String getRequested() {
            return requested;
        }

        public ImmutableList<CrwsTrainPositionCore> getInfo() {
            return info;
        }
    }
}
