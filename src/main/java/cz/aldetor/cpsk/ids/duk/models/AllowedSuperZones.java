/*
 * Holds one allowed-super-zones record: an id, a "from" super zone id, a "to" super zone id and a
 * superZones string. DukTicket gets instances from its auxiliary DAO and carries them inside its
 * own stream. Instances can be built directly or rebuilt from a ParcelReader, and save writes the
 * same four fields in the order that constructor reads them.
 */
package cz.aldetor.cpsk.ids.duk.models;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.esws.TicketErrorTypeFactory;
import cz.aldetor.cpsk.lib.base.ApiBase;

public class AllowedSuperZones extends ApiBase.ApiParcelable {
  /**
   * Factory that DukTicket passes to ParcelReader.readObject to rebuild instances from a stream.
   */
  public static final ApiCreator CREATOR = new TicketErrorTypeFactory(0x14);
  private int fromSuperZoneId;
  private int id;
  private String superZones;
  private int toSuperZoneId;

  public AllowedSuperZones(int id, int fromSuperZoneId, int toSuperZoneId, String superZones) {
    this.id = id;
    this.fromSuperZoneId = fromSuperZoneId;
    this.toSuperZoneId = toSuperZoneId;
    this.superZones = superZones;
  }

  /**
   * Reads id, from, to, then superZones to match save; reordering either side corrupts every
   * stored record.
   */
  public AllowedSuperZones(ParcelReader reader) {
    this.id = reader.readInt();
    this.fromSuperZoneId = reader.readInt();
    this.toSuperZoneId = reader.readInt();
    this.superZones = reader.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public int getFromSuperZoneId() {
    return this.fromSuperZoneId;
  }

  public int getId() {
    return this.id;
  }

  public String getSuperZones() {
    return this.superZones;
  }

  public int getToSuperZoneId() {
    return this.toSuperZoneId;
  }

  @Override
  public void save(ApiDataOutput wpapiDataOutput, int parcelableWriteFlags) {
    wpapiDataOutput.write(this.id);
    wpapiDataOutput.write(this.fromSuperZoneId);
    wpapiDataOutput.write(this.toSuperZoneId);
    wpapiDataOutput.write(this.superZones);
  }

  public void setFromSuperZoneId(int fromSuperZoneId) {
    this.fromSuperZoneId = fromSuperZoneId;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setSuperZones(String superZones) {
    this.superZones = superZones;
  }

  public void setToSuperZoneId(int toSuperZoneId) {
    this.toSuperZoneId = toSuperZoneId;
  }
}
