/*
 * Stores and reads ad definition rows in the SQLite table AdDefinitionLocal, where each row is
 * identified by its group name and position. The constructor builds one insert adapter, and the
 * bulk insert reuses it. Each DAO method runs its SQL on a connection obtained through
 * performBlocking, so the caller waits until the statement finishes. Writes use a writable
 * connection inside a transaction, while the two lookups use a read-only connection with no
 * transaction. Prepared statements are closed in finally blocks, so a failed step or column lookup
 * still releases them.
 */
package cz.welnorex.ads.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import cz.welnorex.ads.data.db.entity.AdDefinitionLocal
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
public class AdDefinitionDao_Impl(
  __db: RoomDatabase,
) : AdDefinitionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAdDefinitionLocal: EntityInsertAdapter<AdDefinitionLocal>
  init {
    this.__db = __db
    // The adapter binds fields by parameter index, so the bind calls must follow the order of the
    // column list in the query. OR REPLACE means that inserting a row whose group_name and
    // position already exist overwrites it instead of failing: inserting group "x" at position 1
    // twice keeps only the second row.
    this.__insertAdapterOfAdDefinitionLocal = object : EntityInsertAdapter<AdDefinitionLocal>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `AdDefinitionLocal` (`area`,`size`,`group_name`,`position`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AdDefinitionLocal) {
        statement.bindText(1, entity.area)
        val _tmpSize: String? = entity.size
        // size is nullable, so a null value is bound explicitly with bindNull instead of bindText.
        if (_tmpSize == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpSize)
        }
        statement.bindText(3, entity.groupName)
        // position is an Int, but SQLite integer parameters are Long, so it is widened here and
        // narrowed back with toInt when read.
        statement.bindLong(4, entity.position.toLong())
      }
    }
  }

  public override fun delete() {
    // The statement has no WHERE clause, so it removes every row in the table, inside a write
    // transaction.
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM AdDefinitionLocal")
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
      Unit
    }
  }

  public override fun insertAdDefinition(adDefinitions: List<AdDefinitionLocal>) {
    // The whole list goes through the one shared adapter within a single write transaction.
    performBlocking(__db, false, true) { _connection ->
      this@AdDefinitionDao_Impl.__insertAdapterOfAdDefinitionLocal.insert(_connection, adDefinitions)
    }
  }

  public override fun getAdDefinitionByGroupNameAndOrder(groupName: String, position: Int): AdDefinitionLocal? {
    val _sql: String = "SELECT * from AdDefinitionLocal WHERE group_name = ? AND position = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupName)
        _argIndex = 2
        _stmt.bindLong(_argIndex, position.toLong())
        // Columns are looked up by name in the SELECT * result, so a renamed or missing column
        // throws here before any row is read.
        val _columnIndexOfArea: Int = getColumnIndexOrThrow(_stmt, "area")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "group_name")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: AdDefinitionLocal?
        if (_stmt.step()) {
          val _tmpArea: String
          _tmpArea = _stmt.getText(_columnIndexOfArea)
          val _tmpSize: String?
          if (_stmt.isNull(_columnIndexOfSize)) {
            _tmpSize = null
          } else {
            _tmpSize = _stmt.getText(_columnIndexOfSize)
          }
          val _tmpGroupName: String
          _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _result = AdDefinitionLocal(
            area = _tmpArea,
            size = _tmpSize,
            groupName = _tmpGroupName,
            position = _tmpPosition,
          )
        } else {
          // A missing group or position yields null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAdDefinitionsCountByGroup(groupName: String): Int {
    val _sql: String = "SELECT COUNT(*) from AdDefinitionLocal WHERE group_name = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupName)
        val _result: Int
        // COUNT(*) always returns one row even when nothing matches, and column 0 holds the count:
        // a group stored at positions 0, 1 and 2 gives 3, and an unknown group gives 0.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * These queries need no type converters, so the list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
