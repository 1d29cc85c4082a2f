package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.lib.task.TaskErrors$ITaskError;

import org.json.JSONException;
import org.json.JSONObject;

public class EswsPrefs$EswsGetPrefsFormInfoResult extends EswsBase$EswsResult<EswsPrefs$EswsGetPrefsFormInfoParam> {
    public static final ApiCreator CREATOR = new EswsObjectCreator(24);
    /**
     * Null unless the result is valid.
     */
    private final EswsPrefs$EswsPrefsFormInfo info;

    public EswsPrefs$EswsGetPrefsFormInfoResult(EswsPrefs$EswsGetPrefsFormInfoParam param, TaskErrors$ITaskError error,
            EswsPrefs$EswsPrefsFormInfo info) {
        super(param, error);
        this.info = info;
    }

    public EswsPrefs$EswsPrefsFormInfo getInfo() {
        return this.info;
    }

    @Override
    public void save(ApiDataOutput dest, int flags) {
        // Base state is written first because the reader checks it to decide whether info follows.
        super.save(dest, flags);
        if (isValidResult()) {
            dest.write(this.info, flags);
        }
    }

    public EswsPrefs$EswsGetPrefsFormInfoResult(EswsPrefs$EswsGetPrefsFormInfoParam param, JSONObject data)
            throws JSONException {
        super(param, data);
        if (isValidResult()) {
            // Parsed from the whole response using the param's context, which is null if the param
            // came from a parcel.
            this.info = new EswsPrefs$EswsPrefsFormInfo(data, EswsPrefs$EswsGetPrefsFormInfoParam.getContext(param));
        } else {
            this.info = null;
        }
    }

    public EswsPrefs$EswsGetPrefsFormInfoResult(ParcelReader in) {
        super(in);
        // Info is read only when save wrote it. Otherwise it stays null.
        if (isValidResult()) {
            this.info = (EswsPrefs$EswsPrefsFormInfo) in.readObject(EswsPrefs$EswsPrefsFormInfo.CREATOR);
        } else {
            this.info = null;
        }
    }
}
