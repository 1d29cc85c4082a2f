/*
 * Top-level ad configuration value that holds the server and site names, the provider and passback
 * settings, and the ad groups.
 */
package cz.welnorex.ads.domain.entity.config

data class AdConfigTO(val serverName: String?,
                      val siteName: String?,
                      val addProvider: Int?,
                      val passbackTry: Int?,
                      val uniqueViewIdForPlacement: Boolean?,
                      val adGroups: List<AdGroupTO>?)
