/*
 * Represents a ticket built from its JSON form, either directly or via fromEsws from the Base64
 * attachment of a basket entry, or rebuilt from the ParcelReader stream that save produces. The
 * JSON constructor parses the ISO date fields, the list of TimeKey keys and the nested DukProduct.
 * When the ticket JSON has no price, it takes the product's price instead. Validity checks compare
 * ServerTimeSync's server timestamp with validSince, validUntil and the activation protection
 * minutes, while getKeyForTimestamp picks the key for a given moment. Zones and allowed super
 * zones are not in the JSON and are filled afterwards by lookUpZones.
 */
package cz.aldetor.cpsk.ids.duk.models;

import android.text.TextUtils;
import android.util.Base64;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;
import app.log.CommonUtils;
import app.log.ServerTimeSync;
import app.ranges2.CommonHelpers;

import cz.aldetor.cpsk.crws.CrwsFormats;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsAttachmentInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.esws.TicketErrorTypeFactory;
import cz.aldetor.cpsk.ids.duk.db.ProductsDatabase;
import cz.aldetor.cpsk.lib.base.ApiBase;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;


import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;



public class DukTicket extends ApiBase.ApiParcelable {
  /**
   * Factory passed to ParcelReader to rebuild tickets from a stream.
   */
  public static final ApiCreator CREATOR = new TicketErrorTypeFactory(0x16);
  /**
   * Minutes added to validSince before isNowValidOrProtected can return true.
   */
  protected Integer activationProtection;
  protected DateTime activationDateTime;
  private AllowedSuperZones allowedSuperZones;
  protected String cancelReason;
  protected DateTime cancelledAt;
  protected String etd;
  protected DateTime expiresAt;
  protected boolean hasInvoice;
  protected String issuerName;
  /**
   * TimeKey entries in slot order starting at keysTimestamp; null when the JSON has no keys array.
   */
  protected ImmutableList keys;
  protected Long keysTimestamp;
  private int personCount;
  protected float price;
  protected DukProduct product;
  protected int productId;
  /**
   * Set only by fromEsws or setRefunded; a true value makes isActive return false.
   */
  private boolean refunded;
  protected int tid;
  protected String transferredTo;
  protected DateTime validSince;
  protected DateTime validUntil;
  protected Integer validZoneFrom;
  protected Integer validZoneTo;
  /**
   * Both zones and allowedSuperZones stay null until lookUpZones or their setters fill them.
   */
  private Zone zoneFrom;
  private Zone zoneTo;

