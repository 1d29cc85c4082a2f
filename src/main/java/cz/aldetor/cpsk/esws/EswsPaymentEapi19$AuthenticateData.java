package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.lib.base.ApiBase$ApiParcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the challenge data returned by the process-payment call. The parcel form holds only the
 * nested object, so it must be read back with SdkChallengeData.CREATOR.
 */
public class EswsPaymentEapi19$AuthenticateData extends ApiBase$ApiParcelable {

	public static final ApiCreator CREATOR = new EswsParcelCreator(5);
	private final EswsPaymentEapi19$SdkChallengeData sdkChallengeData;

	public EswsPaymentEapi19$SdkChallengeData getSdkChallengeData() {
		return sdkChallengeData;
	}
	
	public @Override void save(ApiDataOutput apidataoutput, int flags) {
		apidataoutput.write(sdkChallengeData, flags);
	}
	public EswsPaymentEapi19$AuthenticateData(ParcelReader parcelreader) {
		sdkChallengeData = parcelreader.readObject(EswsPaymentEapi19$SdkChallengeData.CREATOR);
	}
	public EswsPaymentEapi19$AuthenticateData(EswsPaymentEapi19$SdkChallengeData sdkchallengeeswsdata) {
		sdkChallengeData = sdkchallengeeswsdata;
	}

	public EswsPaymentEapi19$AuthenticateData(JSONObject initialJson) throws JSONException {
		// The "sdkChallengeData" key is required; if it is absent or not an object, JSONException
		// is thrown.
		sdkChallengeData = new EswsPaymentEapi19$SdkChallengeData(initialJson.getJSONObject("sdkChallengeData"));
	}
	
}
