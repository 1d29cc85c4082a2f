/*
 * Fires tracking pings. For each non-blank URL, it fills the placeholders with a random number,
 * the current timestamp and a cache-busting number, then sends a GET request. Each ping runs
 * inside runCatching, so an exception on one URL does not stop the rest.
 */
package cz.welnorex.ads.data.datasource.remote

import android.net.Uri

import cz.welnorex.ads.domain.datasource.ad.IImpressionsPingDataSource

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.floor

class ImpressionsPingDataSource : IImpressionsPingDataSource() {
    /**
     * The pattern ends in Z, giving a numeric zone offset such as +0100.
     */
    private val iso8061Format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())

    override suspend fun execute(params: List<String>?) {
        params?.forEach {
            if (it.isBlank()) {
                return@forEach
            }
            // a failed ping is ignored and the next one is still sent
            kotlin.runCatching {
                // Gives a value from 0 to 9999999, with no fixed digit count.
                val randomNumber = floor(Math.random() * 10000000).toInt().toString()
                var url = it.replace("[random_number]", randomNumber)
                // Encoded because the formatted time contains ':' and may contain '+', which would
                // otherwise go into the URL raw.
                val timestamp = Uri.encode(iso8061Format.format(Date()))
                url = url.replace("[timestamp]", timestamp)
                // Always eight digits, from 10000000 to 99999999.
                val cacheBustingNumber = floor(Math.random() * 90000000 + 10000000)
                    .toInt()
                    .toString()
                url = url.replace("[cachebusting]", cacheBustingNumber)
                (URL(url).openConnection() as HttpURLConnection).run {
                    requestMethod = "GET"
                    connect()
                    // Reading responseCode makes the request actually complete. Its value is
                    // discarded.
                    responseCode
                    disconnect()
                }
            }
        }
    }
}
