package cz.welnorex.ads.data.api.entity.ads

/**
 * Ad payload parsed from the ad server's page; each kind says whether all its required fields
 * arrived.
 */
abstract class AdData {
    abstract fun isValid(): Boolean
}
