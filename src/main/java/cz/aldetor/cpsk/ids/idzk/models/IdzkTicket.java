/*
 * Holds one ticket decoded from a basket record. fromEsws reads the record's first attachment as
 * base64 JSON, and the JSON constructor parses the QR payload, time keys, tariff texts, price and
 * validity. The basket's IDS info, ticket code and refund flag are set afterwards, and missing
 * validity times fall back to that IDS info. The state checks compare synced server time with
 * validFrom, validTo and the activation protection delay; getActivationProtection fills in and
 * caches that delay when the JSON gave none. save and the ParcelReader constructor write and read
 * the same fields in the same order.
 */
package cz.aldetor.cpsk.ids.idzk.models;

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
import com.google.common.collect.UnmodifiableListIterator;
import org.joda.time.DateTime;

public class IdzkTicket extends ApiBase.ApiParcelable {
    private static final String LOG_TAG = "IdzkTicket";
    private static final int DEFAULT_ACTIVATION_PROTECTION_MANUAL = 60;
    private static final int DEFAULT_ACTIVATION_PROTECTION_AUTOMATIC = 300;
    /**
     * Each time key covers 300 seconds, starting at its since value.
     */
    public static final long TIME_KEY_DURATION_SECONDS = 5 * 60;

    private byte[] qrBinaryData;
    /**
     * Null when the JSON has no timeKeys array; it can also be an empty list.
     */
    private ImmutableList<IdsOkTimeKey> timeKeys;

    private final String tariffName;
    private final String validity;
    private final String stationFrom;
    private final String stationTo;
    /**
     * Not final because getActivationProtection replaces a non-positive value with a default and
     * keeps it.
     */
    private int activationProtection;
    private final int priceInCents;
    private final String tariffWarning;
    private DateTime validFrom;
    private DateTime validTo;

    private EswsTicket.EswsIdsInfo idsInfo;
    private String ticketCode;
    private boolean refunded;


    public static final ApiCreator CREATOR = new ParcelableCreator(28);

