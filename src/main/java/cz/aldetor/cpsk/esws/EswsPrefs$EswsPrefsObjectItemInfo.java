package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.container.ParcelReader;
import app.plates.VehiclePlateCountries;
import app.ranges2.CommonHelpers;
import text.StringHelper;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.cpp.ResourceIds;
import cz.aldetor.cpsk.crws.CrwsPlaces$CrwsObjectName;
import cz.aldetor.cpsk.lib.base.ApiBase$ApiParcelable;
import cz.aldetor.cpsk.lib.task.Task2;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import w5.l_2;

/**
 * Place item with a display name and an encoded name. Equality and hashing use only listId,
 * myPosition and advancedName.
 */
public class EswsPrefs$EswsPrefsObjectItemInfo extends ApiBase$ApiParcelable {
    public static final ApiCreator CREATOR = new TravelOrderState(7);

    private final String DISTRICT_CS_SK = "okres";
    private final String DISTRICT_EN = "district";
    private final String DISTRICT_DE = "Kreis";

    private final boolean isVicinity;
    private final String name;
    private final String advancedName;
    private final String description;
    private final int listId;
    private final int iconId;
    private final boolean myPosition;

    public EswsPrefs$EswsPrefsObjectItemInfo(String name, String advancedName, String description, int listId, int iconId, boolean myPosition, boolean isVicinity) {
        this.name = name;
        this.advancedName = advancedName;
        this.description = description;
        this.listId = listId;
        this.iconId = iconId;
        this.myPosition = myPosition;
        this.isVicinity = isVicinity;
    }

    /**
     * Stored "name" and "advancedName" swap roles here. createJSON swaps them back for the plain
     * case.
     */
    public EswsPrefs$EswsPrefsObjectItemInfo(JSONObject json, Context context) {
        this.myPosition = json.optBoolean("myPosition");
        String advanced = CommonHelpers.optStringOrEmpty("advancedName", json);
        // This needs myPosition already assigned on the line above. For a "loc:" position item,
        // both names are kept exactly as stored.
        boolean locationLoc = this.isMyPosition() && CommonHelpers.optStringOrEmpty("name", json).startsWith("loc:");
        // Otherwise the name is derived from the stored advancedName, for example "A; okres B"
        // becomes "A;%" plus the SK plate mapped to "B".
        this.name = locationLoc ? CommonHelpers.optStringOrEmpty("name", json) : this.processAndReturnAdvancedName(advanced, context);
        this.advancedName = locationLoc ? CommonHelpers.optStringOrEmpty("advancedName", json) : CommonHelpers.optStringOrEmpty("name", json);
        this.description = CommonHelpers.optStringOrEmpty("description", json);
        this.listId = json.optInt("listId");
        this.iconId = json.optInt("iconId");
        this.isVicinity = json.optBoolean("isVicinity");
    }

    /**
     * Reverses the constructor encoding. Names starting with "#loc:" are written back with the
     * prefix "loc:". Names that carry a region code are expanded to readable text.
     */
    public JSONObject createJSON(Task2 task) throws JSONException {
        JSONObject json =  new JSONObject();

        if (this.name.startsWith("#loc:")) {
            json.put("name", this.name.replace("#loc:", "loc:"));
            json.put("advancedName", this.advancedName.replace("#loc:", "loc:"));
        } else {

            String districtCode = CrwsPlaces$CrwsObjectName.getDistrictShortcut(this.name);
            String countryCode = CrwsPlaces$CrwsObjectName.getCountryShortcut(this.name);

            // A name with neither a district nor a country code takes the else branch, which only
            // swaps the two names back.
            if (!districtCode.isEmpty() || !countryCode.isEmpty()) {
                String name = CrwsPlaces$CrwsObjectName.getNameWithoutRegion(this.name);
                //If there is no country, it must be SK
                String plateCountry = countryCode != null && !countryCode.isEmpty() ? countryCode : "SK";
                String district = "";
                l_2 districtMap = (l_2) VehiclePlateCountries.districtByPlate.get(plateCountry.toUpperCase());
                String districtLocalized = null;
                if (districtMap != null)
                    districtLocalized = (String) districtMap.get(districtCode.toUpperCase());
                if (!districtCode.isEmpty() && districtLocalized != null) {
                    // the district label is formatted in the task's language
                    Context context = ((BaseTaskHost) task).context;
                    Locale locale = new Locale(((AppSession) task).getLanguageCode());
                    Configuration configuration = new Configuration(context.getResources().getConfiguration());
                    // This changes the default Locale for the whole process, and the change
                    // persists after this method returns.
                    Locale.setDefault(locale);
                    // From API 24 a separate configuration context is used. Older versions update
                    // the shared Resources configuration in place.
                    if (Build.VERSION.SDK_INT >= 24) {
                        configuration.setLocale(locale);
                        context = context.createConfigurationContext(configuration);
                    } else {
                        configuration.locale = locale;
                        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
                    }
                    district = context.getString(ResourceIds.district, districtLocalized);
                }
                String country = "";
                if (!countryCode.isEmpty())
                    country = VehiclePlateCountries.countryName(((BaseTaskHost) task).context, countryCode, ((AppSession) task).getLanguageCode());
                // With name N, country C and district text D, the result is "N; C, D". With only a
                // country it is "N; C", and with only a district it is "N; D".
                String advanced = StringHelper.builderOf(name).append(!country.isEmpty() ? "; ".concat(country) : "")
                        .append(!district.isEmpty() ? (!country.isEmpty() ? ", " : "; ").concat(district) : "").toString();

                json.put("name", name);
                json.put("advancedName", advanced);
            } else {
                json.put("name", this.advancedName);
                json.put("advancedName", this.name);
            }
        }
        json.put("description", this.description);
        json.put("listId", this.listId);
        json.put("iconId", this.iconId);
        json.put("myPosition", this.myPosition);
        json.put("isVicinity", this.isVicinity);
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
        EswsPrefs$EswsPrefsObjectItemInfo info = (EswsPrefs$EswsPrefsObjectItemInfo)obj;
        // name, description, iconId and isVicinity do not affect equality. hashCode below must
        // keep using the same three fields.
        return this.listId == info.listId && this.myPosition == info.myPosition && Objects.equals(this.advancedName, info.advancedName);
    }

