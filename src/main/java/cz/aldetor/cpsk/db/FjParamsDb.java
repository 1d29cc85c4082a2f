/*
 * Keeps the user's connection-search parameters for each timetable: a recent list and a history
 * list of FjParam items, plus one default set of extended options per timetable id (combId). All
 * of it is read from and written to a versioned object file through fileSerializer. Older files
 * are read by mapping each class to the older layout the file used. FjParam converts to and from
 * JSON, the binary parcel format and EswsPrefs search records, and offers three levels of matching
 * (isEquivalentTo, isSameAs, isSameRoute) to find an existing entry. Methods that change the lists
 * or the map call save3() themselves, and DbChangeReceiver carries the change broadcast to
 * listeners.
 */
package cz.aldetor.cpsk.db;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.LocalEventReceiver;
import app.container.ParcelReader;
import app.log.DataStreamable;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsEnums;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.crws.CrwsRestrictions;
import cz.aldetor.cpsk.crws.CrwsTrains;
import cz.aldetor.cpsk.crws.SearchTimeUtils;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsPrefs;
import cz.aldetor.cpsk.lib.base.ApiBase.ApiParcelable;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.utils.EqualsUtils;
import cz.aldetor.cpsk.lib.utils.FileUtils;
import cz.aldetor.cpsk.lib.utils.JsonUtils;
import cz.aldetor.cpsk.lib.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inherited recentParams and historyParams lists hold FjParam items, and the public methods
 * here are synchronized on this instance.
 */
public class FjParamsDb extends ParamsDb<FjParamsDb.FjParam> {

    /**
     * Extended options keyed by combId, replaced as a whole by putExtParam and never changed in
     * place. A combId with no entry falls back to FjExtParam.createDefault().
     */
    private ImmutableMap<String, FjExtParam> extParams = ImmutableMap.of();

    /**
     * One connection search: timetable, from/to places, time, direction, extended options and any
     * cached results. The with* and clone methods return copies, but from, to, timeStamp and
     * connectionResults are not final, so updateParam and clearSearchResults change stored items
     * in place.
     */
    public static class FjParam extends ApiParcelable implements ParamsDbItem {

        public final String combId;
        /**
         * Timetable type, returned by getType(). fromSearchItemInfo looks it up from the data file
         * by combId.
         */
        public final int ttType;
        /**
         * Not final because updateParam can replace it on an item that is already stored.
         */
        public CrwsPlaces.CrwsTimetableObjectInfo from;
        public CrwsPlaces.CrwsTimetableObjectInfo to;
        public final DateTime searchTime;
        public final boolean isArrival;

        /**
         * Shared by reference with every copy made through the with* and clone methods. isSameAs
         * can set bit 0x10 in its flags, so a change shows through all of those copies.
         */
        public final FjExtParam extParam;
        /**
         * Milliseconds since the epoch. The public constructors stamp the current time, the
         * private one and cloneWtCombId keep the given value, and compareTo orders items by it.
         */
        private long timeStamp;
        /**
         * Cached search result. It is kept in the parcel format but written as an empty string to
         * JSON, so JSON round trips lose it.
         */
        private CrwsConnections.CrwsSearchConnectionsResult connectionResults;
        public final int guid;
        /**
         * Two ints, defaulting to {0, 0}. withConnectionResults, withGuid and cloneWtCombId pass
         * the same array on, so those copies share it.
         */
        private final int[] scrollPosition;

        @Override
        public DateTime getDateTime() {
            return searchTime;
        }

        /**
         * Keeps the original timeStamp, results and scroll array and changes only the timetable
         * id.
         */
        @Override
        public FjParam cloneWtCombId(String combId) {
            return new FjParam(combId, ttType, from, to, extParam,
                    timeStamp, searchTime, isArrival, connectionResults, scrollPosition,
                    guid);
        }

        /**
         * Reads the layout written by createJSON. timeStamp is not read back and is set to the
         * current time, results start as null and scroll starts at {0, 0}. searchTime is read with
         * getString, so a missing key throws JSONException.
         */
        public FjParam(JSONObject json) throws JSONException {
            this.combId = JsonUtils.getString(json, "combId");
            this.ttType = json.optInt("ttType");
            this.from = new CrwsPlaces.CrwsTimetableObjectInfo(JsonUtils.getJsonObject(json, "from"));
            this.to = new CrwsPlaces.CrwsTimetableObjectInfo(JsonUtils.getJsonObject(json, "to"));
            this.extParam = new FjExtParam(JsonUtils.getJsonObject(json, "extParam"));
            this.timeStamp = System.currentTimeMillis();
            this.searchTime = SearchTimeUtils.parse(json.getString("searchTime"));
            this.isArrival = json.optBoolean("isArrival");
            this.connectionResults = null;
            this.scrollPosition = new int[]{0, 0};
            this.guid = json.optInt("guid");
        }

        public JSONObject createJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("combId", combId);
            json.put("ttType", ttType);
            json.put("from", from.createJSON());
            json.put("to", to.createJSON());
            json.put("extParam", extParam.createJSON());
            // Written for the record only: the JSON constructor ignores this key.
            json.put("timeStamp", timeStamp);
            json.put("searchTime", SearchTimeUtils.format(searchTime));
            json.put("isArrival", isArrival);
            // Results and scroll position are stored as placeholders, so they always come back as
            // null and {0, 0} when read from JSON.
            json.put("connectionResults", "");
            json.put("scrollPosition", "");
            json.put("guid", guid);
            return json;
        }

        /**
         * Uses the private constructor, so the copy keeps this item's timeStamp and differs only
         * in its results.
         */
        public FjParam withConnectionResults(CrwsConnections.CrwsSearchConnectionsResult srcConnections) {
            return new FjParam(combId, ttType, from, to, extParam,
                    timeStamp, searchTime, isArrival, srcConnections, scrollPosition, guid);
        }

        public FjParam withScrollPosition(int[] scrollPositions) {
            return new FjParam(combId, ttType, from, to, extParam,
                    timeStamp, searchTime, isArrival, connectionResults, scrollPositions, guid);
        }

        /**
         * Uses the public constructor, so the copy gets a fresh timeStamp, no results and a null
         * scroll position. Only the search inputs carry over.
         */
        @Override
        public FjParam cloneParams() {
            return new FjParam(combId, ttType, from, to, extParam,
                    searchTime, isArrival, null, null, guid);
        }

        /**
         * Keeps the timeStamp, results and scroll array and replaces only the guid.
         */
        @Override
        public FjParam withGuid(int newGuid) {
            return new FjParam(combId, ttType, from, to, extParam,
                    timeStamp, searchTime, isArrival, connectionResults, scrollPosition, newGuid);
        }

        @Override
        public String getCombId() {
            return combId;
        }

        @Override
        public int getGuid() {
            return guid;
        }

        @Override
        public long getTimeStamp() {
            return timeStamp;
        }

