/*
 * Rebuilds an AdConfigTO from the values kept in AdPrefs. adGroups is always null, so callers get
 * only the top-level settings and must read groups and definitions elsewhere.
 */
package cz.welnorex.ads.data.datasource.local

import cz.welnorex.ads.data.pref.AdPrefs
import cz.welnorex.ads.domain.datasource.config.ISimpleAdConfigDataSource
import cz.welnorex.ads.domain.entity.config.AdConfigTO

class AdSimplifiedConfigDataSource(
    private val adPrefs: AdPrefs
) : ISimpleAdConfigDataSource() {
    override suspend fun execute(params: Unit?): AdConfigTO {
        return AdConfigTO(
            serverName = adPrefs.serverName,
            siteName = adPrefs.siteName,
            addProvider = adPrefs.adProvider,
            passbackTry = adPrefs.passbackTry,
            uniqueViewIdForPlacement = adPrefs.uniqueViewIdForPlacement,
            adGroups = null
        )
    }
}
