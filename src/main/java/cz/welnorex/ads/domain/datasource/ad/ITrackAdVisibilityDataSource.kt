/*
 * Specializes IDataSource to return Unit, so it runs only for its effect; Params carries slot
 * identifiers and a base URL, with section and site optional.
 */
package cz.welnorex.ads.domain.datasource.ad

import cz.welnorex.ads.domain.datasource.IDataSource

abstract class ITrackAdVisibilityDataSource:
    IDataSource<ITrackAdVisibilityDataSource.Params, Unit>() {

    data class Params(
        val fcid: String,
        val area: String,
        val size: String,
        val sectionName: String?,
        val baseUrl: String,
        val siteName: String?
    )
}
