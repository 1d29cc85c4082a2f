/*
 * Models a ticket product: price in cents, VAT rate, tariff zone, two optional validity durations,
 * name strings, and registration and state flags. DukTicket builds one from the nested product
 * object of its JSON and stores it inside its own binary stream. There, save and the ParcelReader
 * constructor must write and read all sixteen fields in one fixed order. The two durations are
 * boxed Integers, but both constructors fill them with a number, so they become null only through
 * their setters.
 */
package cz.aldetor.cpsk.ids.duk.models;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;
import app.ranges2.CommonHelpers;

import cz.aldetor.cpsk.esws.TicketErrorTypeFactory;
import cz.aldetor.cpsk.lib.base.ApiBase;

import org.json.JSONObject;

public class DukProduct extends ApiBase.ApiParcelable {
  /**
   * Factory that DukTicket passes to ParcelReader.readObject to rebuild a product from a stream.
   */
  public static final ApiCreator CREATOR = new TicketErrorTypeFactory(0x15);
  private boolean basicRegistration;
  private int cptp;
  private String cpName;
  /**
   * Boxed so it can hold null, but save writes a null as 0.
   */
  private Integer days;
  private boolean deleted;
  private boolean extendedRegistration;
  private boolean highlightedTariffType;
  private int id;
  private String name;
  private int priceInCents;
  private int tariffZoneId;
  private String type;
  private boolean transfer;
  private boolean unregistered;
  /**
   * Boxed like days; a null value is written as 0 and so reads back as 0, not null.
   */
  private Integer validDurationMinutes;
  private int vatRate;

  /**
   * A null JSON object throws IllegalArgumentException, which is what DukTicket hits when its
   * ticket JSON has no product object.
   */
  public DukProduct(JSONObject json) {
    if (json == null) {
      throw new IllegalArgumentException("JSON object cannot be null");
    }
    else {
      // org.json optInt and optBoolean return 0 and false for missing or unconvertible keys, so
      // absent fields never throw here.
      this.cptp = json.optInt("cptp");
      this.id = json.optInt("id");
      // The JSON key is price but the value is kept as cents; DukTicket divides it by 100 when the
      // ticket JSON has no price of its own, so 1850 becomes 18.5.
      this.priceInCents = json.optInt("price");
      this.tariffZoneId = json.optInt("tariffZoneId");
      this.transfer = json.optBoolean("transfer");
      // Autoboxed from optInt, so a missing key gives Integer 0 rather than null;
      // DukTicket.isSingle tests this value for non-null.
      this.validDurationMinutes = json.optInt("validDurationMinutes");
      this.days = json.optInt("validDurationDays");
      this.vatRate = json.optInt("vatRate");
      this.basicRegistration = json.optBoolean("basicRegistration");
      this.extendedRegistration = json.optBoolean("extendedRegistration");
      this.highlightedTariffType = json.optBoolean("highlightedTariffType");
      this.unregistered = json.optBoolean("unregistered");
      this.deleted = json.optBoolean("deleted");
      this.name = CommonHelpers.optStringOrEmpty("name", json);
      this.type = CommonHelpers.optStringOrEmpty("type", json);
      this.cpName = CommonHelpers.optStringOrEmpty("cpName", json);
    }
  }

  /**
   * Reads the fields in exactly the order save writes them; a null reader throws
   * IllegalArgumentException.
   */
  public DukProduct(ParcelReader reader) {
    if (reader == null) {
      throw new IllegalArgumentException("Data input source cannot be null");
    }
    else {
      this.cptp = reader.readInt();
      this.id = reader.readInt();
      this.priceInCents = reader.readInt();
      this.tariffZoneId = reader.readInt();
      this.transfer = reader.readBoolean();
      // Both durations come back as plain ints, so a product saved with a null duration returns
      // with 0.
      this.validDurationMinutes = reader.readInt();
      this.days = reader.readInt();
      this.vatRate = reader.readInt();
      this.basicRegistration = reader.readBoolean();
      this.extendedRegistration = reader.readBoolean();
      this.highlightedTariffType = reader.readBoolean();
      this.unregistered = reader.readBoolean();
      this.deleted = reader.readBoolean();
      this.name = reader.readString();
      this.type = reader.readString();
      this.cpName = reader.readString();
    }
  }

