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
 * Wraps a single EswsPrefsUserInputArrDepInfo under the "userInput" key, for both JSON and
 * parcels.
 */
public class EswsPrefs$EswsPrefsItemArrDepInfo extends ApiBase$ApiParcelable {
    public static final ApiCreator CREATOR = new TravelOrderState(5);

    private final EswsPrefs$EswsPrefsUserInputArrDepInfo userInput;

    public EswsPrefs$EswsPrefsItemArrDepInfo(EswsPrefs$EswsPrefsUserInputArrDepInfo eswsPrefsUserInputArrDepInfo) {
        this.userInput = eswsPrefsUserInputArrDepInfo;
    }

    /**
     * A missing "userInput" key still yields a user-input object, built from the OrEmpty result.
     */
    public EswsPrefs$EswsPrefsItemArrDepInfo(JSONObject json, Context context) {
        this.userInput = new EswsPrefs$EswsPrefsUserInputArrDepInfo(CommonHelpers.optJSONObjectOrEmpty("userInput", json), context);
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

    public EswsPrefs$EswsPrefsUserInputArrDepInfo getUserInput() {
        return this.userInput;
    }

    @Override
    public void save(ApiDataOutput parcel, int flags) {
        parcel.write(this.userInput, flags);
    }

    public EswsPrefs$EswsPrefsItemArrDepInfo(ParcelReader parcel) {
        this.userInput = (EswsPrefs$EswsPrefsUserInputArrDepInfo)parcel.readObject(EswsPrefs$EswsPrefsUserInputArrDepInfo.CREATOR);
    }
}
