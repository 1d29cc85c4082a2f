/*
 * Maps one ad definition from JSON, giving its area and size as strings.
 */
package cz.welnorex.ads.data.api.entity.config

import com.google.gson.annotations.SerializedName

data class AdDefinitionRemote(
    @SerializedName("area")
    val area: String?,
    @SerializedName("size")
    val size: String?,
)
