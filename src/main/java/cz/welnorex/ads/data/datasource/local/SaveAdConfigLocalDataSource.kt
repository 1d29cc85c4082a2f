/*
 * Persists a fetched AdConfigTO. Scalar settings go into AdPrefs, groups go into the group table
 * and each group's definitions go into the definition table. Definitions are written with their
 * list index as position, which AdDefinitionDataSource later queries as the order.
 */
package cz.welnorex.ads.data.datasource.local

import cz.welnorex.ads.data.db.AppDatabase
import cz.welnorex.ads.data.db.entity.AdDefinitionLocal
import cz.welnorex.ads.data.db.entity.AdGroupLocal
import cz.welnorex.ads.data.pref.AdPrefs
import cz.welnorex.ads.domain.datasource.config.ISaveAdConfigDataSource
import cz.welnorex.ads.domain.entity.Result
import cz.welnorex.ads.domain.entity.config.AdConfigTO

class SaveAdConfigLocalDataSource(
    private val db: AppDatabase,
    private val adPrefs: AdPrefs
) : ISaveAdConfigDataSource() {
    override suspend fun execute(to: AdConfigTO?): Result<Unit> {
        to ?: return Result.Error()

        adPrefs.serverName = to.serverName
        // Null optional fields fall back to the defaults on AdPrefs, while serverName and siteName
        // are stored as given.
        adPrefs.passbackTry = to.passbackTry ?: AdPrefs.passbackTry
        adPrefs.adProvider = to.addProvider ?: AdPrefs.adProvider
        adPrefs.siteName = to.siteName
        adPrefs.uniqueViewIdForPlacement =
            to.uniqueViewIdForPlacement ?: AdPrefs.uniqueViewIdForPlacement

        // Groups with a null entry or a null name are dropped. adManagerUnitId wins over adUnitId,
        // and a missing branding flag is stored as true.
        to.adGroups?.asSequence()
            ?.filter { it?.name != null }
            ?.map {
                AdGroupLocal(
                    name = it!!.name!!,
                    adUnitId = it.adManagerUnitId ?: it.adUnitId,
                    mainAdUnitId = it.mainPositionAdId,
                    mainPositionBranding = it.isMainPositionBranding ?: true
                )
            }
            ?.toList()
            ?.also {
                db.adGroupDao().insertAdGroup(it)
            }

        // Each group's definitions are numbered from 0 in list order, so a group with three
        // definitions gets positions 0, 1 and 2.
        to.adGroups
            ?.filter { it?.name != null }
            ?.flatMap { group ->
                group?.group?.mapIndexed { index, adDefinitionTO ->
                    AdDefinitionLocal(
                        area = adDefinitionTO?.area!!,
                        size = adDefinitionTO.size,
                        groupName = group.name!!,
                        position = index
                    )
                } ?: emptyList()
            }
            ?.also {
                // delete() runs before the new rows are inserted. If adGroups is null, neither
                // call runs, the stored definitions stay and Success is still returned.
                db.adDefinitionDao().delete()
                db.adDefinitionDao().insertAdDefinition(it)
            }

        return Result.Success(Unit)
    }
}
