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
 * User input for a from-to search, with isArr and onlyDirect flags and an optional advanced form.
 */
public class EswsPrefs$EswsPrefsUserInputConnInfo extends ApiBase$ApiParcelable {
    // Constants
    public static final ApiCreator CREATOR = new PrefsTicketTypeFactory(13);


    // Parameters
    private final EswsPrefs$EswsPrefsObjectItemInfo from;
    private final EswsPrefs$EswsPrefsObjectItemInfo to;
    private final wb.c_2 searchDate;
    private final boolean isArr;
    private final boolean onlyDirect;
    private final EswsPrefs$EswsPrefsAdvancedFormConnInfo advancedForm;

    // Methods
    public EswsPrefs$EswsPrefsUserInputConnInfo(
            EswsPrefs$EswsPrefsObjectItemInfo from,
            EswsPrefs$EswsPrefsObjectItemInfo to,
            wb.c_2 searchDate, boolean isArr,
            boolean onlyDirect,
            EswsPrefs$EswsPrefsAdvancedFormConnInfo advancedForm) {
        this.from = from;
        this.to = to;
        this.searchDate = searchDate;
        this.isArr = isArr;
        this.onlyDirect = onlyDirect;
        this.advancedForm = advancedForm;
    }

    /**
     * from, to and advancedForm are always built here, from an empty object when the key is
     * absent. Missing isArr and onlyDirect read as false.
     */
    public EswsPrefs$EswsPrefsUserInputConnInfo(JSONObject jsonObject, Context context)
            throws JSONException {
        // Load the object
        this.from = new EswsPrefs$EswsPrefsObjectItemInfo(
                CommonHelpers.optJSONObjectOrEmpty("from", jsonObject),context);
        this.to = new EswsPrefs$EswsPrefsObjectItemInfo(
                CommonHelpers.optJSONObjectOrEmpty("to", jsonObject),context);
        String tmpstr = CommonHelpers.optStringOrEmpty("searchDate", jsonObject);
        // An empty searchDate falls back to the current time at load.
        this.searchDate = tmpstr.equals("") ?
                new wb.c_2(System.currentTimeMillis()) :
                CrwsFormats.parseDateTime(tmpstr);
        this.isArr = jsonObject.optBoolean("isArr");
        this.onlyDirect = jsonObject.optBoolean("onlyDirect");
        this.advancedForm = new EswsPrefs$EswsPrefsAdvancedFormConnInfo(
                CommonHelpers.optJSONObjectOrEmpty("advancedForm", jsonObject),context);
    }

    /**
     * from and to are written without a null check, so they must be set. advancedForm may be null.
     */
    public JSONObject createJSON(Task2 ctx) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("from", from.createJSON(ctx));
        result.put("to", to.createJSON(ctx));
        result.put("searchDate", CrwsFormats.DATE_TIME_FORMAT.c(searchDate));
        result.put("isArr", isArr);
        result.put("onlyDirect", onlyDirect);
        // An advanced form whose JSON is empty is left out of the output. Its JSON is built once
        // for the test and again for the put.
        if ((advancedForm != null) && (advancedForm.createJSON(ctx).length() > 0)) {
            result.put("advancedForm", advancedForm.createJSON(ctx));
        }
        return result;
    }

    /**
     * Must read in the order save() writes: from, to, searchDate, isArr, onlyDirect, advancedForm.
     */
    public EswsPrefs$EswsPrefsUserInputConnInfo(ParcelReader reader) {
        from = (EswsPrefs$EswsPrefsObjectItemInfo) reader.readObject(EswsPrefs$EswsPrefsObjectItemInfo.CREATOR);
        to = (EswsPrefs$EswsPrefsObjectItemInfo) reader.readObject(EswsPrefs$EswsPrefsObjectItemInfo.CREATOR);
        searchDate = reader.readDateTime();
        isArr = reader.readBoolean();
        onlyDirect = reader.readBoolean();
        advancedForm = (EswsPrefs$EswsPrefsAdvancedFormConnInfo) reader.readObject(EswsPrefs$EswsPrefsAdvancedFormConnInfo.CREATOR);
    }

    @Override
    public void save(ApiDataOutput out, int flags) {
        out.write(from, flags);
        out.write(to, flags);
        out.write(searchDate);
        out.write(isArr);
        out.write(onlyDirect);
        out.write(advancedForm, flags);
    }

    /**
     * searchDate is left out of equality, so the same route and options entered for different
     * times compare equal. hashCode() omits it too and must keep matching.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EswsPrefs$EswsPrefsUserInputConnInfo that = (EswsPrefs$EswsPrefsUserInputConnInfo) o;

        if (isArr != that.isArr) return false;
        if (onlyDirect != that.onlyDirect) return false;
        if (from != null ? !from.equals(that.from) : that.from != null) return false;
        if (to != null ? !to.equals(that.to) : that.to != null) return false;
        return advancedForm != null ? advancedForm.equals(that.advancedForm) : that.advancedForm == null;
    }

    @Override public int hashCode() {
        int result = from != null ? from.hashCode() : 0;
        result = 31 * result + (to != null ? to.hashCode() : 0);
        result = 31 * result + (isArr ? 1 : 0);
        result = 31 * result + (onlyDirect ? 1 : 0);
        result = 31 * result + (advancedForm != null ? advancedForm.hashCode() : 0);
        return result;
    }

    public EswsPrefs$EswsPrefsObjectItemInfo getFrom() {
        return from;
    }

    public EswsPrefs$EswsPrefsObjectItemInfo getTo() {
        return to;
    }

    public wb.c_2 getSearchDate() {
        return searchDate;
    }

    public boolean isArr() {
        return isArr;
    }

    public boolean isOnlyDirect() {
        return onlyDirect;
    }

    public EswsPrefs$EswsPrefsAdvancedFormConnInfo getAdvancedForm() {
        return advancedForm;
    }
}
