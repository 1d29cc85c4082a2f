package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;
import app.log.TimeConstants;
import app.ranges2.CommonHelpers;

import cz.aldetor.cpsk.crws.CrwsFormats;
import cz.aldetor.cpsk.lib.base.ApiBase$ApiParcelable;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import w5.h_2;

/**
 * One passenger: reduction ids, id, names, flags and birthdate. It is built from JSON, from values
 * or from a parcel.
 */
public class EswsPrefs$EswsPrefsPassengerInfo extends ApiBase$ApiParcelable {
    public static final ApiCreator CREATOR = new TravelOrderState(8);

    private final wb.c_2 birthdate;
    private final int flags;
    private final String name;
    private final int passengerId;
    private final h_2<Integer> reducId;
    private final String surname;

    public EswsPrefs$EswsPrefsPassengerInfo(h_2<Integer> reducId, int passengerId, String name, String surname, int flags, wb.c_2 birthDate) {
        this.reducId = reducId;
        this.passengerId = passengerId;
        this.name = name;
        this.surname = surname;
        this.flags = flags;
        this.birthdate = birthDate;
    }

    public EswsPrefs$EswsPrefsPassengerInfo(JSONObject json) throws JSONException {
        // the ids are collected into a growing array with an initial capacity of 4
        g8.h_2.k(4, "initialCapacity");
        Object[] items = new Object[4];
        // A missing "reducId" gives an empty list. An entry that cannot be read as an int throws
        // JSONException.
        JSONArray array = CommonHelpers.optJSONArrayOrEmpty("reducId", json);
        int count = 0;
        for (int index = 0; index < array.length(); ++index) {
            Integer id = array.getInt(index);
            if (items.length < count + 1) {
                items = Arrays.copyOf(items, w5.a_2.c(items.length, count + 1));
            }
            items[count++] = id;
        }
        this.reducId = h_2.h(count, items);
        this.passengerId = json.optInt("passengerId");
        this.name = CommonHelpers.optStringOrEmpty("name", json);
        this.surname = CommonHelpers.optStringOrEmpty("surname", json);
        this.flags = json.optInt("flags");
        // An absent or null birthdate is stored as TimeConstants.EPOCH. That value means "no
        // birthdate" throughout this class.
        this.birthdate = !json.isNull("birthdate") ? CrwsFormats.parseDate(json.getString("birthdate")) : TimeConstants.EPOCH;
    }

    public JSONObject createJSON() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();

        for (Integer id : reducId)
            array.put(id.intValue());
        json.put("reducId", array);
        json.put("passengerId", this.passengerId);
        json.put("name", this.name);
        json.put("surname", this.surname);
        json.put("flags", this.flags);
        // An EPOCH birthdate is left out of the JSON, so a missing value parses back to EPOCH. A
        // real birthdate equal to EPOCH would also be dropped.
        if (!this.birthdate.equals(TimeConstants.EPOCH))
            json.put("birthdate", CrwsFormats.DATE_TIME_FORMAT.c(this.birthdate));
        return json;
    }

    public wb.c_2 getBirthdate() {
        return this.birthdate;
    }

    public int getFlags() {
        return this.flags;
    }

    public String getName() {
        return this.name;
    }

    public int getPassengerId() {
        return this.passengerId;
    }

    public h_2<Integer> getReducId() {
        return this.reducId;
    }

    public String getSurname() {
        return this.surname;
    }

    @Override
    public void save(ApiDataOutput parcel, int flags) {
        // The parcel always carries the birthdate, including EPOCH. The field order must match the
        // ParcelReader constructor below.
        parcel.writeIntegers(this.reducId);
        parcel.write(this.passengerId);
        parcel.write(this.name);
        parcel.write(this.surname);
        parcel.write(this.flags);
        parcel.write(this.birthdate);
    }

    public EswsPrefs$EswsPrefsPassengerInfo(ParcelReader parcel) {
        this.reducId = parcel.readIntegers();
        this.passengerId = parcel.readInt();
        this.name = parcel.readString();
        this.surname = parcel.readString();
        this.flags = parcel.readInt();
        this.birthdate = parcel.readDateTime();
    }
}
