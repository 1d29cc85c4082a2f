package cz.aldetor.cpsk.esws;

import android.content.Context;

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
 * Requests form info together with passengers, limited by tab type and a maximum count.
 */
public class EswsPrefs$EswsGetPrefsFormInfoWithPassengersParam extends EswsBase$EswsParam {
    public static final ApiCreator CREATOR = new EswsObjectCreator(25);
    /**
     * The context is neither written by save nor read back, so a param restored from a parcel
     * holds null here.
     */
    private Context context;
    private final String customerId;
    private final int maxCount;
    private final int tabType;

    public EswsPrefs$EswsGetPrefsFormInfoWithPassengersParam(Context context, String customerId, int tabType,
            int maxCount) {
        this.context = context;
        this.customerId = customerId;
        this.tabType = tabType;
        this.maxCount = maxCount;
    }

    /**
     * Static accessor that lets the result pass this context on when parsing the response.
     */
    public static Context getContext(EswsPrefs$EswsGetPrefsFormInfoWithPassengersParam param) {
        return param.context;
    }

    @Override
    public void addPathSegments(EswsRequestContext context, TaskContext taskContext, List<String> pathSegments) {
        pathSegments.add("00000000-0000-0000-0000-000000000000");
        pathSegments.add("customer");
        pathSegments.add(this.customerId);
        pathSegments.add("prefs");
        pathSegments.add("formInfoWithPassengers");
    }

    @Override
    public void addQueryParams(EswsRequestContext context, TaskContext taskContext, Map<String, String> params) {
        // Both values go in the query string. For example, tabType 2 and maxCount 5 give
        // tabType=2&maxCount=5.
        params.put("tabType", String.valueOf(this.tabType));
        params.put("maxCount", String.valueOf(this.maxCount));
    }

    public String getCustomerId() {
        return this.customerId;
    }

    public int getMaxCount() {
        return this.maxCount;
    }

    public int getTabType() {
        return this.tabType;
    }

    @Override
    public void save(ApiDataOutput dest, int flags) {
        dest.write(this.customerId);
        dest.write(this.tabType);
        dest.write(this.maxCount);
    }

    @Override
    public EswsPrefs$EswsGetPrefsFormInfoWithPassengersResult createErrorResult(EswsRequestContext context,
            TaskContext taskContext, TaskErrors$ITaskError error) {
        // Error results carry null info.
        return new EswsPrefs$EswsGetPrefsFormInfoWithPassengersResult(this, error, null);
    }

    @Override
    public EswsPrefs$EswsGetPrefsFormInfoWithPassengersResult createResult(EswsRequestContext context,
            TaskContext taskContext, JSONObject json) throws JSONException {
        return new EswsPrefs$EswsGetPrefsFormInfoWithPassengersResult(this, json);
    }

    public EswsPrefs$EswsGetPrefsFormInfoWithPassengersParam(ParcelReader in) {
        this.customerId = in.readString();
        this.tabType = in.readInt();
        this.maxCount = in.readInt();
    }
}
