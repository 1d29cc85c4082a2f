package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;
import app.ranges2.CommonHelpers;

import cz.aldetor.cpsk.crws.CrwsFormats;
import cz.aldetor.cpsk.lib.base.ApiBase$ApiParcelable;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import w5.h_2;

/**
 * The passenger list together with its timestamp, built from JSON or read back from a parcel.
 */
public class EswsPrefs$EswsPrefsPassengersInfo extends ApiBase$ApiParcelable {
    public static final ApiCreator CREATOR = new TravelOrderState(9);

    private final h_2<EswsPrefs$EswsPrefsPassengerInfo> passengers;
    private final wb.c_2 timestamp;

    public EswsPrefs$EswsPrefsPassengersInfo(JSONObject json) throws JSONException {
        // the passengers are collected into a growing array with an initial capacity of 4
        g8.h_2.k(4, "initialCapacity");
        Object[] items = new Object[4];
        // A missing "passengers" key gives an empty list. One malformed passenger aborts the whole
        // constructor.
        JSONArray jsonArray = CommonHelpers.optJSONArrayOrEmpty("passengers", json);
        int count = 0;
        for (int index = 0; index < jsonArray.length(); ++index) {
            EswsPrefs$EswsPrefsPassengerInfo info = new EswsPrefs$EswsPrefsPassengerInfo(jsonArray.getJSONObject(index));
            if (items.length < count + 1) {
                items = Arrays.copyOf(items, w5.a_2.c(items.length, count + 1));
            }
            items[count++] = info;
        }
        this.passengers = h_2.h(count, items);
        // The key is "timeStamp", with a capital S. An empty or absent value falls back to the
        // current time at parse, so two parses of the same JSON can differ.
        String timestamp = CommonHelpers.optStringOrEmpty("timeStamp", json);
        this.timestamp = !timestamp.equals("") ? CrwsFormats.ISO_DATE_TIME_FORMAT.a(timestamp) : new wb.c_2(System.currentTimeMillis());
    }

    public h_2<EswsPrefs$EswsPrefsPassengerInfo> getPassengers() {
        return this.passengers;
    }

    public wb.c_2 getTimestamp() {
        return this.timestamp;
    }

    @Override
    public void save(ApiDataOutput parcel, int flags) {
        // Passengers are written before the timestamp, matching the ParcelReader constructor
        // below.
        parcel.write(this.passengers, flags);
        parcel.write(this.timestamp);
    }

    public EswsPrefs$EswsPrefsPassengersInfo(ParcelReader parcel) {
        this.passengers = parcel.readImmutableList(EswsPrefs$EswsPrefsPassengerInfo.CREATOR);
        this.timestamp = parcel.readDateTime();
    }
}
