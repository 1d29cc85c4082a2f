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
 * Parameters for moving a favorite search item. A prevSearchItemId of -2 keeps it out of the
 * query.
 */
public class EswsPrefs$EswsMovePrefsFavoriteParam extends EswsBase$EswsParam {

    public static final ApiCreator CREATOR = new PaymentPrefsTypeFactory(29);
    private final String customerId;
    private final int prevSearchItemId;
    private final int searchItemId;
    private final int tabType;

    /**
     * Argument order is searchItemId, then prevSearchItemId, which differs from the order the
     * fields are declared in.
     */
    public EswsPrefs$EswsMovePrefsFavoriteParam(String customerId, int searchItemId, int prevSearchItemId, int tabType) {
        this.customerId = customerId;
        this.searchItemId = searchItemId;
        this.prevSearchItemId = prevSearchItemId;
        this.tabType = tabType;
    }

    @Override
    public void addPathSegments(EswsRequestContext eswsRequestContext, TaskContext taskContext, List<String> list) {
        list.add("YOUR_APP_ID");
        list.add("customer");
        list.add(this.customerId);
        list.add("prefs");
        list.add("moveFavorite");
    }

    /**
     * -2 is the only value that drops prevSearchItemId from the query. searchItemId and tabType
     * are always sent.
     */
    @Override
    public void addQueryParams(EswsRequestContext eswsRequestContext, TaskContext taskContext, Map<String, String> map) {
        map.put("searchItemId", String.valueOf(this.searchItemId));
        int prevSearchItemId = this.prevSearchItemId;
        if (prevSearchItemId != -2) {
            map.put("prevSearchItemId", String.valueOf(prevSearchItemId));
        }
        map.put("tabType", String.valueOf(this.tabType));
    }

    public String getCustomerId() {
        return this.customerId;
    }

    public int getPrevSearchItemId() {
        return this.prevSearchItemId;
    }

    public int getSearchItemId() {
        return this.searchItemId;
    }

    public int getTabType() {
        return this.tabType;
    }

    /**
     * The write order (customerId, searchItemId, prevSearchItemId, tabType) must match the
     * ParcelReader constructor exactly.
     */
    @Override
    public void save(ApiDataOutput apiDataOutput, int flags) {
        apiDataOutput.write(this.customerId);
        apiDataOutput.write(this.searchItemId);
        apiDataOutput.write(this.prevSearchItemId);
        apiDataOutput.write(this.tabType);
    }

    @Override
    public EswsPrefs$EswsMovePrefsFavoriteResult createErrorResult(EswsRequestContext eswsRequestContext, TaskContext taskContext, TaskErrors$ITaskError error) {
        return new EswsPrefs$EswsMovePrefsFavoriteResult(this, error);
    }

    @Override
    public EswsPrefs$EswsMovePrefsFavoriteResult createResult(EswsRequestContext eswsRequestContext, TaskContext taskContext, JSONObject json) {
        return new EswsPrefs$EswsMovePrefsFavoriteResult(this, json);
    }

    public EswsPrefs$EswsMovePrefsFavoriteParam(ParcelReader reader) {
        this.customerId = reader.readString();
        this.searchItemId = reader.readInt();
        this.prevSearchItemId = reader.readInt();
        this.tabType = reader.readInt();
    }
}
