/*
 * Picks one ad for a list position, either an AdMob ad unit or an ad from the Welnorex server.
 * execute reads the ad config first. If the provider setting is 0, at least one vendor is enabled
 * and Welnorex ads aren't forced, it goes straight to getAdMobAd. Otherwise it loads the ad
 * definition, builds a server URL with buildUrl and asks the Welnorex data source, retrying with
 * passback numbers; an empty outcome falls back to getAdMobAd unless forced. A returned Widesquare
 * or Interscroller has its visibility URLs pinged before the ad is returned.
 */
package cz.welnorex.ads.domain.usecase

import android.content.Context

import cz.welnorex.ads.WelnorexAds
import cz.welnorex.ads.di.WelnorexModule
import cz.welnorex.ads.domain.datasource.ad.IImpressionsPingDataSource
import cz.welnorex.ads.domain.datasource.ad.IWelnorexAdDataSource
import cz.welnorex.ads.domain.datasource.adgroup.IAdDefinitionDataSource
import cz.welnorex.ads.domain.datasource.adgroup.IAdUnitIdDataSource
import cz.welnorex.ads.domain.datasource.config.ISimpleAdConfigDataSource
import cz.welnorex.ads.domain.entity.Result
import cz.welnorex.ads.domain.entity.ad.Ad
import cz.welnorex.ads.domain.entity.config.AdConfigTO
import cz.welnorex.ads.domain.entity.config.AdDefinitionTO