        /**
         * Builds the EswsPrefs record that fromSearchItemInfo reads back. The record id is fixed
         * at -1 and its timestamp comes from timeStamp. Each flag bit becomes one boolean of the
         * advanced form, and walking at the start and end is sent as 20 when on and -1 when off.
         */
        @Override
        public EswsPrefs.EswsPrefsSearchItemInfo toSearchItemInfo(Context ctx) {
            // The via is added only when it exists and its name is not empty, so an empty via
            // becomes an empty list.
            ImmutableList.Builder<EswsPrefs.EswsPrefsObjectItemInfo> viaBuilder = new ImmutableList.Builder<EswsPrefs.EswsPrefsObjectItemInfo>();
            if (getExtParam().getVia() != null) {
                if (!getExtParam().getVia().getItem().getName().isEmpty()) {
                    viaBuilder.add(getExtParam().getVia().convertToPrefsObjectItemInfo(ctx));
                }
            }

            // Only the ids of enabled vehicles are sent. For example, vehicles 1 (enabled) and 3
            // (disabled) give the list [1].
            ImmutableList.Builder<Integer> vehicles = ImmutableList.builder();
            for (FjParamsDb.Vehicle vv : getExtParam().getVehicles()) {
                if (vv.isEnabled()) {
                    vehicles.add(vv.getId());
                }
            }
            // Stays true when there are no agency names. Otherwise it takes the Agencies checked
            // value, and the names are joined with commas, for example "A,B".
            boolean agenciesChecked = true;
            StringBuilder owners = new StringBuilder();
            Agencies agencies = getExtParam().getAgencies();
            if (agencies != null && !agencies.getNames().isEmpty()) {
                agenciesChecked = agencies.isChecked();
                for (String oo : agencies.getNames()) {
                    if (owners.length() > 0) {
                        owners.append(",");
                        owners.append(oo);
                    } else {
                        owners.append(oo);
                    }
                }
            }

            // The from place is converted here and the to place inline below. Both are converted
            // with the same ctx.
            EswsPrefs.EswsPrefsObjectItemInfo from = this.from.convertToPrefsObjectItemInfo(ctx);
            return new EswsPrefs.EswsPrefsSearchItemInfo(-1, getCombId(), 1, new DateTime(getTimeStamp()),
                    new EswsPrefs.EswsPrefsItemConnInfo(
                            new EswsPrefs.EswsPrefsUserInputConnInfo(
                                    from,
                                    to.convertToPrefsObjectItemInfo(ctx),
                                    getDateTime(),
                                    isValid(),
                                    getExtParam().isDirectJourneysOnly(),
                                    new EswsPrefs.EswsPrefsAdvancedFormConnInfo(
                                            viaBuilder.build(),
                                            getExtParam().getMaxChanges(),
                                            getExtParam().getMinInterchangeTime(),
                                            (getExtParam().getFlags() & 32) != 0,
                                            (getExtParam().getFlags() & 1) != 0,
                                            (getExtParam().getFlags() & 2) != 0,
                                            (getExtParam().getFlags() & 1) != 0,
                                            (getExtParam().getFlags() & 8) != 0,
                                            (getExtParam().getFlags() & 4) != 0,
                                            owners.toString(),
                                            agenciesChecked,
                                            vehicles.build(),
                                            getExtParam().isWalkingBeginningEnd() ? 20 : -1
                                    )
                            )
                    ), null
            );
        }

        /**
         * Reverses toSearchItemInfo. The form booleans are packed into flag bits, agency names are
         * split into a list and a ';' string, and trainTypes supplies the full vehicle list
         * against which the form's enabled ids are marked.
         */
        public static FjParam fromSearchItemInfo(
                EswsPrefs.EswsPrefsSearchItemInfo r, AppSession svc, List<FjParamsDb.Vehicle> trainTypes
        ) {

            // Bit layout: 0x20 no reservation, 0x1 low deck or wheelchair, 0x2 the second low-deck
            // option, 0x4 bicycle, 0x8 children. For example, no reservation plus bicycle gives
            // 0x24 = 36.
            int flags = 0;
            if (r.getConn().getUserInput().getAdvancedForm().isNoReservation()) {
                flags = flags | 0x20;
            }
            if (r.getConn().getUserInput().getAdvancedForm().isLowDeckConn() || r.getConn().getUserInput().getAdvancedForm().isWheelChair()) {
                flags = flags | 0x1;
            }
            if (r.getConn().getUserInput().getAdvancedForm().isLowDeckConnTr()) {
                flags = flags | 0x2;
            }
            if (r.getConn().getUserInput().getAdvancedForm().isBicycle()) {
                flags = flags | 0x4;
            }
            if (r.getConn().getUserInput().getAdvancedForm().isChildren()) {
                flags = flags | 0x8;
            }

            // An empty mask string gives an empty list, not a one-element list holding "". For
            // example, "A,B" gives ["A", "B"].
            ImmutableList.Builder<String> oo = ImmutableList.builder();
            oo.addAll(Arrays.asList(
                    !r.getConn().getUserInput().getAdvancedForm().getOwnerMaskNames().isEmpty() ?
                            r.getConn().getUserInput().getAdvancedForm().getOwnerMaskNames().split(",") : new String[]{}
            ));
            // Same names joined with ';', prefixed with '-' when isOwnerMaskExcludeInclude() is
            // false. For example, "A,B" becomes "-A;B".
            String ownerString = r.getConn().getUserInput().getAdvancedForm().getOwnerMaskNames().replaceAll(",", ";");
            if (!r.getConn().getUserInput().getAdvancedForm().isOwnerMaskExcludeInclude()) {
                ownerString = "-" + ownerString;
            }

            // With an empty id list the result is an empty vehicle list. Otherwise every entry of
            // trainTypes is kept, and those whose id is not listed are copied with enabled set to
            // false.
            List<Vehicle> vehicles = new ArrayList<Vehicle>();
            if (!r.getConn().getUserInput().getAdvancedForm().getTrTypes().isEmpty()) {
                for (Vehicle vv : trainTypes) {
                    if (r.getConn().getUserInput().getAdvancedForm().getTrTypes().contains(vv.getId())) {
                        vehicles.add(vv);
                    } else {
                        vehicles.add(vv.withEnabled(false));
                    }
                }
            }

            // Only the first via of the form is used, and an empty form via list gives a via with
            // an empty name. Results start as null and scroll as {0, 0}, and the form's record id
            // becomes the guid.
            return new FjParamsDb.FjParam(
                    r.getCombId(),
                    svc.getCppManager().getDataFile().getTtInfo(r.getCombId()).getType(),
                    CrwsPlaces.CrwsTimetableObjectInfo.convertFromPrefsObjectItemInfo(r.getConn().getUserInput().getFrom()),
                    CrwsPlaces.CrwsTimetableObjectInfo.convertFromPrefsObjectItemInfo(r.getConn().getUserInput().getTo()),
                    new FjExtParam(r.getConn().getUserInput().getAdvancedForm().getVias().isEmpty() ? new CrwsPlaces.CrwsTimetableObjectInfo("") :
                            CrwsPlaces.CrwsTimetableObjectInfo.convertFromPrefsObjectItemInfo((EswsPrefs.EswsPrefsObjectItemInfo) r.getConn().getUserInput().getAdvancedForm().getVias().get(0)),
                            r.getConn().getUserInput().isOnlyDirect(),
                            r.getConn().getUserInput().getAdvancedForm().getMaxChange(),
                            flags,
                            r.getConn().getUserInput().getAdvancedForm().getMinTime(),
                            ImmutableList.copyOf(vehicles),
                            new Agencies(r.getConn().getUserInput().getAdvancedForm().isOwnerMaskExcludeInclude(),
                                    oo.build()
                            ),
                            ownerString,
                            r.getConn().getUserInput().getAdvancedForm().isWalkingBeginningEndOn()
                    ),
                    r.getTimestamp().getMillis(),
                    r.getConn().getUserInput().getSearchDate(),
                    r.getConn().getUserInput().isArr(),
                    null,
                    new int[]{0, 0},
                    r.getId()
            );
        }

