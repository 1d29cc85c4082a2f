package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import app.log.CommonUtils;

import cz.aldetor.cpsk.lib.task.TaskContext;
import cz.aldetor.cpsk.lib.task.Task2;
import cz.aldetor.cpsk.lib.task.TaskErrors$ITaskError;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters for the init-payment POST. The path is
 * YOUR_ESWS_APP_ID/basket/<basketId>/initPayment, and the payload string is sent wrapped as
 * {"request":{"payload":...}}.
 */
public class EswsPaymentEapi19$EswsPaymentInitParam extends EswsBase$EswsParam {

	public static final ApiCreator CREATOR = new EswsParcelCreator(7);
	private final String basketId;
	private final String payload;

	public @Override void addPathSegments(EswsRequestContext eswsrequestcontext, TaskContext taskcontext, List<String> list) {
		list.add("YOUR_ESWS_APP_ID");
		list.add("basket");
		list.add(basketId);
		list.add("initPayment");
	}
	
	/**
	 * Everything goes in the path and body, so no query parameters are added.
	 */
	public @Override void addQueryParams(EswsRequestContext eswsrequestcontext, TaskContext taskcontext, Map<String, String> map) {
	}

	/**
	 * An error result never carries a fingerprint request.
	 */
	public @Override EswsPaymentEapi19$EswsPaymentInitResult createErrorResult(EswsRequestContext eswsrequestcontext, TaskContext taskcontext, TaskErrors$ITaskError itaskerror) {
		return new EswsPaymentEapi19$EswsPaymentInitResult(this, itaskerror, null);
	}
	
	public @Override EswsPaymentEapi19$EswsPaymentInitResult createResult(EswsRequestContext eswsrequestcontext, TaskContext taskcontext, JSONObject jsonobject) throws JSONException {
		return new EswsPaymentEapi19$EswsPaymentInitResult(this, jsonobject);
	}
	
	public @Override String getHttpMethod() {
		return "POST";
	}
	
	/**
	 * A JSONException while building the body is reported rather than thrown here. The check below
	 * then decides whether the call goes ahead.
	 */
	public @Override JSONObject getPostContent(Task2 task, TaskContext taskcontext) throws JSONException {
		JSONObject content = new JSONObject();
		JSONObject object = new JSONObject();
		try {
			object.put("payload", payload);
			content.put("request", object);
		} catch (JSONException e) {
			CommonUtils.reportErrorWithCause("f", "Failed to create payment init request", e);
		}
		// throws if the request part could not be built
		content.getString("request");
		return content;
	}

	/**
	 * Order must match the parcel constructor: basketId, then payload.
	 */
	public @Override void save(ApiDataOutput apidataoutput, int flags) {
		apidataoutput.write(basketId);
		apidataoutput.write(payload);
	}
	public EswsPaymentEapi19$EswsPaymentInitParam(ParcelReader parcelreader) {
		basketId = parcelreader.readString();
		payload = parcelreader.readString();
	}
	public EswsPaymentEapi19$EswsPaymentInitParam(String basketId, String payload) {
		this.basketId = basketId;
		this.payload = payload;
	}
	
}
