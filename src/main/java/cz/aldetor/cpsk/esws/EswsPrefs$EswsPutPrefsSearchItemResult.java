package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.lib.task.TaskErrors$ITaskError;

import org.json.JSONObject;

public class EswsPrefs$EswsPutPrefsSearchItemResult extends EswsBase$EswsResult<EswsPrefs$EswsPutPrefsSearchItemParam> {

	public EswsPrefs$EswsPutPrefsSearchItemResult(
			EswsPrefs$EswsPutPrefsSearchItemParam param, TaskErrors$ITaskError errorCode,
			int guid) {
		super(param, errorCode);
		this.guid = guid;
	}

	private final int guid;

	public int getGuid() {
		return guid;
	}

	@Override
	public void save(ApiDataOutput out, int flags) {
		super.save(out, flags);
		// guid is written only for valid results. The parcel constructor reads it under the same
		// test after super(in).
		if (isValidResult())
			out.write(guid);

	}

	public static final ApiCreator CREATOR = new PrefsTicketTypeFactory(19);

	public EswsPrefs$EswsPutPrefsSearchItemResult(ParcelReader in) {
		super(in);
		if (isValidResult())
			guid = in.readInt();
		else
			guid = -1;
	}

	public EswsPrefs$EswsPutPrefsSearchItemResult(
			EswsPrefs$EswsPutPrefsSearchItemParam param, JSONObject jsonMainObj) {
		super(param, jsonMainObj);

		// optInt yields 0 when "data" is missing or not numeric. Only invalid results get -1.
		if (isValidResult())
			guid = jsonMainObj.optInt("data");
		else
			guid = -1;
	}

}
