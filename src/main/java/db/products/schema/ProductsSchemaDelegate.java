/*
 * Supplies Room's open helper with the products database schema: SQL for five tables and their
 * indices, their teardown, and a validator that compares each live table against an expected
 * description. RoomOpenHelper calls createAllTables and then onCreate on a new file, and
 * dropAllTables on a destructive migration. It calls onPreMigrate before migrations,
 * onValidateSchema to check the result, and onOpen once the connection is ready. Each lifecycle
 * hook also forwards to the RoomDatabase.Callback lists held by the ProductsDatabase_Impl, which
 * it reaches through that class's static accessors. The SQL in createAllTables and the TableInfo
 * descriptions in onValidateSchema must be edited together, because any difference between them
 * makes validation fail.
 */
package db.products.schema;

import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import cz.aldetor.cpsk.ids.duk.db.ProductsDatabase_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Room open helper delegate that creates, drops and validates the products database tables.
 */
public final class ProductsSchemaDelegate extends RoomOpenHelper.Delegate {

    /**
     * The database implementation this delegate serves. Inside the overridden methods the
     * parameter db is the raw SQLite connection and this.db is this field, so the two must not be
     * swapped when editing.
     */
    public final ProductsDatabase_Impl db;

    public ProductsSchemaDelegate(final ProductsDatabase_Impl db) {
        // Hands schema version 1 to Room, which compares it with the version stored in the file to
        // decide whether a migration is needed.
        super(1);
        this.db = db;
    }

    @Override
    public final void createAllTables(final SupportSQLiteDatabase db) {
        // IF NOT EXISTS makes each statement a no-op for a table or index already present. Calling
        // this on a partly built file only adds what is missing and never alters an existing table
        // whose columns differ.
        db.execSQL("CREATE TABLE IF NOT EXISTS `allowed_super_zones` (`id` INTEGER NOT NULL, `from_super_zone_id` INTEGER NOT NULL, `to_super_zone_id` INTEGER NOT NULL, `super_zones` TEXT NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_allowed_super_zones_from_super_zone_id` ON `allowed_super_zones` (`from_super_zone_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_allowed_super_zones_to_super_zone_id` ON `allowed_super_zones` (`to_super_zone_id`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `customer_profile_translation` (`id` INTEGER NOT NULL, `customer_profile_id` INTEGER NOT NULL, `lang` TEXT NOT NULL, `name` TEXT, `short_name` TEXT, PRIMARY KEY(`id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_customer_profile_translation_customer_profile_id` ON `customer_profile_translation` (`customer_profile_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_customer_profile_translation_lang` ON `customer_profile_translation` (`lang`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `tariff` (`id` INTEGER NOT NULL, `customer_profile_id` INTEGER NOT NULL, `restrict_line_type` TEXT NOT NULL, `tariff_profile_id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_tariff_customer_profile_id` ON `tariff` (`customer_profile_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_tariff_tariff_profile_id` ON `tariff` (`tariff_profile_id`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `zone` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `super_zone_id` INTEGER NOT NULL, `is_city_zone` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_zone_id` ON `zone` (`id`)");
        // days is the only nullable column here, matching the notNull false entry for it in
        // onValidateSchema.
        db.execSQL("CREATE TABLE IF NOT EXISTS `tariff_profile` (`id` INTEGER NOT NULL, `days` INTEGER, `end_type` INTEGER NOT NULL, `type` TEXT NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_tariff_profile_id` ON `tariff_profile` (`id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_tariff_profile_type` ON `tariff_profile` (`type`)");
        // The Room bookkeeping table is created last, after every entity table and index.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 stores the fixed identity hash, and INSERT OR REPLACE overwrites any earlier row
        // with that id. Room reads this row when opening and compares it with the hash the
        // database expects.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '489eef3c31d06903e07d1187107a0d07')");
    }

