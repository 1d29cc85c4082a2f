package cz.aldetor.cpsk.esws;

import android.content.Context;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;
import app.ranges2.CommonHelpers;

import cz.aldetor.cpsk.lib.base.ApiBase$ApiParcelable;
import cz.aldetor.cpsk.lib.task.Task2;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import w5.h_2;
import w5.y_2;

/**
 * Advanced connection-search preferences. trTypes are held in app codes: they are converted from
 * prefs codes when read from JSON and back to prefs codes when written to JSON. The parcel stores
 * the app codes unchanged.
 */
public class EswsPrefs$EswsPrefsAdvancedFormConnInfo extends ApiBase$ApiParcelable {

    /**
     * The constructor and createJSON use a literal 4 rather than this constant, so changing the
     * constant alone affects neither.
     */
    public static final int DEF_MAX_CHANGES = 4;
    public static final ApiCreator CREATOR = new PrefsTicketTypeFactory(2);
    private final boolean bicycle;
    private final boolean children;
    private final boolean lowDeckConn;
    private final boolean lowDeckConnTr;
    private final int maxArcLengthFrom;
    private final int maxChange;
    private final int minTime;
    private final boolean noReservation;
    private final boolean ownerMaskExcludeInclude;
    private final String ownerMaskNames;
    private final h_2 trTypes;
    private final boolean wheelChair;
    private final h_2 vias;

    /**
     * Missing fields take defaults: maxChange 4, minTime and maxArcLengthFrom -1, booleans false,
     * ownerMaskNames empty, and vias and trTypes empty.
     */
    public EswsPrefs$EswsPrefsAdvancedFormConnInfo(JSONObject json, Context context) throws JSONException {
        // Collects the items into a growing buffer, then wraps it as an immutable list
        g8.h_2.k(4, "initialCapacity");
        Object[] viaItems = new Object[4];
        JSONArray viaArray = CommonHelpers.optJSONArrayOrEmpty("vias", json);
        int viaCount = 0;
        for (int i = 0; i < viaArray.length(); i++) {
            EswsPrefs$EswsPrefsObjectItemInfo via = new EswsPrefs$EswsPrefsObjectItemInfo(viaArray.getJSONObject(i), context);
            int newViaCount = viaCount + 1;
            if (viaItems.length < newViaCount) {
                viaItems = Arrays.copyOf(viaItems, w5.a_2.c(viaItems.length, newViaCount));
            }
            viaItems[viaCount] = via;
            viaCount = newViaCount;
        }
        this.vias = h_2.h(viaCount, viaItems);
        this.maxChange = json.optInt("maxChange", 4);
        this.minTime = json.optInt("minTime", -1);
        // The JSON key "bigTrain" fills noReservation, and createJSON writes it back under the
        // same key.
        this.noReservation = json.optBoolean("bigTrain");
        this.lowDeckConn = json.optBoolean("lowDeckConn");
        this.lowDeckConnTr = json.optBoolean("lowDeckConnTr");
        this.wheelChair = json.optBoolean("wheelChair");
        this.children = json.optBoolean("children");
        this.bicycle = json.optBoolean("bicycle");
        this.ownerMaskNames = CommonHelpers.optStringOrEmpty("ownerMaskNames", json);
        this.ownerMaskExcludeInclude = json.optBoolean("ownerMaskExcludeInclude");
        g8.h_2.k(4, "initialCapacity");
        Object[] trTypeItems = new Object[4];
        JSONArray trTypeArray = CommonHelpers.optJSONArrayOrEmpty("trTypes", json);
        int trTypeCount = 0;
        for (int i2 = 0; i2 < trTypeArray.length(); i2++) {
            Integer trType = Integer.valueOf(trTypeArray.getInt(i2));
            int newTrTypeCount = trTypeCount + 1;
            if (trTypeItems.length < newTrTypeCount) {
                trTypeItems = Arrays.copyOf(trTypeItems, w5.a_2.c(trTypeItems.length, newTrTypeCount));
            }
            trTypeItems[trTypeCount] = trType;
            trTypeCount = newTrTypeCount;
        }
        // Incoming codes are prefs codes. They are stored after conversion to app codes.
        this.trTypes = convertPrefsTrTypesToAppTrTypes(h_2.h(trTypeCount, trTypeItems));
        this.maxArcLengthFrom = json.optInt("maxArcLengthFrom", -1);
    }

