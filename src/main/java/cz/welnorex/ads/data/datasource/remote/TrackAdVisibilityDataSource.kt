/*
 * Sends a fire-and-forget GET to a tracking URL built from Params. `buildUrl` joins the base URL,
 * optional site and section segments, fixed device and consent segments, and the ad's area, size
 * and fcid. `execute` starts the request in `MainScope` on `Dispatchers.IO` and returns without
 * waiting for it, and `runCatching` swallows any failure.
 */
package cz.welnorex.ads.data.datasource.remote

import cz.welnorex.ads.domain.datasource.ad.ITrackAdVisibilityDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.net.HttpURLConnection
import java.net.URL

class TrackAdVisibilityDataSource : ITrackAdVisibilityDataSource() {

    /**
     * `baseUrl` is joined to "count" with no separator, so any slash must already end `baseUrl`.
     * For example, site "abc" with a blank section gives "…count/site=abc/oriskeywords=…", with
     * the section segment left out.
     */
    internal fun buildUrl(params: Params): String {
        val trackAdVisibilityUrlBase = params.baseUrl
        val additionalSite = if (params.siteName.isNullOrBlank()) "" else "/site=" + params.siteName
        val additionalSection = if (params.sectionName.isNullOrBlank()) "" else "/section=" + params.sectionName
        val adArea = params.area
        val adSize = params.size
        val adFcid = params.fcid

        val trackAdVisibilityUrlBuilder = StringBuilder()
                .append(trackAdVisibilityUrlBase)
                .append("count")
                .append(additionalSite)
                .append(additionalSection)
                .append("/oriskeywords=consent_none/source=app/dev_display_width=1080/dev_display_height=1920/area=")
                .append(adArea)
                .append("/size=")
                .append(adSize)
                .append("/fcid=")
                .append(adFcid)
                .append("/dev_os=ANDROID")
                .append("/act=4")

        return trackAdVisibilityUrlBuilder.toString()
    }

    override suspend fun execute(params: Params?) {

        MainScope().launch(Dispatchers.IO) {
            kotlin.runCatching {
                // With null params, the launched coroutine ends without making a request.
                params ?: return@launch
                val url = URL(buildUrl(params))
                with(url.openConnection() as HttpURLConnection) {
                    requestMethod = "GET"
                    connect()
                    // Reading `responseCode` makes the connection send the request and wait for
                    // the reply before `disconnect`; the value itself is discarded.
                    responseCode
                    disconnect()
                }
            }
        }

    }
}
