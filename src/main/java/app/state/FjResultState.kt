/*
 * Holds result state in a data class where only the first four values are required. The rest start
 * empty, with adItemInd at -1 and both hasMoreItems flags true.
 */
package app.state

import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionInfo
import cz.aldetor.cpsk.db.CommonDb.Ticket
import cz.aldetor.cpsk.fragment.FjResultFragment.FjResultActivityParam
import java.util.ArrayList
import java.util.HashMap

/**
 * Each instance gets new default collections, but copy() shares the same collection objects with
 * the original.
 */
data class FjResultState(
    var activityParam: FjResultActivityParam,
    val fromHistory: Boolean,
    val isForBackTicket: Boolean,
    val ticket: Ticket?,
    var journeys: ArrayList<CrwsConnectionInfo>? = null,
    var hasMoreItemsStart: Boolean = true,
    var hasMoreItemsEnd: Boolean = true,
    var firstVisibleJourneyInd: Int = 0,
    var firstVisibleJourneyOffset: Int = 0,
    var adItemInd: Int = -1,
    var connectionPricesCache: HashMap<Any?, Any?> = HashMap(),
    var savedCaches: ArrayList<Any?> = ArrayList(),
    var savedPassengerLists: ArrayList<Any?> = ArrayList()
)
