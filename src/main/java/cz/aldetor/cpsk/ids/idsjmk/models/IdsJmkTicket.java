/*
 * Holds one IDS JMK ticket and answers time questions about it against server time. It is built
 * from a JSON object, from a parcel stream, or by fromEsws, which decodes the first basket
 * attachment as Base64 JSON and then fills missing dates, the ticket code, passenger name and
 * refund flag. save writes fields in the exact order the stream constructor reads them, so the two
 * must change together. Activation protection and the display period after validity are resolved
 * lazily with defaults, and the validity checks use them to widen the window around validFrom and
 * validTo.
 */
package cz.aldetor.cpsk.ids.idsjmk.models;

import android.text.TextUtils;
import android.util.Base64;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.crws.CrwsFormats;
import cz.aldetor.cpsk.esws.EswsTicket;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsAttachmentInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsPassengersInfo;
import cz.aldetor.cpsk.esws.EswsTicket.EswsIdsInfo;
import cz.aldetor.cpsk.esws.TicketErrorTypeFactory;
import cz.aldetor.cpsk.lib.base.ApiBase;

import app.log.CommonUtils;
import app.log.ServerTimeSync;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;


import app.ranges2.CommonHelpers;
import com.google.common.collect.ImmutableList;
import org.joda.time.DateTime;

public class IdsJmkTicket extends ApiBase.ApiParcelable {
    /**
     * These are defaults in seconds before validFrom, used when the ticket's own value is unset:
     * 300 for automatic activation, 60 when the IDS activation type is 1.
     */
    public static final int ACTIVATION_PROTECTION_AUTOMATIC = 300;
    public static final int ACTIVATION_PROTECTION_MANUAL = 60;
    /**
     * One day in seconds: how long after validTo the ticket stays displayable when no other value
     * is given.
     */
    private static final int DEFAULT_DISPLAY_AFTER_VALIDITY = 86400;
    public static final ApiCreator CREATOR = new TicketErrorTypeFactory(26);
    /**
     * -1 when absent from JSON; getActivationProtection resolves it and writes it back.
     */
    protected int activationProtection;
    protected EswsTicket.EswsIdsInfo idsInfo;
    protected String ticketCode;
    protected String destinationStop;
    protected DateTime validTo;
    protected String startingStop;
    protected String passengerName;
    /**
     * Stays null when the JSON has no zones array.
     */
    protected ImmutableList zones;
    private boolean refunded;
    protected boolean isTransferTicket;
    protected String qrCode;
    protected DateTime validFrom;
    protected int startingZone;
    protected int displayAfterValidity;

    /**
     * Missing booleans and ints become false or 0, except activationProtection (-1) and
     * displayAfterValidity (one day).
     */
    public IdsJmkTicket(JSONObject json) {
        if (json == null) {
            throw new IllegalArgumentException("JSON object cannot be null");
        }
        this.qrCode = CommonHelpers.optStringOrEmpty("qrCode", json);
        this.startingStop = CommonHelpers.optStringOrEmpty("startingStop", json);
        this.destinationStop = CommonHelpers.optStringOrEmpty("destinationStop", json);
        this.isTransferTicket = json.optBoolean("isTransferTicket");
        this.startingZone = json.optInt("startingZone");
        this.activationProtection = json.optInt("activationProtection", -1);
        this.displayAfterValidity = json.optInt("displayAfterValidity", DEFAULT_DISPLAY_AFTER_VALIDITY);

        JSONArray zones = json.optJSONArray("zones");
        if (zones != null) {
            // The buffer starts with 4 slots and grows to max(len + len/2 + 1, needed): the fifth
            // zone grows it from 4 to 7 and the eighth from 7 to 11. It is then trimmed to the
            // number read.
            int capacity = 4;
            CommonUtils.checkNonNegative(capacity, "initialCapacity");
            Object[] tmp = new Object[capacity];
            int index = 0;
            for (int i = 0; i < zones.length(); ++i) {
                // optInt yields 0 for an entry that is not a number.
                Integer value = zones.optInt(i);
                int newIndex = index + 1;
                if (tmp.length < newIndex) {
                    int newLength = Math.max(tmp.length + (tmp.length >> 1) + 1, newIndex);
                    tmp = Arrays.copyOf(tmp, newLength);
                }
                tmp[index] = value;
                index = newIndex;
            }
            this.zones = ImmutableList.copyOf(java.util.Arrays.copyOf(tmp, index));
        }

        String validFromStr = CommonHelpers.optStringOrEmpty("validFrom", json);
        // An empty string yields null. A non-empty string that does not match the ISO format makes
        // the Joda parser throw, which aborts construction.
        this.validFrom = !isStringEmptyNull(validFromStr)
                ? CrwsFormats.ISO_DATE_TIME_FORMAT.parseDateTime(validFromStr)
                : null;
        String validToStr = CommonHelpers.optStringOrEmpty("validTo", json);
        this.validTo = !isStringEmptyNull(validToStr)
                ? CrwsFormats.ISO_DATE_TIME_FORMAT.parseDateTime(validToStr)
                : null;
    }

