package cz.welnorex.ads.domain.datasource.adgroup

import cz.welnorex.ads.domain.datasource.IDataSource
import cz.welnorex.ads.domain.entity.Result
import cz.welnorex.ads.domain.entity.config.AdGroupTO

abstract class IAdUnitIdDataSource : IDataSource<IAdUnitIdDataSource.Params, Result<AdGroupTO>>() {

    /**
     * name is the ad group; forceSquare turns off the main position branding.
     */
    data class Params(val name: String, val forceSquare: Boolean)
}
