package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.lib.task.TaskErrors$ITaskError;

import org.json.JSONObject;

/**
 * Result of adding a favourite by id. It holds nothing beyond the base result state.
 */
public class EswsPrefs$EswsAddPrefsFavoriteResult extends EswsBase$EswsResult<EswsPrefs$EswsAddPrefsFavoriteParam> {
    public static final ApiCreator CREATOR = new EswsObjectCreator(16);

    public EswsPrefs$EswsAddPrefsFavoriteResult(EswsPrefs$EswsAddPrefsFavoriteParam param, TaskErrors$ITaskError error) {
        super(param, error);
    }

    @Override
    public void save(ApiDataOutput dest, int flags) {
        super.save(dest, flags);
    }

    public EswsPrefs$EswsAddPrefsFavoriteResult(EswsPrefs$EswsAddPrefsFavoriteParam param, JSONObject data) {
        super(param, data);
    }

    public EswsPrefs$EswsAddPrefsFavoriteResult(ParcelReader in) {
        super(in);
    }
}
