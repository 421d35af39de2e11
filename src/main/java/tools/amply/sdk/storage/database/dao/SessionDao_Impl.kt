/*
 * Implements SessionDao by passing each statement to performSuspending on the held database.
 * Writes and getNotReportedSessions run in a transaction, while the counts read without one. Most
 * methods prepare one statement, bind its placeholders in order and step it once.
 * getNotReportedSessions makes two passes over the same session cursor. The first pass collects
 * session ids into a map. The relation fetch then fills each id's event list with IN queries over
 * at most 999 ids each. The second pass builds each result from its row and its filled list.
 */
package tools.amply.sdk.storage.database.dao

import androidx.collection.ArrayMap
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import tools.amply.sdk.storage.database.converter.EventTypeConverter
import tools.amply.sdk.storage.database.entity.EventEntity
import tools.amply.sdk.storage.database.entity.LocalEventType
import tools.amply.sdk.storage.database.entity.SessionEntity
import tools.amply.sdk.storage.database.entity.VersionedFullSessionEntity

/**
 * Room DAO over the sessions table, written in the form Room generates.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class SessionDao_Impl(__db: RoomDatabase) : SessionDao {
  private val __db: RoomDatabase

  /**
   * Built once and reused by insert. With OR ABORT, a duplicate id raises a constraint error
   * instead of overwriting the stored session.
   */
  private val __insertAdapterOfSessionEntity: EntityInsertAdapter<SessionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSessionEntity = object : EntityInsertAdapter<SessionEntity>() {
      // This column order fixes the bind indexes 1..7 below.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `sessions` (`id`,`start_timestamp_ms`,`end_timestamp_ms`,`is_reported`,`app_version_number`,`number_in_app`,`number_in_version`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SessionEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.startTimestampMs)
        val _tmpEndTimestampMs: Long? = entity.endTimestampMs
        if (_tmpEndTimestampMs == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpEndTimestampMs)
        }
        // Stored as 1 or 0. The reader in getNotReportedSessions treats any nonzero value as true.
        val _tmp: Int = if (entity.isReported) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindText(5, entity.appVersionNumber)
        statement.bindLong(6, entity.numberInApp)
        statement.bindLong(7, entity.numberInVersion)
      }
    }
  }

  public override suspend fun insert(session: SessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSessionEntity.insert(_connection, session)
  }

  /**
   * COUNT(*) yields one row even on an empty table. The 0 branch only covers a step that returns
   * no row.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM sessions"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      }
    }
  }

  public override suspend fun countInVersion(versionNumber: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM sessions WHERE app_version_number = ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, versionNumber)
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      }
    }
  }

  /**
   * An unknown sessionId matches no row and changes nothing, without raising an error.
   */
  public override suspend fun setEndTimestamp(sessionId: String, endTimestampMs: Long) {
    val _sql: String = "UPDATE sessions SET end_timestamp_ms = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, endTimestampMs)
        _stmt.bindText(2, sessionId)
        _stmt.step()
      }
    }
  }

  public override suspend fun endOpenSessionsExcept(currentSessionId: String?) {
    // MAX over a session with no events is NULL, so COALESCE falls back to the start. For example,
    // events at 100 and 250 end the session at 250.
    val _sql: String = """
        |
        |        UPDATE sessions
        |        SET end_timestamp_ms = COALESCE(
        |            (SELECT MAX(e.timestamp_ms) FROM events e WHERE e.session_id = sessions.id),
        |            start_timestamp_ms)
        |        WHERE end_timestamp_ms IS NULL AND id IS NOT ?
        |    
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        if (currentSessionId == null) {
          // IS NOT is null-aware inequality. With NULL bound, id IS NOT NULL holds for every row,
          // so every open session ends. With an id bound, only that session is spared.
          _stmt.bindNull(1)
        } else {
          _stmt.bindText(1, currentSessionId)
        }
        _stmt.step()
      }
    }
  }

  public override suspend fun markReportedExcept(currentSessionId: String?) {
    // The stored end_timestamp_ms comes first in COALESCE, so a session that has already ended
    // keeps its end. Only open sessions take their last event time or their start.
    val _sql: String = """
        |
        |        UPDATE sessions
        |        SET is_reported = 1,
        |            end_timestamp_ms = COALESCE(end_timestamp_ms,
        |                (SELECT MAX(e.timestamp_ms) FROM events e WHERE e.session_id = sessions.id),
        |                start_timestamp_ms)
        |        WHERE is_reported = 0 AND id IS NOT ?
        |    
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        if (currentSessionId == null) {
          _stmt.bindNull(1)
        } else {
          _stmt.bindText(1, currentSessionId)
        }
        _stmt.step()
      }
    }
  }

  /**
   * The same id is bound twice, once for the row and once inside NOT EXISTS. A session with no
   * events at all passes the test and is marked.
   */
  public override suspend fun markReportedIfDelivered(sessionId: String) {
    val _sql: String = """
        |
        |        UPDATE sessions SET is_reported = 1
        |        WHERE id = ?
        |          AND NOT EXISTS (SELECT 1 FROM events e WHERE e.session_id = ? AND e.is_reported = 0)
        |    
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, sessionId)
        _stmt.bindText(2, sessionId)
        _stmt.step()
      }
    }
  }

  /**
   * Reads the sessions in a read transaction, then attaches each session's events.
   */
  public override suspend fun getNotReportedSessions(): List<VersionedFullSessionEntity> {
    val _sql: String = "SELECT * FROM sessions WHERE is_reported = 0 ORDER BY start_timestamp_ms ASC"
    // Read-only but inside a transaction, so the sessions and the events fetched for them come
    // from one consistent view of the database.
    return performSuspending(__db, true, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartTimestampMs: Int = getColumnIndexOrThrow(_stmt, "start_timestamp_ms")
        val _columnIndexOfEndTimestampMs: Int = getColumnIndexOrThrow(_stmt, "end_timestamp_ms")
        val _columnIndexOfIsReported: Int = getColumnIndexOrThrow(_stmt, "is_reported")
        val _columnIndexOfAppVersionNumber: Int = getColumnIndexOrThrow(_stmt, "app_version_number")
        val _columnIndexOfNumberInApp: Int = getColumnIndexOrThrow(_stmt, "number_in_app")
        val _columnIndexOfNumberInVersion: Int = getColumnIndexOrThrow(_stmt, "number_in_version")
        // Maps each session id to the list its events are added to. Results are built in cursor
        // order rather than map order, so the start-time ORDER BY holds in the returned list.
        val _collectionEvents: ArrayMap<String, MutableList<EventEntity>> = ArrayMap<String, MutableList<EventEntity>>()
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfId)
          // Every id gets a list, so a session without events still ends up with an empty list.
          if (!_collectionEvents.containsKey(_tmpKey)) {
            _collectionEvents.put(_tmpKey, mutableListOf<EventEntity>())
          }
        }
        // Rewinds the cursor so the second loop reads the same rows again from the start.
        _stmt.reset()
        __fetchRelationshipeventsAstoolsAmplySdkStorageDatabaseEntityEventEntity(_connection, _collectionEvents)
        val _result: MutableList<VersionedFullSessionEntity> = mutableListOf<VersionedFullSessionEntity>()
        while (_stmt.step()) {
          val _tmpEndTimestampMs: Long? = if (_stmt.isNull(_columnIndexOfEndTimestampMs)) null else _stmt.getLong(_columnIndexOfEndTimestampMs)
          val _tmpSession: SessionEntity = SessionEntity(_stmt.getText(_columnIndexOfId),_stmt.getLong(_columnIndexOfStartTimestampMs),_tmpEndTimestampMs,_stmt.getLong(_columnIndexOfIsReported).toInt() != 0,_stmt.getText(_columnIndexOfAppVersionNumber),_stmt.getLong(_columnIndexOfNumberInApp),_stmt.getLong(_columnIndexOfNumberInVersion))
          // getValue cannot miss here, because every id read in this pass was put into the map in
          // the first pass.
          _result.add(VersionedFullSessionEntity(_tmpSession,_collectionEvents.getValue(_tmpSession.id)))
        }
        _result
      }
    }
  }

  public override suspend fun shiftTimestamps(offsetMs: Long, writtenBeforeMs: Long) {
    // The placeholders run cutoff, offset, cutoff, offset, and the binds below follow that order.
    // With offset 5000 and cutoff 1000, a start at 900 becomes 5900, while a start at 1200 stays.
    // A NULL end fails the comparison and stays NULL.
    val _sql: String = """
        |
        |        UPDATE sessions
        |        SET start_timestamp_ms = CASE WHEN start_timestamp_ms <= ?
        |                THEN start_timestamp_ms + ? ELSE start_timestamp_ms END,
        |            end_timestamp_ms = CASE WHEN end_timestamp_ms <= ?
        |                THEN end_timestamp_ms + ? ELSE end_timestamp_ms END
        |    
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, writtenBeforeMs)
        _stmt.bindLong(2, offsetMs)
        _stmt.bindLong(3, writtenBeforeMs)
        _stmt.bindLong(4, offsetMs)
        _stmt.step()
      }
    }
  }

  /**
   * Loads the events of every session id in the map keys into that session's list, in slices of
   * at most 999 ids.
   */
  private fun __fetchRelationshipeventsAstoolsAmplySdkStorageDatabaseEntityEventEntity(_connection: SQLiteConnection, _map: ArrayMap<String, MutableList<EventEntity>>) {
    val __mapKeySet: Set<String> = _map.keys
    // No sessions means no keys, so no IN () query is built.
    if (__mapKeySet.isEmpty()) {
      return
    }
    // The map is split into slices that share its lists, and this method runs again on each slice,
    // which then takes the query path below. For example, 2500 ids run as slices of 999, 999 and
    // 502.
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        __fetchRelationshipeventsAstoolsAmplySdkStorageDatabaseEntityEventEntity(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`session_id`,`event_name`,`timestamp_ms`,`event_type`,`is_reported` FROM `events` WHERE `session_id` IN (")
    // One placeholder per id, bound below from 1 upward in key-set iteration order.
    appendPlaceholders(_stringBuilder, __mapKeySet.size)
    _stringBuilder.append(")")
    _connection.prepare(_stringBuilder.toString()).use { _stmt ->
      var _argIndex: Int = 1
      for (_item: String in __mapKeySet) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      // Rows are routed to lists by session_id. Without that column, every list is left empty.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "session_id")
      if (_itemKeyIndex == -1) {
        return
      }
      while (_stmt.step()) {
        // A row whose session_id is not a key in this map or slice is skipped.
        val _tmpRelation: MutableList<EventEntity>? = _map[_stmt.getText(_itemKeyIndex)]
        if (_tmpRelation != null) {
          // The other columns are read by their position in the SELECT list, from 0 (id) to 5
          // (is_reported). An unknown or NULL event_type name fails checkNotNull and aborts the
          // whole read.
          val _tmpEventType: LocalEventType = checkNotNull(EventTypeConverter.toEventType(if (_stmt.isNull(4)) null else _stmt.getText(4))) { "Expected NON-NULL 'tools.amply.sdk.storage.database.entity.LocalEventType', but it was NULL." }
          _tmpRelation.add(EventEntity(_stmt.getText(0),_stmt.getText(1),_stmt.getText(2),_stmt.getLong(3),_tmpEventType,_stmt.getLong(5).toInt() != 0))
        }
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
