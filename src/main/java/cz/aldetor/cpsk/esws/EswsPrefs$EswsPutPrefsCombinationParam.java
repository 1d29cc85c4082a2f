package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.lib.task.TaskContext;
import cz.aldetor.cpsk.lib.task.TaskErrors$ITaskError;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Request parameter for the prefs putCombination call. Unlike the passengers request, it has no
 * getHttpMethod override.
 */
public class EswsPrefs$EswsPutPrefsCombinationParam extends EswsBase$EswsParam {
    public static final ApiCreator CREATOR = new PrefsTicketTypeFactory(14);

    private final String customerId;
    private final String combId;
    private final int tabType;

    public EswsPrefs$EswsPutPrefsCombinationParam(String customerId, String combId, int tabType) {
        this.customerId = customerId;
        this.combId = combId;
        this.tabType = tabType;
    }

    /**
     * Reads customerId, combId, tabType in the order save() writes them.
     */
    public EswsPrefs$EswsPutPrefsCombinationParam(ParcelReader reader) {
        this.customerId = reader.readString();
        this.combId = reader.readString();
        this.tabType = reader.readInt();
    }

    @Override public EswsPrefs$EswsPutPrefsCombinationResult createErrorResult(EswsRequestContext eswsCtx, TaskContext ctx, TaskErrors$ITaskError error) {
        return new EswsPrefs$EswsPutPrefsCombinationResult(this, error);
    }

    @Override public EswsPrefs$EswsPutPrefsCombinationResult createResult(EswsRequestContext eswsCtx, TaskContext ctx, JSONObject jsonObject) {
        return new EswsPrefs$EswsPutPrefsCombinationResult(this, jsonObject);
    }

    /**
     * Resulting path: app id, customer, customerId, prefs, putCombination. customerId is added as
     * given.
     */
    @Override public void addPathSegments(EswsRequestContext eswsCtx, TaskContext ctx, List<String> path) {
        path.add("YOUR_ESWS_APP_ID");
        path.add("customer");
        path.add(this.customerId);
        path.add("prefs");
        path.add("putCombination");
    }

    @Override public void addQueryParams(EswsRequestContext eswsCtx, TaskContext ctx, Map<String, String> queryParams) {
        // String.valueOf turns a null combId into the text "null". A tabType of 3 becomes "3".
        queryParams.put("combinationId", String.valueOf(this.combId));
        queryParams.put("tabType", String.valueOf(this.tabType));
    }

    @Override
    public void save(ApiDataOutput out, int flags) {
        out.write(customerId);
        out.write(combId);
        out.write(tabType);
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getCombId() {
        return combId;
    }

    public int getTabType() {
        return tabType;
    }
}
