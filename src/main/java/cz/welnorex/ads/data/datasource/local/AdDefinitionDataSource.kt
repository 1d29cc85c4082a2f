/*
 * Looks up the stored ad definition (area and size) for a group at a given order and converts the
 * database row into an AdDefinitionTO, returning null when there are no params or no matching row.
 */
package cz.welnorex.ads.data.datasource.local

import cz.welnorex.ads.data.db.AppDatabase
import cz.welnorex.ads.domain.datasource.adgroup.IAdDefinitionDataSource
import cz.welnorex.ads.domain.entity.config.AdDefinitionTO

class AdDefinitionDataSource(private val db: AppDatabase) :
    IAdDefinitionDataSource() {

    override suspend fun execute(params: Params?): AdDefinitionTO? {
        params ?: return null

        // With noInterscroller set, position 0 is looked up as order 1, while other positions pass
        // through unchanged (0 becomes 1, 2 stays 2).
        val position = if (params.noInterscroller && params.position == 0) {
            1
        } else {
            params.position
        }

        val definitionLocal =
            db.adDefinitionDao().getAdDefinitionByGroupNameAndOrder(params.group, position)

        return definitionLocal?.let {
            AdDefinitionTO(
                area = it.area,
                size = it.size
            )
        }
    }
}
