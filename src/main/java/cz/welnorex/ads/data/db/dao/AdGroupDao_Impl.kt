/*
 * Persists and looks up ad groups in the SQLite table AdGroupLocal, keyed by name. A single insert
 * adapter built in the constructor binds each group's four columns, and the bulk insert reuses it
 * as a suspending write transaction. The lookup by name instead blocks the calling thread on a
 * read-only connection. The Boolean branding flag is stored as the integer 1 or 0 and turned back
 * into a Boolean on read.
 */
package cz.welnorex.ads.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import cz.welnorex.ads.data.db.entity.AdGroupLocal
import kotlin.reflect.KClass

@Suppress(
  "ARRAY_EQUALITY_OPERATOR_CAN_BE_REPLACED_WITH_CALL_TO_CONTENTEQUALS",
  "NAME_SHADOWING",
  "PrivatePropertyName",
  "RedundantVisibilityModifier",
  "RemoveRedundantBackticks",
  "SpellCheckingInspection",
  "TooGenericExceptionThrown",
)
public class AdGroupDao_Impl(
  __db: RoomDatabase,
) : AdGroupDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAdGroupLocal: EntityInsertAdapter<AdGroupLocal>
  init {
    this.__db = __db
    this.__insertAdapterOfAdGroupLocal = object : EntityInsertAdapter<AdGroupLocal>() {
      // name is the primary key, so with OR REPLACE, inserting a group whose name already exists
      // overwrites the stored row.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `AdGroupLocal` (`name`,`ad_unit_id`,`main_ad_unit_id`,`main_position_branding`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AdGroupLocal) {
        statement.bindText(1, entity.name)
        // Both unit ids are nullable, so each one branches to bindNull instead of bindText.
        val _tmpAdUnitId: String? = entity.adUnitId
        if (_tmpAdUnitId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpAdUnitId)
        }
        val _tmpMainAdUnitId: String? = entity.mainAdUnitId
        if (_tmpMainAdUnitId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpMainAdUnitId)
        }
        // SQLite has no boolean type, so true is stored as 1 and false as 0.
        val _tmp: Int = if (entity.mainPositionBranding) 1 else 0
        statement.bindLong(4, _tmp.toLong())
      }
    }
  }

  public override suspend fun insertAdGroup(adGroups: List<AdGroupLocal>) {
    // Unlike the lookup, this suspends the coroutine instead of blocking, and it writes the whole
    // list in one transaction.
    performSuspending(__db, false, true) { _connection ->
      this@AdGroupDao_Impl.__insertAdapterOfAdGroupLocal.insert(_connection, adGroups)
    }
  }

  public override fun getAdGroupLocal(name: String): AdGroupLocal? {
    val _sql: String = "SELECT * FROM AdGroupLocal WHERE name = ?"
    // Runs on a read-only connection without a transaction and blocks the caller until it returns.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        // Columns are resolved by name from the SELECT * result, so the lookup throws if any of
        // the four columns is missing.
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAdUnitId: Int = getColumnIndexOrThrow(_stmt, "ad_unit_id")
        val _columnIndexOfMainAdUnitId: Int = getColumnIndexOrThrow(_stmt, "main_ad_unit_id")
        val _columnIndexOfMainPositionBranding: Int =
            getColumnIndexOrThrow(_stmt, "main_position_branding")
        val _result: AdGroupLocal?
        if (_stmt.step()) {
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAdUnitId: String?
          if (_stmt.isNull(_columnIndexOfAdUnitId)) {
            _tmpAdUnitId = null
          } else {
            _tmpAdUnitId = _stmt.getText(_columnIndexOfAdUnitId)
          }
          val _tmpMainAdUnitId: String?
          if (_stmt.isNull(_columnIndexOfMainAdUnitId)) {
            _tmpMainAdUnitId = null
          } else {
            _tmpMainAdUnitId = _stmt.getText(_columnIndexOfMainAdUnitId)
          }
          val _tmpMainPositionBranding: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMainPositionBranding).toInt()
          // Any nonzero value reads as true, so a stored 2 also gives true, not only 1.
          _tmpMainPositionBranding = _tmp != 0
          _result = AdGroupLocal(
            name = _tmpName,
            adUnitId = _tmpAdUnitId,
            mainAdUnitId = _tmpMainAdUnitId,
            mainPositionBranding = _tmpMainPositionBranding,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed here, so the list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
