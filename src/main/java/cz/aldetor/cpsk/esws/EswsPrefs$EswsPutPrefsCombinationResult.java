package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.lib.task.TaskErrors$ITaskError;

import org.json.JSONObject;

/**
 * Result of putCombination. It adds no fields, so its parcel layout is exactly the base result's.
 */
public class EswsPrefs$EswsPutPrefsCombinationResult extends
        EswsBase$EswsResult<EswsPrefs$EswsPutPrefsCombinationParam> {
    public static final ApiCreator CREATOR = new PrefsTicketTypeFactory(15);

    public EswsPrefs$EswsPutPrefsCombinationResult(EswsPrefs$EswsPutPrefsCombinationParam param, TaskErrors$ITaskError error) {
        super(param, error);
    }

    public EswsPrefs$EswsPutPrefsCombinationResult(EswsPrefs$EswsPutPrefsCombinationParam param, JSONObject jsonObject) {
        super(param, jsonObject);
    }

    /**
     * Parcel reading is left entirely to the base class, matching save().
     */
    public EswsPrefs$EswsPutPrefsCombinationResult(ParcelReader reader) {
        super(reader);
    }

    @Override public void save(ApiDataOutput out, int flags) {
        super.save(out, flags);
    }
}