    @Override
    public final void dropAllTables(final SupportSQLiteDatabase db) {
        // Only the five entity tables are dropped. room_master_table survives, and its hash row is
        // rewritten when createAllTables runs again.
        db.execSQL("DROP TABLE IF EXISTS `allowed_super_zones`");
        db.execSQL("DROP TABLE IF EXISTS `customer_profile_translation`");
        db.execSQL("DROP TABLE IF EXISTS `tariff`");
        db.execSQL("DROP TABLE IF EXISTS `zone`");
        db.execSQL("DROP TABLE IF EXISTS `tariff_profile`");
        // The null check covers a database built without callbacks. The size is read once before
        // the loop, and each callback receives the raw connection after the tables are gone.
        if (ProductsDatabase_Impl.getDropCallbacksForCheck(this.db) != null) {
            int size = ProductsDatabase_Impl.getDropCallbacksForSize(this.db).size();

            for(int i = 0; i < size; ++i) {
                ((RoomDatabase.Callback) ProductsDatabase_Impl.getDropCallbacksForItem(this.db).get(i)).onDestructiveMigration(db);
            }
        }

    }

    @Override
    public final void onCreate(final SupportSQLiteDatabase db) {
        // Runs after the tables have been created on a fresh file; callbacks are notified in list
        // order and receive the raw connection.
        if (ProductsDatabase_Impl.getCreateCallbacksForCheck(this.db) != null) {
            int size = ProductsDatabase_Impl.getCreateCallbacksForSize(this.db).size();

            for(int i = 0; i < size; ++i) {
                ((RoomDatabase.Callback) ProductsDatabase_Impl.getCreateCallbacksForItem(this.db).get(i)).onCreate(db);
            }
        }

    }

    @Override
    public final void onOpen(final SupportSQLiteDatabase db) {
        // The implementation is given the connection and its invalidation tracker is initialised
        // before any open callback runs, so a callback that queries through the database finds it
        // set up.
        ProductsDatabase_Impl.internalSetDatabase(this.db, db);
        this.db.internalInitInvalidationTracker(db);
        if (ProductsDatabase_Impl.getOpenCallbacksForCheck(this.db) != null) {
            int size = ProductsDatabase_Impl.getOpenCallbacksForSize(this.db).size();

            for(int i = 0; i < size; ++i) {
                ((RoomDatabase.Callback) ProductsDatabase_Impl.getOpenCallbacksForItem(this.db).get(i)).onOpen(db);
            }
        }

    }

    @Override
    public final void onPreMigrate(final SupportSQLiteDatabase db) {
        // Removes any FTS content-sync triggers before migrations change tables. createAllTables
        // declares no FTS tables, so normally there is nothing to drop.
        DBUtil.dropFtsSyncTriggers(db);
    }

    /**
     * No step follows migration here; the schema is still checked through onValidateSchema.
     */
    @Override
    public final void onPostMigrate(final SupportSQLiteDatabase db) {
    }

