package cz.aldetor.cpsk.esws;

import android.content.Context;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;
import app.ranges2.CommonHelpers;

import cz.aldetor.cpsk.lib.base.ApiBase$ApiParcelable;
import cz.aldetor.cpsk.lib.task.Task2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a single EswsPrefsUserInputConnInfo under the "userInput" key, for both JSON and parcels.
 */
public class EswsPrefs$EswsPrefsItemConnInfo extends ApiBase$ApiParcelable {
    public static final ApiCreator CREATOR = new TravelOrderState(6);

    private final EswsPrefs$EswsPrefsUserInputConnInfo userInput;

    public EswsPrefs$EswsPrefsItemConnInfo(EswsPrefs$EswsPrefsUserInputConnInfo eswsPrefsUserInputConnInfo) {
        this.userInput = eswsPrefsUserInputConnInfo;
    }

    public EswsPrefs$EswsPrefsItemConnInfo(JSONObject json, Context context) throws JSONException {
        // A missing "userInput" key still yields a user-input object, built from the OrEmpty
        // result.
        this.userInput = new EswsPrefs$EswsPrefsUserInputConnInfo(CommonHelpers.optJSONObjectOrEmpty("userInput", json), context);
    }

    /**
     * Writes the same "userInput" key that the JSON constructor reads, so output can be parsed
     * back.
     */
    public JSONObject createJSON(Task2 task) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("userInput", this.userInput.createJSON(task));
        return json;
    }

    public EswsPrefs$EswsPrefsUserInputConnInfo getUserInput() {
        return this.userInput;
    }

    @Override
    public void save(ApiDataOutput parcel, int flags) {
        parcel.write(this.userInput, flags);
    }

    public EswsPrefs$EswsPrefsItemConnInfo(ParcelReader parcel) {
        this.userInput = (EswsPrefs$EswsPrefsUserInputConnInfo)parcel.readObject(EswsPrefs$EswsPrefsUserInputConnInfo.CREATOR);
    }
}
