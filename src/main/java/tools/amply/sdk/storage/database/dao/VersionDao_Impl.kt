/*
 * Implements VersionDao with one insert adapter built at construction and reused by each insert
 * call. Each call runs as a write inside a transaction through performSuspending.
 */
package tools.amply.sdk.storage.database.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import tools.amply.sdk.storage.database.entity.VersionEntity

/**
 * Room DAO over the versions table, written in the form Room generates.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class VersionDao_Impl(__db: RoomDatabase) : VersionDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfVersionEntity: EntityInsertAdapter<VersionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfVersionEntity = object : EntityInsertAdapter<VersionEntity>() {
      // number binds at index 1 and start_timestamp_ms at index 2, matching the column list. A
      // conflict on number is skipped by SQLite without an error.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `versions` (`number`,`start_timestamp_ms`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: VersionEntity) {
        statement.bindText(1, entity.number)
        statement.bindLong(2, entity.startTimestampMs)
      }
    }
  }

  /**
   * Returns nothing, so the caller cannot tell whether the version was newly stored or was already
   * present.
   */
  public override suspend fun insert(version: VersionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVersionEntity.insert(_connection, version)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
