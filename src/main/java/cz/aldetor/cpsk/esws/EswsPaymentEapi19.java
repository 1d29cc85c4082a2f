/*
 * Models the two payment calls on a basket. EswsPaymentInitParam POSTs a payload to initPayment,
 * and its result may carry a DeviceFingerprintRequest. EswsPaymentProcessParam POSTs SDK
 * fingerprint values to processPayment, and its result may carry AuthenticateData with challenge
 * strings plus the basket. Every model can be built from server JSON, from plain values or from a
 * ParcelReader, and each save writes its fields in the order its ParcelReader constructor reads
 * them. Result types write and read their own fields only while isValidResult holds, so an error
 * result carries just the base state.
 */
package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;
import app.log.CommonUtils;

import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.task.Task2;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import cz.aldetor.cpsk.lib.task.TaskErrors;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests and models of the card payment with 3-D Secure (init and process payment, device fingerprint and challenge data).
 */
public class EswsPaymentEapi19
{
	/**
	 * Wraps the challenge strings that a process-payment response nests under authenticateData.
	 * The JSON constructor throws JSONException when sdkChallengeData is missing or is not an
	 * object.
	 */
	public static class AuthenticateData extends ApiBase.ApiParcelable {

		/**
		 * Each CREATOR hands PaymentPrefsTypeFactory its own number. Across this file and
		 * EswsPrefs the numbers 5 to 29 each appear once.
		 */
		public static final ApiCreator<AuthenticateData> CREATOR = new PaymentPrefsTypeFactory(5);
		private final EswsPaymentEapi19.SdkChallengeData sdkChallengeData;

		public EswsPaymentEapi19.SdkChallengeData getSdkChallengeData() {
			return sdkChallengeData;
		}

		public @Override void save(ApiDataOutput apidataoutput, int flags) {
			// Writes only the nested challenge data, which the ParcelReader constructor reads back
			// through SdkChallengeData.CREATOR.
			apidataoutput.write(sdkChallengeData, flags);
		}
		public AuthenticateData(ParcelReader parcelreader) {
			sdkChallengeData = parcelreader.readObject(EswsPaymentEapi19.SdkChallengeData.CREATOR);
		}
		public AuthenticateData(EswsPaymentEapi19.SdkChallengeData sdkchallengeeswsdata) {
			sdkChallengeData = sdkchallengeeswsdata;
		}

		public AuthenticateData(JSONObject initialJson) throws JSONException {
			// The challenge values sit one level down, so the key sdkChallengeData must hold an
			// object.
			sdkChallengeData = new EswsPaymentEapi19.SdkChallengeData(initialJson.getJSONObject("sdkChallengeData"));
		}

	}

	/**
	 * The fingerprint step named in an init response: a browser URL plus directory server, scheme
	 * and message version, read from the sdkFingerprintData object.
	 */
	public static class DeviceFingerprintRequest extends ApiBase.ApiParcelable {

		public static final ApiCreator<DeviceFingerprintRequest> CREATOR = new PaymentPrefsTypeFactory(6);
		private final String browserUrl;
		private final EswsPaymentEapi19.SdkFingerprintRequestData sdkFingerprintRequestData;

		public DeviceFingerprintRequest(ParcelReader parcelreader) {
			browserUrl = parcelreader.readString();
			sdkFingerprintRequestData = parcelreader.readObject(EswsPaymentEapi19.SdkFingerprintRequestData.CREATOR);
		}

		public String getBrowserUrl() {
			return browserUrl;
		}

		public EswsPaymentEapi19.SdkFingerprintRequestData getSdkFingerprintData() {
			return sdkFingerprintRequestData;
		}

		/**
		 * browserUrl is written before the nested object, the same order the ParcelReader
		 * constructor reads them in. Swapping either side would misread every later value in the
		 * parcel.
		 */
		public @Override void save(ApiDataOutput apidataoutput, int flags) {
			apidataoutput.write(browserUrl);
			apidataoutput.write(sdkFingerprintRequestData, flags);
		}