class GetAdUseCase(
    context: Context,
    private val adUnitIdDataSource: IAdUnitIdDataSource = WelnorexModule.provideIAdUnitIdDataSource(context),
    private val adConfigDataSource: ISimpleAdConfigDataSource = WelnorexModule.provideISimpleAdConfigDataSource(context),
    private val welnorexAdDataSource: IWelnorexAdDataSource = WelnorexModule.provideIWelnorexAdDataSource(),
    private val adDefinitionDataSource: IAdDefinitionDataSource = WelnorexModule.provideIAdDefinitionDataSource(context),
    private val pingDataSource: IImpressionsPingDataSource = WelnorexModule.provideIImpressionsPingDataSource()
) : IUseCase<GetAdUseCase.Params, Ad>() {


    /**
     * Any lookup outcome other than Success gives NoAd at the position. A successful lookup with
     * no ID for the chosen slot gives Result.Error, so callers see two different empty cases.
     */
    private suspend fun getAdMobAd(noInterscroller: Boolean, adGroup: String, params :Params): Result<Ad> {
        val welnorexAdGroupTo = adUnitIdDataSource.execute(IAdUnitIdDataSource.Params(adGroup,noInterscroller))

        if (welnorexAdGroupTo is Result.Success) {
            // the main position (0) uses its own ad unit
            var adUnitId = if (params.position != 0) welnorexAdGroupTo.data.adUnitId else welnorexAdGroupTo.data.mainPositionAdId

            return if (adUnitId != null) {
                // The branding flag is true only at position 0 and only when
                // isMainPositionBranding is exactly true, so null counts as false.
                Result.Success(Ad.AdMob(adUnitId, params.position, params.position == 0 && welnorexAdGroupTo.data.isMainPositionBranding == true))
            } else {
                Result.Error()
            }
        }
        return Result.Success(Ad.NoAd(params.position))
    }

    override suspend fun execute(params: Params?) : Result<Ad> {
        // Null params give NoAd with position -1, since no position is known.
        if(params == null) return Result.Success(Ad.NoAd(-1))
        val adConfig = adConfigDataSource.execute()

        if(adConfig.addProvider == 0 && WelnorexAds.atLeastOneVendorEnabled() && !params.forceWelnorexAds){
            return getAdMobAd(noInterscroller = params.noInterscroller,adGroup = params.adGroup,params)
        }
        val serverName = adConfig.serverName
        val adDefinition =
            adDefinitionDataSource.execute(
                IAdDefinitionDataSource.Params(
                    params.adGroup,
                    params.position,
                    params.noInterscroller
                )
            )
        // A null or blank params.siteName falls back to the config's siteName, the same rule
        // buildUrl applies to its site segment.
        val site = if(params.siteName.isNullOrBlank()) adConfig.siteName else params.siteName
        // With adConfig.passbackTry = 3 the loop makes at most three requests (no passback, then
        // 1, then 2); a null setting allows exactly one.
        var passbackTry = 0
        var result: Ad
        // Without a server name or ad definition, AdMob is the fallback unless Welnorex ads are
        // forced.
        return if (serverName == null || adDefinition == null) {
            if (!params.forceWelnorexAds) {
                getAdMobAd(params.noInterscroller, adGroup = params.adGroup, params)
            }else{
                Result.Success(Ad.NoAd(params.position))
            }
        }else{
            // retry with passback numbers while no ad is returned, up to the configured count
            do{
                // The first attempt, with passbackTry 0, sends no passback segment.
                val url = buildUrl(params,adConfig,adDefinition, if(passbackTry != 0) passbackTry else null)
                result = welnorexAdDataSource.execute(
                    IWelnorexAdDataSource.Params
                        (
                            params.sectionName,
                            adDefinition.size ?: "",
                            url,
                            params.position,
                            params.adGroup,
                            site
                        )
                )
            }while (++passbackTry < (adConfig.passbackTry ?: 1) && result is Ad.NoAd)
            // Every attempt came back empty, so AdMob is the fallback unless Welnorex ads are forced.
            if(result is Ad.NoAd){
                when(!params.forceWelnorexAds){
                    true -> getAdMobAd(params.noInterscroller, adGroup = params.adGroup, params)
                    false -> Result.Success(result)
                }
            }else{
                val impressionsUrl = when(result){
                    is Ad.Widesquare -> result.visibilityUrls
                    is Ad.Interscroller -> result.visibilityUrls
                    else -> null
                }
                // The ping runs before the ad is returned; for ad types other than Widesquare and
                // Interscroller it receives null.
                pingDataSource.execute(impressionsUrl)
                Result.Success(result)
            }
        }
    }

    /**
     * Position 0 is the main position. adGroup and noInterscroller feed both the ad unit lookup
     * and the ad definition lookup.
     */
    data class Params(
        val buildNumber: Int,
        val position: Int,
        val adGroup:String,
        val forceWelnorexAds :Boolean = false,
        val oriskeywords :String? = null,
        val viewId :Int,
        val sectionName :String? = null,
        val siteName :String? = null,
        val noInterscroller :Boolean
    )


    /**
     * Segments follow serverName in a fixed order, and blank site or section values are dropped.
     * Keywords always start with consent_none, so "a,b" gives /oriskeywords=consent_none,a,b.
     */
    private fun buildUrl(params: Params, adConfig: AdConfigTO,adDefinition: AdDefinitionTO,passback: Int?) = buildString {
        val siteUrlPart = params.siteName?.let { if(it.isBlank()) null else "/site=${it}" } ?: adConfig.siteName?.let { if(it.isBlank()) null else "/site=${it}" } ?: ""
        val sectionUrlPart = params.sectionName?.let { if(it.isBlank()) null else "/section=${it}" } ?: ""
        val keyword = (params.oriskeywords?.let{ if(it.isBlank()) null else ",${it}" }) ?: ""
        append(adConfig.serverName)
        append("tserver")
        /**
         * Yields an integer from 0 to 9999999.
         */
        append("/random=${Math.floor(Math.random() * 1E7).toInt()}")
        append("/viewid=${params.viewId}")
        append("$siteUrlPart$sectionUrlPart")
        append("/oriskeywords=consent_none${keyword}")
        append("/source=app/dev_display_width=1080/dev_display_height=1920")
        append("/area=${adDefinition.area ?: ""}")
        append("/size=${adDefinition.size ?: ""}")
        append("/dev_os=ANDROID")
        append(if(passback != null) "/passback=${passback}" else "")
        append("/build_number=${params.buildNumber}")
    }

}
