/*
 * Keeps the departure-board search history as two immutable lists of FdParam, recentParams and
 * historyParams, loaded from a versioned file in the constructor and written back by save3.
 * paramsHandler streams both lists in a fixed order, and paramsFile supplies per-class version
 * numbers so FdParam and its nested objects can read records saved in older layouts. FdParam is an
 * immutable search record except for its result field, which updateResult and clearResults
 * overwrite in place before saving. The public methods that change the lists are synchronized on
 * the instance, and FdParamsChangeReceiver hears the broadcast sent by sendChangeBroadcast.
 */
package cz.aldetor.cpsk.db;

import android.content.Context;
import android.content.Intent;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.LocalEventReceiver;
import app.container.ParcelReader;
import app.log.DataStreamable;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsDepartures;
import cz.aldetor.cpsk.crws.CrwsEnums;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.crws.CrwsTrains;
import cz.aldetor.cpsk.crws.SearchTimeUtils;
import cz.aldetor.cpsk.esws.EswsPrefs;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.utils.EqualsUtils;
import cz.aldetor.cpsk.lib.utils.FileUtils;
import cz.aldetor.cpsk.lib.utils.JsonUtils;

import java.util.HashMap;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Departures' done searches history storage
 */
public class FdParamsDb extends ParamsDb<FdParamsDb.FdParam> {
    public final FileUtils.VersionedFile paramsFile =
            new FileUtils.VersionedFile(getLock(), "FdParamsDb.obj",
                    7, 0, 6) {
        @Override
        public ImmutableMap<String, Integer> createClassVersionsMap(int loadingVersion) {
            // Maps each class to the layout version its records were written with in a file of the
            // given loading version; FdParam's parcel constructor branches on these numbers. The
            // nested checks give an older file every older entry, and later puts overwrite earlier
            // ones: loading version 3 yields FdParam 2, CrwsTimetableObjectInfo 1, CrwsTrainInfo
            // 1, CrwsDepartureTrain 1 and CrwsSearchDepartureTableParam 1, while version 2 lowers
            // FdParam to 1.
            if (loadingVersion <= 6) {
                HashMap<String, Integer> map = new HashMap<>();
                map.put(FdParam.class.getName(), 3);
                map.put(CrwsPlaces.CrwsTimetableObjectInfo.class.getName(), 3);
                if (loadingVersion <= 5) {
                    map.put(CrwsTrains.CrwsTrainInfo.class.getName(), 1);
                    if (loadingVersion <= 4) {
                        map.put(CrwsDepartures.CrwsDepartureTrain.class.getName(), 1);
                        if (loadingVersion <= 3) {
                            map.put(CrwsDepartures.CrwsSearchDepartureTableParam.class.getName(), 1);
                            map.put(CrwsPlaces.CrwsTimetableObjectInfo.class.getName(), 1);
                            map.put(FdParam.class.getName(), 2);
                            if (loadingVersion <= 2) {
                                map.put(FdParam.class.getName(), 1);
                            }
                        }
                    }
                }
                return ImmutableMap.copyOf(map);
            } else {
                // A file newer than version 6 gets no overrides.
                return ImmutableMap.of();
            }
        }
    };

    /**
     * The load order must mirror the store order: recentParams first, then historyParams. Swapping either
     * side would read each list into the other.
     */
    public final DataStreamable paramsHandler = new DataStreamable() {
        @Override
        public void init() {
            recentParams = ImmutableList.of();
            historyParams = ImmutableList.of();
        }

        @Override
        public void readData(ApiDataIO.ApiDataInputStreamWrp inputStream) {
            recentParams = inputStream.readImmutableList(FdParam.CREATOR);
            historyParams = inputStream.readImmutableList(FdParam.CREATOR);
        }

        @Override
        public void writeData(ApiDataIO.ApiDataOutputStreamWrp outputStream) {
            outputStream.write(recentParams, 0);
            outputStream.write(historyParams, 0);
        }
    };

