package cz.aldetor.cpsk.esws;

import app.container.ApiDataOutput;
import app.container.ApiCreator;
import app.container.ParcelReader;

import cz.aldetor.cpsk.lib.task.TaskErrors$ITaskError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of init-payment. The fingerprint request exists only for a valid result. Even then it may
 * be null when the response has no "fingerprint" object.
 */
public class EswsPaymentEapi19$EswsPaymentInitResult extends EswsBase$EswsResult<EswsPaymentEapi19$EswsPaymentInitParam> {

	public static final ApiCreator CREATOR = new EswsParcelCreator(8);
	private final EswsPaymentEapi19$DeviceFingerprintRequest deviceFingerprintRequest;

	public EswsPaymentEapi19$EswsPaymentInitResult(ParcelReader parcelreader) {
		super(parcelreader);
		// save() writes the extra object only for a valid result. Reading must test the same
		// condition or the parcel falls out of step.
		if(isValidResult())
			deviceFingerprintRequest = parcelreader.readObject(EswsPaymentEapi19$DeviceFingerprintRequest.CREATOR);
		else
			deviceFingerprintRequest = null;
	}

	public @Override void save(ApiDataOutput apidataoutput, int flags) {
		super.save(apidataoutput, flags);
		if(isValidResult())
			apidataoutput.write(deviceFingerprintRequest, flags);
	}
	
	public EswsPaymentEapi19$DeviceFingerprintRequest getDeviceFingerprintRequest() {
		return deviceFingerprintRequest;
	}
	
	public EswsPaymentEapi19$EswsPaymentInitResult(EswsPaymentEapi19$EswsPaymentInitParam param, TaskErrors$ITaskError errors, EswsPaymentEapi19$DeviceFingerprintRequest fprequest) {
		super(param, errors);
		deviceFingerprintRequest = fprequest;
	}

	public EswsPaymentEapi19$EswsPaymentInitResult(EswsPaymentEapi19$EswsPaymentInitParam param, JSONObject jsonobject) throws JSONException {
		super(param, jsonobject);
		if(isValidResult()) {
			// An absent or non-object "fingerprint" gives null instead of an exception.
			deviceFingerprintRequest = jsonobject.optJSONObject("fingerprint") != null ? new EswsPaymentEapi19$DeviceFingerprintRequest(jsonobject.optJSONObject("fingerprint")) : null;
		}
		else {
			deviceFingerprintRequest = null;
		}
	}
}
