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
 * Parameters for the process-payment POST, sent to
 * YOUR_ESWS_APP_ID/basket/<basketId>/processPayment. The fingerprint data may be null.
 */
public class EswsPaymentEapi19$EswsPaymentProcessParam extends EswsBase$EswsParam {

	public static final ApiCreator CREATOR = new EswsParcelCreator(9);
	private final String basketId;
	private final EswsPaymentEapi19$FingerprintData fingerprintData;
	
	public @Override void addPathSegments(EswsRequestContext eswsrequestcontext, TaskContext taskcontext, List<String> list) {
		list.add("YOUR_ESWS_APP_ID");
		list.add("basket");
		list.add(basketId);
		list.add("processPayment");
	}
	
	public @Override void addQueryParams(EswsRequestContext eswsrequestcontext, TaskContext taskcontext, Map<String, String> map) {
	}

	public @Override EswsPaymentEapi19$EswsPaymentProcessResult createErrorResult(EswsRequestContext eswsrequestcontext, TaskContext taskcontext, TaskErrors$ITaskError itaskerror) {
		return new EswsPaymentEapi19$EswsPaymentProcessResult(this, itaskerror, null, null);
	}
	
	public @Override EswsPaymentEapi19$EswsPaymentProcessResult createResult(EswsRequestContext eswsrequestcontext, TaskContext taskcontext, JSONObject jsonobject) throws JSONException {
		return new EswsPaymentEapi19$EswsPaymentProcessResult(this, jsonobject);
	}
	
	public @Override String getHttpMethod() {
		return "POST";
	}
	
	/**
	 * Builds {"request":{"fingerprintData":{"sdk":{...}}}}, the same nesting FingerprintData reads
	 * back through its "sdk" key. With no fingerprint data the body is an empty object.
	 */
	public @Override JSONObject getPostContent(Task2 task, TaskContext taskcontext) {
		JSONObject content1 = new JSONObject();
		if (fingerprintData != null) {
			JSONObject content0 = new JSONObject();
			JSONObject content00 = new JSONObject();
			JSONObject content000 = new JSONObject();
			try {
				// The key sent is "appID", while SdkFingerprintData parses the response field
				// "appId".
				content000.put("appID", fingerprintData.getSdkFingerprintData().getAppID());
				content000.put("encData", fingerprintData.getSdkFingerprintData().getEncData());
				content000.put("ephemPubKey", fingerprintData.getSdkFingerprintData().getEphemPubKey());
				// Sent as a JSON number, not a string.
				content000.put("maxTimeout", fingerprintData.getSdkFingerprintData().getMaxTimeout());
				content000.put("referenceNumber", fingerprintData.getSdkFingerprintData().getReferenceNumber());
				content000.put("transID", fingerprintData.getSdkFingerprintData().getTransID());
				content00.put("sdk", content000);
				content0.put("fingerprintData", content00);
				// Attached last, so if an earlier put fails the error is reported and the body
				// stays empty rather than half-filled.
				content1.put("request", content0);
			} catch (JSONException e) {
				CommonUtils.reportErrorWithCause("f", "Failed to create payment process request", e);
			}
		}
		return content1;
	}

	/**
	 * Order must match the parcel constructor: basketId, then the fingerprint object.
	 */
	public @Override void save(ApiDataOutput apidataoutput, int flags) {
		apidataoutput.write(basketId);
		apidataoutput.write(fingerprintData, flags);
	}
	public EswsPaymentEapi19$EswsPaymentProcessParam(ParcelReader parcelreader) {
		basketId = parcelreader.readString();
		fingerprintData = parcelreader.readObject(EswsPaymentEapi19$FingerprintData.CREATOR);
	}
	
	public EswsPaymentEapi19$EswsPaymentProcessParam(String basketId, EswsPaymentEapi19$FingerprintData fingerprintData) {
		this.basketId = basketId;
		this.fingerprintData = fingerprintData;
	}
}