    /**
     * Expands each app code into its prefs codes. For example, [1, 3] becomes {315, 300, 309,
     * 317}. Codes with no entry pass through unchanged, except 0, which is dropped. Null or empty
     * input returns null. The result is built from a HashSet, so duplicates merge and the input
     * order is not kept.
     */
    public h_2 convertAppTrTypesToPrefsTrTypes(h_2 list) {
        HashMap hashMap = new HashMap();
        hashMap.put(1, Collections.singletonList(315));
        hashMap.put(2, Arrays.asList(new Integer[]{154, 200, 201, 202, 301, 304, 305, 308, 310, 311, 312, 314, 318, 319, 320}));
        hashMap.put(3, Arrays.asList(new Integer[]{300, 309, 317}));
        hashMap.put(4, Collections.singletonList(306));
        hashMap.put(5, Collections.singletonList(302));
        hashMap.put(6, Arrays.asList(new Integer[]{155, 307, 507}));
        hashMap.put(7, Collections.singletonList(400));
        hashMap.put(8, Collections.singletonList(316));
        hashMap.put(9, Collections.singletonList(303));
        if (list == null || list.isEmpty()) {
            list = null;
        } else {
            HashSet hashSet = new HashSet();
            w5.d iterator = list.listIterator(0);
            while (iterator.hasNext()) {
                Integer num = (Integer) iterator.next();
                List list2 = (List) hashMap.get(num);
                if (list2 != null) {
                    hashSet.addAll(list2);
                } else if (num.intValue() != 0) {
                    hashSet.add(num);
                }
            }
            return h_2.k(hashSet);
        }
        return list;
    }

    /**
     * Collapses prefs codes into app codes. For example, [201, 311, 507] becomes {2, 6}. Unmapped
     * codes pass through unchanged. Null or empty input returns the same value as the all-selected
     * case below.
     */
    public h_2 convertPrefsTrTypesToAppTrTypes(h_2 list) {
        HashMap hashMap = new HashMap();
        hashMap.put(200, 2);
        hashMap.put(201, 2);
        hashMap.put(202, 2);
        hashMap.put(154, 2);
        hashMap.put(301, 2);
        hashMap.put(304, 2);
        hashMap.put(305, 2);
        hashMap.put(308, 2);
        hashMap.put(310, 2);
        hashMap.put(311, 2);
        hashMap.put(312, 2);
        hashMap.put(314, 2);
        hashMap.put(318, 2);
        hashMap.put(319, 2);
        hashMap.put(320, 2);
        hashMap.put(315, 1);
        hashMap.put(300, 3);
        hashMap.put(302, 5);
        hashMap.put(303, 9);
        hashMap.put(306, 4);
        hashMap.put(155, 6);
        hashMap.put(307, 6);
        hashMap.put(507, 6);
        if (list == null || list.isEmpty()) {
            w5.d emptyIterator = h_2.b_2;
            return y_2.e;
        }
        HashSet hashSet = new HashSet(list.size());
        w5.d iterator = list.listIterator(0);
        while (iterator.hasNext()) {
            Integer num = (Integer) iterator.next();
            Integer num2 = (Integer) hashMap.get(num);
            if (num2 != null) {
                hashSet.add(num2);
            } else {
                hashSet.add(num);
            }
        }
        // Any one of 150, 151, 152, 153 or 156 adds 0 to the set.
        if (hashSet.contains(150) || hashSet.contains(151) || hashSet.contains(152) || hashSet.contains(153) || hashSet.contains(156)) {
            hashSet.add(0);
        }
        // When every type is selected, an empty list is returned
        if (hashSet.contains(0) && hashSet.contains(150) && hashSet.contains(151) && hashSet.contains(152) && hashSet.contains(153) && hashSet.contains(156) && hashSet.contains(2) && hashSet.contains(3) && hashSet.contains(4) && hashSet.contains(5) && hashSet.contains(6) && hashSet.contains(9)) {
            // The check does not include 1, 7 or 8, so a set missing them still collapses to this
            // value.
            return y_2.e;
        }
        return h_2.k(hashSet);
    }

    /**
     * Writes only non-default values: maxChange when not 4, minTime when 0 or more, booleans when
     * true, maxArcLengthFrom when not -1, and vias and trTypes when non-empty. Parsing this output
     * restores the omitted defaults.
     */
    public JSONObject createJSON(Task2 task) throws JSONException {
        JSONObject json = new JSONObject();
        if (!this.vias.isEmpty()) {
            JSONArray array = new JSONArray();
            w5.d iterator = this.vias.listIterator(0);
            while (iterator.hasNext()) {
                array.put(((EswsPrefs$EswsPrefsObjectItemInfo) iterator.next()).createJSON(task));
            }
            json.put("vias", array);
        }
        int maxChange = this.maxChange;
        if (maxChange != 4) {
            json.put("maxChange", maxChange);
        }
        int minTime = this.minTime;
        if (minTime >= 0) {
            json.put("minTime", minTime);
        }
        boolean noReservation = this.noReservation;
        if (noReservation) {
            json.put("bigTrain", noReservation);
        }
        boolean lowDeckConn = this.lowDeckConn;
        if (lowDeckConn) {
            json.put("lowDeckConn", lowDeckConn);
        }
        boolean lowDeckConnTr = this.lowDeckConnTr;
        if (lowDeckConnTr) {
            json.put("lowDeckConnTr", lowDeckConnTr);
        }
        boolean wheelChair = this.wheelChair;
        if (wheelChair) {
            json.put("wheelChair", wheelChair);
        }
        boolean children = this.children;
        if (children) {
            json.put("children", children);
        }
        boolean bicycle = this.bicycle;
        if (bicycle) {
            json.put("bicycle", bicycle);
        }
        // ownerMaskExcludeInclude is written only together with non-empty ownerMaskNames. With
        // empty names it is dropped and reads back as false.
        if (!this.ownerMaskNames.isEmpty()) {
            json.put("ownerMaskNames", this.ownerMaskNames);
            json.put("ownerMaskExcludeInclude", this.ownerMaskExcludeInclude);
        }
        if (!this.trTypes.isEmpty()) {
            JSONArray array2 = new JSONArray();
            // trTypes go out as prefs codes, and the round trip is not exact. For example, prefs
            // 201 is read as app 2 and then written back as all fifteen codes mapped to 2.
            w5.d iterator2 = convertAppTrTypesToPrefsTrTypes(this.trTypes).listIterator(0);
            while (iterator2.hasNext()) {
                array2.put(((Integer) iterator2.next()).intValue());
            }
            json.put("trTypes", array2);
        }
        int maxArcLengthFrom = this.maxArcLengthFrom;
        if (maxArcLengthFrom != -1) {
            json.put("maxArcLengthFrom", maxArcLengthFrom);
        }
        return json;
    }