        @Override
        public boolean isValid() {
            return isArrival;
        }

        /**
         * Public constructor used for new searches: timeStamp is always set to the current time
         * here.
         */
        public FjParam(String combId, int ttType, CrwsPlaces.CrwsTimetableObjectInfo from, CrwsPlaces.CrwsTimetableObjectInfo to,
                       FjExtParam extParam, DateTime searchTime, boolean isArrival,
                       CrwsConnections.CrwsSearchConnectionsResult connectionResults, int[] scrollPosition,
                       int guid) {
            this.combId = combId;
            this.ttType = ttType;
            this.from = from;
            this.to = to;
            this.extParam = extParam;
            this.timeStamp = System.currentTimeMillis();
            this.searchTime = searchTime;
            this.isArrival = isArrival;
            this.connectionResults = connectionResults;
            this.scrollPosition = scrollPosition;
            this.guid = guid;
        }

        /**
         * Copy constructor that keeps a given timeStamp. The with* methods and cloneWtCombId use
         * it so that ordering by compareTo does not change.
         */
        private FjParam(String combId, int ttType, CrwsPlaces.CrwsTimetableObjectInfo from, CrwsPlaces.CrwsTimetableObjectInfo to,
                        FjExtParam extParam, long timeStamp, DateTime searchTime,
                        boolean isArrival,
                        CrwsConnections.CrwsSearchConnectionsResult connectionResults, int[] scrollPosition,
                        int guid) {
            this.combId = combId;
            this.ttType = ttType;
            this.from = from;
            this.to = to;
            this.extParam = extParam;
            this.timeStamp = timeStamp;
            this.searchTime = searchTime;
            this.isArrival = isArrival;
            this.connectionResults = connectionResults;
            this.scrollPosition = scrollPosition;
            this.guid = guid;
        }

        /**
         * Reads fields in save() order. The class version stored for FjParam in the file decides
         * which older layout applies, and objectFile.createClassVersionsMap sets that version for
         * older data files.
         */
        public FjParam(ParcelReader r) {
            combId = r.readString();
            ttType = r.readInt();
            // Up to version 4, places were stored as plain name strings and are wrapped into
            // objects here.
            if (r.getClassVersion(FjParam.class.getName()) <= 4) {
                final String fromString = r.readString();
                final String toString = r.readString();
                this.from = new CrwsPlaces.CrwsTimetableObjectInfo(fromString);
                this.to = new CrwsPlaces.CrwsTimetableObjectInfo(toString);
            } else {
                this.from = r.readObject(CrwsPlaces.CrwsTimetableObjectInfo.CREATOR);
                this.to = r.readObject(CrwsPlaces.CrwsTimetableObjectInfo.CREATOR);
            }

            // Up to version 1, the extended options were flat fields inside FjParam. They are
            // rebuilt with defaults for everything that was not stored: no direct-only setting, -1
            // interchange time, no vehicles, no agencies, walking on.
            if (r.getClassVersion(FjParam.class.getName()) <= 1) {
                String viaString = r.readString();
                int maxChanges = r.readInt();
                int flags = r.readInt();
                // A stored int of that layout that is read and discarded, so that the timeStamp
                // which follows is read from the right position.
                r.readInt();
                timeStamp = r.readLong();

                boolean directJourneysOnly = TextUtils.isEmpty(viaString);
                this.extParam = new FjExtParam(new CrwsPlaces.CrwsTimetableObjectInfo(viaString),
                        false,
                        maxChanges, flags,
                        -1,
                        ImmutableList.<Vehicle>of(),
                        new Agencies(false, ImmutableList.<String>of()),
                        "",
                        true
                );
            } else {
                // From version 2 on, the extended options are a nested object followed by the
                // timestamp. Both branches read the timestamp after the options, which matches
                // save().
                this.extParam = r.readObject(FjExtParam.CREATOR);
                timeStamp = r.readLong();
            }

            // Up to version 2, no search time, direction, results or scroll were stored, so
            // searchTime stays null.
            if (r.getClassVersion(FjParam.class.getName()) <= 2) {
                this.searchTime = null;
                this.isArrival = false;
                this.connectionResults = null;
                this.scrollPosition = new int[]{0, 0};
            } else {
                this.searchTime = r.readOptDateTime();
                this.isArrival = r.readBoolean();
                this.connectionResults = r.readOptObject(CrwsConnections.CrwsSearchConnectionsResult.CREATOR);
                this.scrollPosition = r.readOptIntArray();
            }

            // Items stored up to version 5 have no guid and get -1.
            if (r.getClassVersion(FjParam.class.getName()) <= 5) {
                this.guid = -1;
            } else {
                this.guid = r.readInt();
            }
        }

        /**
         * Always writes the newest layout. Any change here needs a new FjParam class version and a
         * matching branch in the ParcelReader constructor.
         */
        @Override
        public void save(ApiDataOutput w, int flags) {
            w.write(combId);
            w.write(ttType);
            w.write(from, flags);
            w.write(to, flags);
            w.write(extParam, flags);
            w.write(timeStamp);

            // writeOpt and readOpt pairs allow null searchTime, results and scroll array.
            w.writeOpt(searchTime);
            w.write(isArrival);
            w.writeOpt(connectionResults, flags);
            w.writeOpt(scrollPosition);
            w.write(guid);
        }


        public static final ApiCreator<FjParam> CREATOR = new ApiCreator<FjParam>() {
            @Override
            public FjParam read(ParcelReader r) {
                return new FjParam(r);
            }

            @Override
            public FjParam[] newArray(int size) {
                return new FjParam[size];
            }
        };

        @Override
        public int getType() {
            return ttType;
        }

