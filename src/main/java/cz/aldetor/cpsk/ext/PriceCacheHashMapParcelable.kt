/*
 * Carries a String-keyed map of EswsBasketOffersInfo through a Parcel: the init block fills the
 * empty map with readMap, using that class's loader to rebuild the values, and writeToParcel
 * writes the same map with writeMap, so reading mirrors writing.
 */
package cz.aldetor.cpsk.ext

import android.os.Parcel
import android.os.Parcelable
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersInfo

class PriceCacheHashMapParcelable(parcel: Parcel) : Parcelable {
    val priceCache: HashMap<String, EswsBasketOffersInfo> = hashMapOf()

    init {
        parcel.readMap(priceCache, EswsBasketOffersInfo::class.java.classLoader)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeMap(priceCache)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PriceCacheHashMapParcelable> {
            override fun createFromParcel(parcel: Parcel) = PriceCacheHashMapParcelable(parcel)
            override fun newArray(size: Int) = arrayOfNulls<PriceCacheHashMapParcelable>(size)
        }
    }
}
