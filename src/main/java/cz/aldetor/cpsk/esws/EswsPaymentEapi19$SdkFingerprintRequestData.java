package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.lib.base.ApiBase$ApiParcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Directory-server data from the init-payment fingerprint request, held as three strings.
 */
public class EswsPaymentEapi19$SdkFingerprintRequestData extends ApiBase$ApiParcelable {

	public static final ApiCreator CREATOR = new EswsParcelCreator(14);
	private final String directoryServerId;
	private final String schemeId;
	private final String messageVersion;
	
	/**
	 * Read order must mirror save(): directoryServerId, schemeId, messageVersion. All are strings,
	 * so a swap goes unnoticed.
	 */
	public EswsPaymentEapi19$SdkFingerprintRequestData(ParcelReader parcelreader) {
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
	 * Every key is required; a missing one throws JSONException.
	 */
	public EswsPaymentEapi19$SdkFingerprintRequestData(JSONObject initialJson) throws JSONException {
		directoryServerId = initialJson.getString("directoryServerId");
		schemeId = initialJson.getString("schemeId");
		messageVersion = initialJson.getString("messageVersion");
	}
}
