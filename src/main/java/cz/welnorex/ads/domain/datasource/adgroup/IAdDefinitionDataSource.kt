/*
 * Yields a nullable AdDefinitionTO, so a lookup may find nothing, keyed by group, position and a
 * no-interscroller flag.
 */
package cz.welnorex.ads.domain.datasource.adgroup

import cz.welnorex.ads.domain.datasource.IDataSource
import cz.welnorex.ads.domain.entity.config.AdDefinitionTO

abstract class IAdDefinitionDataSource: IDataSource<IAdDefinitionDataSource.Params, AdDefinitionTO?>() {

    data class Params(val group: String, val position: Int, val noInterscroller: Boolean)

}