		public DeviceFingerprintRequest(JSONObject initialJson) throws JSONException {
			// getString and getJSONObject throw JSONException when browserUrl or
			// sdkFingerprintData is missing, so an incomplete fingerprint object fails the whole
			// init result.
			browserUrl = initialJson.getString("browserUrl");
			sdkFingerprintRequestData = new EswsPaymentEapi19.SdkFingerprintRequestData(initialJson.getJSONObject("sdkFingerprintData"));
		}
	}

	/**
	 * Request for the basket's initPayment path with no query values. The POST body has the shape
	 * {"request": {"payload": payload}}.
	 */
	public static class EswsPaymentInitParam extends EswsBase.BaseRequest {

		public static final ApiCreator<EswsPaymentInitParam> CREATOR = new PaymentPrefsTypeFactory(7);
		private final String basketId;
		private final String payload;

		/**
		 * Segments are appended in path order, so the basket id lands between basket and
		 * initPayment.
		 */
		public @Override void addPathSegments(EswsRequestContext eswsrequestcontext, TaskRequest.TaskRequestContext taskcontext, List<String> list) {
			list.add("YOUR_ESWS_APP_ID");
			list.add("basket");
			list.add(basketId);
			list.add("initPayment");
		}

		public @Override void addQueryParams(EswsRequestContext eswsrequestcontext, TaskRequest.TaskRequestContext taskcontext, Map<String, String> map) {
		}

		/**
		 * Error results have no fingerprint request, so callers get null from
		 * getDeviceFingerprintRequest.
		 */
		public @Override EswsPaymentEapi19.EswsPaymentInitResult createErrorResult(EswsRequestContext eswsrequestcontext, TaskRequest.TaskRequestContext taskcontext, TaskErrors.TaskError itaskerror) {
			return new EswsPaymentEapi19.EswsPaymentInitResult(this, itaskerror, null);
		}

		public @Override EswsPaymentEapi19.EswsPaymentInitResult createResult(EswsRequestContext eswsrequestcontext, TaskRequest.TaskRequestContext taskcontext, JSONObject jsonobject) throws JSONException {
			return new EswsPaymentEapi19.EswsPaymentInitResult(this, jsonobject);
		}

		public @Override String getHttpMethod() {
			return "POST";
		}

		/**
		 * The inner object is filled before it is put under request. A JSONException from either
		 * put is reported, not rethrown.
		 */
		public @Override JSONObject getPostContent(TaskRequest.TaskPostBody task, TaskRequest.TaskRequestContext taskcontext) throws JSONException {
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
		 * The parcel holds basketId, then payload, the order the ParcelReader constructor uses.
		 */
		public @Override void save(ApiDataOutput apidataoutput, int flags) {
			apidataoutput.write(basketId);
			apidataoutput.write(payload);
		}
		public EswsPaymentInitParam(ParcelReader parcelreader) {
			basketId = parcelreader.readString();
			payload = parcelreader.readString();
		}
		public EswsPaymentInitParam(String basketId, String payload) {
			this.basketId = basketId;
			this.payload = payload;
		}

	}

	/**
	 * Init response. The fingerprint request is optional: it is null for error results and when
	 * the response has no usable fingerprint object.
	 */
	public static class EswsPaymentInitResult extends EswsBase.BaseResult<EswsPaymentEapi19.EswsPaymentInitParam> {

		public static final ApiCreator<EswsPaymentInitResult> CREATOR = new PaymentPrefsTypeFactory(8);
		private final EswsPaymentEapi19.DeviceFingerprintRequest deviceFingerprintRequest;

		/**
		 * isValidResult is tested after super(parcelreader) has run, so the fingerprint request is
		 * read only when save would have written it.
		 */
		public EswsPaymentInitResult(ParcelReader parcelreader) {
			super(parcelreader);
			if(isValidResult())
				deviceFingerprintRequest = parcelreader.readObject(EswsPaymentEapi19.DeviceFingerprintRequest.CREATOR);
			else
				deviceFingerprintRequest = null;
		}

