package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.lib.task.TaskContext;
import cz.aldetor.cpsk.lib.task.TaskErrors$ITaskError;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request parameters for reading a customer's passenger preferences. The path is built from fixed
 * segments around the customer id, and no query parameters are sent.
 */
public class EswsPrefs$EswsGetPrefsPassengersParam extends EswsBase$EswsParam {

    public static final ApiCreator CREATOR = new PaymentPrefsTypeFactory(27);
    private final String customerId;

    public EswsPrefs$EswsGetPrefsPassengersParam(String customerId) {
        this.customerId = customerId;
    }

    /**
     * The order of the segments is the request path, so customerId must stay between "customer"
     * and "prefs".
     */
    @Override
    public void addPathSegments(EswsRequestContext eswsRequestContext, TaskContext taskContext, List<String> list) {
        list.add("YOUR_APP_ID");
        list.add("customer");
        list.add(this.customerId);
        list.add("prefs");
        list.add("passengers");
    }

    @Override
    public void addQueryParams(EswsRequestContext eswsRequestContext, TaskContext taskContext, Map<String, String> map) {
    }

    public String getCustomerId() {
        return this.customerId;
    }

    /**
     * Writes only customerId. The ParcelReader constructor reads it back, so the two must change
     * together.
     */
    @Override
    public void save(ApiDataOutput apiDataOutput, int flags) {
        apiDataOutput.write(this.customerId);
    }

    @Override
    public EswsPrefs$EswsGetPrefsPassengersResult createErrorResult(EswsRequestContext eswsRequestContext, TaskContext taskContext, TaskErrors$ITaskError error) {
        return new EswsPrefs$EswsGetPrefsPassengersResult(this, error, null);
    }

    @Override
    public EswsPrefs$EswsGetPrefsPassengersResult createResult(EswsRequestContext eswsRequestContext, TaskContext taskContext, JSONObject json) throws JSONException {
        return new EswsPrefs$EswsGetPrefsPassengersResult(this, json);
    }

    public EswsPrefs$EswsGetPrefsPassengersParam(ParcelReader reader) {
        this.customerId = reader.readString();
    }
}
