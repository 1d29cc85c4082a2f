/*
 * Maps one ad group from JSON: its name, two unit ids, a main-position ad id and branding flag,
 * and its list of ad definitions.
 */
package cz.welnorex.ads.data.api.entity.config

import com.google.gson.annotations.SerializedName

/**
 * Each field may be null when its key is absent.
 */
data class AdGroupRemote(
    @SerializedName("name")
    val name: String?,
    @SerializedName("adUnitId")
    val adUnitId: String?,
    @SerializedName("adManagerUnitId")
    val adManagerUnitId: String?,
    @SerializedName("mainPositionAdId")
    val mainPositionAdId: String?,
    @SerializedName("isMainPositionBranding")
    val isMainPositionBranding: Boolean?,
    @SerializedName("group")
    val group: List<AdDefinitionRemote>?
)