		/**
		 * Base state goes first. The fingerprint request follows only for a valid result,
		 * mirroring the ParcelReader constructor.
		 */
		public @Override void save(ApiDataOutput apidataoutput, int flags) {
			super.save(apidataoutput, flags);
			if(isValidResult())
				apidataoutput.write(deviceFingerprintRequest, flags);
		}

		public EswsPaymentEapi19.DeviceFingerprintRequest getDeviceFingerprintRequest() {
			return deviceFingerprintRequest;
		}

		public EswsPaymentInitResult(EswsPaymentEapi19.EswsPaymentInitParam param, TaskErrors.TaskError errors, EswsPaymentEapi19.DeviceFingerprintRequest fprequest) {
			super(param, errors);
			deviceFingerprintRequest = fprequest;
		}

		public EswsPaymentInitResult(EswsPaymentEapi19.EswsPaymentInitParam param, JSONObject jsonobject) throws JSONException {
			super(param, jsonobject);
			if(isValidResult()) {
				// optJSONObject gives null for a missing key, a JSON null or a non-object value.
				// In each of those cases the field stays null instead of throwing.
				deviceFingerprintRequest = jsonobject.optJSONObject("fingerprint") != null ? new EswsPaymentEapi19.DeviceFingerprintRequest(jsonobject.optJSONObject("fingerprint")) : null;
			}
			else {
				deviceFingerprintRequest = null;
			}
		}
	}

	/**
	 * Request for the basket's processPayment path. It sends the SDK fingerprint values nested as
	 * request.fingerprintData.sdk.
	 */
	public static class EswsPaymentProcessParam extends EswsBase.BaseRequest {

		public static final ApiCreator<EswsPaymentProcessParam> CREATOR = new PaymentPrefsTypeFactory(9);
		private final String basketId;
		private final EswsPaymentEapi19.FingerprintData fingerprintData;

		public @Override void addPathSegments(EswsRequestContext eswsrequestcontext, TaskRequest.TaskRequestContext taskcontext, List<String> list) {
			list.add("YOUR_ESWS_APP_ID");
			list.add("basket");
			list.add(basketId);
			list.add("processPayment");
		}

		public @Override void addQueryParams(EswsRequestContext eswsrequestcontext, TaskRequest.TaskRequestContext taskcontext, Map<String, String> map) {
		}

		public @Override EswsPaymentEapi19.EswsPaymentProcessResult createErrorResult(EswsRequestContext eswsrequestcontext, TaskRequest.TaskRequestContext taskcontext, TaskErrors.TaskError itaskerror) {
			// Error results carry neither challenge data nor basket.
			return new EswsPaymentEapi19.EswsPaymentProcessResult(this, itaskerror, null, null);
		}

		public @Override EswsPaymentEapi19.EswsPaymentProcessResult createResult(EswsRequestContext eswsrequestcontext, TaskRequest.TaskRequestContext taskcontext, JSONObject jsonobject) throws JSONException {
			return new EswsPaymentEapi19.EswsPaymentProcessResult(this, jsonobject);
		}

		public @Override String getHttpMethod() {
			return "POST";
		}