    @Override
    public final RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Checks the five tables in the same order as createAllTables and returns at the first
        // mismatch, so a report names only one table even when several differ. Each expected
        // TableInfo is built by hand and compared with TableInfo.read, which reads the live
        // table's columns, foreign keys and indices.
        HashMap allowedSuperZonesColumns = new HashMap(4);
        // Column arguments are name, SQL type, not-null flag, primary-key position, default value
        // and created-from kind. For example, id is INTEGER, not null and at key position 1,
        // matching PRIMARY KEY(`id`), while every other column has position 0.
        allowedSuperZonesColumns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, (String)null, 1));
        allowedSuperZonesColumns.put("from_super_zone_id", new TableInfo.Column("from_super_zone_id", "INTEGER", true, 0, (String)null, 1));
        allowedSuperZonesColumns.put("to_super_zone_id", new TableInfo.Column("to_super_zone_id", "INTEGER", true, 0, (String)null, 1));
        allowedSuperZonesColumns.put("super_zones", new TableInfo.Column("super_zones", "TEXT", true, 0, (String)null, 1));
        // An empty foreign-key set means the live table must declare none, so adding a FOREIGN KEY
        // in createAllTables without adding it here fails validation.
        HashSet allowedSuperZonesForeignKeys = new HashSet(0);
        HashSet allowedSuperZonesIndices = new HashSet(2);
        // Index arguments are name, unique flag, columns and sort orders. Both indices are
        // non-unique, single-column and ascending, mirroring the CREATE INDEX statements.
        allowedSuperZonesIndices.add(new TableInfo.Index("index_allowed_super_zones_from_super_zone_id", false, Arrays.asList("from_super_zone_id"), Arrays.asList("ASC")));
        allowedSuperZonesIndices.add(new TableInfo.Index("index_allowed_super_zones_to_super_zone_id", false, Arrays.asList("to_super_zone_id"), Arrays.asList("ASC")));
        TableInfo allowedSuperZonesExpected = new TableInfo("allowed_super_zones", allowedSuperZonesColumns, allowedSuperZonesForeignKeys, allowedSuperZonesIndices);
        TableInfo allowedSuperZonesFound = TableInfo.read(db, "allowed_super_zones");
        if (!allowedSuperZonesExpected.equals(allowedSuperZonesFound)) {
            // The message gives the table name, the model class in parentheses, and then the
            // expected and found descriptions on separate lines, so the two can be compared
            // directly.
            return new RoomOpenHelper.ValidationResult(false, "allowed_super_zones(cz.aldetor.cpsk.ids.duk.models.AllowedSuperZones).\n Expected:\n" + allowedSuperZonesExpected + "\n" + " Found:\n" + allowedSuperZonesFound);
        } else {
            HashMap translationColumns = new HashMap(5);
            translationColumns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, (String)null, 1));
            translationColumns.put("customer_profile_id", new TableInfo.Column("customer_profile_id", "INTEGER", true, 0, (String)null, 1));
            translationColumns.put("lang", new TableInfo.Column("lang", "TEXT", true, 0, (String)null, 1));
            // name and short_name are the only nullable columns of this table, matching the TEXT
            // columns declared without NOT NULL.
            translationColumns.put("name", new TableInfo.Column("name", "TEXT", false, 0, (String)null, 1));
            translationColumns.put("short_name", new TableInfo.Column("short_name", "TEXT", false, 0, (String)null, 1));
            HashSet translationForeignKeys = new HashSet(0);
            HashSet translationIndices = new HashSet(2);
            translationIndices.add(new TableInfo.Index("index_customer_profile_translation_customer_profile_id", false, Arrays.asList("customer_profile_id"), Arrays.asList("ASC")));
            translationIndices.add(new TableInfo.Index("index_customer_profile_translation_lang", false, Arrays.asList("lang"), Arrays.asList("ASC")));
            TableInfo translationExpected = new TableInfo("customer_profile_translation", translationColumns, translationForeignKeys, translationIndices);
            TableInfo translationFound = TableInfo.read(db, "customer_profile_translation");
            if (!translationExpected.equals(translationFound)) {
                return new RoomOpenHelper.ValidationResult(false, "customer_profile_translation(cz.aldetor.cpsk.ids.duk.models.CustomerProfileTranslation).\n Expected:\n" + translationExpected + "\n" + " Found:\n" + translationFound);
            } else {
                HashMap tariffColumns = new HashMap(4);
                tariffColumns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, (String)null, 1));
                tariffColumns.put("customer_profile_id", new TableInfo.Column("customer_profile_id", "INTEGER", true, 0, (String)null, 1));
                tariffColumns.put("restrict_line_type", new TableInfo.Column("restrict_line_type", "TEXT", true, 0, (String)null, 1));
                tariffColumns.put("tariff_profile_id", new TableInfo.Column("tariff_profile_id", "INTEGER", true, 0, (String)null, 1));
                HashSet tariffForeignKeys = new HashSet(0);
                HashSet tariffIndices = new HashSet(2);
                tariffIndices.add(new TableInfo.Index("index_tariff_customer_profile_id", false, Arrays.asList("customer_profile_id"), Arrays.asList("ASC")));
                tariffIndices.add(new TableInfo.Index("index_tariff_tariff_profile_id", false, Arrays.asList("tariff_profile_id"), Arrays.asList("ASC")));
                TableInfo tariffExpected = new TableInfo("tariff", tariffColumns, tariffForeignKeys, tariffIndices);
                TableInfo tariffFound = TableInfo.read(db, "tariff");
                if (!tariffExpected.equals(tariffFound)) {
                    return new RoomOpenHelper.ValidationResult(false, "tariff(cz.aldetor.cpsk.ids.duk.models.Tariff).\n Expected:\n" + tariffExpected + "\n" + " Found:\n" + tariffFound);
                } else {
                    HashMap zoneColumns = new HashMap(5);
                    zoneColumns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, (String)null, 1));
                    zoneColumns.put("name", new TableInfo.Column("name", "TEXT", true, 0, (String)null, 1));
                    zoneColumns.put("super_zone_id", new TableInfo.Column("super_zone_id", "INTEGER", true, 0, (String)null, 1));
                    zoneColumns.put("is_city_zone", new TableInfo.Column("is_city_zone", "INTEGER", true, 0, (String)null, 1));
                    zoneColumns.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, (String)null, 1));
                    HashSet zoneForeignKeys = new HashSet(0);
                    HashSet zoneIndices = new HashSet(1);
                    // zone expects exactly one index. An extra or missing index on the live table
                    // makes the sets differ and fails the check.
                    zoneIndices.add(new TableInfo.Index("index_zone_id", false, Arrays.asList("id"), Arrays.asList("ASC")));
                    TableInfo zoneExpected = new TableInfo("zone", zoneColumns, zoneForeignKeys, zoneIndices);
                    TableInfo zoneFound = TableInfo.read(db, "zone");
                    if (!zoneExpected.equals(zoneFound)) {
                        return new RoomOpenHelper.ValidationResult(false, "zone(cz.aldetor.cpsk.ids.duk.models.Zone).\n Expected:\n" + zoneExpected + "\n" + " Found:\n" + zoneFound);
                    } else {
                        HashMap tariffProfileColumns = new HashMap(4);
                        tariffProfileColumns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, (String)null, 1));
                        // days is declared not-null false, matching the DDL; if these two
                        // disagree, validation reports tariff_profile.
                        tariffProfileColumns.put("days", new TableInfo.Column("days", "INTEGER", false, 0, (String)null, 1));
                        tariffProfileColumns.put("end_type", new TableInfo.Column("end_type", "INTEGER", true, 0, (String)null, 1));
                        tariffProfileColumns.put("type", new TableInfo.Column("type", "TEXT", true, 0, (String)null, 1));
                        HashSet tariffProfileForeignKeys = new HashSet(0);
                        HashSet tariffProfileIndices = new HashSet(2);
                        tariffProfileIndices.add(new TableInfo.Index("index_tariff_profile_id", false, Arrays.asList("id"), Arrays.asList("ASC")));
                        tariffProfileIndices.add(new TableInfo.Index("index_tariff_profile_type", false, Arrays.asList("type"), Arrays.asList("ASC")));
                        TableInfo tariffProfileExpected = new TableInfo("tariff_profile", tariffProfileColumns, tariffProfileForeignKeys, tariffProfileIndices);
                        TableInfo tariffProfileFound = TableInfo.read(db, "tariff_profile");
                        // This is the last table checked, so a mismatch here means the four tables
                        // before it already matched.
                        if (!tariffProfileExpected.equals(tariffProfileFound)) {
                            return new RoomOpenHelper.ValidationResult(false, "tariff_profile(cz.aldetor.cpsk.ids.duk.models.TariffProfile).\n Expected:\n" + tariffProfileExpected + "\n" + " Found:\n" + tariffProfileFound);
                        } else {
                            // All five tables matched, and a true result with no message lets the
                            // open continue.
                            return new RoomOpenHelper.ValidationResult(true, (String)null);
                        }
                    }
                }
            }
        }
    }
}
