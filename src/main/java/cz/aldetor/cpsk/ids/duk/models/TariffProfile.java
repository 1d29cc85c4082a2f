/*
 * Holds a tariff profile as an Android Parcelable: an id, an optional day count, an endType code
 * and a type string. The END_TYPE constants name three endType codes and the TYPE constants two
 * type strings, but the constructor and setters accept any value. The Parcel constructor mirrors
 * writeToParcel field for field.
 */
package cz.aldetor.cpsk.ids.duk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.IndexedCreator;

public class TariffProfile implements Parcelable {
  public static final int END_TYPE_BY_DAYS_UNTIL_FOUR_CLOCK = 2;
  public static final int END_TYPE_BY_DAYS_UNTIL_MIDNIGHT = 3;
  public static final int END_TYPE_BY_TARIFF_UNITS = 1;
  public static final Creator<TariffProfile> CREATOR = new IndexedCreator(5);
  public static final String TYPE_COUPON = "coupon";
  public static final String TYPE_SINGLE = "single";
  /**
   * Nullable; writeValue and readValue, with the Integer class loader, carry a null through the
   * Parcel round trip, which the int fields cannot do.
   */
  private Integer days;
  private int endType;
  private int id;
  private String type;

  public TariffProfile(int id, Integer days, int endType, String type) {
    this.id = id;
    this.days = days;
    this.endType = endType;
    this.type = type;
  }

  public TariffProfile(Parcel in) {
    this.id = in.readInt();
    this.days = ((Integer) in.readValue(Integer.class.getClassLoader()));
    this.endType = in.readInt();
    this.type = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public Integer getDays() {
    return this.days;
  }

  public int getEndType() {
    return this.endType;
  }

  public int getId() {
    return this.id;
  }

  public String getType() {
    return this.type;
  }

  public void setDays(Integer days) {
    this.days = days;
  }

  public void setEndType(int endType) {
    this.endType = endType;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setType(String type) {
    this.type = type;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.id);
    dest.writeValue(this.days);
    dest.writeInt(this.endType);
    dest.writeString(this.type);
  }
}
