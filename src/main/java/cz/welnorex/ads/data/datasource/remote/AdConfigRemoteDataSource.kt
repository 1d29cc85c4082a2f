/*
 * Fetches the ad config for the given string through IAdsApi, guarded by safeApiCallToObject, and
 * maps the response data to an AdConfigTO. A null from the call, its data or the mapper produces
 * Result.Error.
 */
package cz.welnorex.ads.data.datasource.remote

import cz.welnorex.ads.data.api.IAdsApi
import cz.welnorex.ads.data.mapper.AdConfigRemoteTOMapper
import cz.welnorex.ads.data.util.safeApiCallToObject
import cz.welnorex.ads.domain.datasource.config.IAdConfigDataSource
import cz.welnorex.ads.domain.entity.Result
import cz.welnorex.ads.domain.entity.config.AdConfigTO

class AdConfigRemoteDataSource(private val api: IAdsApi) : IAdConfigDataSource() {
    override suspend fun execute(params: String?): Result<AdConfigTO> {
        // A null parameter returns Error without calling the API.
        params ?: return Result.Error()
        return AdConfigRemoteTOMapper.INSTANCE.mapFrom(
            safeApiCallToObject {
                api.getAdConfig(params)
            }?.data
        )?.let {
            Result.Success(it)
        } ?: Result.Error()
    }
}
