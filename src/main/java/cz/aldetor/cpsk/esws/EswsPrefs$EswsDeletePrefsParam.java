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
 * Request to delete prefs. prefsToDelete is sent as a query parameter.
 */
public class EswsPrefs$EswsDeletePrefsParam extends EswsBase$EswsParam {
    public static final ApiCreator CREATOR = new EswsObjectCreator(21);
    private final String customerId;
    private final int prefsToDelete;

    public EswsPrefs$EswsDeletePrefsParam(String customerId, int prefsToDelete) {
        this.customerId = customerId;
        this.prefsToDelete = prefsToDelete;
    }

    @Override
    public void addPathSegments(EswsRequestContext context, TaskContext taskContext, List<String> pathSegments) {
        pathSegments.add("00000000-0000-0000-0000-000000000000");
        pathSegments.add("customer");
        pathSegments.add(this.customerId);
        pathSegments.add("prefs");
        pathSegments.add("delete");
    }

    @Override
    public void addQueryParams(EswsRequestContext context, TaskContext taskContext, Map<String, String> params) {
        // The value is sent as a decimal string. For example, 3 becomes prefsToDelete=3.
        params.put("prefsToDelete", String.valueOf(this.prefsToDelete));
    }

    public String getCustomerId() {
        return this.customerId;
    }

    public int getPrefsToDelete() {
        return this.prefsToDelete;
    }

    @Override
    public void save(ApiDataOutput dest, int flags) {
        dest.write(this.customerId);
        dest.write(this.prefsToDelete);
    }

    @Override
    public EswsPrefs$EswsDeletePrefsResult createErrorResult(EswsRequestContext context, TaskContext taskContext,
            TaskErrors$ITaskError error) {
        return new EswsPrefs$EswsDeletePrefsResult(this, error);
    }

    @Override
    public EswsPrefs$EswsDeletePrefsResult createResult(EswsRequestContext context, TaskContext taskContext,
            JSONObject json) {
        return new EswsPrefs$EswsDeletePrefsResult(this, json);
    }

    /**
     * Fields are read in the same order that save writes them.
     */
    public EswsPrefs$EswsDeletePrefsParam(ParcelReader in) {
        this.customerId = in.readString();
        this.prefsToDelete = in.readInt();
    }
}
