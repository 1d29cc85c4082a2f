package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.lib.task.Task2;
import cz.aldetor.cpsk.lib.task.TaskContext;
import cz.aldetor.cpsk.lib.task.TaskErrors$ITaskError;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a favourite by sending the whole search item in the request body instead of an id in the
 * query.
 */
public class EswsPrefs$EswsAddPrefsFavoriteWithPutParam extends EswsBase$EswsParam {
    public static final ApiCreator CREATOR = new EswsObjectCreator(17);
    private final String customerId;
    private final EswsPrefs$EswsPrefsSearchItemInfo searchItemInfo;

    public EswsPrefs$EswsAddPrefsFavoriteWithPutParam(String customerId,
            EswsPrefs$EswsPrefsSearchItemInfo searchItemInfo) {
        this.customerId = customerId;
        this.searchItemInfo = searchItemInfo;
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
    }

    public String getCustomerId() {
        return this.customerId;
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    @Override
    public JSONObject getPostContent(Task2 task, TaskContext context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("searchItem", this.searchItemInfo.createJSON(task));
        return json;
    }

    @Override
    public void save(ApiDataOutput dest, int flags) {
        dest.write(this.customerId);
        dest.write(this.searchItemInfo, flags);
    }

    @Override
    public EswsPrefs$EswsAddPrefsFavoriteWithPutResult createErrorResult(EswsRequestContext context,
            TaskContext taskContext, TaskErrors$ITaskError error) {
        // -1 marks a missing guid, the same value the result uses when a response is not valid.
        return new EswsPrefs$EswsAddPrefsFavoriteWithPutResult(this, error, -1);
    }

    @Override
    public EswsPrefs$EswsAddPrefsFavoriteWithPutResult createResult(EswsRequestContext context,
            TaskContext taskContext, JSONObject json) {
        return new EswsPrefs$EswsAddPrefsFavoriteWithPutResult(this, json);
    }

    public EswsPrefs$EswsAddPrefsFavoriteWithPutParam(ParcelReader in) {
        this.customerId = in.readString();
        this.searchItemInfo = (EswsPrefs$EswsPrefsSearchItemInfo) in.readObject(EswsPrefs$EswsPrefsSearchItemInfo.CREATOR);
    }
}
