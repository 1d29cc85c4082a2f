package cz.aldetor.cpsk.esws;

import android.content.Context;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import app.ranges2.CommonHelpers;

import cz.aldetor.cpsk.crws.CrwsFormats;
import cz.aldetor.cpsk.lib.base.ApiBase$ApiParcelable;
import cz.aldetor.cpsk.lib.task.Task2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User input for a single-point search: a start object, a search date and an isArr flag.
 */
public class EswsPrefs$EswsPrefsUserInputArrDepInfo extends ApiBase$ApiParcelable {
    // Constants
    public static final ApiCreator CREATOR = new PrefsTicketTypeFactory(12);


    // Parameters
    private final EswsPrefs$EswsPrefsObjectItemInfo from;
    private final wb.c_2 searchDate;
    private final boolean isArr;

    // Methods
    public EswsPrefs$EswsPrefsUserInputArrDepInfo(
            EswsPrefs$EswsPrefsObjectItemInfo from, wb.c_2 searchDate, boolean isArr,
            boolean onlyDirect, EswsPrefs$EswsPrefsAdvancedFormArrDepInfo advancedForm) {
        this.from = from;
        this.searchDate = searchDate;
        this.isArr = isArr;
    }

    /**
     * An empty searchDate falls back to the current time at load. A missing isArr reads as false.
     */
    public EswsPrefs$EswsPrefsUserInputArrDepInfo(JSONObject jsonObject, Context context) {
        // Load the object
        this.from = new EswsPrefs$EswsPrefsObjectItemInfo(
                CommonHelpers.optJSONObjectOrEmpty("from", jsonObject),context);
        String tmpstr = CommonHelpers.optStringOrEmpty("searchDate", jsonObject);
        this.searchDate = tmpstr.equals("") ?
                new wb.c_2(System.currentTimeMillis()) :
                CrwsFormats.parseDateTime(tmpstr);
        this.isArr = jsonObject.optBoolean("isArr");
    }

    /**
     * from must be non-null here because it is written without a check. Dates are written with
     * DATE_TIME_FORMAT and read back through parseDateTime.
     */
    public JSONObject createJSON(Task2 ctx) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("from", from.createJSON(ctx));
        result.put("searchDate", CrwsFormats.DATE_TIME_FORMAT.c(searchDate));
        result.put("isArr", isArr);
        return result;
    }

    /**
     * Order must mirror save(): from, searchDate, isArr.
     */
    public EswsPrefs$EswsPrefsUserInputArrDepInfo(ParcelReader reader) {
        from = (EswsPrefs$EswsPrefsObjectItemInfo) reader.readObject(EswsPrefs$EswsPrefsObjectItemInfo.CREATOR);
        searchDate = reader.readDateTime();
        isArr = reader.readBoolean();
    }

    @Override
    public void save(ApiDataOutput out, int flags) {
        out.write(from, flags);
        out.write(searchDate);
        out.write(isArr);
    }

    /**
     * Unlike the connection input, equality here includes searchDate. hashCode() uses the same
     * three fields.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EswsPrefs$EswsPrefsUserInputArrDepInfo that = (EswsPrefs$EswsPrefsUserInputArrDepInfo) o;

        if (isArr != that.isArr) return false;
        if (from != null ? !from.equals(that.from) : that.from != null) return false;
        return searchDate != null ? searchDate.equals(that.searchDate) : that.searchDate == null;
    }

    @Override public int hashCode() {
        int result = from != null ? from.hashCode() : 0;
        result = 31 * result + (searchDate != null ? searchDate.hashCode() : 0);
        result = 31 * result + (isArr ? 1 : 0);
        return result;
    }

    public EswsPrefs$EswsPrefsObjectItemInfo getFrom() {
        return from;
    }

    public wb.c_2 getSearchDate() {
        return searchDate;
    }

    public boolean isArr() {
        return isArr;
    }

}
