/*
 * Specializes IDataSource to yield an Ad from Params giving size, URL, numeric position and group,
 * with section name and site nullable.
 */
package cz.welnorex.ads.domain.datasource.ad

import cz.welnorex.ads.domain.datasource.IDataSource
import cz.welnorex.ads.domain.entity.ad.Ad

abstract class IWelnorexAdDataSource: IDataSource<IWelnorexAdDataSource.Params, Ad>() {


    data class Params (
        val sectionName: String?,
        val size: String,
        val url: String,
        val position: Int,
        val group: String,
        val site: String?
    )
}