    /**
     * Creates itself, reads data from storage
     */
    public FdParamsDb(AppSession appServices) {
        // load runs in the constructor, so recentParams and historyParams hold the stored data, or
        // whatever reset() sets, before any other method is called.
        super(appServices);
        FileUtils.load(context, paramsFile, paramsHandler);
    }

    /**
     * Updates possibly searched departures data for specified param
     */
    synchronized public void updateResult(FdParam param,
                                          CrwsDepartures.CrwsSearchDepartureTableResult result) {
        // Only the first equivalent entry in recentParams is updated; historyParams is not
        // searched, and with no match nothing is changed or saved. isEquivalentTo compares combId
        // and the station name, so a param with another line or time at the same station still
        // matches.
        int foundIndex = -1;
        for (int i = 0; i < recentParams.size(); i++) {
            FdParam checkedParam = recentParams.get(i);
            if (checkedParam.isEquivalentTo(param)) {
                foundIndex = i;
                break;
            }
        }
        if (foundIndex >= 0) {
            // setResult mutates the FdParam object held inside the immutable list rather than
            // building a new list, so any caller holding that same instance sees the new result
            // too.
            FdParam.setResult(recentParams.get(foundIndex), result);
            save3();
        }
    }

    @Override
    public void save3() {
        // Writes the file only; it does not call sendChangeBroadcast.
        FileUtils.save(context, paramsFile, paramsHandler);
    }

    @Override
    public void sendChangeBroadcast() {
        FdParamsChangeReceiver.sendChange(context);
    }

    /**
     * Sets all results of searched departures to null
     */
    synchronized public void clearResults() {
        // Results are nulled in place on each recent param; historyParams entries are not touched,
        // and the file is saved even when the list is empty.
        for (int i = 0; i < recentParams.size(); i++) {
            FdParam oldParam = recentParams.get(i);
            FdParam.setResult(oldParam, null);
        }
        save3();
    }

    /**
     * Clears all history records
     */
    synchronized public void clearItems() {
        // Replaces only historyParams. The entries in recentParams keep their results.
        historyParams = ImmutableList.of();
        save3();
    }

    /**
     * Subclasses implement onDataChanged, which runs for every intent carrying ACTION that reaches
     * the receiver.
     */
    abstract public static class FdParamsChangeReceiver extends LocalEventReceiver {
        public final static String ACTION =
                FdParamsChangeReceiver.class.getName() + ".ACTION";

        public FdParamsChangeReceiver() {
            super(ACTION);
        }

        public static void sendChange(Context c) {
            LocalEventReceiver.send(c, new Intent(ACTION));
        }

        public abstract void onDataChanged();

        @Override
        public void onIntent(Intent intent) {
            onDataChanged();
        }

        /**
         * Only when registration returns true and initialChange is set does it call onDataChanged
         * at once, so a caller can load the current data through the same callback it uses for
         * later changes.
         */
        public boolean checkReady(Context c, boolean initialChange) {
            boolean result = super.register(c);
            if (result && initialChange)
                onDataChanged();
            return result;
        }
    }

    /**
     * One departure-board search: timetable combination, station (from and stationKey), line,
     * arrival or departure, search time, an optional cached result and a scroll position. Every
     * field is final except result.
     */
    public static class FdParam extends ApiBase.ApiParcelable implements ParamsDbItem {
        public final int ttType;
        public final int[] scrollPos;
        public final String combId, line;
        public final long timeStamp, stationKey;
        public final boolean arrival;
        public final DateTime searchTime;
        public final int guid;
        public final CrwsPlaces.CrwsTimetableObjectInfo from;
        public CrwsDepartures.CrwsSearchDepartureTableResult result;

        /**
         * Orders by timeStamp descending, so newer records sort first: a stamp of 200 against 100
         * returns -1, placing the 200 entry earlier; equal stamps return 0.
         */
        @Override
        public int compareTo(ParamsDbItem another) {
            if (timeStamp == another.getTimeStamp())
                return 0;
            else
                return (timeStamp > another.getTimeStamp()) ? -1 : 1;
        }

