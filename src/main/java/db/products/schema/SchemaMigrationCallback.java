/*
 * Runs when Room opens a prepackaged database. It first copies sqlite_master into SchemaEntry
 * records, and every later step walks that one list. The foreign key count on each entry sets the
 * order of work: copies run from the lowest count up, and drops of the asset_ tables run from the
 * highest count down. Non-table objects are dropped first. Triggers are re-run from their saved
 * SQL only after the data and the new indexes are in place.
 */
package db.products.schema;

import app.callback.ListUtils;

import android.database.Cursor;

import androidx.constraintlayout.motion.widget.StringHelpers;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import cz.aldetor.cpsk.ids.duk.db.CustomRoomDatabase;

import report.AcraLogWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Rebuilds a prepackaged database with the current schema: the asset tables are renamed,
 * the current tables are created, the asset data is copied over and the asset tables are dropped.
 */
public final class SchemaMigrationCallback extends RoomDatabase.PrepackagedDatabaseCallback {
    public final AcraLogWriter helper;

    public SchemaMigrationCallback(AcraLogWriter helper) {
        this.helper = helper;
    }

    @Override
    public final void onOpenPrepackagedDatabase(SupportSQLiteDatabase database) {
        super.onOpenPrepackagedDatabase(database);
        int databaseState = CustomRoomDatabase.STATE_NEUTRAL;

        ArrayList<SchemaEntry> entries = new ArrayList<>();
        // Each row is a schema object, leaving out SQLite's internal objects and names starting
        // with android_. foreign_key_flag adds two 0/1 tests on the CREATE text, so it ranges from
        // 0 to 2. It serves only as a quick filter before the exact count below.
        Cursor cursor = database.query("SELECT *,(instr(sql,'FOREIGN KEY') > 0) + (instr(sql,' REFERENCES ')> 0) AS foreign_key_flag FROM sqlite_master WHERE lower(name) NOT LIKE 'sqlite_%' AND lower(name) NOT LIKE 'android_%'");
        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            cursor.getString(cursor.getColumnIndex("tbl_name"));
            String sql = cursor.getString(cursor.getColumnIndex("sql"));
            cursor.getInt(cursor.getColumnIndex("foreign_key_flag"));
            SchemaEntry entry = new SchemaEntry();
            entry.name = name;
            entry.type = type;
            entry.sql = sql;
            entry.foreignKeyCount = 0;
            if (cursor.getInt(cursor.getColumnIndex("foreign_key_flag")) > 0) {
                Cursor fkCursor = database.query("PRAGMA foreign_key_list('" + name + "');");
                int count = fkCursor.getCount();
                fkCursor.close();
                entry.foreignKeyCount = count;
            }
            entries.add(entry);
        }
        cursor.close();
        // Indexes, views and triggers are dropped before the renames so none of them is carried
        // across. The trigger SQL stays in the entries and is replayed at the end.
        Iterator viewIterator = entries.iterator();
        while (viewIterator.hasNext()) {
            SchemaEntry entry = (SchemaEntry) viewIterator.next();
            if (!entry.type.equals("table")) {
                database.execSQL("DROP " + entry.type + " IF EXISTS " + entry.name);
            }
        }
        // Foreign key enforcement stays on for the renames and the copies. Each asset_ table keeps
        // its rows until the drop pass below.
        database.execSQL("PRAGMA foreign_keys = ON");
        Iterator renameIterator = entries.iterator();
        while (renameIterator.hasNext()) {
            SchemaEntry entry = (SchemaEntry) renameIterator.next();
            String entryType = entry.type;
            String entryName = entry.name;
            if (entryType.equals("table")) {
                database.execSQL("ALTER TABLE " + entryName + " RENAME TO asset_" + entryName);
            }
        }
        this.helper.getClass();
        // IF NOT EXISTS applies because the old tables now carry the asset_ prefix, so these names
        // are free and the tables start empty.
        database.execSQL("CREATE TABLE IF NOT EXISTS `allowed_super_zones` (`id` INTEGER NOT NULL, `from_super_zone_id` INTEGER NOT NULL, `to_super_zone_id` INTEGER NOT NULL, `super_zones` TEXT NOT NULL, PRIMARY KEY(`id`))");
        database.execSQL("CREATE TABLE IF NOT EXISTS `customer_profile_translation` (`id` INTEGER NOT NULL, `customer_profile_id` INTEGER NOT NULL, `lang` TEXT NOT NULL, `name` TEXT, `short_name` TEXT, PRIMARY KEY(`id`))");
        database.execSQL("CREATE TABLE IF NOT EXISTS `tariff` (`id` INTEGER NOT NULL, `customer_profile_id` INTEGER NOT NULL, `restrict_line_type` TEXT NOT NULL, `tariff_profile_id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        database.execSQL("CREATE TABLE IF NOT EXISTS `zone` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `super_zone_id` INTEGER NOT NULL, `is_city_zone` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        database.execSQL("CREATE TABLE IF NOT EXISTS `tariff_profile` (`id` INTEGER NOT NULL, `days` INTEGER, `end_type` INTEGER NOT NULL, `type` TEXT NOT NULL, PRIMARY KEY(`id`))");
        this.helper.getClass();
        // Explicit column lists keep each SELECT in the new table's column order. An asset table
        // whose name is not a key here is never copied; it is only dropped later.
        HashMap columnsByTable = new HashMap();
        columnsByTable.put("allowed_super_zones", "id, from_super_zone_id, to_super_zone_id, super_zones");
        columnsByTable.put("customer_profile_translation", "id, customer_profile_id, lang, name, short_name");
        columnsByTable.put("tariff", "id, customer_profile_id, restrict_line_type, tariff_profile_id");
        columnsByTable.put("zone", "id, name, super_zone_id, is_city_zone, deleted");
        columnsByTable.put("tariff_profile", "id, days, end_type, type");
        // Tables are filled in order of their foreign key count.
        int maxInsertLevel = 0;
        for (SchemaEntry entry : entries) {
            int fkCount = entry.foreignKeyCount;
            if (entry.type.equals("table") && fkCount > maxInsertLevel) {
                maxInsertLevel = fkCount;
            }
        }
        // For example, zone with a count of 0 is copied on pass 0 and tariff with a count of 2 is
        // copied on pass 2, so rows it may point at already exist. OR IGNORE skips a row that
        // breaks a primary key, unique or NOT NULL rule instead of failing the whole statement.
        // With no foreign keys anywhere, only pass 0 runs.
        for (int level = 0; level <= maxInsertLevel; level++) {
            for (SchemaEntry entry : entries) {
                int fkCount = entry.foreignKeyCount;
                String entryType = entry.type;
                String tableName = entry.name;
                if (entryType.equals("table") && fkCount == level && columnsByTable.containsKey(tableName)) {
                    // The pieces form INSERT OR IGNORE INTO t SELECT columns FROM asset_t; for the
                    // current table t.
                    database.execSQL(StringHelpers.v(ListUtils.newBuilder("INSERT OR IGNORE INTO ", tableName, " SELECT "), (String) columnsByTable.get(tableName), " FROM asset_", tableName, ";"));
                }
            }
        }
        this.helper.getClass();
        // Indexes are built once after the copy rather than kept up to date row by row during the
        // inserts.
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_allowed_super_zones_from_super_zone_id` ON `allowed_super_zones` (`from_super_zone_id`)");
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_allowed_super_zones_to_super_zone_id` ON `allowed_super_zones` (`to_super_zone_id`)");
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_customer_profile_translation_customer_profile_id` ON `customer_profile_translation` (`customer_profile_id`)");
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_customer_profile_translation_lang` ON `customer_profile_translation` (`lang`)");
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_tariff_customer_profile_id` ON `tariff` (`customer_profile_id`)");
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_tariff_tariff_profile_id` ON `tariff` (`tariff_profile_id`)");
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_zone_id` ON `zone` (`id`)");
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_tariff_profile_id` ON `tariff_profile` (`id`)");
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_tariff_profile_type` ON `tariff_profile` (`type`)");
        // Asset tables are dropped in reverse order of their foreign key count.
        int maxDropLevel = 0;
        for (SchemaEntry entry : entries) {
            int fkCount = entry.foreignKeyCount;
            if (entry.type.equals("table") && fkCount > maxDropLevel) {
                maxDropLevel = fkCount;
            }
        }
        // With enforcement off, dropping an asset table is not checked against rows that still
        // point at it. The highest count goes first, and the loop ends after level 0.
        database.execSQL("PRAGMA foreign_keys = OFF");
        while (maxDropLevel >= 0) {
            Iterator dropIterator = entries.iterator();
            while (dropIterator.hasNext()) {
                SchemaEntry entry = (SchemaEntry) dropIterator.next();
                int fkCount = entry.foreignKeyCount;
                if (entry.type.equals("table") && fkCount == maxDropLevel) {
                    database.execSQL("DROP " + entry.type + " IF EXISTS asset_" + entry.name);
                }
            }
            maxDropLevel--;
        }
        database.execSQL("PRAGMA foreign_keys = ON");
        // VACUUM rebuilds the file to reclaim the pages the dropped asset tables used.
        database.execSQL("VACUUM");
        // Triggers are recreated last from their original SQL, so the copy above never fired them.
        // Indexes and views dropped earlier are not restored from the entries; only the indexes
        // created above exist.
        Iterator triggerIterator = entries.iterator();
        while (triggerIterator.hasNext()) {
            SchemaEntry entry = (SchemaEntry) triggerIterator.next();
            if (entry.type.equals("trigger")) {
                database.execSQL(entry.sql);
            }
        }
    }
}
