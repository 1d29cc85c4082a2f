package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.lib.task.Task2;
import cz.aldetor.cpsk.lib.task.TaskContext;
import cz.aldetor.cpsk.lib.task.TaskErrors$ITaskError;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request parameter that sends the customer's passenger list as a POST body.
 */
public class EswsPrefs$EswsPutPrefsPassengersParam extends EswsBase$EswsParam {
    public static final ApiCreator CREATOR = new PrefsTicketTypeFactory(16);

    private final String customerId;
    private final List<EswsPrefs$EswsPrefsPassengerInfo> passengers;

    public EswsPrefs$EswsPutPrefsPassengersParam(String customerId, List<EswsPrefs$EswsPrefsPassengerInfo> passengers) {
        this.customerId = customerId;
        this.passengers = passengers;
    }

    /**
     * Reads customerId, then the passenger list, in the order save() writes them.
     */
    public EswsPrefs$EswsPutPrefsPassengersParam(ParcelReader reader) {
        this.customerId = reader.readString();
        this.passengers = reader.readImmutableList(EswsPrefs$EswsPrefsPassengerInfo.CREATOR);
    }

    @Override public String getHttpMethod() {
        return "POST";
    }

    @Override public EswsPrefs$EswsPutPrefsPassengersResult createErrorResult(EswsRequestContext eswsCtx, TaskContext ctx, TaskErrors$ITaskError error) {
        return new EswsPrefs$EswsPutPrefsPassengersResult(this, error);
    }

    @Override public EswsPrefs$EswsPutPrefsPassengersResult createResult(EswsRequestContext eswsCtx, TaskContext ctx, JSONObject jsonObject) {
        return new EswsPrefs$EswsPutPrefsPassengersResult(this, jsonObject);
    }

    /**
     * The path ends in putPassengers and is otherwise built like the putCombination path.
     */
    @Override public void addPathSegments(EswsRequestContext eswsCtx, TaskContext ctx, List<String> path) {
        path.add("YOUR_ESWS_APP_ID");
        path.add("customer");
        path.add(this.customerId);
        path.add("prefs");
        path.add("putPassengers");
    }

    /**
     * Everything goes in the body, so no query parameters are added.
     */
    @Override public void addQueryParams(EswsRequestContext eswsCtx, TaskContext ctx, Map<String, String> queryParams) {
    }

    /**
     * The body has the shape {"passengers": [...]}, with one object per passenger in list order.
     * An empty list still sends an empty array, while a null list would throw here.
     */
    @Override public JSONObject getPostContent(Task2 ctx, TaskContext eswsCtx) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray a_passengers = new JSONArray();
        for(EswsPrefs$EswsPrefsPassengerInfo p_passenger : this.passengers) {
            a_passengers.put(p_passenger.createJSON());
        }
        result.put("passengers", a_passengers);
        return result;
    }

    @Override
    public void save(ApiDataOutput out, int flags) {
        out.write(customerId);
        out.write(passengers, flags);
    }

    public String getCustomerId() {
        return customerId;
    }

    public List<EswsPrefs$EswsPrefsPassengerInfo> getPassengers() {
        return passengers;
    }
}