  /**
   * A null object throws IllegalArgumentException, and so does a ticket without a product object,
   * because DukProduct rejects null.
   */
  public DukTicket(JSONObject ticket) {
    DateTime dateTime;
    if (ticket == null) {
      throw new IllegalArgumentException("JSON object cannot be null");
    }
    this.tid = ticket.optInt("tid");
    this.etd = CommonHelpers.optStringOrEmpty("etd", ticket);
    String isoDateString = CommonHelpers.optStringOrEmpty("validSince", ticket);
    // An empty or unparseable date leaves the field null instead of throwing; the same pattern
    // repeats for every date field below.
    if ((!this.isStringEmptyNull(isoDateString))) {
      try {
        dateTime = CrwsFormats.ISO_DATE_TIME_ZONE_FORMAT.parseDateTime(isoDateString);
      }
      catch (IllegalArgumentException ignored) {
        dateTime = null;
      }
    }
    else {
      dateTime = null;
    }
    this.validSince = dateTime;
    isoDateString = CommonHelpers.optStringOrEmpty("validUntil", ticket);
    if ((!this.isStringEmptyNull(isoDateString))) {
      try {
        dateTime = CrwsFormats.ISO_DATE_TIME_ZONE_FORMAT.parseDateTime(isoDateString);
      }
      catch (IllegalArgumentException ignored) {
        dateTime = null;
      }
    }
    else {
      dateTime = null;
    }
    this.validUntil = dateTime;
    // optInt gives 0 for a missing zone, and lookUpZones then passes that 0 to the zone query.
    this.validZoneFrom = ticket.optInt("validZoneFrom");
    this.validZoneTo = ticket.optInt("validZoneTo");
    this.issuerName = CommonHelpers.optStringOrEmpty("issuerName", ticket);
    // A missing keysTimestamp becomes 0 through optLong.
    this.keysTimestamp = ticket.optLong("keysTimestamp");
    JSONArray keyArray = ticket.optJSONArray("keys");
    if (keyArray != null) {
      // Growable buffer: capacity starts at 4 and grows to max(old + old/2 + 1, needed), so the
      // fifth key grows it to 7. The buffer is then trimmed to the key count before the immutable
      // copy.
      CommonUtils.checkNonNegative(4, "initialCapacity");
      Object[] values = new Object[4];
      int length = 0;
      // Grow the backing array as keys are added
      for (int counter = 0; counter < keyArray.length(); ++counter) {
        TimeKey timeKeyItem = new TimeKey(keyArray.optString(counter));
        int newLength = length + 1;
        if ((values.length < newLength)) {
          values = Arrays.copyOf(values, Math.max(values.length + (values.length >> 1) + 1, newLength));
        }
        values[length] = timeKeyItem;
        length = newLength;
      }
      this.keys = ImmutableList.copyOf(Arrays.copyOf(values, length));
    }
    this.hasInvoice = ticket.optBoolean("hasInvoice");
    // A missing value gives 0, so the protection window collapses to validSince itself.
    this.activationProtection = ticket.optInt("activationProtection");
    this.productId = ticket.optInt("productId");
    this.cancelReason = CommonHelpers.optStringOrEmpty("cancelReason", ticket);
    isoDateString = CommonHelpers.optStringOrEmpty("cancelledAt", ticket);
    if ((!this.isStringEmptyNull(isoDateString))) {
      try {
        dateTime = CrwsFormats.ISO_DATE_TIME_ZONE_FORMAT.parseDateTime(isoDateString);
      }
      catch (IllegalArgumentException ignored) {
        dateTime = null;
      }
    }
    else {
      dateTime = null;
    }
    this.cancelledAt = dateTime;
    this.transferredTo = CommonHelpers.optStringOrEmpty("transferredTo", ticket);
    isoDateString = CommonHelpers.optStringOrEmpty("expiresAt", ticket);
    if ((!this.isStringEmptyNull(isoDateString))) {
      try {
        dateTime = CrwsFormats.ISO_DATE_TIME_ZONE_FORMAT.parseDateTime(isoDateString);
      }
      catch (IllegalArgumentException ignored) {
        dateTime = null;
      }
    }
    else {
      dateTime = null;
    }
    this.expiresAt = dateTime;
    // optJSONObject returns null for a missing product, and DukProduct then throws
    // IllegalArgumentException out of this constructor.
    this.product = new DukProduct(ticket.optJSONObject("product"));
    String string = CommonHelpers.optStringOrEmpty("activationDateTime", ticket);
    if ((!this.isStringEmptyNull(string))) {
      try {
        dateTime = CrwsFormats.ISO_DATE_TIME_ZONE_FORMAT.parseDateTime(string);
      }
      catch (IllegalArgumentException ignored) {
        dateTime = null;
      }
    }
    else {
      dateTime = null;
    }
    this.activationDateTime = dateTime;
    // An explicit ticket price wins; otherwise the product's cents are converted, so 2500 cents
    // gives 25.0.
    if (ticket.has("price")) {
      this.price = (float) ticket.optDouble("price");
    }
    else if (this.product != null) {
      this.price = this.product.getPriceInCents() / 100f;
    }
    // Defaults to one person when the key is absent.
    this.personCount = ticket.optInt("personCount", 1);
  }

  /**
   * Read order mirrors save. Dates always come back as DateTime objects, never null. The refunded
   * flag is not in the stream and starts false.
   */
  public DukTicket(ParcelReader reader) {
    if (reader == null) {
      throw new IllegalArgumentException("Data input source cannot be null");
    }
    this.tid = reader.readInt();
    this.etd = reader.readString();
    this.validSince = reader.readOptDateTime();
    this.validUntil = reader.readOptDateTime();
    // Zone ids, keysTimestamp and activationProtection come back as numbers, so after this
    // constructor they are never null and save can unbox them.
    this.validZoneFrom = reader.readInt();
    this.validZoneTo = reader.readInt();
    this.issuerName = reader.readString();
    this.keysTimestamp = reader.readLong();
    this.keys = reader.readImmutableList(TimeKey.CREATOR);
    this.hasInvoice = reader.readBoolean();
    this.activationProtection = reader.readInt();
    this.productId = reader.readInt();
    this.cancelReason = reader.readString();
    this.cancelledAt = reader.readOptDateTime();
    this.transferredTo = reader.readString();
    this.expiresAt = reader.readOptDateTime();
    this.product = (DukProduct) reader.readObject(DukProduct.CREATOR);
    this.activationDateTime = reader.readOptDateTime();
    this.price = reader.readFloat();
    this.zoneFrom = (Zone) reader.readObject(Zone.CREATOR);
    this.zoneTo = (Zone) reader.readObject(Zone.CREATOR);
    this.allowedSuperZones = (AllowedSuperZones) reader.readObject(AllowedSuperZones.CREATOR);
    this.personCount = reader.readInt();
  }

