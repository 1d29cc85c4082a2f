/*
 * Carries passback, server name and view-id flag from successful initialization.
 */
package cz.welnorex.ads.domain.usecase

data class InitResult(val passback: Int, val url: String, val uniqueViewIdForPlacement: Boolean)
