package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.lib.task.TaskErrors$ITaskError;

import org.json.JSONObject;

/**
 * Result of deleting prefs. It carries only the base result state.
 */
public class EswsPrefs$EswsDeletePrefsResult extends EswsBase$EswsResult<EswsPrefs$EswsDeletePrefsParam> {
    public static final ApiCreator CREATOR = new EswsObjectCreator(22);

    public EswsPrefs$EswsDeletePrefsResult(EswsPrefs$EswsDeletePrefsParam param, TaskErrors$ITaskError error) {
        super(param, error);
    }

    @Override
    public void save(ApiDataOutput dest, int flags) {
        super.save(dest, flags);
    }

    public EswsPrefs$EswsDeletePrefsResult(EswsPrefs$EswsDeletePrefsParam param, JSONObject data) {
        super(param, data);
    }

    public EswsPrefs$EswsDeletePrefsResult(ParcelReader in) {
        super(in);
    }
}
