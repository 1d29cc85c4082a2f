/*
 * Holds one ticket's QR data, zones, validity and activation details, and answers display and
 * validity questions about it. fromEsws base64-decodes the first attachment of a basket ticket
 * into JSON and builds the ticket from it. It then copies in the IDS info, ticket code and refund
 * flag, and fills validFrom and validTo from the IDS info only when the JSON left them missing.
 * The validity checks compare ServerTimeSync's server timestamp with validFrom, widened before by
 * the activation protection, and with validTo, widened after by the display-after-validity time.
 * save and the ParcelReader constructor must keep one shared field order.
 */
package cz.aldetor.cpsk.ids.idpk.models;

import android.text.TextUtils;
import android.util.Base64;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;
import app.favorites.ParcelableCreator;
import app.log.CommonUtils;
import app.log.ServerTimeSync;
import app.ranges2.CommonHelpers;

import cz.aldetor.cpsk.crws.CrwsFormats;
import cz.aldetor.cpsk.esws.EswsTicket;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsAttachmentInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.esws.EswsTicket.EswsIdsInfo;
import cz.aldetor.cpsk.ids.idsok.models.IdsOkTimeKey;
import cz.aldetor.cpsk.lib.base.ApiBase;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;



import com.google.common.collect.ImmutableList;
import org.joda.time.DateTime;

/**
 * Ticket with QR data, validity, zones and activation information.
 */
public class IdpkTicket extends ApiBase.ApiParcelable {

    private static final String LOG_TAG = "IdpkTicket";

    public static final ApiCreator CREATOR = new ParcelableCreator(23);
    /**
     * Binary data for the QR code
     */
    private byte[] qrBinaryData;
    /**
     * Keys for dynamic ticket codes
     */
    private ImmutableList<IdsOkTimeKey> timeKeys;
    /**
     * Zones covered by the ticket
     */
    private ImmutableList<IdpkZoneInfo> zones;
    /**
     * Transfer ticket (2) or non-transfer ticket (1)
     */
    private final int ticketType;
    /**
     * Title of the ticket
     */
    private final String title;
    /**
     * Validity start time
     */
    private DateTime validFrom;
    /**
     * Validity end time
     */
    private DateTime validTo;
    /**
     * Departure station
     */
    private final String stationFrom;
    /**
     * Arrival station
     */
    private final String stationTo;
    /**
     * Description of the connection
     */
    private final String connectionInfo;
    /**
     * Number of passengers
     */
    private final int passengerCount;
    /**
     * Profile name
     */
    private final String profileName;
    /**
     * Zones displayed on the ticket
     */
    private final String zoneInfo;
    /**
     * Protection time before validFrom
     */
    private int activationProtection;

    /**
     * Number of seconds how long should the ticket be displayed after expiration
     */
    private int displayAfterValidity;
    /**
     * Total price on the ticket in cents
     */
    private final int priceInCents;
    /**
     * IDS-specific information about the ticket
     */
    private EswsTicket.EswsIdsInfo idsInfo;
    /**
     * Code of the ticket
     */
    private String ticketCode;
    /**
     * Copied from the basket ticket in fromEsws; when true, isActive, isAfterValidity and
     * isAtMostOneDayAfterValidity return false, while isUsed does not look at it.
     */
    private boolean refunded;
    /**
     * Type of non-transfer tickets
     */
    public static final int TYPE_NON_TRANSFER = 1;
    /**
     * Type of transfer tickets
     */
    public static final int TYPE_TRANSFER = 2;

    /**
     * 86400 seconds, one day; used when the JSON has no displayAfterValidity and when a negative
     * stored value is read through getDisplayAfterValidity.
     */
    private static final int DEFAULT_DISPLAY_AFTER_VALIDITY = 24 * 60 * 60;
    /**
     * Default number of seconds to protect ticket display before date/time of automatic activation
     */
    private static final int DEFAULT_ACTIVATION_PROTECTION_AUTOMATIC = 5 * 60;
    /**
     * Default number of seconds to protect ticket display before date/time of manual activation
     */
    private static final int DEFAULT_ACTIVATION_PROTECTION_MANUAL = 60;

