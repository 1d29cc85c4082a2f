/*
 * Supplies Room with everything needed to open AppDatabase at schema version 2: an open delegate
 * that creates, drops and checks the AdGroupLocal and AdDefinitionLocal tables, an invalidation
 * tracker over both tables, and the two DAOs. Room calls createOpenDelegate when it opens the
 * file. A new file gets createAllTables, and the tables found on disk are compared against the
 * entity columns in onValidateSchema. Each DAO is built on the first call to its accessor, and
 * later calls return that same instance, which is bound to this database.
 */
package cz.welnorex.ads.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import cz.welnorex.ads.data.db.dao.AdDefinitionDao
import cz.welnorex.ads.data.db.dao.AdDefinitionDao_Impl
import cz.welnorex.ads.data.db.dao.AdGroupDao
import cz.welnorex.ads.data.db.dao.AdGroupDao_Impl
import kotlin.reflect.KClass

/**
 * Written in the form Room 2.8 generates for AppDatabase (no annotation processor runs in this
 * build). The DAOs are created lazily through AppDatabaseDaoInitializer: index 0 builds the
 * AdDefinitionDao, any other index the AdGroupDao.
 */
@Suppress(
  "UNCHECKED_CAST",
  "DEPRECATION",
  "REDUNDANT_PROJECTION",
  "REMOVAL",
)
public class AppDatabase_Impl : AppDatabase() {
  private val _adDefinitionDao: Lazy<AdDefinitionDao> =
      lazy(AppDatabaseDaoInitializer(this, 0) as () -> AdDefinitionDao)

  private val _adGroupDao: Lazy<AdGroupDao> =
      lazy(AppDatabaseDaoInitializer(this, 1) as () -> AdGroupDao)

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // 2 is the schema version and must equal the version in AppDatabase's @Database annotation.
    // The same identity hash is passed twice and is also the value createAllTables stores. On
    // open, Room compares the stored hash with this one to tell whether the file's schema is the
    // one this code expects.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "9a2d2545111c7a48fd771014fbc28a03", "9a2d2545111c7a48fd771014fbc28a03") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Because name is the primary key, each ad group name has at most one row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `AdGroupLocal` (`name` TEXT NOT NULL, `ad_unit_id` TEXT, `main_ad_unit_id` TEXT, `main_position_branding` INTEGER NOT NULL, PRIMARY KEY(`name`))")
        // The composite key allows at most one definition per position within a group. This
        // statement must stay identical to the table MIGRATION_1_2 builds, or a migrated database
        // would fail onValidateSchema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `AdDefinitionLocal` (`area` TEXT NOT NULL, `size` TEXT, `group_name` TEXT NOT NULL, `position` INTEGER NOT NULL, PRIMARY KEY(`group_name`, `position`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Room keeps the identity hash in row id 42. INSERT OR REPLACE keeps that row single even
        // if this runs again.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9a2d2545111c7a48fd771014fbc28a03')")
      }

      // Only the two entity tables are dropped; room_master_table stays.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `AdGroupLocal`")
        connection.execSQL("DROP TABLE IF EXISTS `AdDefinitionLocal`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Starts change tracking on this connection, so observers of either table hear about
        // writes made through it.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table, builds the expected TableInfo from the entity's columns and compares it
      // with what read finds in the file. The first mismatch returns false with an expected/found
      // text, which Room reports as a failed schema check.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsAdGroupLocal: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, SQL type, not-null and 1-based primary key position,
        // where 0 means not part of the key. Here name is key column 1, while ad_unit_id is
        // nullable and outside the key.
        _columnsAdGroupLocal.put("name", TableInfo.Column("name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAdGroupLocal.put("ad_unit_id", TableInfo.Column("ad_unit_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAdGroupLocal.put("main_ad_unit_id", TableInfo.Column("main_ad_unit_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAdGroupLocal.put("main_position_branding", TableInfo.Column("main_position_branding", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Both sets are empty because the table declares no foreign keys or indices, and the
        // comparison includes both.
        val _foreignKeysAdGroupLocal: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAdGroupLocal: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAdGroupLocal: TableInfo = TableInfo("AdGroupLocal", _columnsAdGroupLocal, _foreignKeysAdGroupLocal, _indicesAdGroupLocal)
        val _existingAdGroupLocal: TableInfo = read(connection, "AdGroupLocal")
        if (!_infoAdGroupLocal.equals(_existingAdGroupLocal)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |AdGroupLocal(cz.welnorex.ads.data.db.entity.AdGroupLocal).
              | Expected:
              |""".trimMargin() + _infoAdGroupLocal + """
              |
              | Found:
              |""".trimMargin() + _existingAdGroupLocal)
        }
        val _columnsAdDefinitionLocal: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAdDefinitionLocal.put("area", TableInfo.Column("area", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAdDefinitionLocal.put("size", TableInfo.Column("size", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // group_name is key position 1 and position is key position 2, matching PRIMARY
        // KEY(`group_name`, `position`). Swapping these numbers would make every existing file
        // fail validation.
        _columnsAdDefinitionLocal.put("group_name", TableInfo.Column("group_name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAdDefinitionLocal.put("position", TableInfo.Column("position", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAdDefinitionLocal: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAdDefinitionLocal: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAdDefinitionLocal: TableInfo = TableInfo("AdDefinitionLocal", _columnsAdDefinitionLocal, _foreignKeysAdDefinitionLocal, _indicesAdDefinitionLocal)
        val _existingAdDefinitionLocal: TableInfo = read(connection, "AdDefinitionLocal")
        if (!_infoAdDefinitionLocal.equals(_existingAdDefinitionLocal)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |AdDefinitionLocal(cz.welnorex.ads.data.db.entity.AdDefinitionLocal).
              | Expected:
              |""".trimMargin() + _infoAdDefinitionLocal + """
              |
              | Found:
              |""".trimMargin() + _existingAdDefinitionLocal)
        }
        // Both tables matched, so no message is needed.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // There are no shadow or view tables. The tracked names must be the exact table names created
    // above, or writes to a misnamed table would notify no one.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "AdGroupLocal", "AdDefinitionLocal")
  }

  public override fun clearAllTables() {
    // false tells Room that no table has foreign keys, so it deletes the rows of both tables
    // without switching foreign key checks; the schema is kept.
    super.performClear(false, "AdGroupLocal", "AdDefinitionLocal")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each DAO interface is mapped to the type converters its implementation asks for.
    _typeConvertersMap.put(AdDefinitionDao::class, AdDefinitionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AdGroupDao::class, AdGroupDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto-migrations are declared, so the set of their specs stays empty.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // Room gets no auto-migrations from here.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * The lazy value runs its initializer only on the first access.
   */
  public override fun adDefinitionDao(): AdDefinitionDao = _adDefinitionDao.value

  public override fun adGroupDao(): AdGroupDao = _adGroupDao.value

  public companion object {
    @JvmStatic
    public fun createFirstDao(database: AppDatabase_Impl): AdDefinitionDao = AdDefinitionDao_Impl(database)

    @JvmStatic
    public fun createSecondDao(database: AppDatabase_Impl): AdGroupDao = AdGroupDao_Impl(database)
  }
}
