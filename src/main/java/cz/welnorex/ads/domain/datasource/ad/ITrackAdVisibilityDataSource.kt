package cz.welnorex.ads.domain.datasource.ad

import cz.welnorex.ads.domain.datasource.IDataSource
import r8.TicketSummaryData

abstract class ITrackAdVisibilityDataSource:
    IDataSource<ITrackAdVisibilityDataSource.Params, TicketSummaryData>() {

    /**
     * Only sectionName and siteName may be null; every other field is required.
     */
    data class Params(
        val fcid: String,
        val area: String,
        val size: String,
        val sectionName: String?,
        val baseUrl: String,
        val siteName: String?
    )
}