        /**
         * Compares every field, including timeStamp, results, scroll position and guid. Two copies
         * of the same search therefore differ once either is stamped or scrolled; the is* methods
         * below compare search inputs only.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FjParam fjParam = (FjParam) o;
            if (ttType != fjParam.ttType) return false;
            if (timeStamp != fjParam.timeStamp) return false;
            if (isArrival != fjParam.isArrival) return false;
            if (combId != null ? !combId.equals(fjParam.combId) : fjParam.combId != null)
                return false;
            if (from != null ? !from.equals(fjParam.from) : fjParam.from != null) return false;
            if (to != null ? !to.equals(fjParam.to) : fjParam.to != null) return false;
            if (extParam != null ? !extParam.equals(fjParam.extParam) : fjParam.extParam != null)
                return false;
            if (searchTime != null ? !searchTime.equals(fjParam.searchTime) : fjParam.searchTime != null)
                return false;
            if (connectionResults != null ? !connectionResults.equals(fjParam.connectionResults) : fjParam.connectionResults != null)
                return false;
            if (guid != fjParam.guid) return false;
            return Arrays.equals(scrollPosition, fjParam.scrollPosition);

        }

        @Override
        public int hashCode() {
            int result = combId != null ? combId.hashCode() : 0;
            result = 31 * result + ttType;
            result = 31 * result + (from != null ? from.hashCode() : 0);
            result = 31 * result + (to != null ? to.hashCode() : 0);
            result = 31 * result + (extParam != null ? extParam.hashCode() : 0);
            // Folds the 64-bit timestamp into an int by XOR of its high and low halves, the same
            // as Long.hashCode.
            result = 31 * result + (int) (timeStamp ^ (timeStamp >>> 32));
            result = 31 * result + (searchTime != null ? searchTime.hashCode() : 0);
            result = 31 * result + (isArrival ? 1 : 0);
            result = 31 * result + (connectionResults != null ? connectionResults.hashCode() : 0);
            result = 31 * result + Arrays.hashCode(scrollPosition);
            result = 31 * result + guid;
            return result;
        }

        /**
         * Newer first: when this item has timeStamp 2000 and the other 1000 the result is -1, so
         * an ascending sort puts the newest item at the front. Equal stamps give 0.
         */
        @Override
        public int compareTo(ParamsDbItem other) {
            return timeStamp != other.getTimeStamp() ? timeStamp > other.getTimeStamp() ? -1 : 1 : 0;
        }

        /**
         * Matches on timetable, from, to, direction, search time and via name. Any name that
         * starts with MY_LOCATION_PREFIX is reduced to the prefix itself, so two different
         * current-location entries count as the same place.
         */
        @Override
        public boolean isEquivalentTo(ParamsDbItem other) {
            if (!(other instanceof FjParam)) return false;

            FjParam oo = (FjParam) other;
            return ObjectUtils.isEqual(combId, oo.combId)
                    && ObjectUtils.isEqual(from.getItem().getName().startsWith(CrwsEnums.MY_LOCATION_PREFIX) ? (CrwsEnums.MY_LOCATION_PREFIX) : from.getItem().getName(), oo.from.getItem().getName().startsWith(CrwsEnums.MY_LOCATION_PREFIX) ? (CrwsEnums.MY_LOCATION_PREFIX) : oo.from.getItem().getName())
                    && ObjectUtils.isEqual(to.getItem().getName().startsWith(CrwsEnums.MY_LOCATION_PREFIX) ? (CrwsEnums.MY_LOCATION_PREFIX) : to.getItem().getName(), oo.to.getItem().getName().startsWith(CrwsEnums.MY_LOCATION_PREFIX) ? (CrwsEnums.MY_LOCATION_PREFIX) : oo.to.getItem().getName())
                    && ObjectUtils.isEqual(isArrival, oo.isArrival)
                    && ObjectUtils.isEqual(searchTime, oo.searchTime)
                    && ObjectUtils.isEqual(this.extParam.getVia().getItem().getName(), oo.extParam.getVia().getItem().getName())
                    ;
        }

        /**
         * Matches on the search inputs but not on search time or direction: timetable, places
         * (with both current-location names treated as equal), via and every extended option.
         * updateParam uses it to find the stored item to refresh.
         */
        @Override
        public boolean isSameAs(ParamsDbItem other) {
            if (!(other instanceof FjParam)) return false;
            FjParam oo = (FjParam) other;
            // take over the other item's 0x10 flag before comparing flags
            if ((oo.extParam.flags & 0x10) != 0) {
                // This changes this item's own FjExtParam, which its copies share as well, and the
                // change stays after the call.
                extParam.flags = extParam.flags | 0x10;
            }
            // Agency strings are compared with '-' removed, so "-A;B" and "A;B" match even though
            // one excludes and the other includes. Vehicles must be equal in order and in enabled
            // state.
            return ObjectUtils.isEqual(combId, oo.combId)
                    && (ObjectUtils.isEqual(from.getItem().getName(), oo.from.getItem().getName())
                    || from.getItem().getName().startsWith(CrwsEnums.MY_LOCATION_PREFIX) && oo.from.getItem().getName().startsWith(CrwsEnums.MY_LOCATION_PREFIX)
            )
                    && (ObjectUtils.isEqual(to.getItem().getName(), oo.to.getItem().getName())
                    || to.getItem().getName().startsWith(CrwsEnums.MY_LOCATION_PREFIX) && oo.to.getItem().getName().startsWith(CrwsEnums.MY_LOCATION_PREFIX)
            )
                    && ObjectUtils.isEqual(extParam.getVia().getItem().getName(), oo.extParam.getVia().getItem().getName())
                    && ObjectUtils.isEqual(extParam.directJourneysOnly, oo.extParam.directJourneysOnly)
                    && ObjectUtils.isEqual(extParam.maxChanges, oo.extParam.maxChanges)
                    && ObjectUtils.isEqual(extParam.flags, oo.extParam.flags)
                    && ObjectUtils.isEqual(extParam.minInterchangeTime, oo.extParam.minInterchangeTime)
                    && ObjectUtils.isEqual(extParam.agenciesString.replaceAll("-", ""), oo.extParam.agenciesString.replaceAll("-", ""))
                    && extParam.vehicles.equals(oo.extParam.vehicles)
                    ;
        }

        /**
         * The weakest match: timetable and exact from and to names only. Current-location names
         * get no special handling here.
         */
        public boolean isSameRoute(ParamsDbItem other) {
            if (!(other instanceof FjParam)) return false;
            FjParam oo = (FjParam) other;
            return ObjectUtils.isEqual(combId, oo.combId)
                    && ObjectUtils.isEqual(from.getItem().getName(), oo.from.getItem().getName())
                    && ObjectUtils.isEqual(to.getItem().getName(), oo.to.getItem().getName())
                    ;
        }

        /**
         * True when both the key and from are current-location names, or when from's name without
         * region equals key and its list id equals priority.
         */
        public boolean matchesFromName(String key, int priority) {
            return (key.startsWith(CrwsEnums.MY_LOCATION_PREFIX) && from.getItem().getName().startsWith(CrwsEnums.MY_LOCATION_PREFIX))
                    || ObjectUtils.isEqual(CrwsPlaces.CrwsObjectName.getNameWithoutRegion(from.getItem().getName()), key) && CrwsPlaces.CrwsObjectName.getListId(from.getItem().getName()) == priority;
        }

        /**
         * Like matchesFromName but also needs the timetable to match. The current-location branch
         * compares combId ignoring case, the name branch compares it exactly.
         */
        public boolean matchesFromNames(String combId, String key, int priority) {
            return (ObjectUtils.isEqualIgnoreCase(this.combId, combId) && key.startsWith(CrwsEnums.MY_LOCATION_PREFIX) && from.getItem().getName().startsWith(CrwsEnums.MY_LOCATION_PREFIX))
                    || (ObjectUtils.isEqual(this.combId, combId) && ObjectUtils.isEqual(CrwsPlaces.CrwsObjectName.getNameWithoutRegion(from.getItem().getName()), key) && CrwsPlaces.CrwsObjectName.getListId(from.getItem().getName()) == priority);
        }