    /**
     * Returns null when the record has no attachment or its decoded text is empty. It also returns
     * null when the JSON fails to parse, or when building the ticket throws
     * IllegalArgumentException, for example on a date the ISO format rejects. Only the first
     * attachment is read.
     */
    public static IdzkTicket fromEsws(EswsBasket.EswsBasketTicketsInfo ticket) {
        IdzkTicket idzkTicket = null;
        if (!ticket.getAttachments().isEmpty()) {
            byte[] jsonAttachment = Base64.decode(((EswsBasket.EswsBasketTicketsAttachmentInfo) ticket.getAttachments().get(0)).getContent(), Base64.DEFAULT);
            String json = new String(jsonAttachment, StandardCharsets.UTF_8);
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(json);
                } catch (JSONException e) {
                    CommonUtils.reportErrorWithCause(LOG_TAG, "Failed while parsing JSON from base64",  e);
                    return null;
                }

                try {
                    idzkTicket = new IdzkTicket(jsonObject);
                    // The basket fields are set before the date fallback, because that fallback
                    // reads validity from the IDS info just stored.
                    idzkTicket.setIdsInfo(ticket.getIdsInfo());
                    idzkTicket.setTicketCode(ticket.getTicketCode());
                    idzkTicket.setRefunded(ticket.isRefunded());

                    if (idzkTicket.validFrom == null) {
                        idzkTicket.setValidFrom(idzkTicket.idsInfo.getValidFrom());
                    }

                    if (idzkTicket.validTo == null) {
                        idzkTicket.setValidTo(idzkTicket.idsInfo.getValidTo());
                    }

                } catch (IllegalArgumentException e) {
                    CommonUtils.reportErrorWithCause(LOG_TAG, "Failed building IdzkTicket from json", e);
                    idzkTicket = null;
                }
            }
        }

        return idzkTicket;
    }

    public IdzkTicket(JSONObject json) {
        if (json == null) {
            throw new IllegalArgumentException("JSON object cannot be null");
        }

        String qrBinaryData = CommonHelpers.optStringOrEmpty("qrBinaryData", json);
        if (!qrBinaryData.isEmpty()) {
            // Flag 0 is Base64.DEFAULT. An empty or missing string leaves the payload null.
            this.qrBinaryData = Base64.decode(qrBinaryData, 0);
        }

        // Entries that are not objects are skipped. A key without "since" gets 0, and one without
        // "hex" gets an empty string.
        JSONArray timeKeysArray = json.optJSONArray("timeKeys");
        if (timeKeysArray != null) {
            ImmutableList.Builder<IdsOkTimeKey> builder = ImmutableList.builder();
            for (int i = 0; i < timeKeysArray.length(); i++) {
                JSONObject jsonKey = timeKeysArray.optJSONObject(i);
                if (jsonKey != null) {
                    String hex = CommonHelpers.optStringOrEmpty("hex", jsonKey);
                    long since = jsonKey.optLong("since");
                    builder.add(new IdsOkTimeKey(hex, since));
                }
            }

            this.timeKeys = builder.build();
        }

        this.tariffName = CommonHelpers.optStringOrEmpty("tariffName", json);
        this.validity = CommonHelpers.optStringOrEmpty("validity", json);
        this.stationFrom = CommonHelpers.optStringOrEmpty("stationFrom", json);
        this.stationTo = CommonHelpers.optStringOrEmpty("stationTo", json);
        // -1 marks a missing value so that getActivationProtection supplies a default later. Any
        // value of 0 or below is treated the same way.
        this.activationProtection = json.optInt("activationProtection", -1);
        // Defaults to 0 when the field is missing.
        this.priceInCents = json.optInt("priceInCents");
        this.tariffWarning = CommonHelpers.optStringOrEmpty("tariffWarning", json);

        String validFromString = CommonHelpers.optStringOrEmpty("validFrom", json);
        // An empty string becomes null, so fromEsws can take the date from the IDS info. A
        // malformed string makes the parser throw IllegalArgumentException.
        this.validFrom = isStringEmptyNull(validFromString) ? null : CrwsFormats.ISO_DATE_TIME_FORMAT.parseDateTime(validFromString);

        String validToString = CommonHelpers.optStringOrEmpty("validTo", json);
        this.validTo = isStringEmptyNull(validToString) ? null : CrwsFormats.ISO_DATE_TIME_FORMAT.parseDateTime(validToString);
    }

    private boolean isStringEmptyNull(String value) {
        return value == null || value.isEmpty();
    }

    public int getActivationProtection() {
        // Resolves the delay and caches it. No IDS info or activation type -1 gives 60 s, type 0
        // gives 300 s, and any other type gives 60 s; these are the values of the two DEFAULT
        // constants. A positive value from JSON or a parcel is returned unchanged.
        if (this.activationProtection <= 0) {
            if (this.idsInfo == null || this.idsInfo.getActivationType() == -1) {
                this.activationProtection = 60;
            } else {

                if (this.idsInfo.getActivationType() != 0) {
                    this.activationProtection = 60;
                } else {
                    this.activationProtection = 300;
                }
            }
        }

        return this.activationProtection;
    }

    public float getDuration() {
        // Seconds between validFrom and validTo; for example, 10:00 to 11:30 gives 5400. Returns
        // -1 when either time is missing.
        return getValidFrom() != null && getValidTo() != null ? TimeUnit.MILLISECONDS.toSeconds(getValidTo().getMillis() - getValidFrom().getMillis()) : -1.0F;
    }

    public EswsTicket.EswsIdsInfo getIdsInfo() {
        return this.idsInfo;
    }

    /**
     * Returns the first key whose window [since, since + 300) holds the timestamp; for example,
     * since 999,900 covers 999,900 through 1,000,199. Returns "" when there are no keys or none
     * matches.
     */
    public String getKeyForTimestamp(long timestampSeconds) {
        if (this.timeKeys != null && !this.timeKeys.isEmpty()) {
            UnmodifiableListIterator timeKeysIterator = this.timeKeys.listIterator(0);

            IdsOkTimeKey key;
            do {
                if (!timeKeysIterator.hasNext()) {
                    return "";
                }

                key = (IdsOkTimeKey)timeKeysIterator.next();
            } while(timestampSeconds < key.getSince() || timestampSeconds >= key.getSince() + TIME_KEY_DURATION_SECONDS);

            return key.getKey();
        } else {
            return "";
        }
    }

    public int getPriceInCents() {
        return this.priceInCents;
    }

    public byte[] getQrBinaryData() {
        return this.qrBinaryData;
    }

    public String getStationFrom() {
        return this.stationFrom;
    }

    public String getStationTo() {
        return this.stationTo;
    }

    public String getTariffName() {
        return this.tariffName;
    }

    public String getTariffWarning() {
        return this.tariffWarning;
    }

    public String getTicketCode() {
        return this.ticketCode;
    }

    public ImmutableList<IdsOkTimeKey> getTimeKeys() {
        return this.timeKeys;
    }

    public DateTime getValidFrom() {
        return this.validFrom;
    }

    public DateTime getValidTo() {
        return this.validTo;
    }

    public String getValidity() {
        return this.validity;
    }

    public boolean hasDynamicKeys() {
        return this.timeKeys != null && !this.timeKeys.isEmpty();
    }

    public boolean isActive() {
        boolean isActive = false;
        // Active requires all three: not refunded, server time before validTo, and IDS activation
        // status 0. A missing validTo or missing IDS info gives false.
        if (!this.isRefunded() ? this.getValidTo() != null && ServerTimeSync.instance.getServerTimestamp().isBefore(this.getValidTo()) : false) {
            if (this.idsInfo != null && this.idsInfo.getActivationStatus() == 0) {
                isActive = true;
            }
        }

        return isActive;
    }

    public boolean isAfterValidity() {
        // A refunded ticket never counts as past its validity.
        if (this.isRefunded())
            return false;

        return this.getValidTo() != null &&  ServerTimeSync.instance.getServerTimestamp().isAfter(this.getValidTo());
    }

    public boolean isAtMostOneDayAfterValidity() {
        if (this.isRefunded())
            return false;

        // True at any time before validTo + 24 h, which includes every moment before validTo
        // itself.
        return this.getValidTo() != null &&  ServerTimeSync.instance.getServerTimestamp().isBefore(this.getValidTo().plusHours(24));
    }

    public boolean isNowValid() {
        if (!this.isActive()) {
            return false;
        }

        if (this.getValidFrom() != null && this.getValidTo() != null) {
            DateTime checker = ServerTimeSync.instance.getServerTimestamp();
            // Valid only strictly after validFrom plus the protection delay and strictly before
            // validTo. For example, validFrom 10:00:00 with 60 s protection becomes valid only
            // after 10:01:00.
            return checker.isAfter(this.getValidFrom().plusSeconds(this.getActivationProtection())) && checker.isBefore(this.getValidTo());
        } else {
            return false;
        }
    }

    public boolean isNowValidOrProtected() {
        // Lets an inactive ticket through while server time is still within a day after validTo.
        // The window then runs from validFrom plus protection to validTo + 24 h.
        if (!this.isActive() && !this.isAtMostOneDayAfterValidity()) {
            return false;
        }

        if (this.getValidFrom() != null && this.getValidTo() != null) {
            DateTime checker = ServerTimeSync.instance.getServerTimestamp();
            return checker.isAfter(this.getValidFrom().plusSeconds(this.getActivationProtection())) && checker.isBefore(this.getValidTo().plusHours(24));
        } else {
            return false;
        }
    }

    public boolean isRefunded() {
        return this.refunded;
    }

    /**
     * Unlike isAfterValidity, this ignores the refund flag.
     */
    public boolean isUsed() {
        if (this.getValidTo() != null) {
            DateTime checker = ServerTimeSync.instance.getServerTimestamp();
            return checker.isAfter(this.getValidTo());
        } else {
            return false;
        }
    }

    @Override
    public void save(ApiDataOutput dst, int flags) {
        // The field order here must match the ParcelReader constructor exactly. writeOpt pairs
        // with the readOpt calls for the four fields that may be null.
        dst.writeOpt(this.qrBinaryData);
        dst.writeOpt(this.timeKeys, flags);
        dst.write(this.tariffName);
        dst.write(this.validity);
        dst.writeOpt(this.validFrom);
        dst.writeOpt(this.validTo);
        dst.write(this.stationFrom);
        dst.write(this.stationTo);
        // Writes the cached value, so a default already chosen by getActivationProtection is kept;
        // otherwise -1 is stored and read back.
        dst.write(this.activationProtection);
        dst.write(this.priceInCents);
        dst.write(this.tariffWarning);
        dst.write(this.idsInfo, flags);
        dst.write(this.ticketCode);
        dst.write(this.refunded);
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

    public void setValidFrom(DateTime validFrom) {
        this.validFrom = validFrom;
    }

    public void setValidTo(DateTime validTo) {
        this.validTo = validTo;
    }

    /**
     * Reads in the same order that save writes, so a change to one side needs the same change on
     * the other.
     */
    public IdzkTicket(ParcelReader src) {
        this.qrBinaryData = src.readOptBytes();
        this.timeKeys = src.readOptImmutableList(IdsOkTimeKey.CREATOR);
        this.tariffName = src.readString();
        this.validity = src.readString();
        this.validFrom = src.readOptDateTime();
        this.validTo = src.readOptDateTime();
        this.stationFrom = src.readString();
        this.stationTo = src.readString();
        this.activationProtection = src.readInt();
        this.priceInCents = src.readInt();
        this.tariffWarning = src.readString();
        this.idsInfo = (EswsTicket.EswsIdsInfo) src.readObject(EswsTicket.EswsIdsInfo.CREATOR);
        this.ticketCode = src.readString();
        this.refunded = src.readBoolean();
    }
}
