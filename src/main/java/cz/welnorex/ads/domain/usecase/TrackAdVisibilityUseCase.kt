/*
 * Reports an ad's visibility by combining the caller's placement details with the server name read
 * from the stored ad configuration.
 */
package cz.welnorex.ads.domain.usecase

import android.content.Context
import cz.welnorex.ads.di.WelnorexModule
import cz.welnorex.ads.domain.datasource.ad.ITrackAdVisibilityDataSource
import cz.welnorex.ads.domain.datasource.config.ISimpleAdConfigDataSource
import cz.welnorex.ads.domain.entity.Result

class TrackAdVisibilityUseCase(
    context: Context,
    private val trackAdVisibilityDataSource: ITrackAdVisibilityDataSource = WelnorexModule.provideTrackAdVisibilityDataSource(),
    private val adConfigDataSource: ISimpleAdConfigDataSource = WelnorexModule.provideISimpleAdConfigDataSource(context)
) : IUseCase<TrackAdVisibilityUseCase.Params, Unit>() {

    data class Params(
        val fcid: String,
        val area: String,
        val size: String,
        val sectionName: String?,
        val site: String?
    )

    override suspend fun execute(params: Params?): Result<Unit> {
        /**
         * A null params is treated as nothing to report and still returns success.
         */
        if (params == null) {
            return Result.Success(Unit)
        }

        val adConfig = adConfigDataSource.execute()

        /**
         * The tracking call's outcome is not inspected, so this use case returns success whenever
         * params is present; a missing server name is sent as an empty string.
         */
        trackAdVisibilityDataSource.execute(ITrackAdVisibilityDataSource.Params(params.fcid, params.area, params.size, params.sectionName, adConfig.serverName ?: "", params.site))
        return Result.Success(Unit)
    }
}