        /**
         * Reads fields in the order save writes them, with the version from paramsFile choosing
         * the layout: version 2 or below reads from as a plain string, version 1 or below has no
         * searchTime, arrival, result or scroll fields and takes defaults, and version 3 or below
         * has no guid and gets -1. Each branch must consume exactly the fields that layout held,
         * or every later field in the stream shifts.
         */
        public FdParam(ParcelReader parcel) {
            combId = parcel.readString();
            ttType = parcel.readInt();
            if (parcel.getClassVersion(FdParam.class.getName()) <= 2) {
                from = new CrwsPlaces.CrwsTimetableObjectInfo(parcel.readString());
            } else {
                from = parcel.readObject(CrwsPlaces.CrwsTimetableObjectInfo.CREATOR);
            }
            stationKey = parcel.readLong();
            line = parcel.readString();
            timeStamp = parcel.readLong();
            if (parcel.getClassVersion(FdParam.class.getName()) <= 1) {
                searchTime = null;
                arrival = false;
                result = null;
                scrollPos = new int[]{0, 0};
            } else {
                searchTime = parcel.readOptDateTime();
                arrival = parcel.readBoolean();
                result = parcel.readOptObject(
                        CrwsDepartures.CrwsSearchDepartureTableResult.CREATOR);
                scrollPos = parcel.readOptIntArray();
            }
            if (parcel.getClassVersion(FdParam.class.getName()) <= 3)
                guid = -1;
            else
                guid = parcel.readInt();
        }

        public static final ApiCreator<FdParam> CREATOR = new ApiCreator<FdParam>() {
            @Override
            public FdParam read(ParcelReader in) {
                return new FdParam(in);
            }

            @Override
            public FdParam[] newArray(int size) {
                return new FdParam[size];
            }
        };

        @Override
        public void save(ApiDataOutput outputStream, int flags) {
            outputStream.write(combId);
            outputStream.write(ttType);
            outputStream.write(from, flags);
            outputStream.write(stationKey);
            outputStream.write(line);
            outputStream.write(timeStamp);
            outputStream.writeOpt(searchTime);
            outputStream.write(arrival);
            outputStream.writeOpt(result, flags);
            outputStream.writeOpt(scrollPos);
            outputStream.write(guid);
        }

        @Override
        public DateTime getDateTime() {
            return searchTime;
        }

        public FdParam(String the_combId, int the_ttType,
                  CrwsPlaces.CrwsTimetableObjectInfo the_from, long the_searchTimeStamp,
                  long the_stationKey, String the_line, DateTime the_searchTime,
                  boolean the_arrival, CrwsDepartures.CrwsSearchDepartureTableResult the_result,
                  int[] the_scrollPos, int the_guid) {
            combId = the_combId;
            ttType = the_ttType;
            from = the_from;
            stationKey = the_stationKey;
            line = the_line;
            // A stamp of -1 means use the current time; any other value, such as the stored stamp
            // the with* copies pass, is kept unchanged.
            timeStamp = (the_searchTimeStamp == -1) ? System.currentTimeMillis()
                    : the_searchTimeStamp;
            searchTime = the_searchTime;
            arrival = the_arrival;
            result = the_result;
            scrollPos = the_scrollPos;
            guid = the_guid;
        }

        public String getLine() {
            return line;
        }

        /**
         * Changes result on an existing instance, unlike withResult, which builds a copy.
         */
        public static void setResult(FdParam source,
                        CrwsDepartures.CrwsSearchDepartureTableResult crwsResult) {
            source.result = crwsResult;
        }

        public static FdParam createFromPrefsInfo(EswsPrefs.EswsPrefsSearchItemInfo info,
                                                  AppSession appServices) {
            // ttType is looked up from the timetable data file by the item's combId; the station
            // key is Long.MIN_VALUE, the line empty, no result is cached, the scroll position
            // starts at {0, 0} and the item's id becomes guid.
            return new FdParam(info.getCombId(),
                    appServices.getCppManager().getDataFile().getTtInfo(info.getCombId()).getType(),
                    CrwsPlaces.CrwsTimetableObjectInfo.convertFromPrefsObjectItemInfo(
                            info.getArrDep().getUserInput().getFrom()),
                    info.getTimestamp().getMillis(),
                    Long.MIN_VALUE,
                    "",
                    info.getArrDep().getUserInput().getSearchDate(),
                    info.getArrDep().getUserInput().isArr(),
                    null,
                    new int[]{0, 0},
                    info.getId());
        }

