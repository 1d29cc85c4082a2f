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
 * Request to store one search item in a customer's preferences. It is sent as a POST whose body
 * holds the item under the key "searchItem".
 */
public class EswsPrefs$EswsPutPrefsSearchItemParam extends EswsBase$EswsParam {

	private final String customerId;
	private final EswsPrefs$EswsPrefsSearchItemInfo searchItemInfo;

	public EswsPrefs$EswsPutPrefsSearchItemParam(String customerId,
			EswsPrefs$EswsPrefsSearchItemInfo searchItemInfo) {
		this.customerId = customerId;
		this.searchItemInfo = searchItemInfo;
	}

	@Override
	public EswsPrefs$EswsPutPrefsSearchItemResult createErrorResult(
			EswsRequestContext ctx, TaskContext taskContext,
			TaskErrors$ITaskError parseErr) {
		// A failed request carries -1 as guid. This matches the value the result's parcel
		// constructor uses for invalid results.
		return new EswsPrefs$EswsPutPrefsSearchItemResult(this, parseErr, -1);
	}

	@Override
	public EswsPrefs$EswsPutPrefsSearchItemResult createResult(
			EswsRequestContext ctx, TaskContext taskContext,
			JSONObject jsonMainObj) {
		return new EswsPrefs$EswsPutPrefsSearchItemResult(this, jsonMainObj);
	}

	@Override
	public void addPathSegments(EswsRequestContext ctx,
			TaskContext taskContext, List<String> segments) {
		// The segments form the path in this order. customerId sits between "customer" and
		// "prefs", so it must be set before the request is built.
		segments.add("ESWS_APP_ID");
		segments.add("customer");
		segments.add(customerId);
		segments.add("prefs");
		segments.add("putSearchItem");
	}

	@Override
	public void addQueryParams(EswsRequestContext ctx,
			TaskContext taskContext, Map<String, String> params) {
	}

	@Override
	public String getHttpMethod() {
		return "POST";
	}

	@Override
	public JSONObject getPostContent(Task2 task, TaskContext taskContext)
			throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("searchItem", searchItemInfo.createJSON(task));
		return jsonObj;
	}

	public String getCustomerId() {
		return customerId;
	}
	
	@Override
	public void save(ApiDataOutput out, int flags) {
		// Write order must match the ParcelReader constructor: customerId first, then
		// searchItemInfo.
		out.write(customerId);
		out.write(searchItemInfo, flags);
	}

	/**
	 * Kind 18 of this factory; the matching result uses 19.
	 */
	public static final ApiCreator CREATOR = new PrefsTicketTypeFactory(18);

    public EswsPrefs$EswsPutPrefsSearchItemParam(ParcelReader in) {
		customerId = in.readString();
        searchItemInfo = (EswsPrefs$EswsPrefsSearchItemInfo) in.readObject(EswsPrefs$EswsPrefsSearchItemInfo.CREATOR);
    }

}
