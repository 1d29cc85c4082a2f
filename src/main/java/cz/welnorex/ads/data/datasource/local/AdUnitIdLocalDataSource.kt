/*
 * Reads one stored ad group by name and turns it into an AdGroupTO wrapped in Result.Success. It
 * returns Result.Error when params are null or no row exists for that name.
 */
package cz.welnorex.ads.data.datasource.local

import cz.welnorex.ads.data.db.AppDatabase
import cz.welnorex.ads.domain.datasource.adgroup.IAdUnitIdDataSource
import cz.welnorex.ads.domain.entity.Result
import cz.welnorex.ads.domain.entity.config.AdGroupTO

class AdUnitIdLocalDataSource(
    private val db: AppDatabase
) : IAdUnitIdDataSource() {
    override suspend fun execute(params: Params?): Result<AdGroupTO> {
        params ?: return Result.Error()

        // The one stored adUnitId fills both adManagerUnitId and adUnitId below. group stays empty
        // because definitions are kept in their own table.
        val adUnitIdLocal = db.adGroupDao().getAdGroupLocal(params.name)
        return adUnitIdLocal?.let {
            Result.Success(
                AdGroupTO(
                    name = it.name,
                    adManagerUnitId = it.adUnitId,
                    adUnitId = it.adUnitId,
                    mainPositionAdId = it.mainAdUnitId,
                    isMainPositionBranding = if (it.mainPositionBranding && !params.forceSquare) {
                        true
                    } else {
                        false
                    },
                    group = emptyList()
                )
            )
        } ?: Result.Error()
    }
}
