/*
 * Loads an ad page with Jsoup and joins the contents of all its script tags. A marker string in
 * that text picks the ad kind. The JSON object and the ping URLs are pulled out of the text, and
 * Gson maps the JSON to a Widesquare or Interscroller ad. Invalid data, an invalid image URL, an
 * unknown marker or any thrown exception yields `Ad.NoAd` with the request's position.
 */
package cz.welnorex.ads.data.datasource.remote

import android.webkit.URLUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import cz.welnorex.ads.data.api.entity.ads.AdInterScrollerData
import cz.welnorex.ads.data.api.entity.ads.AdWideSquareData
import cz.welnorex.ads.domain.datasource.ad.IWelnorexAdDataSource
import cz.welnorex.ads.domain.entity.ad.Ad
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class WelnorexAdDataSource : IWelnorexAdDataSource() {

    /**
     * The greedy `.*` runs from the first "{" to the last "});", so on flattened text it spans
     * every line of script.
     */
    private val adRegex: Regex = Regex("\\{.*(\\}\\);)")

    private val fcidRegex: Regex = Regex("/FCID=.*/")

    private val pingRegex: Regex = Regex("Ads.ping\\(.*\\);")

    private fun extractJsonData(htmlString: String): String? {
        // Line breaks are removed because `.` in `adRegex` does not match them. `removeSuffix`
        // then drops ");" and keeps the closing brace, which leaves a JSON object.
        val flatHtml = htmlString.replace("\n", "")
                        .replace("\r", "")
        val curlyNewLine = adRegex.find(flatHtml)?.value?.removeSuffix(");")
        return curlyNewLine
    }

    /**
     * The URLs come from the first `Ads.ping("…")` call, split on spaces. The first img `src` in
     * the document is appended after them. Each step has its own `runCatching`, so a failure in
     * one keeps the other's results. This runs on unflattened text, so the ping call must sit on
     * one line.
     */
    private fun extractPingUrls(htmlString: String, document: Document? = null): MutableList<String>{
        val result = mutableListOf<String>()
        kotlin.runCatching {
            val pingHtml = pingRegex.find(htmlString)?.value?.removeSuffix("\");")?.removePrefix("Ads.ping(\"")

            // Ping URLs are separated by spaces
            val writtenUrls = pingHtml?.split(" ")?.filter { it.isNotBlank() } ?: emptyList()
            result.addAll(writtenUrls)
        }

        document?.let {
            kotlin.runCatching {
                val images = it.getElementsByTag("img")
                // If no img has `src`, an empty string is still appended to the list.
                val imgSrcFirst = images.asSequence().firstOrNull { it.hasAttr("src") }?.attr("src") ?: ""
                result.add(imgSrcFirst)
            }
        }

        return result
    }

    private fun getAdInterScroller(
        adJson: String?,
        pingUrls: List<String>,
        pageType: String?,
        pagePosition: String,
        params: Params,
        site: String?
    ): Ad.Interscroller?{
        adJson ?: return null

        val data = Gson().fromJson(adJson, TypeToken.get(AdInterScrollerData::class.java))
        if (!data.isValid())
            return null

        var fcid: String? = null
        // For example, a link ".../FCID=123/x/" gives the greedy match "/FCID=123/x/". That
        // becomes "123/x/", then "123/", then fcid "123".
        val fcidMatch = fcidRegex.find(data.link!!)?.value
        if (fcidMatch != null) {
            val prefixless = fcidMatch.removePrefix("/FCID=")
            // Keep only the part up to the first slash, then drop that slash
            fcid = prefixless.replaceAfter("/", "").removeSuffix("/")
        }

        val imageUrl = data.obrazek!!
        if (!URLUtil.isValidUrl(imageUrl))
            return null

        return Ad.Interscroller(
            clickThroughUrl = data.link,
            pictureUrl = data.obrazek,
            area = data.area!!,
            visibilityUrls = pingUrls,
            height = data.vyska!!,
            size = pagePosition,
            sectionName = pageType,
            fcid = fcid,
            position = params.position,
            site = site
        )
    }

    private fun getAdInterWideSquare(
        adJson: String?,
        pingUrls: List<String>,
        pageType: String?,
        pagePosition: String,
        params: Params,
        site: String?
    ): Ad.Widesquare? {
        adJson ?: return null

        val data =
            Gson().fromJson(adJson, TypeToken.get(AdWideSquareData::class.java))
        if (!data.isValid())
            return null
        val imageUrl = data.obrazek!!
        if (!URLUtil.isValidUrl(imageUrl))
            return null

        return Ad.Widesquare(
            width = data.rozmery!![0]!!,
            height = data.rozmery[1]!!,
            fcid = data.fcid!!,
            clickThroughUrl = data.link!!,
            pictureUrl = data.obrazek,
            area = data.area!!,
            visibilityUrls = pingUrls,
            size = pagePosition,
            sectionName = pageType,
            site = site,
            position = params.position
        )
    }

    /**
     * Any exception, such as a network error, a Gson parse error or a failed `!!`, becomes `NoAd`
     * through `getOrDefault`. "Ads.StandardFlash" is checked first and case-sensitively, so a page
     * with both markers is built as a Widesquare.
     */
    private suspend fun getAdNative(params: Params): Ad{
        return kotlin.runCatching {
            val doc = Jsoup.connect(params.url).get()

            val elements = doc.getElementsByTag("script")

            // `html()` joins the inner HTML of every script element into one string.
            val wholeAd = elements.html()
            val adHtmlData = extractJsonData(wholeAd)

            when {
                wholeAd.contains("Ads.StandardFlash", false) -> {
                    val pingUrls = extractPingUrls(wholeAd, doc)
                    getAdInterWideSquare(adHtmlData, pingUrls, params.sectionName, params.size, params, params.site) ?: Ad.NoAd(params.position)
                }
                wholeAd.contains("Ads.Interscroller", false) -> {
                    val pingUrls = extractPingUrls(wholeAd, doc)
                    getAdInterScroller(adHtmlData, pingUrls, params.sectionName, params.size, params, params.site) ?: Ad.NoAd(params.position)
                }
                else -> Ad.NoAd(params.position)
            }
        }.getOrDefault(Ad.NoAd(params.position))
    }

    override suspend fun execute(params: Params?): Ad {
        // Without params there is no position, so `NoAd` gets -1.
        params ?: return Ad.NoAd(-1)
        return getAdNative(params)
    }

}
