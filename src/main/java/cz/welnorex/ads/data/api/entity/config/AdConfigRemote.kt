/*
 * Wraps the ad configuration, which is read from the JSON key "adConfig".
 */
package cz.welnorex.ads.data.api.entity.config

import com.google.gson.annotations.SerializedName

data class AdConfigRemote(
    @SerializedName("adConfig")
    val adConfigDataRemote: AdConfigDataRemote?
)
