package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.lib.task.TaskErrors$ITaskError;

import org.json.JSONObject;

public class EswsPrefs$EswsAddPrefsFavoriteWithPutResult
        extends EswsBase$EswsResult<EswsPrefs$EswsAddPrefsFavoriteWithPutParam> {
    public static final ApiCreator CREATOR = new EswsObjectCreator(18);
    /**
     * Taken from the response's "data" field. It is -1 whenever the result is not valid.
     */
    private final int guid;

    public EswsPrefs$EswsAddPrefsFavoriteWithPutResult(EswsPrefs$EswsAddPrefsFavoriteWithPutParam param,
            TaskErrors$ITaskError error, int guid) {
        super(param, error);
        this.guid = guid;
    }

    public int getGuid() {
        return this.guid;
    }

    @Override
    public void save(ApiDataOutput dest, int flags) {
        // Base state is written first because the reader checks it to decide whether a guid
        // follows.
        super.save(dest, flags);
        if (isValidResult()) {
            dest.write(this.guid);
        }
    }

    public EswsPrefs$EswsAddPrefsFavoriteWithPutResult(EswsPrefs$EswsAddPrefsFavoriteWithPutParam param,
            JSONObject data) {
        super(param, data);
        if (isValidResult()) {
            // optInt gives 0 when "data" is absent or not a number, so a guid of 0 does not prove
            // the server sent one.
            this.guid = data.optInt("data");
        } else {
            this.guid = -1;
        }
    }

    public EswsPrefs$EswsAddPrefsFavoriteWithPutResult(ParcelReader in) {
        super(in);
        // The guid is read only when save wrote one. Otherwise nothing follows the base state.
        if (isValidResult()) {
            this.guid = in.readInt();
        } else {
            this.guid = -1;
        }
    }
}