		/**
		 * Without fingerprint data the body is an empty JSON object. When a put fails, the error
		 * is reported and the object built so far is still returned.
		 */
		public @Override JSONObject getPostContent(TaskRequest.TaskPostBody task, TaskRequest.TaskRequestContext taskcontext) {
			JSONObject content1 = new JSONObject();
			if (fingerprintData != null) {
				JSONObject content0 = new JSONObject();
				JSONObject content00 = new JSONObject();
				JSONObject content000 = new JSONObject();
				try {
					// The key written here is appID, while SdkFingerprintData's JSON constructor
					// reads the same value from appId. maxTimeout goes out as a number, the other
					// five values as strings.
					content000.put("appID", fingerprintData.getSdkFingerprintData().getAppID());
					content000.put("encData", fingerprintData.getSdkFingerprintData().getEncData());
					content000.put("ephemPubKey", fingerprintData.getSdkFingerprintData().getEphemPubKey());
					content000.put("maxTimeout", fingerprintData.getSdkFingerprintData().getMaxTimeout());
					content000.put("referenceNumber", fingerprintData.getSdkFingerprintData().getReferenceNumber());
					content000.put("transID", fingerprintData.getSdkFingerprintData().getTransID());
					// The nesting is built from the inside out: sdk into fingerprintData, then
					// fingerprintData into request. The result is
					// {"request":{"fingerprintData":{"sdk":{...}}}}.
					content00.put("sdk", content000);
					content0.put("fingerprintData", content00);
					content1.put("request", content0);
				} catch (JSONException e) {
					CommonUtils.reportErrorWithCause("f", "Failed to create payment process request", e);
				}
			}
			return content1;
		}

		/**
		 * The parcel holds basketId, then the nested fingerprint data, matching the ParcelReader
		 * constructor.
		 */
		public @Override void save(ApiDataOutput apidataoutput, int flags) {
			apidataoutput.write(basketId);
			apidataoutput.write(fingerprintData, flags);
		}
		public EswsPaymentProcessParam(ParcelReader parcelreader) {
			basketId = parcelreader.readString();
			fingerprintData = parcelreader.readObject(EswsPaymentEapi19.FingerprintData.CREATOR);
		}

		public EswsPaymentProcessParam(String basketId, EswsPaymentEapi19.FingerprintData fingerprintData) {
			this.basketId = basketId;
			this.fingerprintData = fingerprintData;
		}
	}

	/**
	 * Process response. It holds optional challenge data and the basket, each null when the
	 * response gives JSON null or when the result is an error.
	 */
	public static class EswsPaymentProcessResult extends EswsBase.BaseResult<EswsPaymentEapi19.EswsPaymentProcessParam> {

		public static final ApiCreator<EswsPaymentProcessResult> CREATOR = new PaymentPrefsTypeFactory(10);
		private final EswsPaymentEapi19.AuthenticateData authenticateData;
		private final EswsBasket.EswsGetBasketInfo basketInfo;

		/**
		 * Both fields are read only when the base state read by super marks the result valid, the
		 * same condition save uses.
		 */
		public EswsPaymentProcessResult(ParcelReader parcelreader) {
			super(parcelreader);
			if(isValidResult()) {
				authenticateData = parcelreader.readObject(EswsPaymentEapi19.AuthenticateData.CREATOR);
				basketInfo = parcelreader.readObject(EswsBasket.EswsGetBasketInfo.CREATOR);
			}
			else {
				authenticateData = null;
				basketInfo = null;
			}
		}

		/**
		 * authenticateData precedes basketInfo here and in the ParcelReader constructor.
		 */
		public @Override void save(ApiDataOutput apidataoutput, int flags) {
			super.save(apidataoutput, flags);
			if(isValidResult()) {
				apidataoutput.write(authenticateData, flags);
				apidataoutput.write(basketInfo, flags);
			}
		}

		public EswsPaymentEapi19.AuthenticateData getAuthenticateData() {
			return authenticateData;
		}

		public EswsBasket.EswsGetBasketInfo getBasketInfo() {
			return basketInfo;
		}

		public EswsPaymentProcessResult(EswsPaymentEapi19.EswsPaymentProcessParam param, TaskErrors.TaskError errors, EswsPaymentEapi19.AuthenticateData authenticateeswsdata, EswsBasket.EswsGetBasketInfo basketinfo) {
			super(param, errors);
			authenticateData = authenticateeswsdata;
			basketInfo = basketinfo;
		}

