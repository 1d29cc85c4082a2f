package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.lib.base.ApiBase$ApiParcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fingerprint instructions from the init-payment response: a browser URL plus the SDK request
 * data.
 */
public class EswsPaymentEapi19$DeviceFingerprintRequest extends ApiBase$ApiParcelable {

	public static final ApiCreator CREATOR = new EswsParcelCreator(6);
	private final String browserUrl;
	private final EswsPaymentEapi19$SdkFingerprintRequestData sdkFingerprintRequestData;

	/**
	 * Read order must mirror save(): the URL string first, then the nested object.
	 */
	public EswsPaymentEapi19$DeviceFingerprintRequest(ParcelReader parcelreader) {
		browserUrl = parcelreader.readString();
		sdkFingerprintRequestData = parcelreader.readObject(EswsPaymentEapi19$SdkFingerprintRequestData.CREATOR);
	}
	
	public String getBrowserUrl() {
		return browserUrl;
	}

	public EswsPaymentEapi19$SdkFingerprintRequestData getSdkFingerprintData() {
		return sdkFingerprintRequestData;
	}

	public @Override void save(ApiDataOutput apidataoutput, int flags) {
		apidataoutput.write(browserUrl);
		apidataoutput.write(sdkFingerprintRequestData, flags);
	}

	public EswsPaymentEapi19$DeviceFingerprintRequest(JSONObject initialJson) throws JSONException {
		browserUrl = initialJson.getString("browserUrl");
		// The JSON key is "sdkFingerprintData" although the field is named
		// sdkFingerprintRequestData. Both keys are required.
		sdkFingerprintRequestData = new EswsPaymentEapi19$SdkFingerprintRequestData(initialJson.getJSONObject("sdkFingerprintData"));
	}
}
