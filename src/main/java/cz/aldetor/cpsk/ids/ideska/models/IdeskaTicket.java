/*
 * Models one purchased IDS ticket. It is built from JSON, either directly or through fromEsws,
 * which decodes the first basket attachment and then adds IDS info, the ticket code and the refund
 * flag. It can also be rebuilt from a parcel, which save writes in the same field order. Validity
 * checks compare the synced server time with validFrom and validTo, the IDS activation status and
 * an activation delay that getActivationProtection derives from the activation type. Time keys
 * supply the hourly key for a given QR timestamp.
 */
package cz.aldetor.cpsk.ids.ideska.models;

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
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.esws.EswsTicket.EswsIdsInfo;
import cz.aldetor.cpsk.lib.base.ApiBase.ApiParcelable;



import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.common.collect.ImmutableList;
import org.joda.time.DateTime;

public class IdeskaTicket extends ApiParcelable {
    private static final String LOG_TAG = IdeskaTicket.class.getSimpleName();

    /**
     * How many seconds is one time key valid: 1 hour.
     */
    private static final long TIME_KEY_DURATION_SECONDS = 3600L;

    // 5 minutes * 60 seconds
    private static final int DEFAULT_ACTIVATION_PROTECTION_AUTOMATIC = 5 * 60;
    /**
     * Delay in seconds used when activation is not automatic, or when its type is unknown.
     */
    private static final int DEFAULT_ACTIVATION_PROTECTION_MANUAL = 60;

    /**
     * QR binary data.
     */
    private byte[] qrBinaryData;

    /**
     * Time keys to encode in the QR code, each valid for one hour since its start.
     */
    private ImmutableList<IdeskaTimeKey> timeKeys;

    /**
     * Names of the ticket tariffs.
     */
    private final ImmutableList<String> tariffNames;

    /**
     * Optional info from IDS. Holds activation type and status of the ticket.
     */
    private EswsIdsInfo idsInfo;

    /**
     * Optional ticket ID (ticket code).
     */
    private String ticketCode;

    /**
     * Set when the ticket is refunded.
     */
    private boolean refunded;

    private DateTime validFrom;

    private DateTime validTo;

    private final String zoneFrom;
    private final String zoneTo;
    private final String zoneDescription;

    /**
     * How many seconds the ticket has to wait since {@link #validFrom} to be accepted as valid.
     * If set to -1 (or zero), it has not been set and a default is used.
     */
    private int activationProtection;

    private final int priceInCents;

    /**
     * Absent optional values keep defaults: qrBinaryData and timeKeys stay null, the dates become
     * null and activationProtection becomes -1. A malformed date string makes the Joda parser
     * throw IllegalArgumentException, which fromEsws catches.
     */
    public IdeskaTicket(JSONObject jsonObject) {
        if (jsonObject == null) {
            throw new IllegalArgumentException("JSON object cannot be null");
        }
        String qrStr = CommonHelpers.optStringOrEmpty("qrBinaryData", jsonObject);
        if (!qrStr.isEmpty()) {
            // The QR payload arrives Base64 encoded and is kept as raw bytes.
            qrBinaryData = Base64.decode(qrStr, Base64.DEFAULT);
        }

        // A missing array leaves timeKeys null, while an array with no object entries yields an
        // empty list; hasDynamicKeys and getKeyForTimestamp treat both the same.
        JSONArray timeKeysJSON = jsonObject.optJSONArray("timeKeys");
        if (timeKeysJSON != null) {
            ImmutableList.Builder<IdeskaTimeKey> builder = ImmutableList.builder();
            for (int i = 0; i < timeKeysJSON.length(); i++) {
                final JSONObject keyJSON = timeKeysJSON.optJSONObject(i);
                if (keyJSON != null) {
                    // A key without "since" starts at 0, and IdeskaTimeKey uppercases the hex
                    // string.
                    builder.add(new IdeskaTimeKey(CommonHelpers.optStringOrEmpty("hex", keyJSON), keyJSON.optLong("since")));
                }
            }
            timeKeys = builder.build();
        }

        tariffNames = buildTariffNames(jsonObject);

        zoneFrom = CommonHelpers.optStringOrEmpty("zoneFrom", jsonObject);
        zoneTo = CommonHelpers.optStringOrEmpty("zoneTo", jsonObject);
        zoneDescription = CommonHelpers.optStringOrEmpty("zoneDescription", jsonObject);
        // -1 marks the value as unset, so getActivationProtection later picks a default from the
        // activation type.
        activationProtection = jsonObject.optInt("activationProtection", -1);
        priceInCents = jsonObject.optInt("priceInCents");

        final String validFromStr = CommonHelpers.optStringOrEmpty("validFrom", jsonObject);
        // Empty dates stay null so that fromEsws can fill them from the IDS info.
        this.validFrom = isStringEmptyNull(validFromStr) ? null : CrwsFormats.ISO_DATE_TIME_FORMAT.parseDateTime(validFromStr);
        final String validToStr = CommonHelpers.optStringOrEmpty("validTo", jsonObject);
        this.validTo = isStringEmptyNull(validToStr) ? null : CrwsFormats.ISO_DATE_TIME_FORMAT.parseDateTime(validToStr);
    }