		public EswsPaymentProcessResult(EswsPaymentEapi19.EswsPaymentProcessParam param, JSONObject jsonobject) throws JSONException {
			super(param, jsonobject);
			if(isValidResult()) {
				// Both keys must be present, because getString throws JSONException on a missing
				// key. A JSON null reads back as the text "null", and that text leaves the field
				// null.
				if(!jsonobject.getString("authenticateData").equals("null"))
					authenticateData = new EswsPaymentEapi19.AuthenticateData(jsonobject.getJSONObject("authenticateData"));
				else
					authenticateData = null;

				// For example, {"authenticateData": null, "basket": {...}} gives no challenge data
				// and a parsed basket.
				if(!jsonobject.getString("basket").equals("null"))
					basketInfo = new EswsBasket.EswsGetBasketInfo(jsonobject.getJSONObject("basket"));
				else
					basketInfo = null;
			}
			else {
				authenticateData = null;
				basketInfo = null;
			}
		}
	}

	/**
	 * Holds the SDK fingerprint values. EswsPaymentProcessParam reads them through
	 * getSdkFingerprintData when building its body.
	 */
	public static class FingerprintData extends ApiBase.ApiParcelable {

		public static final ApiCreator<FingerprintData> CREATOR = new PaymentPrefsTypeFactory(11);
		private final EswsPaymentEapi19.SdkFingerprintData sdkFingerprintData;

		public FingerprintData(ParcelReader parcelreader) {
			sdkFingerprintData = parcelreader.readObject(EswsPaymentEapi19.SdkFingerprintData.CREATOR);
		}

		public EswsPaymentEapi19.SdkFingerprintData getSdkFingerprintData() {
			return sdkFingerprintData;
		}

		public @Override void save(ApiDataOutput apidataoutput, int flags) {
			apidataoutput.write(sdkFingerprintData, flags);
		}

		public FingerprintData(EswsPaymentEapi19.SdkFingerprintData sdkfingerprintdata) {
			sdkFingerprintData = sdkfingerprintdata;
		}

		public FingerprintData(JSONObject initialJson) throws JSONException {
			// In JSON the values are nested under the key sdk.
			sdkFingerprintData = new EswsPaymentEapi19.SdkFingerprintData(initialJson.getJSONObject("sdk"));
		}

	}

	/**
	 * Four challenge strings. All four are required in JSON, and getString throws JSONException
	 * for a missing one.
	 */
	public static class SdkChallengeData extends ApiBase.ApiParcelable {

		public static final ApiCreator<SdkChallengeData> CREATOR = new PaymentPrefsTypeFactory(12);
		private final String threeDSServerTransId;
		private final String acsReferenceNumber;
		private final String acsTransId;
		private final String acsSignedContent;

		public SdkChallengeData(ParcelReader parcelreader) {
			threeDSServerTransId = parcelreader.readString();
			acsReferenceNumber = parcelreader.readString();
			acsTransId = parcelreader.readString();
			acsSignedContent = parcelreader.readString();
		}

		public String getAcsReferenceNumber() {
			return acsReferenceNumber;
		}

		public String getAcsSignedContent() {
			return acsSignedContent;
		}

		public String getAcsTransId() {
			return acsTransId;
		}

		public String getThreeDSServerTransId() {
			return threeDSServerTransId;
		}

		/**
		 * Parcel order is threeDSServerTransId, acsReferenceNumber, acsTransId, acsSignedContent,
		 * the same order the ParcelReader constructor reads.
		 */
		public @Override void save(ApiDataOutput apidataoutput, int flags) {
			apidataoutput.write(threeDSServerTransId);
			apidataoutput.write(acsReferenceNumber);
			apidataoutput.write(acsTransId);
			apidataoutput.write(acsSignedContent);
		}

		public SdkChallengeData(String threeDSServerTransId, String acsReferenceNumber, String acsTransId, String acsSignedContent) {
			this.threeDSServerTransId = threeDSServerTransId;
			this.acsReferenceNumber = acsReferenceNumber;
			this.acsTransId = acsTransId;
			this.acsSignedContent = acsSignedContent;
		}

