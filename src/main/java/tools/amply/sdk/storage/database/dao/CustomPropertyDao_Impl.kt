/*
 * Implements CustomPropertyDao by passing each method's work to performSuspending on the held
 * RoomDatabase, which hands a connection to a block that prepares, binds and steps SQLite
 * statements. upsertAll writes through one insert adapter built at construction. get and getAll
 * map rows through __readCustomPropertyEntity. The value type moves between enum and text through
 * two private mappers, which must stay in step with each other and with CustomPropertyValueType.
 */
package tools.amply.sdk.storage.database.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import tools.amply.sdk.storage.database.entity.CustomPropertyEntity
import tools.amply.sdk.storage.database.entity.CustomPropertyValueType

/**
 * Room DAO over the custom_properties table, written in the form Room generates. The value type
 * has no type converter, so it is stored by enum name through the private enum mappers below.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class CustomPropertyDao_Impl(__db: RoomDatabase) : CustomPropertyDao {
  private val __db: RoomDatabase

  /**
   * Built once and reused by every upsertAll call. With INSERT OR REPLACE, SQLite deletes a row
   * that has the same property_key and then inserts the new one, so no column of the old row
   * survives.
   */
  private val __insertAdapterOfCustomPropertyEntity: EntityInsertAdapter<CustomPropertyEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCustomPropertyEntity = object : EntityInsertAdapter<CustomPropertyEntity>() {
      // The placeholders follow this column list, so bind must fill indexes 1..8 in the same
      // order. Adding a column means changing both.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `custom_properties` (`property_key`,`value_type`,`string_value`,`long_value`,`double_value`,`boolean_value`,`datetime_value`,`updated_at_ms`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CustomPropertyEntity) {
        statement.bindText(1, entity.propertyKey)
        // Stored as the enum name text, so STRING binds "STRING". The column is never NULL because
        // valueType is non-null.
        statement.bindText(2, __CustomPropertyValueType_enumToString(entity.valueType))
        val _tmpStringValue: String? = entity.stringValue
        if (_tmpStringValue == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpStringValue)
        }
        val _tmpLongValue: Long? = entity.longValue
        if (_tmpLongValue == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpLongValue)
        }
        val _tmpDoubleValue: Double? = entity.doubleValue
        if (_tmpDoubleValue == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpDoubleValue)
        }
        // A Boolean is stored as the integer 1 or 0, and null stays SQL NULL. For example, false
        // binds 0, and the reader turns any nonzero value back into true.
        val _tmp: Int? = entity.booleanValue?.let { if (it) 1 else 0 }
        if (_tmp == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmp.toLong())
        }
        val _tmpDatetimeValue: Long? = entity.datetimeValue
        if (_tmpDatetimeValue == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpDatetimeValue)
        }
        statement.bindLong(8, entity.updatedAtMs)
      }
    }
  }

  /**
   * Runs as a write inside a transaction, so a failure on any row rolls back the rows stored
   * before it. An empty list writes nothing.
   */
  public override suspend fun upsertAll(properties: List<CustomPropertyEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCustomPropertyEntity.insert(_connection, properties)
  }

  /**
   * Read-only and outside a transaction. A single step reads the first match, and property_key is
   * the primary key, so there is at most one. No match gives null.
   */
  public override suspend fun `get`(key: String): CustomPropertyEntity? {
    val _sql: String = "SELECT * FROM custom_properties WHERE property_key = ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, key)
        if (_stmt.step()) __readCustomPropertyEntity(_stmt) else null
      }
    }
  }

  /**
   * There is no ORDER BY, so the rows come back in whatever order SQLite scans them. An empty
   * table gives an empty list.
   */
  public override suspend fun getAll(): List<CustomPropertyEntity> {
    val _sql: String = "SELECT * FROM custom_properties"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _result: MutableList<CustomPropertyEntity> = mutableListOf<CustomPropertyEntity>()
        while (_stmt.step()) {
          _result.add(__readCustomPropertyEntity(_stmt))
        }
        _result
      }
    }
  }

  /**
   * The changed-row count is read on the same connection, right after the DELETE steps and inside
   * the same write transaction. It is therefore 1 when the key existed and 0 otherwise.
   */
  public override suspend fun delete(key: String): Int {
    val _sql: String = "DELETE FROM custom_properties WHERE property_key = ?"
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, key)
        _stmt.step()
      }
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Same steps as delete but with no WHERE clause, so the count is the table's former size, and 0
   * when it was already empty.
   */
  public override suspend fun deleteAll(): Int {
    val _sql: String = "DELETE FROM custom_properties"
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.step()
      }
      getTotalChangedRows(_connection)
    }
  }

  /**
   * Maps the current row of a `SELECT *` over custom_properties; nullable columns read NULL as
   * null.
   */
  private fun __readCustomPropertyEntity(_stmt: SQLiteStatement): CustomPropertyEntity {
    // Columns are looked up by name, so the mapping does not depend on the column order of SELECT
    // *. A missing column throws.
    val _columnIndexOfPropertyKey: Int = getColumnIndexOrThrow(_stmt, "property_key")
    val _columnIndexOfValueType: Int = getColumnIndexOrThrow(_stmt, "value_type")
    val _columnIndexOfStringValue: Int = getColumnIndexOrThrow(_stmt, "string_value")
    val _columnIndexOfLongValue: Int = getColumnIndexOrThrow(_stmt, "long_value")
    val _columnIndexOfDoubleValue: Int = getColumnIndexOrThrow(_stmt, "double_value")
    val _columnIndexOfBooleanValue: Int = getColumnIndexOrThrow(_stmt, "boolean_value")
    val _columnIndexOfDatetimeValue: Int = getColumnIndexOrThrow(_stmt, "datetime_value")
    val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
    // Each nullable column is tested with isNull first, so a stored NULL is not read back as a
    // zero value.
    return CustomPropertyEntity(
      _stmt.getText(_columnIndexOfPropertyKey),
      __CustomPropertyValueType_stringToEnum(_stmt.getText(_columnIndexOfValueType)),
      if (_stmt.isNull(_columnIndexOfStringValue)) null else _stmt.getText(_columnIndexOfStringValue),
      if (_stmt.isNull(_columnIndexOfLongValue)) null else _stmt.getLong(_columnIndexOfLongValue),
      if (_stmt.isNull(_columnIndexOfDoubleValue)) null else _stmt.getDouble(_columnIndexOfDoubleValue),
      if (_stmt.isNull(_columnIndexOfBooleanValue)) null else _stmt.getLong(_columnIndexOfBooleanValue).toInt() != 0,
      if (_stmt.isNull(_columnIndexOfDatetimeValue)) null else _stmt.getLong(_columnIndexOfDatetimeValue),
      _stmt.getLong(_columnIndexOfUpdatedAtMs),
    )
  }

  /**
   * Each name is spelled out rather than taken from .name. Because this when must be exhaustive, a
   * new CustomPropertyValueType constant fails compilation until it is mapped here and in the
   * reverse mapper.
   */
  private fun __CustomPropertyValueType_enumToString(_value: CustomPropertyValueType): String = when (_value) {
    CustomPropertyValueType.STRING -> "STRING"
    CustomPropertyValueType.LONG -> "LONG"
    CustomPropertyValueType.DOUBLE -> "DOUBLE"
    CustomPropertyValueType.BOOLEAN -> "BOOLEAN"
    CustomPropertyValueType.DATETIME -> "DATETIME"
  }

  /**
   * Text that names no constant throws IllegalArgumentException, which fails the whole get or
   * getAll call.
   */
  private fun __CustomPropertyValueType_stringToEnum(_value: String): CustomPropertyValueType = when (_value) {
    "STRING" -> CustomPropertyValueType.STRING
    "LONG" -> CustomPropertyValueType.LONG
    "DOUBLE" -> CustomPropertyValueType.DOUBLE
    "BOOLEAN" -> CustomPropertyValueType.BOOLEAN
    "DATETIME" -> CustomPropertyValueType.DATETIME
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  public companion object {
    /**
     * Empty, because this DAO maps its enum itself and needs no type converter class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