    public String getAdvancedName() {
        return this.advancedName;
    }

    public String getDescription() {
        return this.description;
    }

    public int getIconId() {
        return this.iconId;
    }

    public int getListId() {
        return this.listId;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public int hashCode() {
        int result;
        String str = this.advancedName;
        int result2 = str != null ? str.hashCode() : 0;
        result = (((result2 * 31) + this.listId) * 31) + (this.myPosition?1:0);
        return result;
    }

    public boolean isMyPosition() {
        return this.myPosition;
    }

    public boolean isVicinity() {
        return this.isVicinity;
    }

    /**
     * Only the forms "A; X" and "A; X, Y" are rewritten. No "; ", or more than one, returns the
     * input unchanged, and so does "A; X, Y" when Y is not a district.
     */
    public String processAndReturnAdvancedName(String advanced, Context context) {
        String[] advanceData = advanced.split("; ");
        if (advanceData.length != 1)
            if (advanceData.length == 2) {
                String[] split = advanceData[1].split(", ");
                if (split.length == 1) {
                    // A lone district is assumed to be in SK, for example "A; okres B" becomes
                    // "A;%" plus the SK plate for "B". Because the test is a substring match, any
                    // text containing one of the three words counts.
                    if (split[0].contains(this.DISTRICT_CS_SK) || split[0].contains(this.DISTRICT_EN) || split[0].contains(this.DISTRICT_DE)) {
                        return advanceData[0] + ";%" + (String) ((l_2) VehiclePlateCountries.plateByDistrict.get("SK")).get(this.processAndReturnDistrict(split[0]));
                    } else {
                        String countryCode = this.processAndReturnCountryCode(context, split[0]);
                        // A lone country becomes "A;#" plus its code, or just "A;" when no code is
                        // found.
                        return advanceData[0] + ";" + (countryCode == null ? "" : "#") + (countryCode == null ? "" : countryCode);
                    }
                } else {
                    String country = split[0];
                    String district = split[1];
                    if (district.contains(this.DISTRICT_CS_SK) || district.contains(this.DISTRICT_EN) || district.contains(this.DISTRICT_DE)) {
                        String countryCode = this.processAndReturnCountryCode(context, country);
                        // The result has the form "A;#code%plate". When no country code is found,
                        // the SK plate map is used and the "#" part is left out.
                        advanced = advanceData[0] + ";" + (countryCode == null ? "" : "#") + (countryCode == null ? "" : countryCode) + "%" + (String) ((l_2) VehiclePlateCountries.plateByDistrict.get(countryCode == null || countryCode.isEmpty() ? "SK" : countryCode)).get(this.processAndReturnDistrict(district));
                    }
                }
            }
        return advanced;
    }

    /**
     * Looks up the country in the app's locale_iso_2 language first. If that fails it tries "en"
     * when that language is "sk" and "sk" otherwise, then "de". Returns null when all three fail.
     */
    public String processAndReturnCountryCode(Context context, String countryName) {
        int localeResId = ResourceIds.locale_iso_2;
        String countryCode = VehiclePlateCountries.countryCodeFromName(countryName, new Locale(context.getString(localeResId)));
        if (countryCode == null) {
            String languageCode = context.getString(localeResId).equalsIgnoreCase("sk") ? "en" : "sk";
            countryCode = VehiclePlateCountries.countryCodeFromName(countryName, new Locale(languageCode));
            if (countryCode == null)
                countryCode = VehiclePlateCountries.countryCodeFromName(countryName, new Locale("de"));
        }
        return countryCode;
    }

    /**
     * Strips the district word and one separator character. "okres B", "Kreis B", "district B" and
     * "B district" all give "B". Callers pass only text that contains one of the three words.
     */
    public String processAndReturnDistrict(String districtName) {
        String key = this.DISTRICT_CS_SK;
        if (!districtName.contains(this.DISTRICT_CS_SK))
            if (districtName.contains(this.DISTRICT_EN))
                key = this.DISTRICT_EN;
            else
                key = this.DISTRICT_DE;
        if (districtName.contains(this.DISTRICT_EN))
            if (districtName.startsWith(this.DISTRICT_EN))
                return districtName.substring(key.length() + 1);
            else
                return districtName.substring(0, districtName.length() - key.length() - 1);
        return districtName.substring(key.length() + 1);
    }

    @Override
    public void save(ApiDataOutput parcel, int flags) {
        // The field order must match the ParcelReader constructor below.
        parcel.write(this.name);
        parcel.write(this.advancedName);
        parcel.write(this.description);
        parcel.write(this.listId);
        parcel.write(this.iconId);
        parcel.write(this.myPosition);
        parcel.write(this.isVicinity);
    }

    public EswsPrefs$EswsPrefsObjectItemInfo(ParcelReader parcel) {
        this.name = parcel.readString();
        this.advancedName = parcel.readString();
        this.description = parcel.readString();
        this.listId = parcel.readInt();
        this.iconId = parcel.readInt();
        this.myPosition = parcel.readBoolean();
        this.isVicinity = parcel.readBoolean();
    }
}
