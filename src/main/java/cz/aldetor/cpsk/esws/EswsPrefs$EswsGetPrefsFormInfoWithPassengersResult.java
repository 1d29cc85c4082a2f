package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.lib.task.TaskErrors$ITaskError;

import org.json.JSONException;
import org.json.JSONObject;

public class EswsPrefs$EswsGetPrefsFormInfoWithPassengersResult
        extends EswsBase$EswsResult<EswsPrefs$EswsGetPrefsFormInfoWithPassengersParam> {
    public static final ApiCreator CREATOR = new EswsObjectCreator(26);
    /**
     * Null unless the result is valid.
     */
    private final EswsPrefs$EswsPrefsFormWithPassengersInfo info;

    public EswsPrefs$EswsGetPrefsFormInfoWithPassengersResult(EswsPrefs$EswsGetPrefsFormInfoWithPassengersParam param,
            TaskErrors$ITaskError error, EswsPrefs$EswsPrefsFormWithPassengersInfo info) {
        super(param, error);
        this.info = info;
    }

    public EswsPrefs$EswsPrefsFormWithPassengersInfo getInfo() {
        return this.info;
    }

    @Override
    public void save(ApiDataOutput dest, int flags) {
        // Base state is written first because the reader checks it before deciding whether info
        // follows.
        super.save(dest, flags);
        if (isValidResult()) {
            dest.write(this.info, flags);
        }
    }

    public EswsPrefs$EswsGetPrefsFormInfoWithPassengersResult(EswsPrefs$EswsGetPrefsFormInfoWithPassengersParam param,
            JSONObject data) throws JSONException {
        super(param, data);
        if (isValidResult()) {
            // Parsed from the whole response using the param's context, which is null when the
            // param was restored from a parcel.
            this.info = new EswsPrefs$EswsPrefsFormWithPassengersInfo(data,
                    EswsPrefs$EswsGetPrefsFormInfoWithPassengersParam.getContext(param));
        } else {
            this.info = null;
        }
    }

    public EswsPrefs$EswsGetPrefsFormInfoWithPassengersResult(ParcelReader in) {
        super(in);
        // Info is read only when save wrote it, which is only for valid results. Otherwise it
        // stays null.
        if (isValidResult()) {
            this.info = (EswsPrefs$EswsPrefsFormWithPassengersInfo) in.readObject(EswsPrefs$EswsPrefsFormWithPassengersInfo.CREATOR);
        } else {
            this.info = null;
        }
    }
}
