/*
 * Wraps a typed list of CommonDb.Passenger so it can pass through a Parcel: the constructor reads
 * the list with the passenger CREATOR and writeToParcel writes it back with writeTypedList, so
 * both sides use the same format.
 */
package cz.aldetor.cpsk.ext

import android.os.Parcel
import android.os.Parcelable
import cz.aldetor.cpsk.db.CommonDb

class PassengerListParcelable(parcel: Parcel) : Parcelable {
    val passengers: ArrayList<CommonDb.Passenger>? = parcel.createTypedArrayList(CommonDb.Passenger.CREATOR)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeTypedList(passengers)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PassengerListParcelable> {
            override fun createFromParcel(parcel: Parcel) = PassengerListParcelable(parcel)
            override fun newArray(size: Int) = arrayOfNulls<PassengerListParcelable>(size)
        }
    }
}
