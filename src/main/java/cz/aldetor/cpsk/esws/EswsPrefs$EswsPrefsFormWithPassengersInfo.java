package cz.aldetor.cpsk.esws;

import android.content.Context;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;
import app.ranges2.CommonHelpers;

import cz.aldetor.cpsk.lib.base.ApiBase$ApiParcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Combines a form (favorites, history, shields) with its passengers. Both come from one JSON
 * object or one parcel.
 */
public class EswsPrefs$EswsPrefsFormWithPassengersInfo extends ApiBase$ApiParcelable {
    public static final ApiCreator CREATOR = new TravelOrderState(4);

    private final EswsPrefs$EswsPrefsFormInfo formInfo;
    private final EswsPrefs$EswsPrefsPassengersInfo passengersInfo;

    public EswsPrefs$EswsPrefsFormWithPassengersInfo(JSONObject json, Context context) throws JSONException {
        // A missing "form" or "passengers" key is read through the OrEmpty helper, so both parts
        // are still constructed.
        this.formInfo = new EswsPrefs$EswsPrefsFormInfo(CommonHelpers.optJSONObjectOrEmpty("form", json), context);
        this.passengersInfo = new EswsPrefs$EswsPrefsPassengersInfo(CommonHelpers.optJSONObjectOrEmpty("passengers", json));
    }

    public EswsPrefs$EswsPrefsFormInfo getFormInfo() {
        return this.formInfo;
    }

    public EswsPrefs$EswsPrefsPassengersInfo getPassengersInfo() {
        return this.passengersInfo;
    }

    @Override
    public void save(ApiDataOutput parcel, int flags) {
        parcel.write(this.formInfo, flags);
        parcel.write(this.passengersInfo, flags);
    }

    public EswsPrefs$EswsPrefsFormWithPassengersInfo(ParcelReader parcel) {
        this.formInfo = (EswsPrefs$EswsPrefsFormInfo)parcel.readObject(EswsPrefs$EswsPrefsFormInfo.CREATOR);
        this.passengersInfo = (EswsPrefs$EswsPrefsPassengersInfo)parcel.readObject(EswsPrefs$EswsPrefsPassengersInfo.CREATOR);
    }
}