        @Override
        public int getType() {
            return ttType;
        }

        /**
         * Copies every field including timeStamp, so the copy keeps its place in compareTo
         * ordering; only result is replaced.
         */
        public FdParam withResult(CrwsDepartures.CrwsSearchDepartureTableResult crwsResult) {
            return new FdParam(combId, ttType, from, timeStamp, stationKey, line,
                    searchTime, arrival, crwsResult, scrollPos, guid);
        }

        @Override
        public FdParam withGuid(int newGuid) {
            return new FdParam(combId, ttType, from, timeStamp, stationKey, line,
                    searchTime, arrival, result, scrollPos, newGuid);
        }

        public FdParam withScrollPos(int[] newPos) {
            return new FdParam(combId, ttType, from, timeStamp, stationKey, line,
                    searchTime, arrival, result, newPos, guid);
        }

        @Override
        public boolean isValid() {
            return arrival;
        }

        @Override
        public boolean isEquivalentTo(ParamsDbItem another) {
            return isSameAs(another);
        }

        @Override
        public boolean isSameAs(ParamsDbItem another) {
            if (!(another instanceof FdParam))
                return false;
            FdParam anotherParam = (FdParam) another;
            return (EqualsUtils.equalsCheckNull(combId, anotherParam.combId) &&
                EqualsUtils.equalsCheckNull(from.getItem().getName(),
                              anotherParam.from.getItem().getName()));
        }

        /**
         * timeStamp is set to the current time rather than read back, result starts null and the
         * scroll position at {0, 0}. A missing ttType, stationKey, isArrival or guid falls back to
         * 0 or false, while a missing searchTime key makes getString throw JSONException.
         */
        public FdParam(JSONObject jsonObject) throws JSONException {
            combId = JsonUtils.getString(jsonObject, "combId");
            ttType = jsonObject.optInt("ttType");
            from = new CrwsPlaces.CrwsTimetableObjectInfo(JsonUtils.getJsonObject(jsonObject, "from"));
            stationKey = jsonObject.optLong("stationKey");
            line = JsonUtils.getString(jsonObject, "line");
            timeStamp = System.currentTimeMillis();
            searchTime = SearchTimeUtils.stringToDateTime(jsonObject.getString("searchTime"));
            arrival = jsonObject.optBoolean("isArrival");
            result = null;
            scrollPos = new int[]{0, 0};
            guid = jsonObject.optInt("guid");
        }

        @Override
        public FdParam cloneWtCombId(String newCombId) {
            return new FdParam(newCombId, ttType, from, timeStamp, stationKey, line,
                    searchTime, arrival, result, scrollPos, guid);
        }

        /**
         * Writes empty strings for departureResults and scrollPosition, so the cached result and
         * scroll position are not carried through JSON.
         */
        public JSONObject createJSON() throws JSONException {
            JSONObject result = new JSONObject();
            result.put("combId", combId);
            result.put("ttType", ttType);
            result.put("from", from.createJSON());
            result.put("stationKey", stationKey);
            result.put("line", line);
            result.put("timeStamp", timeStamp);
            result.put("searchTime", SearchTimeUtils.dateTimeToString(searchTime));
            result.put("isArrival", arrival);
            result.put("departureResults", "");
            result.put("scrollPosition", "");
            result.put("guid", guid);
            return result;
        }

        @Override
        public FdParamsDb.FdParam cloneParams() {
            return new FdParam(combId, ttType, from, timeStamp, stationKey, line,
                    searchTime, arrival, null, null, guid);
        }