    /**
     * Builds a ticket from the base64-encoded JSON in the first attachment of the basket ticket,
     * or returns null when there is none or it cannot be parsed.
     */
    public static IdpkTicket fromEsws(EswsBasket.EswsBasketTicketsInfo basketTicket) {
        // Only the first attachment is read; the isEmpty check keeps get(0) from running on an
        // empty list.
        if (basketTicket != null && !basketTicket.getAttachments().isEmpty()) {
            EswsBasket.EswsBasketTicketsAttachmentInfo quickRecharge =
                (EswsBasket.EswsBasketTicketsAttachmentInfo) basketTicket.getAttachments().get(0);
            byte[] jsonBytes = Base64.decode(quickRecharge.getContent(), Base64.DEFAULT);
            String jsonString = new String(jsonBytes, StandardCharsets.UTF_8);
            if (!TextUtils.isEmpty(jsonString)) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(jsonString);
                } catch (JSONException e) {
                    CommonUtils.logError(LOG_TAG, "Failed while parsing JSON from base64", e);
                    return null;
                }
                // The key must be present even though its value is read with optInt, so JSON
                // without ticketType yields null rather than a ticket of type 0.
                if (jsonObject.has("ticketType")) {
                    try {
                        // The constructor throws IllegalArgumentException for a malformed
                        // validFrom or validTo, as Joda parseDateTime does; that is caught below
                        // and turns into a null result.
                        IdpkTicket idpkTicket = new IdpkTicket(jsonObject);
                        idpkTicket.setIdsInfo(basketTicket.getIdsInfo());
                        idpkTicket.setTicketCode(basketTicket.getTicketCode());
                        idpkTicket.setRefunded(basketTicket.isRefunded());
                        // Validity from the JSON wins; the IDS info fills only a missing bound.
                        if (idpkTicket.validFrom == null && idpkTicket.idsInfo != null) {
                            idpkTicket.setValidFrom(idpkTicket.idsInfo.getValidFrom());
                        }
                        if (idpkTicket.validTo == null && idpkTicket.idsInfo != null) {
                            idpkTicket.setValidTo(idpkTicket.idsInfo.getValidTo());
                        }
                        return idpkTicket;
                    } catch (IllegalArgumentException e) {
                        CommonUtils.logError(LOG_TAG, "Failed building IdpkTicket from json", e);
                    }
                }
            }
        }
        // Reached for a null basket ticket, no attachments, empty decoded text, a missing
        // ticketType or a failed build.
        return null;
    }

    /**
     * Treats the text null in any case as absent, so "NULL" as validFrom gives a null validFrom
     * instead of a parse failure.
     */
    private boolean isStringEmptyNull(String string){
        return string.isEmpty() || "null".equalsIgnoreCase(string);
    }
    /**
     * Missing JSON values fall back to optInt defaults: ticketType and priceInCents 0,
     * passengerCount 1, and activationProtection -1 so getActivationProtection later picks a
     * default. timeKeys and zones stay null when their array key is absent, become empty lists for
     * empty arrays, and skip entries that are not objects.
     */
    public IdpkTicket(JSONObject jsonObject) throws IllegalArgumentException {
        if (jsonObject == null) {
            throw new IllegalArgumentException("JSON object cannot be null");
        }
        String qrData = CommonHelpers.optStringOrEmpty("qrBinaryData", jsonObject);
        // Leaves qrBinaryData null when the JSON carries no QR data.
        if (!qrData.isEmpty()) {
            qrBinaryData = Base64.decode(qrData, Base64.DEFAULT);
        }
        JSONArray timeKeysArray = jsonObject.optJSONArray("timeKeys");
        if (timeKeysArray != null) {
            ImmutableList.Builder<IdsOkTimeKey> listBuilder = ImmutableList.builder();
            for (int i = 0; i < timeKeysArray.length(); i++) {
                JSONObject timeKeyObject = timeKeysArray.optJSONObject(i);
                if (timeKeyObject != null) {
                    listBuilder.add(new IdsOkTimeKey(CommonHelpers.optStringOrEmpty("hex", timeKeyObject),
                        timeKeyObject.optLong("since")));
                }
            }
            this.timeKeys = listBuilder.build();
        }
        JSONArray zonesArray = jsonObject.optJSONArray("zones");
        if (zonesArray != null) {
            ImmutableList.Builder<IdpkZoneInfo> listBuilder = ImmutableList.builder();
            for (int i = 0; i < zonesArray.length(); i++) {
                JSONObject zoneObject = zonesArray.optJSONObject(i);
                if (zoneObject != null) {
                    listBuilder.add(
                        new IdpkZoneInfo(zoneObject.optInt("number"),
                            CommonHelpers.optStringOrEmpty("name", zoneObject)));
                }
            }
            this.zones = listBuilder.build();
        }
        ticketType = jsonObject.optInt("ticketType");
        title = CommonHelpers.optStringOrEmpty("title", jsonObject);
        stationFrom = CommonHelpers.optStringOrEmpty("stationFrom", jsonObject);
        stationTo = CommonHelpers.optStringOrEmpty("stationTo", jsonObject);
        // connectionDescription is preferred; connectionInfo is read only when that is empty.
        String description = CommonHelpers.optStringOrEmpty("connectionDescription", jsonObject);
        if (description.isEmpty()) {
            description = CommonHelpers.optStringOrEmpty("connectionInfo", jsonObject);
        }
        connectionInfo = description;
        passengerCount = jsonObject.optInt("passengerCount", 1);
        profileName = CommonHelpers.optStringOrEmpty("profileName", jsonObject);
        zoneInfo = CommonHelpers.optStringOrEmpty("zoneInfo", jsonObject);
        activationProtection = jsonObject.optInt("activationProtection", -1);
        displayAfterValidity = jsonObject.optInt("displayAfterValidity", DEFAULT_DISPLAY_AFTER_VALIDITY);
        priceInCents = jsonObject.optInt("priceInCents");
        String validFromString = CommonHelpers.optStringOrEmpty("validFrom", jsonObject);
        this.validFrom = isStringEmptyNull(validFromString) ? null : CrwsFormats.ISO_DATE_TIME_FORMAT
            .parseDateTime(validFromString);
        String validToString = CommonHelpers.optStringOrEmpty("validTo", jsonObject);
        this.validTo = isStringEmptyNull(validToString) ? null : CrwsFormats.ISO_DATE_TIME_FORMAT
            .parseDateTime(validToString);
    }

    /**
     * Any stored value of 0 or less is replaced and written back, so the replacement is also what
     * save writes. A missing idsInfo, activation type -1 or any other non-zero type gives 60
     * seconds; only type 0 gives 300. E.g., -1 from the JSON with type 0 becomes 300.
     */
    public int getActivationProtection() {
        if (activationProtection <= 0) {
            if (idsInfo == null || idsInfo.getActivationType() == -1) {
                activationProtection = DEFAULT_ACTIVATION_PROTECTION_MANUAL;
            } else if (idsInfo.getActivationType() != 0) {
                activationProtection = DEFAULT_ACTIVATION_PROTECTION_MANUAL;
            } else {
                activationProtection = DEFAULT_ACTIVATION_PROTECTION_AUTOMATIC;
            }
        }
        return activationProtection;
    }

    public String getConnectionInfo() {
        return connectionInfo;
    }

    public int getDisplayAfterValidity() {
        // Zero is kept as is; only negative values become the one-day default.
        if (displayAfterValidity < 0) {
            displayAfterValidity = DEFAULT_DISPLAY_AFTER_VALIDITY;
        }
        return displayAfterValidity;
    }

    /**
     * @return the number of seconds during which the ticket is valid.
     */
    public float getDuration() {
        // E.g., validFrom 10:00 and validTo 11:30 give 5400; -1 signals a missing bound, and
        // reversed bounds give a negative duration.
        if (getValidFrom() != null && getValidTo() != null) {
            return TimeUnit.MILLISECONDS
                    .toSeconds(getValidTo().getMillis() - getValidFrom().getMillis());
        } else {
            return -1;
        }
    }

    public EswsTicket.EswsIdsInfo getIdsInfo() {
        return idsInfo;
    }

    /**
     * Returns the key of the first entry whose window since to since + 300, end excluded, holds
     * the timestamp, or an empty string when none does. E.g., since 1000 matches 1000 through
     * 1299, while 1300 needs a later key. Null entries are skipped, and list order decides between
     * overlapping windows.
     */
    public String getKeyForTimestamp(long timestamp) {
        if (timeKeys != null && !timeKeys.isEmpty()) {
            for (IdsOkTimeKey idsOkTimeKey :
                timeKeys) {
                if (idsOkTimeKey == null) {
                    continue;
                }
                long since = idsOkTimeKey.getSince();
                if (since <= timestamp && timestamp < since + 300) {
                    return idsOkTimeKey.getKey();
                }
            }
        }
        return "";
    }

    public int getPassengerCount() {
        return passengerCount;
    }

    public int getPriceInCents() {
        return priceInCents;
    }

    public String getProfileName() {
        return profileName;
    }

    public byte[] getQrBinaryData() {
        return qrBinaryData;
    }

    public String getStationFrom() {
        return stationFrom;
    }

    public String getStationTo() {
        return stationTo;
    }

    public String getTicketCode() {
        return ticketCode;
    }

    public int getTicketType() {
        return ticketType;
    }

    public ImmutableList<IdsOkTimeKey> getTimeKeys() {
        return timeKeys;
    }

    public String getTitle() {
        return title;
    }

    public DateTime getValidFrom() {
        return validFrom;
    }

    public DateTime getValidTo() {
        return validTo;
    }

    public String getZoneDisplayText() {
        // Each zone goes on its own line as "number - name", or just the number when the name is
        // null or empty. E.g., zones 1 "A" and 2 "" give "1 - A\n2". A list holding only null
        // entries yields an empty string, not zoneInfo.
        if (zones != null && !zones.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (IdpkZoneInfo idpkZoneInfo :
                zones) {
                if (idpkZoneInfo == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(idpkZoneInfo.getNumber());
                if (idpkZoneInfo.getName() != null && !idpkZoneInfo.getName().isEmpty()) {
                    sb.append(" - ");
                    sb.append(idpkZoneInfo.getName());
                }
            }
            return sb.toString();
        } else if (zoneInfo != null) {
            return zoneInfo;
        }
        return "";
    }

    public ImmutableList<IdpkZoneInfo> getZones() {
        return zones;
    }

    public String getZonesNumbersText() {
        // Joins zone numbers with ", ", e.g. "1, 3". Without zones it returns zoneInfo unchanged.
        if (zones != null && !zones.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (IdpkZoneInfo idpkZoneInfo :
                zones) {
                if (idpkZoneInfo == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(idpkZoneInfo.getNumber());
            }
            return sb.toString();
        } else {
            return zoneInfo;
        }
    }

    public boolean hasDynamicKeys() {
        return timeKeys != null && !timeKeys.isEmpty();
    }

    /**
     * @return true when the ticket is not refunded, its validity has not ended yet
     * and its activation status is 0
     */
    public boolean isActive() {
        if (isRefunded()) {
            return false;
        }
        // A missing validTo or idsInfo makes the ticket inactive; only activation status 0 counts.
        // The comparison uses server time rather than the device clock.
        return getValidTo() != null
            && ServerTimeSync.instance.getServerTimestamp().isBefore(getValidTo())
            && idsInfo != null
            && idsInfo.getActivationStatus() == 0;
    }

    public boolean isAfterValidity() {
        if (isRefunded()) {
            return false;
        }
        // Strictly after validTo; a ticket exactly at validTo is neither active nor after
        // validity.
        return getValidTo() != null && ServerTimeSync.instance.getServerTimestamp()
            .isAfter(getValidTo());
    }

    public boolean isAtMostOneDayAfterValidity() {
        if (isRefunded()) {
            return false;
        }
        // The window ends at validTo plus getDisplayAfterValidity, which is not always one day.
        // E.g., validTo 12:00 with the default stays true until 12:00 the next day.
        return getValidTo() != null && ServerTimeSync.instance.getServerTimestamp()
            .isBefore(getValidTo().plusSeconds(getDisplayAfterValidity()));

    }

    public boolean isNowValid() {
        // Needs isActive first, then a window open at both ends. E.g., validFrom 10:00 with 300
        // seconds of protection gives true from just after 9:55 until just before validTo.
        if (isActive() && getValidFrom() != null && getValidTo() != null) {
            DateTime timeOfChecking = ServerTimeSync.instance.getServerTimestamp();
            return timeOfChecking.isAfter(getValidFrom().minusSeconds(getActivationProtection()))
                && timeOfChecking.isBefore(getValidTo());
        }
        return false;
    }

    public boolean isNowValidOrProtected() {
        // A ticket that is not active still passes this check while it is inside the display
        // window after validTo.
        if (!isActive() && !isAtMostOneDayAfterValidity()) {
            return false;
        }
        if (getValidFrom() != null && getValidTo() != null) {
            DateTime timeOfChecking = ServerTimeSync.instance.getServerTimestamp();
            // Wider than isNowValid: it opens before validFrom by the activation protection and
            // closes after validTo by the display-after-validity time.
            return timeOfChecking.isAfter(getValidFrom().minusSeconds(getActivationProtection()))
                && timeOfChecking.isBefore(getValidTo().plusSeconds(getDisplayAfterValidity()));
        }
        return false;
    }

    public boolean isRefunded() {
        return refunded;
    }

    public boolean isTransferTicket() {
        return ticketType == TYPE_TRANSFER;
    }

    public boolean isUsed() {
        // Unlike isAfterValidity, a refunded ticket still counts as used once validTo has passed.
        return getValidTo() != null && ServerTimeSync.instance
            .getServerTimestamp().isAfter(getValidTo());
    }

    /**
     * The write order must match the ParcelReader constructor field for field; reordering or
     * adding a field on one side only breaks reading of saved tickets. Optional writes cover the
     * QR bytes, both lists and both dates, which can be null.
     */
    @Override
    public void save(ApiDataOutput out, int flags) {
        out.writeOpt(qrBinaryData);
        out.writeOpt(timeKeys, flags);
        out.writeOpt(zones, flags);
        out.write(ticketType);
        out.write(title);
        out.writeOpt(validFrom);
        out.writeOpt(validTo);
        out.write(stationFrom);
        out.write(stationTo);
        out.write(connectionInfo);
        out.write(passengerCount);
        out.write(profileName);
        out.write(zoneInfo);
        out.write(activationProtection);
        out.write(priceInCents);
        out.write(idsInfo, flags);
        out.write(ticketCode);
        out.write(refunded);
        out.write(displayAfterValidity);
    }

    public void setIdsInfo(EswsTicket.EswsIdsInfo idsInfo) {
        this.idsInfo = idsInfo;
    }

    public void setRefunded(boolean refunded) {
        this.refunded = refunded;
    }

    public void setTicketCode(String ticketCode) {
        this.ticketCode = ticketCode;
    }

    /**
     * Replaces any validity read from the JSON; fromEsws calls it only when the JSON had none.
     */
    public void setValidFrom(DateTime validFrom) {
        this.validFrom = validFrom;
    }

    public void setValidTo(DateTime validTo) {
        this.validTo = validTo;
    }

    /**
     * Reads fields in exactly the order save writes them, including the activationProtection value
     * that getActivationProtection may already have resolved.
     */
    public IdpkTicket(ParcelReader parcelReader) {
        this.qrBinaryData = parcelReader.readOptBytes();
        this.timeKeys = parcelReader.readOptImmutableList(IdsOkTimeKey.CREATOR);
        this.zones = parcelReader.readOptImmutableList(IdpkZoneInfo.CREATOR);
        this.ticketType = parcelReader.readInt();
        this.title = parcelReader.readString();
        this.validFrom = parcelReader.readOptDateTime();
        this.validTo = parcelReader.readOptDateTime();
        this.stationFrom = parcelReader.readString();
        this.stationTo = parcelReader.readString();
        this.connectionInfo = parcelReader.readString();
        this.passengerCount = parcelReader.readInt();
        this.profileName = parcelReader.readString();
        this.zoneInfo = parcelReader.readString();
        this.activationProtection = parcelReader.readInt();
        this.priceInCents = parcelReader.readInt();
        this.idsInfo = parcelReader.readObject(EswsTicket.EswsIdsInfo.CREATOR);
        this.ticketCode = parcelReader.readString();
        this.refunded = parcelReader.readBoolean();
        this.displayAfterValidity = parcelReader.readInt();
    }
}
