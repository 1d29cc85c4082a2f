/*
 * Holds one tariff row as an Android Parcelable: an id, a cp value, a restrictLineType string and
 * a tariffProfileId, each with a getter and setter. The Parcel constructor reads the four fields
 * in the order writeToParcel writes them, so the two must change together.
 */
package cz.aldetor.cpsk.ids.duk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.IndexedCreator;

public class Tariff implements Parcelable {
  /**
   * Creator that Android uses to rebuild instances from a Parcel.
   */
  public static final Creator<Tariff> CREATOR = new IndexedCreator(4);
  private int cp;
  private int id;
  private String restrictLineType;
  private int tariffProfileId;

  public Tariff(int id, int cp, String restrictLineType, int tariffProfileId) {
    this.id = id;
    this.cp = cp;
    this.restrictLineType = restrictLineType;
    this.tariffProfileId = tariffProfileId;
  }

  public Tariff(Parcel in) {
    this.id = in.readInt();
    this.cp = in.readInt();
    // Parcel writeString and readString carry a null restrictLineType through as null.
    this.restrictLineType = in.readString();
    this.tariffProfileId = in.readInt();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public int getCp() {
    return this.cp;
  }

  public int getId() {
    return this.id;
  }

  public String getRestrictLineType() {
    return this.restrictLineType;
  }

  public int getTariffProfileId() {
    return this.tariffProfileId;
  }

  public void setCp(int cp) {
    this.cp = cp;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setRestrictLineType(String restrictLineType) {
    this.restrictLineType = restrictLineType;
  }

  public void setTariffProfileId(int tariffProfileId) {
    this.tariffProfileId = tariffProfileId;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.id);
    dest.writeInt(this.cp);
    dest.writeString(this.restrictLineType);
    dest.writeInt(this.tariffProfileId);
  }
}
