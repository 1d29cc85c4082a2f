/*
 * Gson wrapper pairing an optional status code with the result payload.
 */
package cz.welnorex.ads.data.api.entity

import com.google.gson.annotations.SerializedName

data class Result<out T>(
    @SerializedName("status") val status: Int? = null,
    @SerializedName("result") val data: T
)