    public int getMaxChange() {
        return this.maxChange;
    }

    public int getMinTime() {
        return this.minTime;
    }

    public String getOwnerMaskNames() {
        return this.ownerMaskNames;
    }

    public h_2 getTrTypes() {
        return this.trTypes;
    }

    public h_2 getVias() {
        return this.vias;
    }

    public boolean isBicycle() {
        return this.bicycle;
    }

    public boolean isChildren() {
        return this.children;
    }

    public boolean isLowDeckConn() {
        return this.lowDeckConn;
    }

    public boolean isLowDeckConnTr() {
        return this.lowDeckConnTr;
    }

    public boolean isNoReservation() {
        return this.noReservation;
    }

    public boolean isOwnerMaskExcludeInclude() {
        return this.ownerMaskExcludeInclude;
    }

    /**
     * Walking at the start and end counts as on only for a positive value. Both 0 and the -1
     * default mean off.
     */
    public boolean isWalkingBeginningEndOn() {
        return this.maxArcLengthFrom > 0;
    }

    public boolean isWheelChair() {
        return this.wheelChair;
    }

    @Override
    public void save(ApiDataOutput apiDataOutput, int flags) {
        apiDataOutput.write(this.vias, flags);
        apiDataOutput.write(this.maxChange);
        apiDataOutput.write(this.minTime);
        apiDataOutput.write(this.noReservation);
        apiDataOutput.write(this.lowDeckConn);
        apiDataOutput.write(this.lowDeckConnTr);
        apiDataOutput.write(this.wheelChair);
        apiDataOutput.write(this.children);
        apiDataOutput.write(this.bicycle);
        apiDataOutput.write(this.ownerMaskNames);
        apiDataOutput.write(this.ownerMaskExcludeInclude);
        apiDataOutput.writeIntegers(this.trTypes);
        apiDataOutput.write(this.maxArcLengthFrom);
    }

    /**
     * trTypes are expected in app codes. createJSON calls isEmpty on vias, ownerMaskNames and
     * trTypes, so none of them may be null.
     */
    public EswsPrefs$EswsPrefsAdvancedFormConnInfo(h_2 vias, int maxChange, int minTime, boolean noReservation, boolean lowDeckConn, boolean lowDeckConnTr, boolean wheelChair, boolean children, boolean bicycle, String ownerMaskNames, boolean ownerMaskExcludeInclude, h_2 trTypes, int maxArcLengthFrom) {
        this.vias = vias;
        this.maxChange = maxChange;
        this.minTime = minTime;
        this.noReservation = noReservation;
        this.lowDeckConn = lowDeckConn;
        this.lowDeckConnTr = lowDeckConnTr;
        this.wheelChair = wheelChair;
        this.children = children;
        this.bicycle = bicycle;
        this.ownerMaskNames = ownerMaskNames;
        this.ownerMaskExcludeInclude = ownerMaskExcludeInclude;
        this.trTypes = trTypes;
        this.maxArcLengthFrom = maxArcLengthFrom;
    }

    public EswsPrefs$EswsPrefsAdvancedFormConnInfo(ParcelReader reader) {
        this.vias = reader.readImmutableList(EswsPrefs$EswsPrefsObjectItemInfo.CREATOR);
        this.maxChange = reader.readInt();
        this.minTime = reader.readInt();
        this.noReservation = reader.readBoolean();
        this.lowDeckConn = reader.readBoolean();
        this.lowDeckConnTr = reader.readBoolean();
        this.wheelChair = reader.readBoolean();
        this.children = reader.readBoolean();
        this.bicycle = reader.readBoolean();
        this.ownerMaskNames = reader.readString();
        this.ownerMaskExcludeInclude = reader.readBoolean();
        this.trTypes = reader.readIntegers();
        this.maxArcLengthFrom = reader.readInt();
    }
}