  public String getCpName() {
    return this.cpName;
  }

  public int getCptp() {
    return this.cptp;
  }

  public Integer getDays() {
    return this.days;
  }

  public int getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public int getPriceInCents() {
    return this.priceInCents;
  }

  public int getTariffZoneId() {
    return this.tariffZoneId;
  }

  public String getType() {
    return this.type;
  }

  public Integer getValidDurationMinutes() {
    return this.validDurationMinutes;
  }

  public int getVatRate() {
    return this.vatRate;
  }

  public boolean isBasicRegistration() {
    return this.basicRegistration;
  }

  public boolean isDeleted() {
    return this.deleted;
  }

  public boolean isExtendedRegistration() {
    return this.extendedRegistration;
  }

  public boolean isHighlightedTariffType() {
    return this.highlightedTariffType;
  }

  public boolean isTransfer() {
    return this.transfer;
  }

  public boolean isUnregistered() {
    return this.unregistered;
  }

  /**
   * This field order is the stream format shared with the ParcelReader constructor; adding or
   * moving a field means changing both together.
   */
  @Override
  public void save(ApiDataOutput wpapiDataOutput, int parcelableWriteFlags) {
    wpapiDataOutput.write(this.cptp);
    wpapiDataOutput.write(this.id);
    wpapiDataOutput.write(this.priceInCents);
    wpapiDataOutput.write(this.tariffZoneId);
    wpapiDataOutput.write(this.transfer);
    // A null duration cannot be written as an int, so it is replaced by 0; for example, minutes
    // null and days 30 write 0 and then 30.
    int duration;
    if (this.validDurationMinutes != null) {
      duration = this.validDurationMinutes.intValue();
    }
    else {
      duration = 0;
    }
    wpapiDataOutput.write(duration);
    // Reset before the days check so that a null days writes 0 instead of repeating the minutes
    // value.
    duration = 0;
    if (this.days != null) {
      duration = this.days.intValue();
    }
    wpapiDataOutput.write(duration);
    wpapiDataOutput.write(this.vatRate);
    wpapiDataOutput.write(this.basicRegistration);
    wpapiDataOutput.write(this.extendedRegistration);
    wpapiDataOutput.write(this.highlightedTariffType);
    wpapiDataOutput.write(this.unregistered);
    wpapiDataOutput.write(this.deleted);
    wpapiDataOutput.write(this.name);
    wpapiDataOutput.write(this.type);
    wpapiDataOutput.write(this.cpName);
  }

  public void setBasicRegistration(boolean basicRegistration) {
    this.basicRegistration = basicRegistration;
  }

  public void setCpName(String cpName) {
    this.cpName = cpName;
  }

  public void setCptp(int cptp) {
    this.cptp = cptp;
  }

  public void setDays(Integer days) {
    this.days = days;
  }

  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public void setExtendedRegistration(boolean extendedRegistration) {
    this.extendedRegistration = extendedRegistration;
  }

  public void setHighlightedTariffType(boolean highlightedTariffType) {
    this.highlightedTariffType = highlightedTariffType;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPriceInCents(int priceInCents) {
    this.priceInCents = priceInCents;
  }

  public void setTariffZoneId(int tariffZoneId) {
    this.tariffZoneId = tariffZoneId;
  }

  public void setTransfer(boolean transfer) {
    this.transfer = transfer;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setUnregistered(boolean unregistered) {
    this.unregistered = unregistered;
  }

  public void setValidDurationMinutes(Integer validDurationMinutes) {
    this.validDurationMinutes = validDurationMinutes;
  }

  public void setVatRate(int vatRate) {
    this.vatRate = vatRate;
  }
}
