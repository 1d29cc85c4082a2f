/*
 * Fetches the ad configuration for the given parameter, persists it through a second data source,
 * and reduces the response to an InitResult only when both steps succeed; both data sources
 * default to WelnorexModule instances.
 */
package cz.welnorex.ads.domain.usecase

import android.content.Context
import cz.welnorex.ads.di.WelnorexModule
import cz.welnorex.ads.domain.datasource.config.IAdConfigDataSource
import cz.welnorex.ads.domain.datasource.config.ISaveAdConfigDataSource
import cz.welnorex.ads.domain.entity.Result

class InitializeDataUseCase(
    context: Context,
    private val adConfigRemoteDataSource: IAdConfigDataSource = WelnorexModule.provideIAdConfigDataSource(),
    private val saveAdConfigDataSource: ISaveAdConfigDataSource = WelnorexModule.provideISaveAdConfigDataSource(context)
) : IUseCase<String, InitResult>() {

    override suspend fun execute(params: String?): cz.welnorex.ads.domain.entity.Result<InitResult> {
        val responseResult = adConfigRemoteDataSource.execute(params)

        return if (responseResult is cz.welnorex.ads.domain.entity.Result.Success) {

            // Saving happens before the result is built, so a failed save turns an already fetched
            // config into an error.
            val saveResult = saveAdConfigDataSource.execute(responseResult.data)

            if (saveResult is cz.welnorex.ads.domain.entity.Result.Success) {
                val response = responseResult.data
                // Missing fields fall back to 0, an empty server name and true for the view-id
                // flag.
                cz.welnorex.ads.domain.entity.Result.Success(InitResult(response.passbackTry ?: 0, response.serverName ?: "", response.uniqueViewIdForPlacement ?: true))
            }
            else
                cz.welnorex.ads.domain.entity.Result.Error()
        }
        else Result.Error()
    }
}
