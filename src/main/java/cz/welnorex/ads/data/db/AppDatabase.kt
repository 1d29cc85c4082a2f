package cz.welnorex.ads.data.db

import androidx.room.Database
import androidx.room.RoomDatabase
import cz.welnorex.ads.data.db.dao.AdDefinitionDao
import cz.welnorex.ads.data.db.dao.AdGroupDao
import cz.welnorex.ads.data.db.entity.AdDefinitionLocal
import cz.welnorex.ads.data.db.entity.AdGroupLocal

/**
 * Local cache of the ad config: the ad groups and the ad definitions of each group. Room opens it
 * through the hand-written AppDatabase_Impl (no annotation processor runs in this build).
 */
@Database(entities = [AdGroupLocal::class, AdDefinitionLocal::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun adDefinitionDao(): AdDefinitionDao

    abstract fun adGroupDao(): AdGroupDao
}
