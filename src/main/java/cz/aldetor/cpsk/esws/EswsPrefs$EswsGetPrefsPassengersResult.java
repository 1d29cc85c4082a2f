package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.lib.task.TaskErrors$ITaskError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result carrying passenger preferences. info is null whenever the result is not valid.
 */
public class EswsPrefs$EswsGetPrefsPassengersResult extends EswsBase$EswsResult<EswsPrefs$EswsGetPrefsPassengersParam> {

    public static final ApiCreator CREATOR = new PaymentPrefsTypeFactory(28);
    private final EswsPrefs$EswsPrefsPassengersInfo info;

    public EswsPrefs$EswsGetPrefsPassengersResult(EswsPrefs$EswsGetPrefsPassengersParam param, TaskErrors$ITaskError error, EswsPrefs$EswsPrefsPassengersInfo info) {
        super(param, error);
        this.info = info;
    }

    public EswsPrefs$EswsPrefsPassengersInfo getInfo() {
        return this.info;
    }

    /**
     * info is written only for a valid result. The parcel constructor reads it under the same
     * isValidResult check, after super has restored the state that check depends on.
     */
    @Override
    public void save(ApiDataOutput apiDataOutput, int flags) {
        super.save(apiDataOutput, flags);
        if (isValidResult()) {
            apiDataOutput.write(this.info, flags);
        }
    }

    /**
     * The JSON is parsed into info only on success, so a failed response never reaches the info
     * parser.
     */
    public EswsPrefs$EswsGetPrefsPassengersResult(EswsPrefs$EswsGetPrefsPassengersParam param, JSONObject json) throws JSONException {
        super(param, json);
        if (isValidResult()) {
            this.info = new EswsPrefs$EswsPrefsPassengersInfo(json);
        } else {
            this.info = null;
        }
    }

    public EswsPrefs$EswsGetPrefsPassengersResult(ParcelReader reader) {
        super(reader);
        if (isValidResult()) {
            this.info = (EswsPrefs$EswsPrefsPassengersInfo) reader.readObject(EswsPrefs$EswsPrefsPassengersInfo.CREATOR);
        } else {
            this.info = null;
        }
    }
}
