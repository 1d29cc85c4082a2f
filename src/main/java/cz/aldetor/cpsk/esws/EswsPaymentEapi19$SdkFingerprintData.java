package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.lib.base.ApiBase$ApiParcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK fingerprint values carried in process-payment: five strings and one int, maxTimeout.
 */
public class EswsPaymentEapi19$SdkFingerprintData extends ApiBase$ApiParcelable {

	public static final ApiCreator CREATOR = new EswsParcelCreator(13);
	private final String appID;
	private final String encData;
	private final String ephemPubKey;
	private final int maxTimeout;
	private final String referenceNumber;
	private final String transID;

	/**
	 * Read order must mirror save(). maxTimeout sits fourth and is an int, so changing one side
	 * alone would shift every later field.
	 */
	public EswsPaymentEapi19$SdkFingerprintData(ParcelReader parcelreader) {
		appID = parcelreader.readString();
		encData = parcelreader.readString();
		ephemPubKey = parcelreader.readString();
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

	public EswsPaymentEapi19$SdkFingerprintData(String appID, String encData, String ephemPubKey, int maxTimeout, String referenceNumber, String transID) {
		this.appID = appID;
		this.encData = encData;
		this.ephemPubKey = ephemPubKey;
		this.maxTimeout = maxTimeout;
		this.referenceNumber = referenceNumber;
		this.transID = transID;
	}

	public EswsPaymentEapi19$SdkFingerprintData(JSONObject initialJson) throws JSONException {
		// The response key is "appId" in lower camel case, while ProcessParam writes it back as
		// "appID".
		appID = initialJson.getString("appId");
		encData = initialJson.getString("encData");
		ephemPubKey = initialJson.getString("ephemPubKey");
		// All six keys are required, and maxTimeout must convert to an int or getInt throws.
		maxTimeout = initialJson.getInt("maxTimeout");
		referenceNumber = initialJson.getString("referenceNumber");
		transID = initialJson.getString("transID");
	}
}
