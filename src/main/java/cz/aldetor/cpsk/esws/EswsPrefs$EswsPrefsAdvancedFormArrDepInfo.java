package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;
import app.ranges2.CommonHelpers;

import cz.aldetor.cpsk.lib.base.ApiBase$ApiParcelable;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import w5.h_2;

/**
 * Transport type codes for the arrival/departure form. Unlike the connection form, the codes are
 * kept as received, with no conversion.
 */
public class EswsPrefs$EswsPrefsAdvancedFormArrDepInfo extends ApiBase$ApiParcelable {

    public static final ApiCreator CREATOR = new PrefsTicketTypeFactory(1);
    private final h_2 trTypes;

    /**
     * A missing "trTypes" array gives an empty list, not null. A non-integer item makes getInt
     * throw JSONException.
     */
    public EswsPrefs$EswsPrefsAdvancedFormArrDepInfo(JSONObject json) throws JSONException {
        // Collects the items into a growing buffer, then wraps it as an immutable list
        g8.h_2.k(4, "initialCapacity");
        Object[] contents = new Object[4];
        JSONArray array = CommonHelpers.optJSONArrayOrEmpty("trTypes", json);
        int size = 0;
        for (int i = 0; i < array.length(); i++) {
            Integer trType = Integer.valueOf(array.getInt(i));
            int newSize = size + 1;
            // The buffer starts with four slots and grows only when the next item would not fit.
            if (contents.length < newSize) {
                contents = Arrays.copyOf(contents, w5.a_2.c(contents.length, newSize));
            }
            contents[size] = trType;
            size = newSize;
        }
        this.trTypes = h_2.h(size, contents);
    }

    public JSONObject createJSON() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        w5.d iterator = this.trTypes.listIterator(0);
        while (iterator.hasNext()) {
            array.put(((Integer) iterator.next()).intValue());
        }
        json.put("trTypes", array);
        return json;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        h_2 trTypes = this.trTypes;
        h_2 otherTrTypes = ((EswsPrefs$EswsPrefsAdvancedFormArrDepInfo) obj).trTypes;
        return trTypes != null ? trTypes.equals(otherTrTypes) : otherTrTypes == null;
    }

    public h_2 getTrTypes() {
        return this.trTypes;
    }

    @Override
    public int hashCode() {
        h_2 trTypes = this.trTypes;
        if (trTypes != null) {
            return trTypes.hashCode();
        }
        return 0;
    }

    @Override
    public void save(ApiDataOutput apiDataOutput, int flags) {
        apiDataOutput.writeIntegers(this.trTypes);
    }

    public EswsPrefs$EswsPrefsAdvancedFormArrDepInfo(ParcelReader reader) {
        this.trTypes = reader.readIntegers();
    }
}
