/*
 * Recreates Tournament objects from a Parcel and allocates null-filled arrays of them for
 * Android's Parcelable unmarshalling.
 */
package tournament

import android.os.Parcel
import android.os.Parcelable
import com.facebook.gamingservices.Tournament

class TournamentCreator : Parcelable.Creator<Tournament> {
    override fun createFromParcel(source: Parcel): Tournament = Tournament(source)

    override fun newArray(size: Int): Array<Tournament?> = arrayOfNulls(size)
}
