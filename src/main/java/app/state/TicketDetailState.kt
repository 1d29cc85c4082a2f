package app.state

import org.joda.time.DateTime

/** The ticket a pager page shows: its position, id, leg and reference time. */
data class TicketDetailState(
    val position: Int,
    val ticketId: String,
    val isBack: Boolean,
    val refTime: DateTime
)
