package cz.welnorex.ads.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Version 1 kept an ad definition's group and index in columns named `group` and `order`;
 * version 2 names them group_name and position, keyed together. The table is rebuilt and its rows
 * are carried over.
 */
val MIGRATION_1_2: Migration = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `_new_AdDefinitionLocal` (`area` TEXT NOT NULL, `size` TEXT, `group_name` TEXT NOT NULL, `position` INTEGER NOT NULL, PRIMARY KEY(`group_name`, `position`))")
        db.execSQL("INSERT OR REPLACE INTO `_new_AdDefinitionLocal` (`area`,`size`,`group_name`,`position`) SELECT `area`,`size`,`group`,`order` FROM `AdDefinitionLocal`")
        db.execSQL("DROP TABLE `AdDefinitionLocal`")
        db.execSQL("ALTER TABLE `_new_AdDefinitionLocal` RENAME TO `AdDefinitionLocal`")
    }
}
