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
 * A saved search entry that round-trips through both JSON and the parcel format, holding optional
 * conn and arrDep parts.
 */
public class EswsPrefs$EswsPrefsSearchItemInfo extends ApiBase$ApiParcelable {
    // Constants
    public static final ApiCreator CREATOR = new PrefsTicketTypeFactory(10);

    // Parameters
    private final int id;
    private final String combId;
    private final int tabType;
    private final wb.c_2 timestamp;
    private final EswsPrefs$EswsPrefsItemConnInfo conn;
    private final EswsPrefs$EswsPrefsItemArrDepInfo arrDep;

    // Methods
    public EswsPrefs$EswsPrefsSearchItemInfo(
            int id, String combId, int tabType, wb.c_2 timestamp,
            EswsPrefs$EswsPrefsItemConnInfo conn,
            EswsPrefs$EswsPrefsItemArrDepInfo arrDep) {
        this.id = id;
        this.combId = combId;
        this.tabType = tabType;
        this.timestamp = timestamp;
        this.conn = conn;
        this.arrDep = arrDep;
    }

    /**
     * Missing numeric keys load as 0 through optInt, so an item stored without "id" comes back
     * with id 0, not -1. conn and arrDep are always created here, from an empty object when their
     * key is absent.
     */
    public EswsPrefs$EswsPrefsSearchItemInfo(JSONObject jsonObject, Context context) throws JSONException {
        // Load the object
        this.id = jsonObject.optInt("id");
        this.combId = CommonHelpers.optStringOrEmpty("combId", jsonObject);
        this.tabType = jsonObject.optInt("tabType");
        String tmpstr = CommonHelpers.optStringOrEmpty("timeStamp", jsonObject);
        // An empty timeStamp falls back to the current time, so such an item gets a new timestamp
        // on every load.
        timestamp = tmpstr.equals("") ?
                new wb.c_2(System.currentTimeMillis()) :
                CrwsFormats.ISO_DATE_TIME_FORMAT.a(tmpstr);
        conn = new EswsPrefs$EswsPrefsItemConnInfo(
                CommonHelpers.optJSONObjectOrEmpty("conn", jsonObject),
                context);
        arrDep = new EswsPrefs$EswsPrefsItemArrDepInfo(
                CommonHelpers.optJSONObjectOrEmpty("arrDep", jsonObject),
                context);
    }

    public JSONObject createJSON(Task2 ctx) throws JSONException {
        JSONObject result = new JSONObject();
        // -1 marks an item without an id, and the key is then left out entirely.
        if (id != -1) {
            result.put("id", id);
        }
        result.put("combId", combId);
        result.put("tabType", tabType);
        result.put("timeStamp", CrwsFormats.ISO_DATE_FORMAT.c(timestamp));
        // Only the other constructors can leave conn or arrDep null. The JSON constructor never
        // does.
        if (conn != null) {
            result.put("conn", conn.createJSON(ctx));
        }
        if (arrDep != null) {
            result.put("arrDep", arrDep.createJSON(ctx));
        }
        return result;
    }

    /**
     * Field order must match save() exactly. A change in one needs the same change in the other.
     */
    public EswsPrefs$EswsPrefsSearchItemInfo(ParcelReader reader) {
        id = reader.readInt();
        combId = reader.readString();
        tabType = reader.readInt();
        timestamp = reader.readDateTime();
        conn = (EswsPrefs$EswsPrefsItemConnInfo) reader.readObject(EswsPrefs$EswsPrefsItemConnInfo.CREATOR);
        arrDep = (EswsPrefs$EswsPrefsItemArrDepInfo) reader.readObject(EswsPrefs$EswsPrefsItemArrDepInfo.CREATOR);
    }

    @Override
    public void save(ApiDataOutput out, int flags) {
        out.write(id);
        out.write(combId);
        out.write(tabType);
        out.write(timestamp);
        out.write(conn, flags);
        out.write(arrDep, flags);
    }

    /**
     * Equality ignores id and timestamp, so the same search saved twice at different times
     * compares equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EswsPrefs$EswsPrefsSearchItemInfo that = (EswsPrefs$EswsPrefsSearchItemInfo) o;

        if (tabType != that.tabType) return false;
        if (combId != null ? !combId.equals(that.combId) : that.combId != null) return false;
        if (conn != null ? !conn.equals(that.conn) : that.conn != null) return false;
        return arrDep != null ? arrDep.equals(that.arrDep) : that.arrDep == null;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals(), and the two must be kept in step.
        int result = combId != null ? combId.hashCode() : 0;
        result = 31 * result + tabType;
        result = 31 * result + (conn != null ? conn.hashCode() : 0);
        result = 31 * result + (arrDep != null ? arrDep.hashCode() : 0);
        return result;
    }
    // Setters/Getters
    public EswsPrefs$EswsPrefsItemArrDepInfo getArrDep() {
        return arrDep;
    }

    public String getCombId() {
        return combId;
    }

    public EswsPrefs$EswsPrefsItemConnInfo getConn() {
        return conn;
    }

    public int getId() {
        return id;
    }

    public int getTabType() {
        return tabType;
    }

    public wb.c_2 getTimestamp() {
        return timestamp;
    }
}