    private boolean isStringEmptyNull(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Returns null when the decoded attachment text is empty or is not valid JSON. Only JSONObject
     * creation is inside the try, so a bad date string still throws from the constructor.
     */
    public static IdsJmkTicket fromEsws(EswsBasket.EswsBasketTicketsInfo esws) {
        String content = ((EswsBasket.EswsBasketTicketsAttachmentInfo) esws.getAttachments().get(0)).getContent();
        byte[] bytes = Base64.decode(content, Base64.DEFAULT);
        String jsonStr = new String(bytes, StandardCharsets.UTF_8);
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        JSONObject json;
        try {
            json = new JSONObject(jsonStr);
        } catch (Throwable t) {
            return null;
        }
        IdsJmkTicket ticket = new IdsJmkTicket(json);
        ticket.setIdsInfo(esws.getIdsInfo());
        // Dates from the attachment take precedence; the IDS info dates fill only those left null.
        if (ticket.validFrom == null) {
            ticket.setValidFrom(ticket.idsInfo.getValidFrom());
        }
        if (ticket.validTo == null) {
            ticket.setValidTo(ticket.idsInfo.getValidTo());
        }
        ticket.setTicketCode(esws.getTicketCode());
        // The name comes only from the first passenger, and only when non-empty; otherwise
        // passengerName stays null.
        if (esws.getPassengers() != null && !esws.getPassengers().isEmpty()
                && !((EswsBasket.EswsBasketTicketsPassengersInfo) esws.getPassengers().get(0)).getName().isEmpty()) {
            ticket.setPassengerName(((EswsBasket.EswsBasketTicketsPassengersInfo) esws.getPassengers().get(0)).getName());
        }
        ticket.setRefunded(esws.isRefunded());
        return ticket;
    }

    /**
     * A value of 0 or below counts as unset. Activation type 1 gives 60 s, and any other type or
     * missing info gives 300 s. The result is stored in the field, so save writes it from then on.
     */
    public int getActivationProtection() {
        if (activationProtection <= 0) {
            EswsTicket.EswsIdsInfo info = idsInfo;
            activationProtection = (info != null && info.getActivationType() == 1) ? ACTIVATION_PROTECTION_MANUAL : ACTIVATION_PROTECTION_AUTOMATIC;
        }
        return activationProtection;
    }

    /**
     * For example, validFrom 10:00:00 with 300 s of protection starts at 09:55:00.
     */
    public DateTime getActivationProtectionStart() {
        if (getValidFrom() == null) {
            return null;
        }
        return getValidFrom().minusSeconds(getActivationProtection());
    }

    public String getDestinationStop() {
        return destinationStop;
    }

    /**
     * A negative value is replaced by one day and stored. Zero is kept, so the display period then
     * ends exactly at validTo.
     */
    public int getDisplayAfterValidity() {
        if (displayAfterValidity < 0) {
            displayAfterValidity = DEFAULT_DISPLAY_AFTER_VALIDITY;
        }
        return displayAfterValidity;
    }

    /**
     * Whole seconds between the bounds, truncated by toSeconds; 90 minutes gives 5400.0. Returns
     * -1 when either bound is missing.
     */
    public float getDuration() {
        if (getValidFrom() == null || getValidTo() == null) {
            return -1;
        }
        long durationMillis = getValidTo().getMillis() - getValidFrom().getMillis();
        return TimeUnit.MILLISECONDS.toSeconds(durationMillis);
    }

    public EswsTicket.EswsIdsInfo getIdsInfo() {
        return idsInfo;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public String getQrCode() {
        return qrCode;
    }

    public String getStartingStop() {
        return startingStop;
    }

    public int getStartingZone() {
        return startingZone;
    }

    public String getTicketCode() {
        return ticketCode;
    }

    public DateTime getValidFrom() {
        return validFrom;
    }

    public DateTime getValidTo() {
        return validTo;
    }

    public ImmutableList getZones() {
        return zones;
    }

    /**
     * True only if the ticket is not refunded, server time is strictly before validTo, and the IDS
     * activation status is 0. A missing validTo or idsInfo gives false.
     */
    public boolean isActive() {
        if (isRefunded()) {
            return false;
        }
        boolean stillValid = false;
        if (getValidTo() != null) {
            stillValid = ServerTimeSync.instance.getServerTimestamp().isBefore(getValidTo());
        }
        return stillValid && idsInfo != null && idsInfo.getActivationStatus() == 0;
    }

    public boolean isAtMostOneDayAfterValidity() {
        if (isRefunded()) {
            return false;
        }
        if (getValidTo() != null) {
            return ServerTimeSync.instance.getServerTimestamp().isBefore(getValidTo().plusSeconds(getDisplayAfterValidity()));
        }
        return false;
    }

    /**
     * Both checks are strict, so at exactly validTo plus the display period this method and
     * isAtMostOneDayAfterValidity both return false.
     */
    public boolean isMoreThanOneDayAfterValidity() {
        if (isRefunded()) {
            return false;
        }
        if (getValidTo() != null) {
            return ServerTimeSync.instance.getServerTimestamp().isAfter(getValidTo().plusSeconds(getDisplayAfterValidity()));
        }
        return false;
    }

    /**
     * The window is open at both ends, from validFrom minus protection to validTo plus the display
     * period. With validFrom 10:00, 300 s of protection, validTo 11:00 and 86400 s of display, it
     * is true from just after 09:55 until just before 11:00 the next day. A refunded ticket fails
     * the first check and always returns false.
     */
    public boolean isNowValidOrProtected() {
        if (!isActive() && !isAtMostOneDayAfterValidity()) {
            return false;
        }
        if (getValidFrom() == null || getValidTo() == null) {
            return false;
        }
        DateTime currentTime = ServerTimeSync.instance.getServerTimestamp();
        return currentTime.isAfter(getValidFrom().minusSeconds(getActivationProtection()))
                && currentTime.isBefore(getValidTo().plusSeconds(getDisplayAfterValidity()));
    }

    public boolean isRefunded() {
        return refunded;
    }

    public boolean isTransferTicket() {
        return isTransferTicket;
    }

    /**
     * Unlike the other checks, the refund flag is ignored; the result is true only strictly after
     * validTo.
     */
    public boolean isUsed() {
        DateTime validTimestamp = getValidTo();
        return validTimestamp != null && ServerTimeSync.instance.getServerTimestamp().isAfter(validTimestamp);
    }

    @Override
    public void save(ApiDataOutput outputStream, int flags) {
        outputStream.write(qrCode);
        outputStream.write(startingStop);
        outputStream.write(destinationStop);
        outputStream.write(isTransferTicket);
        outputStream.write(startingZone);
        outputStream.writeIntegers(zones);
        outputStream.write(idsInfo, flags);
        outputStream.write(ticketCode);
        outputStream.write(refunded);
        outputStream.write(activationProtection);
        outputStream.write(displayAfterValidity);
        outputStream.writeOpt(validFrom);
        outputStream.writeOpt(validTo);
        outputStream.writeOpt(passengerName);
    }

    public void setDestinationStop(String destinationStop) {
        this.destinationStop = destinationStop;
    }

    public void setIdsInfo(EswsTicket.EswsIdsInfo idsInfo) {
        this.idsInfo = idsInfo;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public void setRefunded(boolean refunded) {
        this.refunded = refunded;
    }

    public void setStartingStop(String startingStop) {
        this.startingStop = startingStop;
    }

    public void setStartingZone(int startingZone) {
        this.startingZone = startingZone;
    }

    public void setTicketCode(String ticketCode) {
        this.ticketCode = ticketCode;
    }

    public void setTransferTicket(boolean transferTicket) {
        isTransferTicket = transferTicket;
    }

    public void setValidFrom(DateTime validFrom) {
        this.validFrom = validFrom;
    }

    public void setValidTo(DateTime validTo) {
        this.validTo = validTo;
    }

    public void setZones(ImmutableList zones) {
        this.zones = zones;
    }

    /**
     * Fields are read in the same order save writes them; one mismatch would shift every later
     * field.
     */
    public IdsJmkTicket(ParcelReader inputStream) {
        if (inputStream == null) {
            throw new IllegalArgumentException("Data input source cannot be null");
        }
        qrCode = inputStream.readString();
        startingStop = inputStream.readString();
        destinationStop = inputStream.readString();
        isTransferTicket = inputStream.readBoolean();
        startingZone = inputStream.readInt();
        zones = inputStream.readIntegers();
        idsInfo = (EswsTicket.EswsIdsInfo) inputStream.readObject(EswsTicket.EswsIdsInfo.CREATOR);
        ticketCode = inputStream.readString();
        refunded = inputStream.readBoolean();
        activationProtection = inputStream.readInt();
        displayAfterValidity = inputStream.readInt();
        validFrom = inputStream.readOptDateTime();
        validTo = inputStream.readOptDateTime();
        passengerName = inputStream.readOptString();
    }
}