        /**
         * Same rule as matchesFromName, applied to the to place.
         */
        public boolean matchesToName(String key, int priority) {
            return (key.startsWith(CrwsEnums.MY_LOCATION_PREFIX) && to.getItem().getName().startsWith(CrwsEnums.MY_LOCATION_PREFIX))
                    || (ObjectUtils.isEqual(CrwsPlaces.CrwsObjectName.getNameWithoutRegion(to.getItem().getName()), key) && CrwsPlaces.CrwsObjectName.getListId(to.getItem().getName()) == priority);
        }

        /**
         * Same rule as matchesFromNames, applied to the to place.
         */
        public boolean matchesToNames(String combId, String key, int priority) {
            return (ObjectUtils.isEqualIgnoreCase(this.combId, combId) && key.startsWith(CrwsEnums.MY_LOCATION_PREFIX) && to.getItem().getName().startsWith(CrwsEnums.MY_LOCATION_PREFIX))
                    || (ObjectUtils.isEqual(this.combId, combId) && ObjectUtils.isEqual(CrwsPlaces.CrwsObjectName.getNameWithoutRegion(to.getItem().getName()), key) && CrwsPlaces.CrwsObjectName.getListId(to.getItem().getName()) == priority);
        }

        public CrwsPlaces.CrwsTimetableObjectInfo getFrom3() {
            return from;
        }

        public CrwsPlaces.CrwsTimetableObjectInfo getTo2() {
            return to;
        }

        /**
         * Gives one line per place: from, the via only when its name is not empty, then to.
         * Current-location places show the localized label. For example, A via B to C gives
         * "A\nB\nC", and without a via "A\nC".
         */
        @Override
        public String getDisplayName(Context ctx) {
            StringBuilder ss = new StringBuilder();
            if (from.getItem().getName().startsWith(CrwsEnums.MY_LOCATION_PREFIX)) {
                ss.append(ctx.getResources().getString(R.string.fj_param_my_location));
            } else {
                ss.append(CrwsPlaces.CrwsObjectName.getNameWithoutRegion(from.getItem().getName()));
            }
            if (!TextUtils.isEmpty(extParam.getVia().getItem().getName())) {
                ss.append('\n');
                ss.append(CrwsPlaces.CrwsObjectName.getNameWithoutRegion(extParam.getVia().getItem().getName()));
            }
            ss.append('\n');
            if (to.getItem().getName().startsWith(CrwsEnums.MY_LOCATION_PREFIX)) {
                ss.append(ctx.getResources().getString(R.string.fj_param_my_location));
            } else {
                ss.append(CrwsPlaces.CrwsObjectName.getNameWithoutRegion(to.getItem().getName()));
            }
            return ss.toString();
        }

        public FjExtParam getExtParam() {
            return extParam;
        }

        public int[] getScrollPosition() {
            return scrollPosition;
        }

