/*
 * Holds map state in a data class where the first six values are required and the rest default to
 * null or false.
 */
package app.state

import cz.aldetor.cpsk.activity.JourneyMapActivity.IMarkerId
import cz.aldetor.cpsk.activity.JourneyMapActivity.JourneyMapActivityParam
import cz.aldetor.cpsk.activity.JourneyMapActivity.JourneyMapConnIdsList
import cz.aldetor.cpsk.activity.JourneyMapActivity.TripWithPos
import cz.aldetor.cpsk.crws.CrwsTrains.ICrwsGetJourneyForMapResult
import cz.aldetor.cpsk.db.CommonDb.Ticket
import cz.aldetor.cpsk.lib.location.LocPoint
import com.google.common.collect.ImmutableList

data class JourneyMapState @JvmOverloads constructor(
    var activityParam: JourneyMapActivityParam,
    var isBackTicket: Boolean,
    var backTicket: Ticket?,
    var fromQuery: String?,
    var toQuery: String?,
    var timestamp: Long,
    var journeyResult: ICrwsGetJourneyForMapResult? = null,
    var connIdsList: JourneyMapConnIdsList? = null,
    var tripPositions: ImmutableList<TripWithPos>? = null,
    var selectedMarkerId: IMarkerId? = null,
    var myLocation: LocPoint? = null,
    var trafficEnabled: Boolean = false
)