  /**
   * Decodes the first attachment of a basket entry from Base64 into UTF-8 JSON. It returns null
   * for empty content or text that JSONObject rejects. Exceptions from the DukTicket constructor
   * itself, such as a missing product, still propagate. The refunded flag is copied from the
   * basket entry.
   */
  public static DukTicket fromEsws(EswsBasket.EswsBasketTicketsInfo eswsBasketTicketsInfo) {
    JSONObject json;
    byte[] bytes =
        Base64.decode((((EswsBasket.EswsBasketTicketsAttachmentInfo) eswsBasketTicketsInfo.getAttachments().get(0)).getContent()), 0);
    String string = new String(bytes, StandardCharsets.UTF_8);
    if (TextUtils.isEmpty(string)) {
      return null;
    }
    try {
      json = new JSONObject(string);
    }
    catch (Throwable ignored) {
      return null;
    }

    DukTicket ticket = new DukTicket(json);
    ticket.setRefunded(eswsBasketTicketsInfo.isRefunded());
    return ticket;
  }

  /**
   * True for null or the empty string.
   */
  private boolean isStringEmptyNull(String str) {
    if (str != null && (!str.isEmpty())) {
      return false;
    }
    return true;
  }

  public DateTime getActivationDateTime() {
    return this.activationDateTime;
  }

  public Integer getActivationProtection() {
    return this.activationProtection;
  }

  /**
   * Null when validSince is missing; otherwise, for example, validSince 10:00 with protection 5
   * gives 10:05.
   */
  public DateTime getActivationProtectionStart() {
    if (this.validSince == null) {
      return null;
    }
    return this.validSince.plusMinutes(this.activationProtection);
  }

  public AllowedSuperZones getAllowedSuperZones() {
    return this.allowedSuperZones;
  }

  public String getCancelReason() {
    return this.cancelReason;
  }

  public DateTime getCancelledAt() {
    return this.cancelledAt;
  }

  /**
   * Seconds from validSince to validUntil, truncated, or -1 when either is missing; 10:00 to 11:30
   * gives 5400.
   */
  public float getDuration() {
    float duration = -1f;
    if (this.validSince != null && this.validUntil != null) {
      duration = ((float) TimeUnit.MILLISECONDS.toSeconds(this.validUntil.getMillis() - this.validSince.getMillis()));
    }
    return duration;
  }

  public String getEtd() {
    return this.etd;
  }

  public DateTime getExpiresAt() {
    return this.expiresAt;
  }

  public String getIssuerName() {
    return this.issuerName;
  }

  /**
   * Returns the empty string when there are no keys or the slot falls outside the list. Integer
   * division truncates toward zero, so a timestamp less than 300 before keysTimestamp still maps
   * to slot 0. For example, keysTimestamp 1000 and timestamp 1650 give slot 2, the third key.
   */
  public String getKeyForTimestamp(long timestamp) {
    String value = "";
    if (this.keys != null && (!this.keys.isEmpty())) {
      // Each key covers a slot of 300 after keysTimestamp
      int size = (int) ((timestamp - this.keysTimestamp) / 0x12cL);
      if (size >= 0 && size < this.keys.size()) {
        value = ((TimeKey) this.keys.get(size)).getKeyString();
      }
    }
    return value;
  }

  public ImmutableList getKeys() {
    return this.keys;
  }

  public Long getKeysTimestamp() {
    return this.keysTimestamp;
  }

  public int getPersonCount() {
    return this.personCount;
  }

  public float getPrice() {
    return this.price;
  }

  public DukProduct getProduct() {
    return this.product;
  }

  public int getProductId() {
    return this.productId;
  }

  public int getTid() {
    return this.tid;
  }

  public String getTransferredTo() {
    return this.transferredTo;
  }

  public DateTime getValidSince() {
    return this.validSince;
  }

  /**
   * Requires validSince to be non-null, which the JSON constructor does not guarantee.
   */
  public Date getValidSinceDate() {
    return new Date(this.validSince.getMillis());
  }

  public DateTime getValidUntil() {
    return this.validUntil;
  }

  /**
   * Requires validUntil to be non-null, as getValidSinceDate requires validSince.
   */
  public Date getValidUntilDate() {
    return new Date(this.validUntil.getMillis());
  }

  public Integer getValidZoneFrom() {
    return this.validZoneFrom;
  }

  public Integer getValidZoneTo() {
    return this.validZoneTo;
  }

  public Zone getZoneFrom() {
    return this.zoneFrom;
  }

  public Zone getZoneTo() {
    return this.zoneTo;
  }

