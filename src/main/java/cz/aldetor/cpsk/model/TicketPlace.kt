/*
 * Parcelable record of one booked place: compound place, vehicle, seat, owning ticket, standing
 * and premium flags, and order.
 */
package cz.aldetor.cpsk.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class TicketPlace(
        val compoundPlace: String,
        val vehicleNum: String,
        val seatNum: String,
        val ticketId: String,
        val isStanding: Boolean,
        val sequence: Int,
        val isPremium: Boolean
) : Parcelable
