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
 * Request to add a favourite by search item id. The id is sent in the query string and there is no
 * request body.
 */
public class EswsPrefs$EswsAddPrefsFavoriteParam extends EswsBase$EswsParam {
    public static final ApiCreator CREATOR = new EswsObjectCreator(15);
    private final String customerId;
    private final int searchItemId;

    public EswsPrefs$EswsAddPrefsFavoriteParam(String customerId, int searchItemId) {
        this.customerId = customerId;
        this.searchItemId = searchItemId;
    }

    @Override
    public void addPathSegments(EswsRequestContext context, TaskContext taskContext, List<String> pathSegments) {
        pathSegments.add("00000000-0000-0000-0000-000000000000");
        pathSegments.add("customer");
        pathSegments.add(this.customerId);
        pathSegments.add("prefs");
        pathSegments.add("addFavorite");
    }

    @Override
    public void addQueryParams(EswsRequestContext context, TaskContext taskContext, Map<String, String> params) {
        // The int is sent as a decimal string. For example, 42 becomes searchItemId=42.
        params.put("searchItemId", String.valueOf(this.searchItemId));
    }

    public String getCustomerId() {
        return this.customerId;
    }

    public int getSearchItemId() {
        return this.searchItemId;
    }

    @Override
    public void save(ApiDataOutput dest, int flags) {
        dest.write(this.customerId);
        dest.write(this.searchItemId);
    }

    @Override
    public EswsPrefs$EswsAddPrefsFavoriteResult createErrorResult(EswsRequestContext context, TaskContext taskContext,
            TaskErrors$ITaskError error) {
        return new EswsPrefs$EswsAddPrefsFavoriteResult(this, error);
    }

    @Override
    public EswsPrefs$EswsAddPrefsFavoriteResult createResult(EswsRequestContext context, TaskContext taskContext,
            JSONObject json) {
        return new EswsPrefs$EswsAddPrefsFavoriteResult(this, json);
    }

    /**
     * Fields are read in the same order that save writes them.
     */
    public EswsPrefs$EswsAddPrefsFavoriteParam(ParcelReader in) {
        this.customerId = in.readString();
        this.searchItemId = in.readInt();
    }
}
