/*
 * Parcelable list of ticket places with a back-trip flag and a lookup by ticket id.
 */
package cz.aldetor.cpsk.model

import android.os.Parcelable
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

@Parcelize
class TicketPlacesWrapper(
        val places: ArrayList<TicketPlace>,
        var isBack: Boolean) : Parcelable {

    /**
     * Not parceled; it is built on first read, so changes made to places after that are not
     * reflected.
     */
    @IgnoredOnParcel
    val placesByTicketId by lazy { places.groupBy { it.ticketId } }

    constructor() : this(arrayListOf(), false)
}
