/*
 * Holds an IDS OK ticket, built either from JSON that arrives base64-encoded as the first
 * attachment of an ESWS basket ticket or from a parcel. fromEsws parses that JSON, copies the
 * ticket code, refund flag and IDS info from the basket entry, and fills missing validity bounds
 * from that info. The status checks compare the validity window against server time from
 * ServerTimeSync; the window is widened before its start by the activation protection and after
 * its end by 24 hours. getKeyForTimestamp finds the rotating key whose 300-second window holds a
 * timestamp. save and the ParcelReader constructor must keep the same field order.
 */
package cz.aldetor.cpsk.ids.idsok.models;

import android.text.TextUtils;
import android.util.Base64;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;
import app.favorites.ParcelableCreator;
import app.ranges2.CommonHelpers;
import app.log.CommonUtils;
import app.log.ServerTimeSync;

import cz.aldetor.cpsk.crws.CrwsFormats;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.esws.EswsTicket.EswsIdsInfo;
import cz.aldetor.cpsk.lib.base.ApiBase.ApiParcelable;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;
import org.joda.time.DateTime;



public class IdsOkTicket extends ApiParcelable {
    private static final String LOG_TAG = IdsOkTicket.class.getSimpleName();
    /**
     * Fallback activation protection values in seconds, since the value is subtracted with
     * minusSeconds; getActivationProtection picks one.
     */
    private static final int DEFAULT_ACTIVATION_PROTECTION_MANUAL = 60;
    private static final int DEFAULT_ACTIVATION_PROTECTION_AUTOMATIC = 300;
    /**
     * Each time key is valid for this many seconds, counted from its since value.
     */
    public static final long TIME_KEY_DURATION_SECONDS = 300L;

    public static final ApiCreator CREATOR = new ParcelableCreator(25);

    private byte[] qrBinaryData;
    private ImmutableList<IdsOkTimeKey> timeKeys;
    private ImmutableList<IdsOkZone> zones;
    private final String tariffName;
    private final String validity;
    private DateTime validFrom;
    private DateTime validTo;
    private int activationProtection;
    private final int priceInCents;
    private final String tariffWarning;
    private EswsIdsInfo idsInfo;
    private String ticketCode;
    private boolean refunded;

    /**
     * Missing string fields become empty strings, a missing activationProtection becomes -1, and a
     * missing priceInCents becomes 0. A missing array leaves timeKeys or zones null, while a
     * present array gives a list that may be empty. A malformed validFrom or validTo makes Joda
     * throw IllegalArgumentException, which fromEsws catches.
     */
    public IdsOkTicket(JSONObject jsonObject) throws IllegalArgumentException {
        if (jsonObject == null) {
            throw new IllegalArgumentException("JSON object cannot be null");
        }

        String qrBinaryDataStr = CommonHelpers.optStringOrEmpty("qrBinaryData", jsonObject);
        if (!qrBinaryDataStr.isEmpty()) {
            qrBinaryData = Base64.decode(qrBinaryDataStr, Base64.DEFAULT);
        }

        JSONArray timeKeysArray = jsonObject.optJSONArray("timeKeys");
        if (timeKeysArray != null) {
            ImmutableList.Builder<IdsOkTimeKey> timeKeysBuilder = ImmutableList.builder();
            for (int i = 0; i < timeKeysArray.length(); i++) {
                JSONObject timeKeyJsonObject = timeKeysArray.optJSONObject(i);
                // Entries that are not objects are skipped instead of failing the whole ticket.
                if (timeKeyJsonObject == null) {
                    continue;
                }
                String key = CommonHelpers.optStringOrEmpty("hex", timeKeyJsonObject);
                // since is in the same unit as the timestamp getKeyForTimestamp compares it with;
                // a missing value gives 0.
                long since = timeKeyJsonObject.optLong("since");
                IdsOkTimeKey timeKey = new IdsOkTimeKey(key, since);
                timeKeysBuilder.add(timeKey);
            }
            timeKeys = timeKeysBuilder.build();
        }
        JSONArray zonesJsonArray = jsonObject.optJSONArray("zones");
        if (zonesJsonArray != null) {
            ImmutableList.Builder<IdsOkZone> zonesBuilder = ImmutableList.builder();
            for (int i = 0; i < zonesJsonArray.length(); i++) {
                JSONObject zoneJsonObject = zonesJsonArray.optJSONObject(i);
                if (zoneJsonObject == null) {
                    continue;
                }
                zonesBuilder.add(new IdsOkZone(zoneJsonObject.optInt("number"),
                                             CommonHelpers.optStringOrEmpty("name", zoneJsonObject),
                                             CommonHelpers.optStringOrEmpty("tariffWarning", zoneJsonObject)));
            }
            zones = zonesBuilder.build();
        }
        tariffName = CommonHelpers.optStringOrEmpty("tariffName", jsonObject);
        validity = CommonHelpers.optStringOrEmpty("validity", jsonObject);
        // -1 marks the value as unset; getActivationProtection later replaces any value of 0 or
        // below.
        activationProtection = jsonObject.optInt("activationProtection", -1);
        priceInCents = jsonObject.optInt("priceInCents");
        tariffWarning = CommonHelpers.optStringOrEmpty("tariffWarning", jsonObject);
        String ts = CommonHelpers.optStringOrEmpty("validFrom", jsonObject);
        validFrom = isStringEmptyNull(ts) ? null : CrwsFormats.ISO_DATE_TIME_FORMAT.parseDateTime(ts);
        ts = CommonHelpers.optStringOrEmpty("validTo", jsonObject);
        validTo = isStringEmptyNull(ts) ? null : CrwsFormats.ISO_DATE_TIME_FORMAT.parseDateTime(ts);
    }