        public CrwsConnections.CrwsSearchConnectionsResult getConnectionResults() {
            return connectionResults;
        }

    }

    /**
     * Extended search options, shared by search items and stored per timetable in extParams. Only
     * flags and walkingBeginningEnd can change after construction.
     */
    public static class FjExtParam extends ApiParcelable {

        /**
         * A via with an empty name means no via. The create and default paths build it with an
         * empty name rather than null.
         */
        public final CrwsPlaces.CrwsTimetableObjectInfo via;
        public final boolean directJourneysOnly;
        public final int maxChanges;
        /**
         * Bit field with the layout built in fromSearchItemInfo. Bit 0x10 is the one isSameAs
         * copies over.
         */
        public int flags;
        /**
         * Each entry carries its own enabled state, and an empty list means no vehicle filter was
         * set.
         */
        public final ImmutableList<Vehicle> vehicles;
        /**
         * -1 is the default and means not set, and hasNonDefaultValues treats any value of 0 or
         * more as set.
         */
        public final int minInterchangeTime;
        public final Agencies agencies;
        /**
         * Agency names joined by ';', prefixed with '-' when they are excluded. Kept beside the
         * agencies list and compared in isSameAs with '-' removed.
         */
        private final String agenciesString;
        public boolean walkingBeginningEnd;

        /**
         * The default set: no via, not direct only, 4 changes, no flags, interchange time -1, no
         * vehicles, no agencies. The walking value is taken from the app settings at call time, so
         * AppSession.instance must already exist.
         */
        public static FjExtParam createDefault() {
            return new FjExtParam(new CrwsPlaces.CrwsTimetableObjectInfo(""),
                    false,
                    4, 0, -1,
                    ImmutableList.<FjParamsDb.Vehicle>of(),
                    new Agencies(false, ImmutableList.<String>of()), "", AppSession.instance.getSettings().flagNotSet());
        }

        public int getFlags() {
            return flags;
        }

        public boolean isDirectJourneysOnly() {
            return directJourneysOnly;
        }

        public int getMaxChanges() {
            return maxChanges;
        }

        public ImmutableList<Vehicle> getVehicles() {
            return vehicles;
        }

        public int getMinInterchangeTime() {
            return minInterchangeTime;
        }

        public Agencies getAgencies() {
            return agencies;
        }

        public String getAgenciesString() {
            return agenciesString;
        }

        public CrwsPlaces.CrwsTimetableObjectInfo getVia() {
            return via;
        }

        public boolean isWalkingBeginningEnd() {
            return walkingBeginningEnd;
        }

        public void setWalkingBeginningEnd(boolean walkingBeginningEnd) {
            this.walkingBeginningEnd = walkingBeginningEnd;
        }

        public FjExtParam(CrwsPlaces.CrwsTimetableObjectInfo via, boolean directJourneysOnly,
                          int maxChanges, int flags, int minInterchangeTime, ImmutableList<Vehicle> vehicles, Agencies agencies, String agenciesString, boolean walkingBeginningEnd) {
            this.via = via;
            this.directJourneysOnly = directJourneysOnly;
            this.maxChanges = maxChanges;
            this.flags = flags;
            this.minInterchangeTime = minInterchangeTime;
            this.vehicles = vehicles;
            this.agencies = agencies;
            this.agenciesString = agenciesString;
            this.walkingBeginningEnd = walkingBeginningEnd;
        }

        /**
         * Not written by save or createJSON and not assigned anywhere else in this class, so each
         * instance keeps ObjectUtils.HASH_SEED. It still takes part in equals and hashCode.
         */
        private int hashSalt = ObjectUtils.HASH_SEED;

        /**
         * Compares each option to the fixed defaults used by createDefault (4 changes, flags 0,
         * interchange below 0, walking on). Any difference returns true.
         */
        public boolean hasNonDefaultValues() {
            return (getVia() != null && !TextUtils.isEmpty(getVia().getItem().getName()))
                    || isDirectJourneysOnly()
                    || getMaxChanges() != 4
                    || getFlags() != 0
                    || getMinInterchangeTime() >= 0
                    || !getVehicles().isEmpty()
                    || !getAgencies().getNames().isEmpty()
                    || !getAgenciesString().isEmpty()
                    || !isWalkingBeginningEnd()
                    ;
        }

        /**
         * Reads the layout of save(). The FjExtParam class version from the file selects older
         * layouts.
         */
        public FjExtParam(ParcelReader r) {

            // Up to version 1 the via was a plain name string.
            if (r.getClassVersion(FjExtParam.class.getName()) <= 1) {
                via = new CrwsPlaces.CrwsTimetableObjectInfo(r.readString());
            } else {
                via = r.readObject(CrwsPlaces.CrwsTimetableObjectInfo.CREATOR);
            }
            directJourneysOnly = r.readBoolean();
            maxChanges = r.readInt();
            flags = r.readInt();
            minInterchangeTime = r.readInt();
            vehicles = r.readImmutableList(Vehicle.CREATOR);
            // Up to version 1 no agency data was stored, so both forms of it start empty.
            if (r.getClassVersion(FjExtParam.class.getName()) <= 1) {
                agencies = new Agencies(false, ImmutableList.<String>of());
                agenciesString = "";
            } else {
                agencies = r.readObject(Agencies.CREATOR);
                agenciesString = r.readOptString();
            }
            // Up to version 2 the walking option was not stored and defaults to on.
            if (r.getClassVersion(FjExtParam.class.getName()) <= 2) {
                walkingBeginningEnd = true;
            } else {
                walkingBeginningEnd = r.readBoolean();
            }
        }

        /**
         * The flags parameter is the parcel write flag passed on to nested objects. The search
         * option bits are written from this.flags.
         */
        @Override
        public void save(ApiDataOutput w, int flags) {
            w.write(via, flags);
            w.write(directJourneysOnly);
            w.write(maxChanges);
            w.write(this.flags);
            w.write(minInterchangeTime);
            w.write(vehicles, flags);
            w.write(agencies, flags);
            w.writeOpt(agenciesString);
            w.write(walkingBeginningEnd);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FjExtParam that = (FjExtParam) o;
            if (directJourneysOnly != that.directJourneysOnly) return false;
            if (maxChanges != that.maxChanges) return false;
            if (flags != that.flags) return false;
            if (minInterchangeTime != that.minInterchangeTime) return false;
            if (hashSalt != that.hashSalt) return false;
            if (via != null ? !via.equals(that.via) : that.via != null) return false;
            if (vehicles != null ? !vehicles.equals(that.vehicles) : that.vehicles != null)
                return false;
            if (agencies != null ? !agencies.equals(that.agencies) : that.agencies != null)
                return false;
            if (agenciesString != null ? !agenciesString.equals(that.agenciesString) : that.agenciesString != null)
                return false;
            return walkingBeginningEnd == that.walkingBeginningEnd;
        }

        @Override
        public int hashCode() {
            int result = via != null ? via.hashCode() : 0;
            result = 31 * result + (directJourneysOnly ? 1 : 0);
            result = 31 * result + maxChanges;
            result = 31 * result + flags;
            result = 31 * result + minInterchangeTime;
            result = 31 * result + (vehicles != null ? vehicles.hashCode() : 0);
            result = 31 * result + (agencies != null ? agencies.hashCode() : 0);
            result = 31 * result + (agenciesString != null ? agenciesString.hashCode() : 0);
            result = 31 * result + (walkingBeginningEnd ? 1 : 0);
            result = 31 * result + hashSalt;
            return result;
        }

        public static final ApiCreator<FjExtParam> CREATOR = new ApiCreator<FjExtParam>() {
            @Override
            public FjExtParam read(ParcelReader r) {
                return new FjExtParam(r);
            }

            @Override
            public FjExtParam[] newArray(int size) {
                return new FjExtParam[size];
            }
        };

        /**
         * Reads createJSON output. optInt gives 0 for any missing number and optBoolean gives
         * false, except for walkingBeginningEnd, which defaults to true when the key is absent.
         */
        public FjExtParam(JSONObject json) throws JSONException {
            this.via = new CrwsPlaces.CrwsTimetableObjectInfo(JsonUtils.getJsonObject(json, "via"));
            this.directJourneysOnly = json.optBoolean("directJourneysOnly");
            this.maxChanges = json.optInt("maxChanges");
            this.flags = json.optInt("flags");
            this.minInterchangeTime = json.optInt("minInterchangeTime");
            ImmutableList.Builder<Vehicle> builder = new ImmutableList.Builder<Vehicle>();
            JSONArray arr = JsonUtils.getJsonArray(json, "vehicles");
            for (int i = 0; i < arr.length(); i++) {
                builder.add(new Vehicle(arr.getJSONObject(i)));
            }
            this.vehicles = builder.build();
            this.agencies = new Agencies(JsonUtils.getJsonObject(json, "agencies"));
            this.agenciesString = JsonUtils.getString(json, "agenciesString");
            this.walkingBeginningEnd = json.optBoolean("walkingBeginningEnd", true);
        }

        /**
         * Each vehicle is written as its own object in order, so the constructor above rebuilds
         * the same list.
         */
        public JSONObject createJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("via", via.createJSON());
            json.put("directJourneysOnly", directJourneysOnly);
            json.put("maxChanges", maxChanges);
            json.put("flags", flags);
            json.put("minInterchangeTime", minInterchangeTime);
            JSONArray vehicles = new JSONArray();
            for (Vehicle ee : this.vehicles) {
                vehicles.put(ee.createJSON());
            }
            json.put("vehicles", vehicles);
            json.put("agencies", agencies.createJSON());
            json.put("agenciesString", agenciesString);
            json.put("walkingBeginningEnd", walkingBeginningEnd);
            return json;
        }
    }

    /**
     * Agency names selected by the user. checked is what toSearchItemInfo sends as the include or
     * exclude choice, and fromSearchItemInfo sets it from isOwnerMaskExcludeInclude.
     */
    public static class Agencies extends ApiParcelable {
        private final boolean checked;
        public final ImmutableList<String> names;

        /**
         * Stores the given list as is, so callers pass an immutable list.
         */
        public Agencies(boolean checked, ImmutableList<String> names) {
            this.checked = checked;
            this.names = names;
        }

        /** The form the screens use: the names first, then whether they are the included ones. */
        public Agencies(ImmutableList<String> names, boolean checked) {
            this(checked, names);
        }

        public ImmutableList<String> getNames() {
            return names;
        }

        public boolean isChecked() {
            return checked;
        }

        /**
         * Reads the order written by save(): checked, then the names.
         */
        public Agencies(ParcelReader r) {
            checked = r.readBoolean();
            names = r.readStrings();
        }

        @Override
        public void save(ApiDataOutput w, int flags) {
            w.write(checked);
            w.writeStrings(names);
        }

        public static final ApiCreator<Agencies> CREATOR = new ApiCreator<Agencies>() {
            @Override
            public Agencies read(ParcelReader r) {
                return new Agencies(r);
            }

            @Override
            public Agencies[] newArray(int size) {
                return new Agencies[size];
            }
        };

        public JSONObject createJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("checked", checked);
            JSONArray arr = new JSONArray();
            Iterator<String> i = this.names.iterator();
            while (i.hasNext()) {
                arr.put(i.next());
            }
            // An empty list is not written at all. The JSON constructor reads a missing key as an
            // empty list, so the round trip still works.
            if (arr.length() > 0) {
                json.put("names", arr);
            }
            return json;
        }

        public Agencies(JSONObject json) throws JSONException {
            this.checked = json.optBoolean("checked");
            ImmutableList.Builder<String> builder = new ImmutableList.Builder<String>();
            // optJSONArrayNotNull gives an array even when the key is missing, so names is never
            // null here.
            JSONArray arr = JsonUtils.optJSONArrayNotNull(json, "names");
            for (int i = 0; i < arr.length(); i++) {
                builder.add(arr.getString(i));
            }
            this.names = builder.build();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Agencies agencies = (Agencies) o;
            if (checked != agencies.checked) return false;
            return names != null ? names.equals(agencies.names) : agencies.names == null;
        }

        @Override
        public int hashCode() {
            int result = (checked ? 1 : 0);
            result = 31 * result + (names != null ? names.hashCode() : 0);
            return result;
        }
    }

    /**
     * One transport type in the filter list. withEnabled makes a copy instead of changing this
     * one.
     */
    public static class Vehicle extends ApiParcelable {
        private final int id;
        private final String name;
        private final boolean enabled;
        private final int type;

        /**
         * Type codes compared by isRailType. These are plain static ints, not final.
         */
        public static int TYPE_TRAIN = 1;
        public static int TYPE_TRAM = 2;
        public static int TYPE_BUS = 3;
        /**
         * Has no initializer, so it holds 0, the same value the JSON constructor gives when "type"
         * is missing.
         */
        public static int TYPE_UNKNOWN;

        /**
         * Maps the fixed names in the switch to localized resource strings. Any other name is
         * returned unchanged.
         */
        public static String localizeName(String name, Context ctx) {
            switch (name) {
                case "vlak":
                    return ctx.getString(R.string.vehicle_name_train);
                case "električka":
                    return ctx.getString(R.string.vehicle_name_tram);
                case "trolejbus":
                    return ctx.getString(R.string.vehicle_name_trolleybus);
                case "metro":
                    return ctx.getString(R.string.vehicle_name_metro);
                case "autobus":
                    return ctx.getString(R.string.vehicle_name_bus);
                case "lanová dráha":
                    return ctx.getString(R.string.vehicle_name_cableway);
                case "loď":
                    return ctx.getString(R.string.vehicle_name_ship);
                case "ostatné":
                    return ctx.getString(R.string.vehicle_name_other);
            }
            return name;
        }

        public int getType() {
            return type;
        }

        public Vehicle withEnabled(boolean enabled) {
            return new Vehicle(id, name, enabled, type);
        }

        /**
         * True only for trams and trains, tested against the current values of TYPE_TRAM and
         * TYPE_TRAIN.
         */
        public boolean isRailType() {
            return this.type == TYPE_TRAM || this.type == TYPE_TRAIN;
        }

        public int getId() {
            return id;
        }

        public Vehicle(int id, String name, boolean enabled, int type) {
            this.id = id;
            this.name = name;
            this.enabled = enabled;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public String getLocalizedName(Context ctx) {
            return localizeName(getName(), ctx);
        }

        public boolean isEnabled() {
            return enabled;
        }

        public Vehicle(ParcelReader r) {
            id = r.readInt();
            name = r.readString();
            enabled = r.readBoolean();
            type = r.readInt();
        }

        @Override
        public void save(ApiDataOutput w, int flags) {
            w.write(id);
            w.write(name);
            w.write(enabled);
            w.write(type);
        }

        public static final ApiCreator<Vehicle> CREATOR = new ApiCreator<Vehicle>() {
            @Override
            public Vehicle read(ParcelReader r) {
                return new Vehicle(r);
            }

            @Override
            public Vehicle[] newArray(int size) {
                return new Vehicle[size];
            }
        };

        public JSONObject createJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("name", name);
            json.put("enabled", enabled);
            json.put("type", type);
            return json;
        }

        /**
         * optInt and optBoolean give 0 and false for missing keys, so a bare object reads as a
         * disabled vehicle with id 0 and type 0.
         */
        public Vehicle(JSONObject json) {
            this.id = json.optInt("id");
            this.name = JsonUtils.getString(json, "name");
            this.enabled = json.optBoolean("enabled");
            this.type = json.optInt("type");
        }

        /**
         * All four fields must match, including enabled, so the same vehicle in two states is not
         * equal. isSameAs relies on this when it compares the vehicle lists.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Vehicle)) return false;
            Vehicle that = (Vehicle) o;
            return false
                    || that != null && this.id == that.id
                    && ObjectUtils.isEqual(this.name, that.name)
                    && this.enabled == that.enabled
                    && this.type == that.type;
        }

        @Override
        public int hashCode() {
            int hc = 17;
            hc = 29 * hc + this.id;
            hc = 29 * hc + EqualsUtils.hashCodeCheckNull(this.name);
            hc = 29 * hc + (this.enabled ? 1 : 0);
            hc = 29 * hc + this.type;
            return hc;
        }
    }

    /**
     * Listener for changes to this database, delivered as a local intent. sendChangeBroadcast
     * calls send, and subclasses react in onDbChanged.
     */
    public static abstract class DbChangeReceiver extends LocalEventReceiver {

        /**
         * The action is built from the class name, so sender and receivers always agree on it.
         */
        private static final String ACTION_NAME = DbChangeReceiver.class.getName() + ".ACTION";

        public static void send(Context ctx) {
            send(ctx, new Intent(ACTION_NAME));
        }

        public DbChangeReceiver() {
            super(ACTION_NAME);
        }

        @Override
        public void onIntent(Intent intent) {
            onDbChanged();
        }

        public abstract void onDbChanged();

        /**
         * Returns whether the receiver is registered. When it is and refreshTreeNow is true,
         * onDbChanged runs at once on the calling thread.
         */
        public boolean refreshIfRegistered(Context ctx, boolean refreshTreeNow) {
            if (registered) {
                if (refreshTreeNow) {
                    onDbChanged();
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Reads and writes the whole database file in a fixed order: recent list, history list, then
     * the extParams map. init resets all three to empty.
     */
    private final DataStreamable fileSerializer = new DataStreamable() {
        @Override
        public void init() {
            recentParams = ImmutableList.of();
            historyParams = ImmutableList.of();
            extParams = ImmutableMap.of();
        }

        @Override
        public void readData(ApiDataIO.ApiDataInputStreamWrp r) {
            recentParams = r.readImmutableList(FjParam.CREATOR);
            historyParams = r.readImmutableList(FjParam.CREATOR);
            // Data files before version 7 have no map section and start with an empty map.
            if (r.getDataVersion() < 7) {
                extParams = ImmutableMap.of();
            } else {
                // The map is stored as a count followed by that many key and value pairs, in the
                // order writeData writes them.
                int extParamsSize = r.readInt();
                ImmutableMap.Builder<String, FjExtParam> mapBuilder = ImmutableMap.builder();
                for (int i = 0; i < extParamsSize; i++) {
                    mapBuilder.put(r.readString(), r.readObject(FjExtParam.CREATOR));
                }
                extParams = mapBuilder.build();
            }
        }

        // Always writes the current layout, including the map section, so any change here needs a
        // new data version and a matching branch in readData.
        @Override
        public void writeData(ApiDataIO.ApiDataOutputStreamWrp w) {
            w.write(recentParams, 0);
            w.write(historyParams, 0);
            // The count comes before the pairs so that readData knows how many to read.
            w.write(extParams.size());
            for (Map.Entry<String, FjExtParam> ee : extParams.entrySet()) {
                w.write(ee.getKey());
                w.write(ee.getValue(), 0);
            }
        }
    };

    /**
     * The map returned here tells the readers which older class version each class had in a file
     * written with the given minimum data version.
     */
    private final FileUtils.VersionedFile objectFile = new FileUtils.VersionedFile(getLock(), "FjParamsDb.obj", 22, 0, 21) {
        // class versions used by files written with older data versions
        @Override
        public ImmutableMap<String, Integer> createClassVersionsMap(int minVersion) {
            // The checks are nested from newer to older, and each older level overwrites values
            // set above it. For example, minVersion 9 ends with FjParam 4, FjExtParam 1 and
            // CrwsTimetableObjectInfo 1, so places are read as strings and agencies start empty.
            if (minVersion <= 21) {
                HashMap<String, Integer> ret = new HashMap<String, Integer>();

                ret.put(CrwsConnections.CrwsConnectionInfo.class.getName(), 3);

                // From here on, files are older than data version 21, and FjExtParam 2 means the
                // walking option was not stored.
                if (minVersion <= 20) {
                    ret.put(FjExtParam.class.getName(), 2);
                    ret.put(CrwsConnections.CrwsConnectionInfo.class.getName(), 2);
                    ret.put(CrwsConnections.ConnectionParmsInfo.class.getName(), 1);
                    ret.put(CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 6);
                    ret.put(CrwsConnections.CrwsDelayHistoryInfo.class.getName(), 1);
                    ret.put(CrwsRestrictions.CrwsRestriction.class.getName(), 3);

                    if (minVersion <= 19) {
                        ret.put(FjParam.class.getName(), 5);
                        ret.put(CrwsPlaces.CrwsTimetableObjectInfo.class.getName(), 3);

                        if (minVersion <= 18) {
                            ret.put(EswsBasket.EswsBasketOffersInfo.class.getName(), 2);

                            if (minVersion <= 17) {
                                ret.put(EswsBasket.EswsBasketOffersInfo.class.getName(), 1);

                                if (minVersion <= 16) {

                                    ret.put(CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 5);

                                    if (minVersion <= 15) {
                                        ret.put(CrwsTrains.CrwsTrainInfo.class.getName(), 1);
                                        ret.put(CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 4);

                                        if (minVersion <= 14) {
                                            ret.put(CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 3);

                                            if (minVersion <= 13) {
                                                ret.put(CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 2);

                                                if (minVersion <= 12) {
                                                    ret.put(CrwsRestrictions.CrwsRestriction.class.getName(), 2);

                                                    if (minVersion <= 11) {
                                                        ret.put(CrwsRestrictions.CrwsRestriction.class.getName(), 1);

                                                        if (minVersion <= 10) {
                                                            ret.put(CrwsConnections.CrwsConnectionTrainInfo.class.getName(), 1);

                                                            ret.put(CrwsTrains.CrwsTrainDataInfo.class.getName(), 1);

                                                            if (minVersion <= 9) {
                                                                ret.put(CrwsPlaces.CrwsTimetableObjectInfo.class.getName(), 1);

                                                                ret.put(CrwsConnections.CrwsSearchConnectionsParam.class.getName(), 1);

                                                                ret.put(FjExtParam.class.getName(), 1);

                                                                ret.put(FjParam.class.getName(), 4);

                                                                if (minVersion <= 8) {
                                                                    ret.put(FjParam.class.getName(), 3);

                                                                    if (minVersion <= 7) {
                                                                        ret.put(FjParam.class.getName(), 2);

                                                                        if (minVersion <= 2) {
                                                                            ret.put(FjParam.class.getName(), 1);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Copied into an immutable map so that readers cannot change it.
                return ImmutableMap.copyOf(ret);
            } else {
                // Files from data version 22 on need no class version overrides.
                return ImmutableMap.of();
            }
        }

    };

    /**
     * Never returns null: a combId with no entry gets a new default, which is not stored.
     */
    public synchronized FjExtParam getExtParam(String combId) {
        FjExtParam extParam = extParams.get(combId);
        if (extParam == null) {
            extParam = FjParamsDb.FjExtParam.createDefault();
        }
        return extParam;
    }

    /**
     * Clears cached results in place on the stored items, so the list keeps its items and order.
     * The file is saved right after.
     */
    public synchronized void clearSearchResults() {
        // The cast is needed because the list is read through the generic base type.
        for (int i = 0; i < recentParams.size(); i++) {
            ((FjParam) recentParams.get(i)).connectionResults = null;
        }
        save3();
    }

    /**
     * Only the history list is cleared; recent items and extParams stay.
     */
    public synchronized void clearHistory() {
        historyParams = ImmutableList.of();
        save3();
    }

    /**
     * Saves only when the value really changes. Putting a value equal to the current one, or equal
     * to the default for a missing key, writes nothing.
     */
    public synchronized void putExtParam(String combId, FjExtParam newExtParam) {
        if (!ObjectUtils.isEqual(getExtParam(combId), newExtParam)) {
            // Copy-on-write: a new map is built, and extParams is switched to its immutable copy
            // in one assignment.
            HashMap<String, FjExtParam> newExtParams = new HashMap<String, FjExtParam>(extParams);
            newExtParams.put(combId, newExtParam);
            extParams = ImmutableMap.copyOf(newExtParams);
            save3();
        }
    }

    /**
     * Writes all three collections through fileSerializer. The methods of this class call it right
     * after each change.
     */
    @Override
    public void save3() {
        FileUtils.save(context, objectFile, fileSerializer);
    }

    /**
     * Loads the file in the constructor, so the lists and map are ready before any other method
     * runs.
     */
    public FjParamsDb(AppSession svc) {
        super(svc);
        FileUtils.load(context, objectFile, fileSerializer);
    }

    @Override
    public void sendChangeBroadcast() {
        DbChangeReceiver.send(context);
    }

    /**
     * Refreshes the first recent item that isSameAs reports as matching item. Results are always
     * replaced (null clears them), the timestamp only when asked, and from and to only when not
     * null. If no item matches, nothing changes and nothing is saved.
     */
    public synchronized void updateParam(FjParam item,
                                         boolean updateTimestamp,
                                         CrwsConnections.CrwsSearchConnectionsResult srcConnections,
                                         CrwsPlaces.CrwsTimetableObjectInfo from, CrwsPlaces.CrwsTimetableObjectInfo to) {
        // find in recent list
        int idx = -1;
        // isSameAs is called on the stored item, so bit 0x10 from item can be set in the stored
        // item's options during this search.
        for (int i = 0; i < recentParams.size(); i++) {
            if (((FjParam) recentParams.get(i)).isSameAs(item)) {
                idx = i;
                break;
            }
        }

        if (idx >= 0) {
            ((FjParam) recentParams.get(idx)).connectionResults = srcConnections;
            // A new timestamp moves the item to the front under compareTo ordering.
            if (updateTimestamp) {
                ((FjParam) recentParams.get(idx)).timeStamp = System.currentTimeMillis();
            }
            // Places are replaced only when given, so a null keeps the stored place.
            if (from != null) {
                ((FjParam) recentParams.get(idx)).from = from;
            }
            if (to != null) {
                ((FjParam) recentParams.get(idx)).to = to;
            }
            // Saves only after an item was found and changed. No broadcast is sent here.
            save3();
        }
    }

}
