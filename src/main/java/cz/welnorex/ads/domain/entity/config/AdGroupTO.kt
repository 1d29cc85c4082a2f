/*
 * Describes one ad group: its unit identifiers, its main-position flags and a nullable list of ad
 * definitions.
 */
package cz.welnorex.ads.domain.entity.config

data class AdGroupTO(
    val name: String?,
    val adUnitId: String?,
    val adManagerUnitId: String?,
    val mainPositionAdId: String?,
    val isMainPositionBranding: Boolean?,
    val group: List<AdDefinitionTO>?)
