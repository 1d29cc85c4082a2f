/*
 * Holds detail state as a Kotlin data class, so equals, hashCode, copy and toString cover all
 * sixteen properties.
 */
package app.state

import cz.aldetor.cpsk.activity.JourneyMapActivity.JourneyMapConnIdsList
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionInfo
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsGetConnectionWithPriceRequestParam
import cz.aldetor.cpsk.db.CommonDb.Ticket
import cz.aldetor.cpsk.db.FjParamsDb.FjParam
import cz.aldetor.cpsk.db.WatchedJourneysDb.WatchedJourney
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersInfo
import cz.aldetor.cpsk.fragment.FjDetailFragment.FjDetailActivityParam

/**
 * Every property is var, so changing an instance that sits in a hash set or map key changes its
 * hashCode there.
 */
data class FjDetailState(
    var activityParam: FjDetailActivityParam?,
    var fromHistory: Boolean,
    var isForBackTicket: Boolean,
    var ticket: Ticket?,
    var priceInfo: EswsBasketOffersInfo?,
    var auxDesc: String?,
    var fjParam: FjParam?,
    var fromNotification: Boolean,
    var fromTicketsHistory: Boolean,
    var watchedJourney: WatchedJourney?,
    var getConnParam: CrwsGetConnectionWithPriceRequestParam?,
    var connIdsList: JourneyMapConnIdsList?,
    var connInfo: CrwsConnectionInfo?,
    var setOptTripsExpanded: HashSet<Int>?,
    var scrollPosition: Int,
    var hasRestoredState: Boolean
) {
    /**
     * Takes the ten initial inputs and leaves watchedJourney, getConnParam, connIdsList and
     * setOptTripsExpanded null, scrollPosition 0 and hasRestoredState false. connInfo still passes
     * through, into the thirteenth position.
     */
    constructor(
        activityParam: FjDetailActivityParam?,
        fromHistory: Boolean,
        isForBackTicket: Boolean,
        ticket: Ticket?,
        priceInfo: EswsBasketOffersInfo?,
        auxDesc: String?,
        fjParam: FjParam?,
        fromNotification: Boolean,
        fromTicketsHistory: Boolean,
        connInfo: CrwsConnectionInfo?
    ) : this(
        activityParam,
        fromHistory,
        isForBackTicket,
        ticket,
        priceInfo,
        auxDesc,
        fjParam,
        fromNotification,
        fromTicketsHistory,
        null,
        null,
        null,
        connInfo,
        null,
        0,
        false
    )
}