    /**
     * Fields must be read in exactly the order save writes them; swapping two reads would shift
     * every later value in the parcel.
     */
    public IdeskaTicket(ParcelReader in) {
        qrBinaryData = in.readOptBytes();
        timeKeys = in.readOptImmutableList(IdeskaTimeKey.CREATOR);
        tariffNames = in.readStrings();
        validFrom = in.readOptDateTime();
        validTo = in.readOptDateTime();
        zoneFrom = in.readString();
        zoneTo = in.readString();
        zoneDescription = in.readString();
        activationProtection = in.readInt();
        priceInCents = in.readInt();
        idsInfo = in.readObject(EswsIdsInfo.CREATOR);
        ticketCode = in.readString();
        refunded = in.readBoolean();
    }

    /**
     * Always returns a list, empty when the array is missing or empty, and drops empty entries, so
     * ["A", "", "B"] gives [A, B].
     */
    private ImmutableList<String> buildTariffNames(JSONObject jsonObject) {
        JSONArray arrJSON = jsonObject.optJSONArray("tariffNames");

        if (arrJSON == null || arrJSON.length() <= 0) {
            return ImmutableList.<String>builder().build();
        }

        ImmutableList.Builder<String> builder = ImmutableList.builder();
        for (int i = 0; i < arrJSON.length(); i++) {
            String item = arrJSON.optString(i);
            if (item != null && !item.isEmpty()) {
                builder.add(item);
            }
        }
        return builder.build();
    }

    /**
     * Transforms binary data from {@link EswsBasketTicketsInfo#getAttachments} first attachment into {@link IdeskaTicket}
     */
    public static IdeskaTicket fromEsws(EswsBasketTicketsInfo eswsBasket) {
        // Only the first attachment is used; a null basket or no attachments gives null rather
        // than an exception.
        if (eswsBasket == null || eswsBasket.getAttachments().isEmpty()) {
            return null;
        }

        byte[] binaryData = Base64.decode(eswsBasket.getAttachments().get(0).getContent(), Base64.DEFAULT);
        // The decoded bytes are UTF-8 text holding the same JSON that the JSON constructor reads.
        String ids = new String(binaryData, StandardCharsets.UTF_8);
        if (TextUtils.isEmpty(ids)) {
            return null;
        }

        JSONObject idsData = null;
        try {
            idsData = new JSONObject(ids);
        } catch (JSONException e) {
            CommonUtils.reportErrorWithCause(LOG_TAG, "Failed while parsing JSON from base64", e);
            return null;
        }

        try {
            IdeskaTicket ticket = new IdeskaTicket(idsData);

            ticket.setIdsInfo(eswsBasket.getIdsInfo());
            ticket.setTicketCode(eswsBasket.getTicketCode());
            ticket.setRefunded(eswsBasket.isRefunded());

            // Dates from the attachment JSON take precedence; the IDS info only fills a missing
            // bound.
            if (ticket.validFrom == null && ticket.idsInfo != null) {
                ticket.setValidFrom(ticket.idsInfo.getValidFrom());
            }
            if (ticket.validTo == null && ticket.idsInfo != null) {
                ticket.setValidTo(ticket.idsInfo.getValidTo());
            }

            return ticket;
        } catch (IllegalArgumentException e) {
            CommonUtils.reportErrorWithCause(LOG_TAG, "Failed building IdeskaTicket from json", e);
            return null;
        }
    }

