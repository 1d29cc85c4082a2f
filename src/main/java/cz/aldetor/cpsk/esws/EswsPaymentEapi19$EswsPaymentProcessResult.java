package cz.aldetor.cpsk.esws;

import app.container.ApiDataOutput;
import app.container.ApiCreator;
import app.container.ParcelReader;

import cz.aldetor.cpsk.lib.task.TaskErrors$ITaskError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of process-payment: optional authentication data and basket info, both null unless the
 * result is valid.
 */
public class EswsPaymentEapi19$EswsPaymentProcessResult extends EswsBase$EswsResult<EswsPaymentEapi19$EswsPaymentProcessParam> {

	public static final ApiCreator CREATOR = new EswsParcelCreator(10);
	private final EswsPaymentEapi19$AuthenticateData authenticateData;
	private final EswsBasket$EswsGetBasketInfo basketInfo;

	/**
	 * Mirrors save(): both objects are read only for a valid result, authenticateData before
	 * basketInfo.
	 */
	public EswsPaymentEapi19$EswsPaymentProcessResult(ParcelReader parcelreader) {
		super(parcelreader);
		if(isValidResult()) {
			authenticateData = parcelreader.readObject(EswsPaymentEapi19$AuthenticateData.CREATOR);
			basketInfo = parcelreader.readObject(EswsBasket$EswsGetBasketInfo.CREATOR);
		}
		else {
			authenticateData = null;
			basketInfo = null;
		}
	}
	
	public @Override void save(ApiDataOutput apidataoutput, int flags) {
		super.save(apidataoutput, flags);
		if(isValidResult()) {
			apidataoutput.write(authenticateData, flags);
			apidataoutput.write(basketInfo, flags);
		}
	}
	
	public EswsPaymentEapi19$AuthenticateData getAuthenticateData() {
		return authenticateData;
	}
	
	public EswsBasket$EswsGetBasketInfo getBasketInfo() {
		return basketInfo;
	}
	
	/**
	 * createErrorResult passes null for both data fields.
	 */
	public EswsPaymentEapi19$EswsPaymentProcessResult(EswsPaymentEapi19$EswsPaymentProcessParam param, TaskErrors$ITaskError errors, EswsPaymentEapi19$AuthenticateData authenticateeswsdata, EswsBasket$EswsGetBasketInfo basketinfo) {
		super(param, errors);
		authenticateData = authenticateeswsdata;
		basketInfo = basketinfo;
	}

	public EswsPaymentEapi19$EswsPaymentProcessResult(EswsPaymentEapi19$EswsPaymentProcessParam param, JSONObject jsonobject) throws JSONException {
		super(param, jsonobject);
		if(isValidResult()) {
			// Both keys must be present or getString throws. A value read as the string "null"
			// leaves the field null; any other value must be a JSON object.
			if(!jsonobject.getString("authenticateData").equals("null"))
				authenticateData = new EswsPaymentEapi19$AuthenticateData(jsonobject.getJSONObject("authenticateData"));
			else
				authenticateData = null;
			
			if(!jsonobject.getString("basket").equals("null"))
				basketInfo = new EswsBasket$EswsGetBasketInfo(jsonobject.getJSONObject("basket"));
			else
				basketInfo = null;
		}
		else {
			authenticateData = null;
			basketInfo = null;
		}
	}
}
