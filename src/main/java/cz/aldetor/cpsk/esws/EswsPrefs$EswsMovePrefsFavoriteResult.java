package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.lib.task.TaskErrors$ITaskError;

import org.json.JSONObject;

/**
 * Result with no payload of its own. save and every constructor only delegate to super, so the
 * parcel carries just the base state.
 */
public class EswsPrefs$EswsMovePrefsFavoriteResult extends EswsBase$EswsResult<EswsPrefs$EswsMovePrefsFavoriteParam> {

    public static final ApiCreator CREATOR = new PrefsTicketTypeFactory(0);

    public EswsPrefs$EswsMovePrefsFavoriteResult(EswsPrefs$EswsMovePrefsFavoriteParam param, TaskErrors$ITaskError error) {
        super(param, error);
    }

    @Override
    public void save(ApiDataOutput apiDataOutput, int flags) {
        super.save(apiDataOutput, flags);
    }

    public EswsPrefs$EswsMovePrefsFavoriteResult(EswsPrefs$EswsMovePrefsFavoriteParam param, JSONObject json) {
        super(param, json);
    }

    public EswsPrefs$EswsMovePrefsFavoriteResult(ParcelReader reader) {
        super(reader);
    }
}
