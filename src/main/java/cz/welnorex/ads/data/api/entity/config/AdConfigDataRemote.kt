/*
 * Maps the top-level ad configuration from JSON with Gson: server and site names, the addProvider
 * and passbackTry numbers, a list of ad groups and the uniqueViewIdForPlacement flag.
 */
package cz.welnorex.ads.data.api.entity.config

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so callers must handle a missing key.
 */
data class AdConfigDataRemote(
    @SerializedName("serverName")
    val serverName: String?,
    @SerializedName("siteName")
    val siteName: String?,
    @SerializedName("addProvider")
    val addProvider: Int?,
    @SerializedName("passbackTry")
    val passbackTry: Int?,
    @SerializedName("adGroups")
    val adGroups: List<AdGroupRemote>?,
    @SerializedName("uniqueViewIdForPlacement")
    val uniqueViewIdForPlacement: Boolean?
)
