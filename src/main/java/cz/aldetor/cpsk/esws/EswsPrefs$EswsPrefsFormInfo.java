package cz.aldetor.cpsk.esws;

import android.content.Context;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;
import app.ranges2.CommonHelpers;
import cz.aldetor.cpsk.lib.base.ApiBase$ApiParcelable;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import w5.h_2;

/**
 * Holds the favorites, history and shields lists. They are built from JSON or read back from a
 * parcel, and are never reassigned afterwards.
 */
public class EswsPrefs$EswsPrefsFormInfo extends ApiBase$ApiParcelable {
    public static final ApiCreator CREATOR = new TravelOrderState(3);

    private final h_2<EswsPrefs$EswsPrefsSearchItemInfo> favorites;
    private final h_2<EswsPrefs$EswsPrefsSearchItemInfo> history;
    private final h_2<EswsPrefs$EswsPrefsShieldInfo> shields;

    public EswsPrefs$EswsPrefsFormInfo(JSONObject json, Context context) throws JSONException {
        // each list is collected into a growing array with an initial capacity of 4
        g8.h_2.k(4, "initialCapacity");
        Object[] items = new Object[4];
        // The favorites come from the key "favorite". Any element that is not a JSON object makes
        // getJSONObject throw JSONException, which aborts the whole constructor.
        JSONArray array = CommonHelpers.optJSONArrayOrEmpty("favorite", json);
        int count = 0;
        for (int index = 0; index < array.length(); ++index) {
            EswsPrefs$EswsPrefsSearchItemInfo info = new EswsPrefs$EswsPrefsSearchItemInfo(array.getJSONObject(index), context);
            // The array is replaced only when the next slot would fall past its end. A list of up
            // to 4 items never copies.
            if (items.length < count + 1) {
                items = Arrays.copyOf(items, w5.a_2.c(items.length, count + 1));
            }
            items[count++] = info;
        }
        this.favorites = h_2.h(count, items);
        g8.h_2.k(4, "initialCapacity");
        items = new Object[4];
        // The same collect-and-grow steps as above, for the "history" key.
        array = CommonHelpers.optJSONArrayOrEmpty("history", json);
        count = 0;
        for (int index = 0; index < array.length(); ++index) {
            EswsPrefs$EswsPrefsSearchItemInfo info = new EswsPrefs$EswsPrefsSearchItemInfo(array.getJSONObject(index), context);
            if (items.length < count + 1) {
                items = Arrays.copyOf(items, w5.a_2.c(items.length, count + 1));
            }
            items[count++] = info;
        }
        this.history = h_2.h(count, items);
        g8.h_2.k(4, "initialCapacity");
        items = new Object[4];
        // Shield entries are built without the Context, unlike the search items.
        array = CommonHelpers.optJSONArrayOrEmpty("shields", json);
        count = 0;
        for (int index = 0; index < array.length(); ++index) {
            EswsPrefs$EswsPrefsShieldInfo info = new EswsPrefs$EswsPrefsShieldInfo(array.getJSONObject(index));
            if (items.length < count + 1) {
                items = Arrays.copyOf(items, w5.a_2.c(items.length, count + 1));
            }
            items[count++] = info;
        }
        this.shields = h_2.h(count, items);
    }

    public h_2<EswsPrefs$EswsPrefsSearchItemInfo> getFavorites() {
        return this.favorites;
    }

    public h_2<EswsPrefs$EswsPrefsSearchItemInfo> getHistory() {
        return this.history;
    }

    public h_2<EswsPrefs$EswsPrefsShieldInfo> getShields() {
        return this.shields;
    }

    @Override
    public void save(ApiDataOutput parcel, int flags) {
        parcel.write(this.favorites, flags);
        parcel.write(this.history, flags);
        parcel.write(this.shields, flags);
    }

    /**
     * Reads the lists in the order save writes them: favorites, history, shields.
     */
    public EswsPrefs$EswsPrefsFormInfo(ParcelReader parcel) {
        this.favorites = parcel.readImmutableList(EswsPrefs$EswsPrefsSearchItemInfo.CREATOR);
        this.history = parcel.readImmutableList(EswsPrefs$EswsPrefsSearchItemInfo.CREATOR);
        this.shields = parcel.readImmutableList(EswsPrefs$EswsPrefsShieldInfo.CREATOR);
    }
}