    /**
     * Returns null when there is no attachment, the decoded text is empty, the JSON is invalid or
     * construction fails; only the first attachment is read.
     */
    public static IdsOkTicket fromEsws(EswsBasketTicketsInfo info) {
        String jsonStr;
        if (info.getAttachments().isEmpty()) {
            return null;
        }
        byte[] jsonBytes = Base64.decode(info.getAttachments().get(0).getContent(), Base64.DEFAULT);
        jsonStr = new String(jsonBytes, StandardCharsets.UTF_8);
        if (!TextUtils.isEmpty(jsonStr)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(jsonStr);
            } catch (JSONException e) {
                CommonUtils.reportErrorWithCause(LOG_TAG, "Failed while parsing JSON from base64", e);
                return null;
            }
            try {
                IdsOkTicket ticket = new IdsOkTicket(jsonObject);
                ticket.setIdsInfo(info.getIdsInfo());
                ticket.setTicketCode(info.getTicketCode());
                ticket.setRefunded(info.isRefunded());
                // Dates from the ticket JSON take priority; the IDS info only fills the ones the
                // JSON lacks.
                if (ticket.validFrom == null) {
                    ticket.setValidFrom(ticket.idsInfo.getValidFrom());
                }
                if (ticket.validTo == null) {
                    ticket.setValidTo(ticket.idsInfo.getValidTo());
                }
                return ticket;
            } catch (IllegalArgumentException e) {
                CommonUtils.reportErrorWithCause(LOG_TAG, "Failed building IdsOkTicket from json", e);
                return null;
            }

        }
        return null;
    }

    private boolean isStringEmptyNull(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Reads fields in exactly the order save writes them; changing one side without the other
     * misreads every later field.
     */
    public IdsOkTicket(ParcelReader in) {
        qrBinaryData = in.readOptBytes();
        timeKeys = in.readOptImmutableList(IdsOkTimeKey.CREATOR);
        zones = in.readOptImmutableList(IdsOkZone.CREATOR);
        tariffName = in.readString();
        validity = in.readString();
        validFrom = in.readOptDateTime();
        validTo = in.readOptDateTime();
        activationProtection = in.readInt();
        priceInCents = in.readInt();
        tariffWarning = in.readString();
        idsInfo = in.readObject(EswsIdsInfo.CREATOR);
        ticketCode = in.readString();
        refunded = in.readBoolean();
    }

    /**
     * Lazily replaces a value of 0 or below with a default and caches it. Activation type 0 gives
     * 300 seconds, and any other type, type -1 or missing IDS info gives 60. For example, JSON
     * without the field yields -1, and with activation type 0 the first call stores and returns
     * 300.
     */
    public int getActivationProtection() {
        if (activationProtection <= 0) {
            if (idsInfo == null || idsInfo.getActivationType() == -1) {
                activationProtection = DEFAULT_ACTIVATION_PROTECTION_MANUAL;
            } else {
                activationProtection = idsInfo.getActivationType() == 0 ? DEFAULT_ACTIVATION_PROTECTION_AUTOMATIC : DEFAULT_ACTIVATION_PROTECTION_MANUAL;
            }
        }
        return activationProtection;
    }

    /**
     * Seconds from validFrom to validTo, or -1 if either is missing; 10:00 to 11:30 gives 5400.
     */
    public float getDuration() {
        return (getValidFrom() == null || getValidTo() == null) ? -1 : TimeUnit.MILLISECONDS.toSeconds(getValidTo().getMillis() - getValidFrom().getMillis());
    }

    public EswsIdsInfo getIdsInfo() {
        return idsInfo;
    }

    /**
     * Scans the list and returns the first key whose window [since, since + 300) holds the
     * timestamp, so when windows overlap the earlier entry wins. With since 1000, 1299 matches and
     * 1300 does not. Returns an empty string when nothing matches or there are no keys.
     */
    public String getKeyForTimestamp(long timestampInSeconds) {
        if (timeKeys != null && !timeKeys.isEmpty()) {
            UnmodifiableListIterator<IdsOkTimeKey> iter = this.timeKeys.listIterator(0);
            while (iter.hasNext()) {
                IdsOkTimeKey timeKey = iter.next();
                long sinceInSeconds = timeKey.getSince();
                if (timestampInSeconds >= sinceInSeconds && timestampInSeconds < (sinceInSeconds + TIME_KEY_DURATION_SECONDS)) {
                    return timeKey.getKey();
                }
            }
        }
        return "";
    }

    public int getPriceInCents() {
        return priceInCents;
    }

    public byte[] getQrBinaryData() {
        return qrBinaryData;
    }

    public String getTariffName() {
        return tariffName;
    }

    public String getTariffWarning() {
        return tariffWarning;
    }

    public String getTicketCode() {
        return ticketCode;
    }

    public ImmutableList<IdsOkTimeKey> getTimeKeys() {
        return timeKeys;
    }

    public DateTime getValidFrom() {
        return validFrom;
    }

    public DateTime getValidTo() {
        return validTo;
    }

    public String getValidity() {
        return validity;
    }

    public ImmutableList<IdsOkZone> getZones() {
        return zones;
    }

    /**
     * Active means not refunded, server time still before validTo, and an IDS activation status of
     * 0; a missing validTo or missing IDS info gives false.
     */
    public boolean isActive() {
        if (isRefunded()) {
            return false;
        }
        boolean validToAfter = false;
        if (getValidTo() != null) {
            validToAfter = ServerTimeSync.instance.getServerTimestamp().isBefore(getValidTo());
        }
        return validToAfter && idsInfo != null && idsInfo.getActivationStatus() == 0;
    }

    public boolean isAfterValidity() {
        if (isRefunded()) {
            return false;
        }
        if (getValidTo() != null) {
            return ServerTimeSync.instance.getServerTimestamp().isAfter(getValidTo());
        }
        return false;
    }

    /**
     * True for any time before validTo plus 24 hours, which includes times before and during
     * validity.
     */
    public boolean isAtMostOneDayAfterValidity() {
        if (isRefunded()) {
            return false;
        }
        if (getValidTo() != null) {
            return ServerTimeSync.instance.getServerTimestamp().isBefore(getValidTo().plusHours(24));
        }
        return false;
    }

    public boolean isMoreThanOneDayAfterValidity() {
        if (isRefunded()) {
            return false;
        }
        if (getValidTo() != null) {
            return ServerTimeSync.instance.getServerTimestamp().isAfter(getValidTo().plusHours(24));
        }
        return false;
    }

    /**
     * The window opens activation-protection seconds before validFrom and closes at validTo, and
     * both ends are exclusive; with validFrom 10:00 and protection 60 it is open from just after
     * 09:59:00.
     */
    public boolean isNowValid() {
        if (!isActive()) {
            return false;
        }
        if (getValidFrom() == null || getValidTo() == null) {
            return false;
        }
        DateTime serverTimestamp = ServerTimeSync.instance.getServerTimestamp();
        return serverTimestamp.isAfter(getValidFrom().minusSeconds(getActivationProtection())) &&
                serverTimestamp.isBefore(getValidTo());
    }

    /**
     * Same start as isNowValid, but the end reaches 24 hours past validTo, and a ticket that is no
     * longer active still passes the first check while inside that day.
     */
    public boolean isNowValidOrProtected() {
        if (!isActive() && !isAtMostOneDayAfterValidity()) {
            return false;
        }
        if (getValidFrom() == null || getValidTo() == null) {
            return false;
        }
        DateTime serverTimestamp = ServerTimeSync.instance.getServerTimestamp();
        return serverTimestamp.isAfter(getValidFrom().minusSeconds(getActivationProtection())) &&
                serverTimestamp.isBefore(getValidTo().plusHours(24));
    }

    public boolean isRefunded() {
        return refunded;
    }

    /**
     * Unlike isAfterValidity, this check ignores the refund flag.
     */
    public boolean isUsed() {
        return (getValidTo() != null) && ServerTimeSync.instance.getServerTimestamp().isAfter(getValidTo());
    }

    /**
     * The write order here defines the parcel format that the ParcelReader constructor reads back;
     * writeOpt is used for the fields that may be null.
     */
    @Override
    public void save(ApiDataOutput out, int flags) {
        out.writeOpt(qrBinaryData);
        out.writeOpt(timeKeys, flags);
        out.writeOpt(zones, flags);
        out.write(tariffName);
        out.write(validity);
        out.writeOpt(validFrom);
        out.writeOpt(validTo);
        out.write(activationProtection);
        out.write(priceInCents);
        out.write(tariffWarning);
        out.write(idsInfo, flags);
        out.write(ticketCode);
        out.write(refunded);
    }

    public void setIdsInfo(EswsIdsInfo idsInfo) {
        this.idsInfo = idsInfo;
    }

    public void setRefunded(boolean refunded) {
        this.refunded = refunded;
    }

    public void setTicketCode(String ticketCode) {
        this.ticketCode = ticketCode;
    }

    public void setValidFrom(DateTime validFrom) {
        this.validFrom = validFrom;
    }

    public void setValidTo(DateTime validTo) {
        this.validTo = validTo;
    }
}