		public SdkChallengeData(JSONObject initialJson) throws JSONException {
			threeDSServerTransId = initialJson.getString("threeDSServerTransId");
			acsReferenceNumber = initialJson.getString("acsReferenceNumber");
			acsTransId = initialJson.getString("acsTransId");
			acsSignedContent = initialJson.getString("acsSignedContent");
		}

	}

	/**
	 * Six SDK fingerprint values. maxTimeout is the only int; the other five are strings.
	 */
	public static class SdkFingerprintData extends ApiBase.ApiParcelable {

		public static final ApiCreator<SdkFingerprintData> CREATOR = new PaymentPrefsTypeFactory(13);
		private final String appID;
		private final String encData;
		private final String ephemPubKey;
		private final int maxTimeout;
		private final String referenceNumber;
		private final String transID;

		public SdkFingerprintData(ParcelReader parcelreader) {
			appID = parcelreader.readString();
			encData = parcelreader.readString();
			ephemPubKey = parcelreader.readString();
			// maxTimeout sits fourth in the parcel and is read with readInt. Its position must
			// stay aligned with the write in save.
			maxTimeout = parcelreader.readInt();
			referenceNumber = parcelreader.readString();
			transID = parcelreader.readString();
		}

		public String getAppID() {
			return appID;
		}
		public String getEncData() {
			return encData;
		}
		public String getEphemPubKey() {
			return ephemPubKey;
		}
		public int getMaxTimeout() {
			return maxTimeout;
		}
		public String getReferenceNumber() {
			return referenceNumber;
		}
		public String getTransID() {
			return transID;
		}

		public @Override void save(ApiDataOutput apidataoutput, int flags) {
			apidataoutput.write(appID);
			apidataoutput.write(encData);
			apidataoutput.write(ephemPubKey);
			apidataoutput.write(maxTimeout);
			apidataoutput.write(referenceNumber);
			apidataoutput.write(transID);
		}

		public SdkFingerprintData(String appID, String encData, String ephemPubKey, int maxTimeout, String referenceNumber, String transID) {
			this.appID = appID;
			this.encData = encData;
			this.ephemPubKey = ephemPubKey;
			this.maxTimeout = maxTimeout;
			this.referenceNumber = referenceNumber;
			this.transID = transID;
		}

		public SdkFingerprintData(JSONObject initialJson) throws JSONException {
			// The app id is read from the key appId. EswsPaymentProcessParam sends it back under
			// appID.
			appID = initialJson.getString("appId");
			encData = initialJson.getString("encData");
			ephemPubKey = initialJson.getString("ephemPubKey");
			maxTimeout = initialJson.getInt("maxTimeout");
			referenceNumber = initialJson.getString("referenceNumber");
			transID = initialJson.getString("transID");
		}
	}

	/**
	 * Fingerprint request details. This type has only JSON and parcel constructors, no plain-value
	 * one.
	 */
	public static class SdkFingerprintRequestData extends ApiBase.ApiParcelable {

		public static final ApiCreator<SdkFingerprintRequestData> CREATOR = new PaymentPrefsTypeFactory(14);
		private final String directoryServerId;
		private final String schemeId;
		private final String messageVersion;

		public SdkFingerprintRequestData(ParcelReader parcelreader) {
			directoryServerId = parcelreader.readString();
			schemeId = parcelreader.readString();
			messageVersion = parcelreader.readString();
		}

		public String getDirectoryServerId() {
			return directoryServerId;
		}

		public String getMessageVersion() {
			return messageVersion;
		}

		public String getSchemeId() {
			return schemeId;
		}

		public @Override void save(ApiDataOutput apidataoutput, int flags) {
			apidataoutput.write(directoryServerId);
			apidataoutput.write(schemeId);
			apidataoutput.write(messageVersion);
		}

		/**
		 * All three keys are required; getString throws JSONException if one is missing.
		 */
		public SdkFingerprintRequestData(JSONObject initialJson) throws JSONException {
			directoryServerId = initialJson.getString("directoryServerId");
			schemeId = initialJson.getString("schemeId");
			messageVersion = initialJson.getString("messageVersion");
		}
	}
}
