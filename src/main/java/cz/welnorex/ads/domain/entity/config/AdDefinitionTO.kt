/*
 * Pairs an ad area with its size; either value may be null.
 */
package cz.welnorex.ads.domain.entity.config

data class AdDefinitionTO(val area: String?,
                          val size: String?)
