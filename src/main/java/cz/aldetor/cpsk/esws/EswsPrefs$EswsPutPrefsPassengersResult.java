package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.lib.task.TaskErrors$ITaskError;

import org.json.JSONObject;

/**
 * Result of putPassengers. It has no fields of its own, so its parcel layout is the base result's.
 */
public class EswsPrefs$EswsPutPrefsPassengersResult extends
        EswsBase$EswsResult<EswsPrefs$EswsPutPrefsPassengersParam> {
    public static final ApiCreator CREATOR = new PrefsTicketTypeFactory(17);

    public EswsPrefs$EswsPutPrefsPassengersResult(EswsPrefs$EswsPutPrefsPassengersParam param,
            TaskErrors$ITaskError error) {
        super(param, error);
    }

    public EswsPrefs$EswsPutPrefsPassengersResult(EswsPrefs$EswsPutPrefsPassengersParam param,
            JSONObject jsonObject) {
        super(param, jsonObject);
    }

    public EswsPrefs$EswsPutPrefsPassengersResult(ParcelReader reader) {
        super(reader);
    }

    /**
     * Only delegates. Any field added here would need writing here and reading in the reader
     * constructor in the same order.
     */
    @Override public void save(ApiDataOutput out, int flags) {
        super.save(out, flags);
    }
}
