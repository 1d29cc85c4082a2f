package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.lib.base.ApiBase$ApiParcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the SDK fingerprint data sent with process-payment. Its JSON form is {"sdk":{...}},
 * matching the body ProcessParam builds.
 */
public class EswsPaymentEapi19$FingerprintData extends ApiBase$ApiParcelable {

	public static final ApiCreator CREATOR = new EswsParcelCreator(11);
	private final EswsPaymentEapi19$SdkFingerprintData sdkFingerprintData;

	public EswsPaymentEapi19$FingerprintData(ParcelReader parcelreader) {
		sdkFingerprintData = parcelreader.readObject(EswsPaymentEapi19$SdkFingerprintData.CREATOR);
	}
	
	public EswsPaymentEapi19$SdkFingerprintData getSdkFingerprintData() {
		return sdkFingerprintData;
	}

	public @Override void save(ApiDataOutput apidataoutput, int flags) {
		apidataoutput.write(sdkFingerprintData, flags);
	}

	public EswsPaymentEapi19$FingerprintData(EswsPaymentEapi19$SdkFingerprintData sdkfingerprintdata) {
		sdkFingerprintData = sdkfingerprintdata;
	}

	public EswsPaymentEapi19$FingerprintData(JSONObject initialJson) throws JSONException {
		// The "sdk" key is required; if it is absent or not an object, JSONException is thrown.
		sdkFingerprintData = new EswsPaymentEapi19$SdkFingerprintData(initialJson.getJSONObject("sdk"));
	}
	
}
