package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.lib.base.ApiBase$ApiParcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Challenge values returned by process-payment, stored as four strings.
 */
public class EswsPaymentEapi19$SdkChallengeData extends ApiBase$ApiParcelable {

	public static final ApiCreator CREATOR = new EswsParcelCreator(12);
	private final String threeDSServerTransId;
	private final String acsReferenceNumber;
	private final String acsTransId;
	private final String acsSignedContent;

	/**
	 * Read order must mirror save(): threeDSServerTransId, acsReferenceNumber, acsTransId,
	 * acsSignedContent. All four are strings, so swapping two lines would silently swap their
	 * values.
	 */
	public EswsPaymentEapi19$SdkChallengeData(ParcelReader parcelreader) {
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
	
	public @Override void save(ApiDataOutput apidataoutput, int flags) {
		apidataoutput.write(threeDSServerTransId);
		apidataoutput.write(acsReferenceNumber);
		apidataoutput.write(acsTransId);
		apidataoutput.write(acsSignedContent);
	}
	
	public EswsPaymentEapi19$SdkChallengeData(String threeDSServerTransId, String acsReferenceNumber, String acsTransId, String acsSignedContent) {
		this.threeDSServerTransId = threeDSServerTransId;
		this.acsReferenceNumber = acsReferenceNumber;
		this.acsTransId = acsTransId;
		this.acsSignedContent = acsSignedContent;
	}

	/**
	 * All four keys are required. A missing one throws JSONException, which aborts the enclosing
	 * result parse.
	 */
	public EswsPaymentEapi19$SdkChallengeData(JSONObject initialJson) throws JSONException {
		threeDSServerTransId = initialJson.getString("threeDSServerTransId");
		acsReferenceNumber = initialJson.getString("acsReferenceNumber");
		acsTransId = initialJson.getString("acsTransId");
		acsSignedContent = initialJson.getString("acsSignedContent");
	}
	
}
