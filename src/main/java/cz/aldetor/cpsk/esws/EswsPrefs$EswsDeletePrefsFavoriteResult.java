package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.lib.task.TaskErrors$ITaskError;

import org.json.JSONObject;

/**
 * Result of deleting a favourite. It holds nothing beyond the base result state.
 */
public class EswsPrefs$EswsDeletePrefsFavoriteResult extends EswsBase$EswsResult<EswsPrefs$EswsDeletePrefsFavoriteParam> {
    public static final ApiCreator CREATOR = new EswsObjectCreator(20);

    public EswsPrefs$EswsDeletePrefsFavoriteResult(EswsPrefs$EswsDeletePrefsFavoriteParam param,
            TaskErrors$ITaskError error) {
        super(param, error);
    }

    @Override
    public void save(ApiDataOutput dest, int flags) {
        super.save(dest, flags);
    }

    public EswsPrefs$EswsDeletePrefsFavoriteResult(EswsPrefs$EswsDeletePrefsFavoriteParam param, JSONObject data) {
        super(param, data);
    }

    public EswsPrefs$EswsDeletePrefsFavoriteResult(ParcelReader in) {
        super(in);
    }
}