        @Override
        public EswsPrefs.EswsPrefsSearchItemInfo toSearchItemInfo(Context context) {
            return new EswsPrefs.EswsPrefsSearchItemInfo(
                    -1,
                    getCombId(),
                    2,
                    new DateTime(getTimeStamp()),
                    null,
                    new EswsPrefs.EswsPrefsItemArrDepInfo(new EswsPrefs.EswsPrefsUserInputArrDepInfo(
                        new EswsPrefs.EswsPrefsObjectItemInfo(
                                CrwsPlaces.CrwsObjectName.getNameWithoutRegion(getFrom().getItem().getName()),
                                CrwsPlaces.CrwsObjectName.getNameWithCountryAndRegionShortcuts(
                                        getFrom().getItem().getName()),
                                "",
                                getFrom().getItem().getListId(),
                                -1,
                                getFrom().getItem().getName().startsWith(
                                        CrwsEnums.MY_LOCATION_PREFIX),
                                false
                        ),
                        getDateTime(),
                        isValid(),
                        false,
                        null)
                    )
            );
        }

        @Override
        public String getCombId() {
            return combId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FdParam)) return false;

            FdParam fdParam = (FdParam) o;

            if (fdParam == null)
                return false;
            if (!EqualsUtils.equalsCheckNull(combId, fdParam.combId))
                return false;
            if (ttType != fdParam.ttType)
                return false;
            if (!EqualsUtils.equalsCheckNull(from, fdParam.from))
                return false;
            if (stationKey != fdParam.stationKey)
                return false;
            if (!EqualsUtils.equalsCheckNull(line, fdParam.line))
                return false;
            if (timeStamp != fdParam.timeStamp)
                return false;
            if (searchTime != fdParam.searchTime)
                return false;
            if (arrival != fdParam.arrival)
                return false;
            if (result != fdParam.result)
                return false;
            if (scrollPos != fdParam.scrollPos)
                return false;
            if (guid != fdParam.guid)
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Mixes each field with multiplier 29, starting from 17; longs fold by XOR of their
            // two halves, so a stationKey of 0x100000001 gives 0x100000000, which casts to 0.
            int result = 17;
            result = 29 * result + EqualsUtils.hashCodeCheckNull(combId);
            result = 29 * result + ttType;
            result = 29 * result + EqualsUtils.hashCodeCheckNull(from);
            result = 29 * result + (int) (stationKey ^ (stationKey >>> 32));
            result = 29 * result + EqualsUtils.hashCodeCheckNull(line);
            result = 29 * result + (int) (timeStamp ^ (timeStamp >>> 32));
            result = 29 * result + EqualsUtils.hashCodeCheckNull(searchTime);
            result = 29 * result + (arrival ? 1 : 0);
            result = 29 * result + EqualsUtils.hashCodeCheckNull(this.result);
            result = 29 * result + EqualsUtils.hashCodeCheckNull(scrollPos);
            result = 29 * result + guid;
            return result;
        }

        public CrwsDepartures.CrwsSearchDepartureTableParam toSearchParam(DateTime searchTime,
                                                                           boolean isArrival) {
            return new CrwsDepartures.CrwsSearchDepartureTableParam(
                combId,
                new CrwsPlaces.CrwsObjectName(getFrom().getItem().getName(), false),
                stationKey,
                isArrival,
                searchTime,
                line,
                getFrom().getItem().getListId()
            );
        }

        public CrwsDepartures.CrwsSearchDepartureTableResult getResult() {
            return result;
        }

        public int[] getScrollPos() {
            return scrollPos;
        }

        @Override
        public String getDisplayName(Context context) {
            return (getFrom().getItem().getName().startsWith(CrwsEnums.MY_LOCATION_PREFIX)) ?
                    context.getResources().getString(R.string.fj_param_my_location) :
                CrwsPlaces.CrwsObjectName.getNameWithoutRegion(
                            getFrom().getItem().getName());
        }

        public CrwsPlaces.CrwsTimetableObjectInfo getFrom() {
            return from;
        }

        @Override
        public int getGuid() {
            return guid;
        }

        @Override
        public long getTimeStamp() {
            return timeStamp;
        }

        public long getStationKey() {
            return stationKey;
        }
    }
}
