/*
 * Models the ad variants a slot can hold as a sealed interface, so a when over Ad is exhaustive
 * without an else branch.
 */
package cz.welnorex.ads.domain.entity.ad

sealed interface Ad {
    val position: Int

    data class Interscroller(
        val clickThroughUrl: String,
        val pictureUrl: String,
        val area: String,
        val visibilityUrls: List<String>,
        val height: Double,
        val size: String,
        val sectionName: String?,
        val fcid: String?,
        override val position: Int,
        val site: String?
    ) : Ad

    /**
     * Unlike Interscroller, fcid is non-null here, and width and height are whole Ints rather than
     * one Double height.
     */
    data class Widesquare(
        val width: Int,
        val height: Int,
        val fcid: String,
        val clickThroughUrl: String,
        val pictureUrl: String,
        val area: String,
        val visibilityUrls: List<String>,
        val size: String,
        val sectionName: String?,
        val site: String?,
        override val position: Int
    ) : Ad

    data class AdMob(
        val adUnitId: String,
        override val position: Int,
        val isBranding: Boolean,
    ) : Ad

    data class AdMobNative(
        override val position: Int,
    ) : Ad

    /**
     * Carries only a position, like AdMobNative, with no content fields.
     */
    data class NoAd(
        override val position: Int
    ) : Ad
}
