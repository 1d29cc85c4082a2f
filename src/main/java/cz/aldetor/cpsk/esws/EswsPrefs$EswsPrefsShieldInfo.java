package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import app.ranges2.CommonHelpers;

import cz.aldetor.cpsk.lib.base.ApiBase$ApiParcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores an activation value for a combination and tab type.
 */
public class EswsPrefs$EswsPrefsShieldInfo extends ApiBase$ApiParcelable {
    // Constants
    public static final ApiCreator CREATOR = new PrefsTicketTypeFactory(11);

    // Parameters
    private final String combId;
    private final int tabType;
    private final int activation;

    // Methods
    public EswsPrefs$EswsPrefsShieldInfo(String combId, int tabType, int activation) {
        this.combId = combId;
        this.tabType = tabType;
        this.activation = activation;
    }

    /**
     * Missing tabType or activation load as 0, which is optInt's default.
     */
    public EswsPrefs$EswsPrefsShieldInfo(JSONObject jsonObject) {
        // Load the object
        this.combId = CommonHelpers.optStringOrEmpty("combId", jsonObject);
        this.tabType = jsonObject.optInt("tabType");
        this.activation = jsonObject.optInt("activation");
    }

    public JSONObject createJSON() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("combId", combId);
        result.put("tabType", tabType);
        result.put("activation", activation);
        return result;
    }

    /**
     * Reads in the order save() writes: combId, tabType, activation. Both must change together.
     */
    public EswsPrefs$EswsPrefsShieldInfo(ParcelReader reader) {
        combId = reader.readString();
        tabType = reader.readInt();
        activation = reader.readInt();
    }

    @Override
    public void save(ApiDataOutput out, int flags) {
        out.write(combId);
        out.write(tabType);
        out.write(activation);
    }
    // Setters/Getters

    public int getActivation() {
        return activation;
    }

    public String getCombId() {
        return combId;
    }

    public int getTabType() {
        return tabType;
    }
}
