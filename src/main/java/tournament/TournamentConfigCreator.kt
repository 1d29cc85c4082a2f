/*
 * Recreates TournamentConfig objects from a Parcel and allocates null-filled arrays of them for
 * Android's Parcelable unmarshalling.
 */
package tournament

import android.os.Parcel
import android.os.Parcelable
import com.facebook.gamingservices.TournamentConfig

class TournamentConfigCreator : Parcelable.Creator<TournamentConfig> {
    override fun createFromParcel(source: Parcel) = TournamentConfig(source)
    override fun newArray(size: Int) = arrayOfNulls<TournamentConfig>(size)
}