  /**
   * False if cancelled, refunded or without validUntil; otherwise true while the server timestamp
   * is strictly before validUntil.
   */
  public boolean isActive() {
    boolean active = false;
    if (this.cancelledAt == null && (!this.isRefunded()) && this.validUntil != null) {
      active = ServerTimeSync.instance.getServerTimestamp().isBefore(this.getValidUntil());
    }
    return active;
  }

  public boolean isHasInvoice() {
    return this.hasInvoice;
  }

  /**
   * True only when the ticket is active and server time lies strictly after validSince plus
   * activationProtection minutes and strictly before validUntil. With validSince 10:00, protection
   * 5 and validUntil 11:00, it is false at 10:05 and true at 10:06.
   */
  public boolean isNowValidOrProtected() {
    if (!isActive()) {
      return false;
    }
    if (this.validSince == null || this.validUntil == null) {
      return false;
    }
    DateTime serverTimestamp = ServerTimeSync.instance.getServerTimestamp();
    if ((!serverTimestamp.isAfter(this.validSince.plusMinutes(this.activationProtection)))) {
      return false;
    }
    if ((!serverTimestamp.isBefore(this.validUntil))) {
      return false;
    }
    return true;
  }

  public boolean isRefunded() {
    return this.refunded;
  }

  /**
   * True when there is no product or the product's minute duration is non-null.
   */
  public boolean isSingle() {
    return this.product == null || this.product.getValidDurationMinutes() != null;
  }

  /**
   * True only strictly after validUntil, so at exactly validUntil both isActive and isUsed are
   * false.
   */
  public boolean isUsed() {
    return this.validUntil != null && ServerTimeSync.instance.getServerTimestamp().isAfter(this.validUntil);
  }

  /**
   * Writes fields in the order the ParcelReader constructor reads them. The boxed zone ids,
   * keysTimestamp and activationProtection are unboxed here, so they must be non-null, which both
   * constructors ensure.
   */
  @Override
  public void save(ApiDataOutput wpapiDataOutput, int parcelableWriteFlags) {
    wpapiDataOutput.write(this.tid);
    wpapiDataOutput.write(this.etd);
    wpapiDataOutput.writeOpt(this.validSince);
    wpapiDataOutput.writeOpt(this.validUntil);
    wpapiDataOutput.write(this.validZoneFrom.intValue());
    wpapiDataOutput.write(this.validZoneTo.intValue());
    wpapiDataOutput.write(this.issuerName);
    wpapiDataOutput.write(this.keysTimestamp.longValue());
    wpapiDataOutput.write(this.keys, parcelableWriteFlags);
    wpapiDataOutput.write(this.hasInvoice);
    wpapiDataOutput.write(this.activationProtection.intValue());
    wpapiDataOutput.write(this.productId);
    wpapiDataOutput.write(this.cancelReason);
    wpapiDataOutput.writeOpt(this.cancelledAt);
    wpapiDataOutput.write(this.transferredTo);
    wpapiDataOutput.writeOpt(this.expiresAt);
    wpapiDataOutput.write(this.product, parcelableWriteFlags);
    wpapiDataOutput.writeOpt(this.activationDateTime);
    wpapiDataOutput.write(this.price);
    wpapiDataOutput.write(this.zoneFrom, parcelableWriteFlags);
    wpapiDataOutput.write(this.zoneTo, parcelableWriteFlags);
    wpapiDataOutput.write(this.allowedSuperZones, parcelableWriteFlags);
    wpapiDataOutput.write(this.personCount);
  }

  public void setAllowedSuperZones(AllowedSuperZones allowedSuperZones) {
    this.allowedSuperZones = allowedSuperZones;
  }

  public void setPrice(float price) {
    this.price = price;
  }

  public void setRefunded(boolean refunded) {
    this.refunded = refunded;
  }

  public void setZoneFrom(Zone zone) {
    this.zoneFrom = zone;
  }

  public void setZoneTo(Zone zone) {
    this.zoneTo = zone;
  }

  /**
   * Looks up the ticket's zones and the super zones allowed between them in the products database.
   * Room refuses the main thread, so this runs on another.
   */
  public void lookUpZones(ProductsDatabase db) throws java.io.IOException {
    setZoneFrom(db.getZoneDao().queryZone(this.validZoneFrom));
    setZoneTo(db.getZoneDao().queryZone(this.validZoneTo));
    // Super zones are looked up only when both zones were found; otherwise allowedSuperZones keeps
    // its previous value.
    if (this.zoneFrom != null && this.zoneTo != null) {
      setAllowedSuperZones(db.getAuxDao().queryAllowedSuperZones(this.zoneFrom.getSuperZoneId(), this.zoneTo.getSuperZoneId()));
    }
  }
}
