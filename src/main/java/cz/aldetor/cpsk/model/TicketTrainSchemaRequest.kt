/*
 * Parcelable request for one ticket's train schema, optionally carrying its places.
 */
package cz.aldetor.cpsk.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class TicketTrainSchemaRequest(
        val ticketId: String,
        val isBack: Boolean,
        val connectionIndex: Int,
        val placeWrapper: TicketPlacesWrapper?
): Parcelable