    private boolean isStringEmptyNull(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Resolves and caches the delay. Any positive stored value is kept. Otherwise activation type
     * 0 gives 300 seconds, while any other type, an unknown type (-1) or missing IDS info gives
     * 60. The cached value is then written by save, so a parcelled copy keeps it even if idsInfo
     * changes later.
     */
    public int getActivationProtection() {
        if (activationProtection <= 0) {
            if (idsInfo == null || idsInfo.getActivationType() == -1) {
                activationProtection = DEFAULT_ACTIVATION_PROTECTION_MANUAL;
            } else {
                if (idsInfo.getActivationType() != 0) {
                    activationProtection = DEFAULT_ACTIVATION_PROTECTION_MANUAL;
                } else {
                    activationProtection = DEFAULT_ACTIVATION_PROTECTION_AUTOMATIC;
                }
            }
        }

        return activationProtection;
    }

    /**
     * @return validity in SECONDS. Can be invalid (-1)
     */
    public float getDuration() {
        if (getValidFrom() == null || getValidTo() == null) {
            return -1F;
        }

        // Example: validFrom 10:00 and validTo 11:30 give 5400 seconds; toSeconds truncates any
        // sub-second remainder.
        return TimeUnit.MILLISECONDS.toSeconds(getValidTo().getMillis() - getValidFrom().getMillis());
    }

    public EswsIdsInfo getIdsInfo() {
        return idsInfo;
    }

    /**
     * Returns a key to be used for this point of time, or an empty string when there is none.
     */
    public String getKeyForTimestamp(long timestamp) {
        if (timeKeys == null || timeKeys.isEmpty()) {
            return "";
        }

        // Keys are tried in list order and the first whose hour contains the timestamp wins. The
        // interval is half-open, so with since = 1000 a timestamp of 4599 matches and 4600 does
        // not. The timestamp must use the same unit as since, which is seconds given the duration
        // constant.
        for (IdeskaTimeKey timeKey : timeKeys) {
            long keyStartTimestamp = timeKey.getSince();
            if (timestamp >= keyStartTimestamp && timestamp < keyStartTimestamp + TIME_KEY_DURATION_SECONDS) {
                return timeKey.getKey();
            }
        }

        // No key covers the timestamp, for example before the first since or after the last hour
        // ends.
        return "";
    }

    public int getPriceInCents() {
        return priceInCents;
    }

    public byte[] getQrBinaryData() {
        return qrBinaryData;
    }

    /**
     * Returns tariff names
     */
    public ImmutableList<String> getTariffNames() {
        return tariffNames;
    }

    /**
     * Returns ticket code or null
     */
    public String getTicketCode() {
        return ticketCode;
    }

    /**
     * Returns time keys
     */
    public ImmutableList<IdeskaTimeKey> getTimeKeys() {
        return timeKeys;
    }

    public DateTime getValidFrom() {
        return validFrom;
    }

    public DateTime getValidTo() {
        return validTo;
    }

    public String getZoneDescription() {
        return zoneDescription;
    }

    public String getZoneFrom() {
        return zoneFrom;
    }

    public String getZoneTo() {
        return zoneTo;
    }

    public boolean hasDynamicKeys() {
        return (timeKeys != null) && !timeKeys.isEmpty();
    }

    /**
     * Returns true when the ticket is not refunded, its validity has not ended and the IDS activation status is 0.
     * Still the ticket might not be valid.
     */
    public boolean isActive() {
        // A refund outweighs any dates or IDS status.
        if (isRefunded()) {
            return false;
        }

        // Missing IDS info counts as inactive, and validFrom is not checked, so a ticket whose
        // validity has not started can still count as active.
        return getValidTo() != null
                && ServerTimeSync.instance.getServerTimestamp().isBefore(getValidTo())
                && idsInfo != null
                && idsInfo.getActivationStatus() == 0;
    }

    /**
     * Has ticket passed is end of validity date? Returns false when refunded
     */
    public boolean isAfterValidity() {
        return !isRefunded() && getValidTo() != null
                && ServerTimeSync.instance.getServerTimestamp().isAfter(getValidTo());
    }

    /**
     * Returns true when now is at most 24 hours after end of validity. Returns false when refunded
     */
    public boolean isAtMostOneDayAfterValidity() {
        // Any time before validTo plus 24 hours passes, including times before validity starts.
        return !isRefunded() && getValidTo() != null
                && ServerTimeSync.instance.getServerTimestamp().isBefore(getValidTo().plusHours(24));
    }

    /**
     * Check whether the ticket is valid (now is between {@link #getValidFrom()} and {@link #getValidTo()}) and activation protection has ended.
     */
    public boolean isNowValid() {
        // isActive already rejects refunded tickets, missing IDS info and a past validTo; the null
        // check below adds validFrom.
        if (!isActive()) {
            return false;
        }
        if (getValidFrom() == null || getValidTo() == null) {
            return false;
        }

        DateTime now = ServerTimeSync.instance.getServerTimestamp();
        // Both comparisons are strict: with validFrom 10:00 and the 300-second automatic delay,
        // exactly 10:05:00 is still invalid and 10:05:01 is valid.
        return now.isAfter(getValidFrom().plusSeconds(getActivationProtection()))
                && now.isBefore(getValidTo());
    }

    /**
     * Same as isNowValid, but also accepts up to 24 hours after {@link #getValidTo()}
     */
    public boolean isNowValidOrProtected() {
        // Passes when the ticket is active or still within 24 hours after validTo; during that
        // grace period the IDS status is not required.
        if (!isActive() && !isAtMostOneDayAfterValidity()) {
            return false;
        }
        if (getValidFrom() == null || getValidTo() == null) {
            return false;
        }

        DateTime now = ServerTimeSync.instance.getServerTimestamp();
        return now.isAfter(getValidFrom().plusSeconds(getActivationProtection())) &&
                now.isBefore(getValidTo().plusHours(24));
    }

    public boolean isRefunded() {
        return refunded;
    }

    public boolean isUsed() {
        // Unlike isAfterValidity, this ignores the refund flag.
        return getValidTo() != null && ServerTimeSync.instance.getServerTimestamp().isAfter(getValidTo());
    }

    @Override
    public void save(ApiDataOutput out, int flags) {
        // This order is the parcel format read by the ParcelReader constructor; a new field must
        // go at the same position in both.
        out.writeOpt(qrBinaryData);
        out.writeOpt(timeKeys, flags);
        out.writeStrings(tariffNames);
        out.writeOpt(validFrom);
        out.writeOpt(validTo);
        out.write(zoneFrom);
        out.write(zoneTo);
        out.write(zoneDescription);
        out.write(activationProtection);
        out.write(priceInCents);
        out.write(idsInfo, flags);
        out.write(ticketCode);
        out.write(refunded);
    }

    public void setIdsInfo(EswsIdsInfo idsInfo) {
        this.idsInfo = idsInfo;
    }

    public void setRefunded(boolean refundedStatus) {
        refunded = refundedStatus;
    }

    public void setTicketCode(String ticketCode) {
        this.ticketCode = ticketCode;
    }

    public void setValidFrom(DateTime time) {
        validFrom = time;
    }

    public void setValidTo(DateTime time) {
        validTo = time;
    }

    public static final ApiCreator<IdeskaTicket> CREATOR = new ParcelableCreator(21);
}
