/*
 * Implements EventDao on a RoomDatabase by preparing SQL on connections handed out by
 * performSuspending or performInTransactionSuspending, binding arguments in placeholder order and
 * always closing the statement in a finally block. Single-table readers map each events row to an
 * EventEntity. Methods returning EventWithAttributes read the event rows twice. The first pass
 * records every id as a key in an ArrayMap of empty lists, a helper fills those lists from
 * event_attributes, and the second pass builds each result and attaches its list by id. Aggregate
 * methods upsert, read and recompute the event_aggregates table or scan events directly, and
 * raw-query methods map named result columns into aggregate row types.
 */
package tools.amply.sdk.storage.database.dao

import androidx.collection.ArrayMap
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import tools.amply.sdk.storage.database.converter.AttributeValueTypeConverter
import tools.amply.sdk.storage.database.converter.EventTypeConverter
import tools.amply.sdk.storage.database.entity.AttributeValueType
import tools.amply.sdk.storage.database.entity.EventAggregateRow
import tools.amply.sdk.storage.database.entity.EventAttributeEntity
import tools.amply.sdk.storage.database.entity.EventEntity
import tools.amply.sdk.storage.database.entity.EventWithAttributes
import tools.amply.sdk.storage.database.entity.KeyedEventAggregateRow
import tools.amply.sdk.storage.database.entity.LocalEventType
import tools.amply.sdk.storage.database.entity.NamedEventAggregateRow

/**
 * Every method works through the one RoomDatabase given to the constructor. The insert and update
 * adapters are built once in init and reused on each call, so they must hold no per-call state.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class EventDao_Impl(__db: RoomDatabase) : EventDao {
  /**
   * Passed to every performSuspending or performInTransactionSuspending call. Connections are
   * borrowed per call and never kept in a field.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfEventEntity: EntityInsertAdapter<EventEntity>

  private val __insertAdapterOfEventAttributeEntity: EntityInsertAdapter<EventAttributeEntity>

  private val __updateAdapterOfEventEntity: EntityDeleteOrUpdateAdapter<EventEntity>
  /**
   * The adapters are assigned here rather than created lazily, so every insert, insertAttributes
   * and updateAll call shares the same three instances for the life of this DAO.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfEventEntity = EventEntityInsertAdapter()
    this.__insertAdapterOfEventAttributeEntity = EventAttributeEntityInsertAdapter()
    this.__updateAdapterOfEventEntity = EventEntityUpdateAdapter()
  }

  /**
   * The flags request a writable connection (read-only false) inside a transaction (true). Every
   * write below that calls performSuspending passes this same pair.
   */
  public override suspend fun insert(event: EventEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEventEntity.insert(_connection, event)
  }

  /**
   * The whole list is written inside one transaction, so an exception part way through leaves none
   * of it committed. An empty list writes nothing.
   */
  public override suspend fun insertAttributes(attributes: List<EventAttributeEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfEventAttributeEntity.insert(_connection, attributes)
  }

  /**
   * handleMultiple applies the update adapter to each entity in list order within one transaction.
   * An empty list issues no statements.
   */
  public override suspend fun updateAll(list: List<EventEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfEventEntity.handleMultiple(_connection, list)
  }

  /**
   * Runs EventDao's own default body for this method inside a single transaction. Whatever inserts
   * that body makes therefore commit together, or are rolled back together if it throws.
   */
  public override suspend fun insertEventWithAttributes(event: EventEntity, attributes: List<EventAttributeEntity>): Unit = performInTransactionSuspending(__db) {
    super@EventDao_Impl.insertEventWithAttributes(event, attributes)
  }

  /**
   * Wraps EventDao's default body for rebaseTimestamps in one transaction, the same way
   * insertEventWithAttributes is wrapped. Every update it issues is applied together or not at
   * all.
   */
  public override suspend fun rebaseTimestamps(offsetMs: Long, writtenBeforeMs: Long): Unit = performInTransactionSuspending(__db) {
    super@EventDao_Impl.rebaseTimestamps(offsetMs, writtenBeforeMs)
  }

  public override suspend fun getEventWithAttributesById(eventId: Long): EventWithAttributes? {
    val _sql: String = "SELECT * FROM events WHERE id = ?"
    // Read-only, but inside a transaction (true, true), so the events rows and the attribute rows
    // fetched by the helper come from one consistent snapshot. The single-table readers further
    // down use (true, false).
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, eventId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "event_name")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfIsReported: Int = getColumnIndexOrThrow(_stmt, "is_reported")
        val _collectionAttributes: ArrayMap<String, MutableList<EventAttributeEntity>> = ArrayMap<String, MutableList<EventAttributeEntity>>()
        // First pass: each returned id becomes a key with a fresh empty list. The containsKey
        // check stops a repeated id from replacing a list that already exists.
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionAttributes.containsKey(_tmpKey)) {
            _collectionAttributes.put(_tmpKey, mutableListOf<EventAttributeEntity>())
          }
        }
        // reset rewinds the statement so the second pass rereads the same rows. Bound arguments
        // survive a reset in SQLite, so eventId does not need binding again.
        _stmt.reset()
        // Must run after the key pass and before the rows are built. It fills the lists inside
        // _collectionAttributes in place, and the results below hold those same list objects.
        __fetchRelationshipeventAttributesAstoolsAmplySdkStorageDatabaseEntityEventAttributeEntity(_connection, _collectionAttributes)
        val _result: EventWithAttributes?
        if (_stmt.step()) {
          val _tmpEvent: EventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpEventType: LocalEventType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfEventType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfEventType)
          }
          // event_type text, or null when the column is NULL, goes through EventTypeConverter. If
          // the converter yields null, checkNotNull throws IllegalStateException and the read
          // fails instead of producing a partial event.
          _tmpEventType = checkNotNull(EventTypeConverter.toEventType(_tmp)) { "Expected NON-NULL 'tools.amply.sdk.storage.database.entity.LocalEventType', but it was NULL." }
          val _tmpIsReported: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsReported).toInt()
          // is_reported is stored as an integer. 0 reads as false, and any other value, such as 1,
          // reads as true.
          _tmpIsReported = _tmp_1 != 0
          _tmpEvent = EventEntity(_tmpId,_tmpSessionId,_tmpEventName,_tmpTimestampMs,_tmpEventType,_tmpIsReported)
          val _tmpAttributesCollection: MutableList<EventAttributeEntity>
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          // getValue cannot miss here, because the first pass put a key for every id this
          // statement returns.
          _tmpAttributesCollection = _collectionAttributes.getValue(_tmpKey_1)
          _result = EventWithAttributes(_tmpEvent,_tmpAttributesCollection)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same two-pass build as getEventWithAttributesById, but every matching row becomes an
   * item, newest first. For example, events "a" at ts 300 and "b" at ts 100 come back as [a, b],
   * each carrying the attributes whose event_id matches it.
   */
  public override suspend fun getEventsWithAttributesByName(eventName: String): List<EventWithAttributes> {
    val _sql: String = "SELECT * FROM events WHERE event_name = ? ORDER BY timestamp_ms DESC"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, eventName)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "event_name")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfIsReported: Int = getColumnIndexOrThrow(_stmt, "is_reported")
        val _collectionAttributes: ArrayMap<String, MutableList<EventAttributeEntity>> = ArrayMap<String, MutableList<EventAttributeEntity>>()
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionAttributes.containsKey(_tmpKey)) {
            _collectionAttributes.put(_tmpKey, mutableListOf<EventAttributeEntity>())
          }
        }
        _stmt.reset()
        __fetchRelationshipeventAttributesAstoolsAmplySdkStorageDatabaseEntityEventAttributeEntity(_connection, _collectionAttributes)
        val _result: MutableList<EventWithAttributes> = mutableListOf<EventWithAttributes>()
        // The second pass reads rows in the same ORDER BY as the first, so the output keeps
        // timestamp order. The map only supplies the attribute lists and never decides ordering.
        while (_stmt.step()) {
          val _item: EventWithAttributes
          val _tmpEvent: EventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpEventType: LocalEventType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfEventType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfEventType)
          }
          _tmpEventType = checkNotNull(EventTypeConverter.toEventType(_tmp)) { "Expected NON-NULL 'tools.amply.sdk.storage.database.entity.LocalEventType', but it was NULL." }
          val _tmpIsReported: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsReported).toInt()
          _tmpIsReported = _tmp_1 != 0
          _tmpEvent = EventEntity(_tmpId,_tmpSessionId,_tmpEventName,_tmpTimestampMs,_tmpEventType,_tmpIsReported)
          val _tmpAttributesCollection: MutableList<EventAttributeEntity>
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          _tmpAttributesCollection = _collectionAttributes.getValue(_tmpKey_1)
          _item = EventWithAttributes(_tmpEvent,_tmpAttributesCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one session's events oldest first (timestamp_ms ASC), each with its attributes. It
   * uses the same key pass, attribute fill and build pass as the other with-attributes readers.
   */
  public override suspend fun getEventsWithAttributesBySessionId(sessionId: String): List<EventWithAttributes> {
    val _sql: String = "SELECT * FROM events WHERE session_id = ? ORDER BY timestamp_ms ASC"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "event_name")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfIsReported: Int = getColumnIndexOrThrow(_stmt, "is_reported")
        val _collectionAttributes: ArrayMap<String, MutableList<EventAttributeEntity>> = ArrayMap<String, MutableList<EventAttributeEntity>>()
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionAttributes.containsKey(_tmpKey)) {
            _collectionAttributes.put(_tmpKey, mutableListOf<EventAttributeEntity>())
          }
        }
        _stmt.reset()
        __fetchRelationshipeventAttributesAstoolsAmplySdkStorageDatabaseEntityEventAttributeEntity(_connection, _collectionAttributes)
        val _result: MutableList<EventWithAttributes> = mutableListOf<EventWithAttributes>()
        while (_stmt.step()) {
          val _item: EventWithAttributes
          val _tmpEvent: EventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpEventType: LocalEventType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfEventType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfEventType)
          }
          _tmpEventType = checkNotNull(EventTypeConverter.toEventType(_tmp)) { "Expected NON-NULL 'tools.amply.sdk.storage.database.entity.LocalEventType', but it was NULL." }
          val _tmpIsReported: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsReported).toInt()
          _tmpIsReported = _tmp_1 != 0
          _tmpEvent = EventEntity(_tmpId,_tmpSessionId,_tmpEventName,_tmpTimestampMs,_tmpEventType,_tmpIsReported)
          val _tmpAttributesCollection: MutableList<EventAttributeEntity>
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          _tmpAttributesCollection = _collectionAttributes.getValue(_tmpKey_1)
          _item = EventWithAttributes(_tmpEvent,_tmpAttributesCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects events of every session whose is_reported is 0, oldest first. No argument is bound, so
   * column lookup starts right after prepare.
   */
  public override suspend fun getUnprocessedEventsWithAttributes(): List<EventWithAttributes> {
    val _sql: String = "SELECT * FROM events WHERE is_reported = 0 ORDER BY timestamp_ms ASC"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "event_name")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfIsReported: Int = getColumnIndexOrThrow(_stmt, "is_reported")
        val _collectionAttributes: ArrayMap<String, MutableList<EventAttributeEntity>> = ArrayMap<String, MutableList<EventAttributeEntity>>()
        // The keys collected here limit the attribute fetch to unreported events only. Attributes
        // of already reported events are never loaded by this method.
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionAttributes.containsKey(_tmpKey)) {
            _collectionAttributes.put(_tmpKey, mutableListOf<EventAttributeEntity>())
          }
        }
        _stmt.reset()
        __fetchRelationshipeventAttributesAstoolsAmplySdkStorageDatabaseEntityEventAttributeEntity(_connection, _collectionAttributes)
        val _result: MutableList<EventWithAttributes> = mutableListOf<EventWithAttributes>()
        while (_stmt.step()) {
          val _item: EventWithAttributes
          val _tmpEvent: EventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpEventType: LocalEventType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfEventType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfEventType)
          }
          _tmpEventType = checkNotNull(EventTypeConverter.toEventType(_tmp)) { "Expected NON-NULL 'tools.amply.sdk.storage.database.entity.LocalEventType', but it was NULL." }
          val _tmpIsReported: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsReported).toInt()
          _tmpIsReported = _tmp_1 != 0
          _tmpEvent = EventEntity(_tmpId,_tmpSessionId,_tmpEventName,_tmpTimestampMs,_tmpEventType,_tmpIsReported)
          val _tmpAttributesCollection: MutableList<EventAttributeEntity>
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          _tmpAttributesCollection = _collectionAttributes.getValue(_tmpKey_1)
          _item = EventWithAttributes(_tmpEvent,_tmpAttributesCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Combines the session filter with is_reported = 0, oldest first. markEventsAsProcessed is what
   * removes events from this result.
   */
  public override suspend fun getUnprocessedEventsWithAttributesInSession(sessionId: String): List<EventWithAttributes> {
    val _sql: String = "SELECT * FROM events WHERE session_id=? AND is_reported = 0 ORDER BY timestamp_ms ASC"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "event_name")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfIsReported: Int = getColumnIndexOrThrow(_stmt, "is_reported")
        val _collectionAttributes: ArrayMap<String, MutableList<EventAttributeEntity>> = ArrayMap<String, MutableList<EventAttributeEntity>>()
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionAttributes.containsKey(_tmpKey)) {
            _collectionAttributes.put(_tmpKey, mutableListOf<EventAttributeEntity>())
          }
        }
        _stmt.reset()
        __fetchRelationshipeventAttributesAstoolsAmplySdkStorageDatabaseEntityEventAttributeEntity(_connection, _collectionAttributes)
        val _result: MutableList<EventWithAttributes> = mutableListOf<EventWithAttributes>()
        while (_stmt.step()) {
          val _item: EventWithAttributes
          val _tmpEvent: EventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpEventType: LocalEventType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfEventType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfEventType)
          }
          _tmpEventType = checkNotNull(EventTypeConverter.toEventType(_tmp)) { "Expected NON-NULL 'tools.amply.sdk.storage.database.entity.LocalEventType', but it was NULL." }
          val _tmpIsReported: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsReported).toInt()
          _tmpIsReported = _tmp_1 != 0
          _tmpEvent = EventEntity(_tmpId,_tmpSessionId,_tmpEventName,_tmpTimestampMs,_tmpEventType,_tmpIsReported)
          val _tmpAttributesCollection: MutableList<EventAttributeEntity>
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          _tmpAttributesCollection = _collectionAttributes.getValue(_tmpKey_1)
          _item = EventWithAttributes(_tmpEvent,_tmpAttributesCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the ids of events with the given name that have at least one attribute with this key,
   * stored type 'STRING' and a string_value equal to attributeValue. DISTINCT collapses an event
   * that matches through several attribute rows into a single id. There is no ORDER BY, so the
   * list order is whatever SQLite yields.
   */
  public override suspend fun findEventIdsByStringAttribute(
    eventName: String,
    attributeKey: String,
    attributeValue: String,
  ): List<String> {
    val _sql: String = """
        |
        |        SELECT DISTINCT e.id
        |        FROM events e
        |        JOIN event_attributes ea ON e.id = ea.event_id
        |        WHERE e.event_name = ?
        |          AND ea.attribute_key = ?
        |          AND ea.value_type = 'STRING'
        |          AND ea.string_value = ?
        |    
        """.trimMargin()
    // A single SELECT with no relation to load, so no transaction is requested (false).
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding order follows the placeholders: 1 is the event name, 2 the attribute key and 3
        // the string value.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, eventName)
        _argIndex = 2
        _stmt.bindText(_argIndex, attributeKey)
        _argIndex = 3
        _stmt.bindText(_argIndex, attributeValue)
        val _result: MutableList<String> = mutableListOf<String>()
        while (_stmt.step()) {
          val _item: String
          // Column 0 is e.id, the only column selected.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns bare EventEntity rows with no attributes and no ORDER BY, so callers cannot rely on
   * timestamp order. Compare getUnprocessedEventsWithAttributesInSession, which sorts ascending
   * and attaches attributes.
   */
  public override suspend fun notReportedEvents(sessionId: String): List<EventEntity> {
    val _sql: String = "SELECT * FROM events WHERE session_id=? AND is_reported=0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "event_name")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfIsReported: Int = getColumnIndexOrThrow(_stmt, "is_reported")
        val _result: MutableList<EventEntity> = mutableListOf<EventEntity>()
        while (_stmt.step()) {
          val _item: EventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpEventType: LocalEventType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfEventType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfEventType)
          }
          _tmpEventType = checkNotNull(EventTypeConverter.toEventType(_tmp)) { "Expected NON-NULL 'tools.amply.sdk.storage.database.entity.LocalEventType', but it was NULL." }
          val _tmpIsReported: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsReported).toInt()
          _tmpIsReported = _tmp_1 != 0
          _item = EventEntity(_tmpId,_tmpSessionId,_tmpEventName,_tmpTimestampMs,_tmpEventType,_tmpIsReported)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The IN list is built to the size of ids. appendPlaceholders writes one '?' per id, so three
   * ids give "IN(?,?,?)", and the ids then bind to positions 1..n in list order. Rows come back in
   * SQLite's order, not the order of ids, and an id listed twice still matches its row only once.
   */
  public override suspend fun getEvents(ids: List<String>): List<EventEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM events WHERE id IN(")
    val _inputSize: Int = ids.size
    // The SQL string depends on ids.size, so it is built before the connection is taken and
    // prepared anew on each call.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "event_name")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfIsReported: Int = getColumnIndexOrThrow(_stmt, "is_reported")
        val _result: MutableList<EventEntity> = mutableListOf<EventEntity>()
        while (_stmt.step()) {
          val _item_1: EventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpEventType: LocalEventType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfEventType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfEventType)
          }
          _tmpEventType = checkNotNull(EventTypeConverter.toEventType(_tmp)) { "Expected NON-NULL 'tools.amply.sdk.storage.database.entity.LocalEventType', but it was NULL." }
          val _tmpIsReported: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsReported).toInt()
          _tmpIsReported = _tmp_1 != 0
          _item_1 = EventEntity(_tmpId,_tmpSessionId,_tmpEventName,_tmpTimestampMs,_tmpEventType,_tmpIsReported)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The limit binds as a long. A LIMIT of 0 returns an empty list, and SQLite reads a negative
   * LIMIT as no upper bound, so -1 returns every event newest first.
   */
  public override suspend fun getRecentEvents(limit: Int): List<EventEntity> {
    val _sql: String = "SELECT * FROM events ORDER BY timestamp_ms DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "event_name")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfIsReported: Int = getColumnIndexOrThrow(_stmt, "is_reported")
        val _result: MutableList<EventEntity> = mutableListOf<EventEntity>()
        while (_stmt.step()) {
          val _item: EventEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpTimestampMs: Long
          _tmpTimestampMs = _stmt.getLong(_columnIndexOfTimestampMs)
          val _tmpEventType: LocalEventType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfEventType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfEventType)
          }
          _tmpEventType = checkNotNull(EventTypeConverter.toEventType(_tmp)) { "Expected NON-NULL 'tools.amply.sdk.storage.database.entity.LocalEventType', but it was NULL." }
          val _tmpIsReported: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsReported).toInt()
          _tmpIsReported = _tmp_1 != 0
          _item = EventEntity(_tmpId,_tmpSessionId,_tmpEventName,_tmpTimestampMs,_tmpEventType,_tmpIsReported)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Newest first, with each event's attributes attached; the limit binds as in getRecentEvents.
   */
  public override suspend fun getRecentEventsWithAttributes(limit: Int): List<EventWithAttributes> {
    val _sql: String = "SELECT * FROM events ORDER BY timestamp_ms DESC LIMIT ?"
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "session_id")
        val _columnIndexOfEventName: Int = getColumnIndexOrThrow(_stmt, "event_name")
        val _columnIndexOfTimestampMs: Int = getColumnIndexOrThrow(_stmt, "timestamp_ms")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "event_type")
        val _columnIndexOfIsReported: Int = getColumnIndexOrThrow(_stmt, "is_reported")
        val _collectionAttributes: ArrayMap<String, MutableList<EventAttributeEntity>> = ArrayMap<String, MutableList<EventAttributeEntity>>()
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionAttributes.containsKey(_tmpKey)) {
            _collectionAttributes.put(_tmpKey, mutableListOf<EventAttributeEntity>())
          }
        }
        _stmt.reset()
        __fetchRelationshipeventAttributesAstoolsAmplySdkStorageDatabaseEntityEventAttributeEntity(_connection, _collectionAttributes)
        val _result: MutableList<EventWithAttributes> = mutableListOf<EventWithAttributes>()
        while (_stmt.step()) {
          // Same decoding as the other readers, written as single expressions. A null converter
          // result throws, and a non-zero is_reported reads as true.
          val _tmpEventType: LocalEventType = checkNotNull(EventTypeConverter.toEventType(if (_stmt.isNull(_columnIndexOfEventType)) null else _stmt.getText(_columnIndexOfEventType))) { "Expected NON-NULL 'tools.amply.sdk.storage.database.entity.LocalEventType', but it was NULL." }
          val _tmpEvent: EventEntity = EventEntity(_stmt.getText(_columnIndexOfId),_stmt.getText(_columnIndexOfSessionId),_stmt.getText(_columnIndexOfEventName),_stmt.getLong(_columnIndexOfTimestampMs),_tmpEventType,_stmt.getLong(_columnIndexOfIsReported).toInt() != 0)
          // Looks the list up by _tmpEvent.id, which is the same id text the first pass stored as
          // a key, so getValue finds it.
          _result.add(EventWithAttributes(_tmpEvent,_collectionAttributes.getValue(_tmpEvent.id)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * count(*) always yields exactly one row, so the 0 branch is only a fallback. toInt keeps the
   * low 32 bits of the Long, which is exact up to Int.MAX_VALUE.
   */
  public override suspend fun getEventsCount(name: String): Int {
    val _sql: String = "SELECT count(*) FROM events WHERE event_name = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * sessionId binds to placeholder 1 and name to placeholder 2. This follows the WHERE clause,
   * which is the reverse of the parameter order.
   */
  public override suspend fun getEventsCountInSession(name: String, sessionId: String): Int {
    val _sql: String = "SELECT count(*) FROM events WHERE session_id = ? AND event_name = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindText(_argIndex, name)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the stored counters rather than scanning events. first_ts and last_ts are aliased min_ts
   * and max_ts so that this method and scanEventAggregates produce rows of the same shape.
   */
  public override suspend fun getEventAggregates(): List<NamedEventAggregateRow> {
    val _sql: String = """
        |
        |        SELECT event_name, event_type, count, first_ts AS min_ts, last_ts AS max_ts
        |        FROM event_aggregates
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The indexes are positional and must match the SELECT list. Reordering the selected
        // columns means changing these numbers too.
        val _columnIndexOfEventName: Int = 0
        val _columnIndexOfEventType: Int = 1
        val _columnIndexOfCount: Int = 2
        val _columnIndexOfMinTs: Int = 3
        val _columnIndexOfMaxTs: Int = 4
        val _result: MutableList<NamedEventAggregateRow> = mutableListOf<NamedEventAggregateRow>()
        while (_stmt.step()) {
          val _item: NamedEventAggregateRow
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpEventType: LocalEventType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfEventType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfEventType)
          }
          _tmpEventType = checkNotNull(EventTypeConverter.toEventType(_tmp)) { "Expected NON-NULL 'tools.amply.sdk.storage.database.entity.LocalEventType', but it was NULL." }
          val _tmpCount: Long
          _tmpCount = _stmt.getLong(_columnIndexOfCount)
          // A NULL timestamp in the table maps to null, not to 0, so callers can tell a missing
          // bound from epoch zero.
          val _tmpMinTs: Long?
          if (_stmt.isNull(_columnIndexOfMinTs)) {
            _tmpMinTs = null
          } else {
            _tmpMinTs = _stmt.getLong(_columnIndexOfMinTs)
          }
          val _tmpMaxTs: Long?
          if (_stmt.isNull(_columnIndexOfMaxTs)) {
            _tmpMaxTs = null
          } else {
            _tmpMaxTs = _stmt.getLong(_columnIndexOfMaxTs)
          }
          _item = NamedEventAggregateRow(_tmpEventName,_tmpEventType,_tmpCount,_tmpMinTs,_tmpMaxTs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Derives the same figures live from events with GROUP BY. For example, three "open" events of
   * one type at 100, 250 and 400 give count 3, min_ts 100 and max_ts 400. The delete methods here
   * never touch event_aggregates, so after deletions this result can differ from
   * getEventAggregates.
   */
  public override suspend fun scanEventAggregates(): List<NamedEventAggregateRow> {
    val _sql: String = """
        |
        |        SELECT event_name, event_type, COUNT(*) AS count,
        |               MIN(timestamp_ms) AS min_ts, MAX(timestamp_ms) AS max_ts
        |        FROM events
        |        GROUP BY event_name, event_type
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfEventName: Int = 0
        val _columnIndexOfEventType: Int = 1
        val _columnIndexOfCount: Int = 2
        val _columnIndexOfMinTs: Int = 3
        val _columnIndexOfMaxTs: Int = 4
        val _result: MutableList<NamedEventAggregateRow> = mutableListOf<NamedEventAggregateRow>()
        while (_stmt.step()) {
          val _item: NamedEventAggregateRow
          val _tmpEventName: String
          _tmpEventName = _stmt.getText(_columnIndexOfEventName)
          val _tmpEventType: LocalEventType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfEventType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfEventType)
          }
          _tmpEventType = checkNotNull(EventTypeConverter.toEventType(_tmp)) { "Expected NON-NULL 'tools.amply.sdk.storage.database.entity.LocalEventType', but it was NULL." }
          val _tmpCount: Long
          _tmpCount = _stmt.getLong(_columnIndexOfCount)
          val _tmpMinTs: Long?
          if (_stmt.isNull(_columnIndexOfMinTs)) {
            _tmpMinTs = null
          } else {
            _tmpMinTs = _stmt.getLong(_columnIndexOfMinTs)
          }
          val _tmpMaxTs: Long?
          if (_stmt.isNull(_columnIndexOfMaxTs)) {
            _tmpMaxTs = null
          } else {
            _tmpMaxTs = _stmt.getLong(_columnIndexOfMaxTs)
          }
          _item = NamedEventAggregateRow(_tmpEventName,_tmpEventType,_tmpCount,_tmpMinTs,_tmpMaxTs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Upserts one occurrence into event_aggregates. The first call for a name and type inserts count
   * 1 with first_ts and last_ts both equal to timestampMs. Later calls add 1 and widen the range.
   * For example, a row with count 3 spanning 100..500 that receives ts 50 becomes count 4 spanning
   * 50..500.
   */
  public override suspend fun countTowardsAggregate(
    eventName: String,
    eventType: LocalEventType,
    timestampMs: Long,
  ) {
    // ON CONFLICT(event_name, event_type) needs a unique constraint or index on that pair, and
    // excluded names the row whose insert was rejected. SQLite treats NULLs in a unique key as
    // distinct, so a NULL event_type never reaches the update branch.
    val _sql: String = """
        |
        |        INSERT INTO event_aggregates
        |            (event_name, event_type, count, first_ts, last_ts)
        |        VALUES (?, ?, 1, ?, ?)
        |        ON CONFLICT(event_name, event_type) DO UPDATE SET
        |            count = count + 1,
        |            first_ts = MIN(first_ts, excluded.first_ts),
        |            last_ts = MAX(last_ts, excluded.last_ts)
        |    
        """.trimMargin()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, eventName)
        _argIndex = 2
        // The enum is stored as converter text. A null from the converter binds NULL in place of
        // the text.
        val _tmp: String? = EventTypeConverter.fromEventType(eventType)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        _argIndex = 3
        // timestampMs binds to both placeholder 3 and placeholder 4. A new pair therefore starts
        // with first_ts equal to last_ts.
        _stmt.bindLong(_argIndex, timestampMs)
        _argIndex = 4
        _stmt.bindLong(_argIndex, timestampMs)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets is_reported to 1, which drops these events from every query here that filters on
   * is_reported = 0. Ids that match no row are ignored. The placeholder list is sized from
   * eventIds in the same way as in getEvents.
   */
  public override suspend fun markEventsAsProcessed(eventIds: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE events SET is_reported = 1 WHERE id IN (")
    val _inputSize: Int = eventIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in eventIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // One step runs the UPDATE, which produces no result rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes at most the rows whose id equals eventId and leaves event_aggregates unchanged. An id
   * that is not present changes nothing.
   */
  public override suspend fun deleteEventById(eventId: String) {
    val _sql: String = "DELETE FROM events WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, eventId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Works like getEvents for the IN list, one placeholder per id in order, but deletes the
   * matching rows. Ids not found are skipped silently, and aggregates are not adjusted.
   */
  public override suspend fun deleteEventsByIds(eventIds: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM events WHERE id IN (")
    val _inputSize: Int = eventIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in eventIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The comparison is strict less-than, so an event exactly at the cut-off survives. A cut-off of
   * 1000 deletes an event at 999 but keeps one at 1000.
   */
  public override suspend fun deleteEventsOlderThan(timestampMs: Long) {
    val _sql: String = "DELETE FROM events WHERE timestamp_ms < ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, timestampMs)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Adds offsetMs to every timestamp at or below writtenBeforeMs, with the boundary included. For
   * example, offset 1000 and bound 5000 move 4000 to 5000 and 5000 to 6000, while 6000 is left
   * alone. A negative offset moves timestamps backwards.
   */
  public override suspend fun shiftEventTimestamps(offsetMs: Long, writtenBeforeMs: Long) {
    val _sql: String = "UPDATE events SET timestamp_ms = timestamp_ms + ? WHERE timestamp_ms <= ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, offsetMs)
        _argIndex = 2
        _stmt.bindLong(_argIndex, writtenBeforeMs)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * For each aggregate row, first_ts and last_ts are reset to the MIN and MAX of matching events.
   * When no event matches, the subquery gives NULL and COALESCE keeps the old value. For example,
   * a row spanning 50..900 whose surviving events lie at 200 and 700 becomes 200..700. count is
   * never changed.
   */
  public override suspend fun recomputeAggregateTimestamps() {
    val _sql: String = """
        |
        |        UPDATE event_aggregates
        |        SET first_ts = COALESCE((
        |                SELECT MIN(e.timestamp_ms) FROM events e
        |                WHERE e.event_name = event_aggregates.event_name
        |                  AND e.event_type = event_aggregates.event_type
        |            ), first_ts),
        |            last_ts = COALESCE((
        |                SELECT MAX(e.timestamp_ms) FROM events e
        |                WHERE e.event_name = event_aggregates.event_name
        |                  AND e.event_type = event_aggregates.event_type
        |            ), last_ts)
        |    
        """.trimMargin()
    // The UPDATE with its correlated subqueries runs as one statement inside a write transaction,
    // so every aggregate row is recomputed against the same events data.
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Applies the same at-or-below shift rule as shiftEventTimestamps, but to
   * versions.start_timestamp_ms.
   */
  public override suspend fun shiftVersionStartTimestamps(offsetMs: Long, writtenBeforeMs: Long) {
    val _sql: String = "UPDATE versions SET start_timestamp_ms = start_timestamp_ms + ? WHERE start_timestamp_ms <= ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, offsetMs)
        _argIndex = 2
        _stmt.bindLong(_argIndex, writtenBeforeMs)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs caller-supplied SQL. The binding function copies the caller's arguments onto the prepared
   * statement before stepping, and the first column of the first row becomes the Int result, or 0
   * when there are no rows.
   */
  public override suspend fun countEvents(query: RoomRawQuery): Int {
    val _sql: String = query.sql
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        query.getBindingFunction().invoke(_stmt)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Expects the raw query to return exactly one row whose columns are aliased count, min_ts and
   * max_ts. An aggregate SELECT without GROUP BY always yields one row. A query that yields none
   * ends in error(), which throws IllegalStateException.
   */
  public override suspend fun aggregateEvents(query: RoomRawQuery): EventAggregateRow {
    val _sql: String = query.sql
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        query.getBindingFunction().invoke(_stmt)
        // getColumnIndex returns -1 for a missing name instead of throwing. A missing count then
        // reads as 0, and a missing min_ts or max_ts reads as null.
        val _columnIndexOfCount: Int = getColumnIndex(_stmt, "count")
        val _columnIndexOfMinTs: Int = getColumnIndex(_stmt, "min_ts")
        val _columnIndexOfMaxTs: Int = getColumnIndex(_stmt, "max_ts")
        val _result: EventAggregateRow
        if (_stmt.step()) {
          val _tmpCount: Long
          if (_columnIndexOfCount == -1) {
            _tmpCount = 0
          } else {
            _tmpCount = _stmt.getLong(_columnIndexOfCount)
          }
          val _tmpMinTs: Long?
          if (_columnIndexOfMinTs == -1) {
            _tmpMinTs = null
          } else {
            if (_stmt.isNull(_columnIndexOfMinTs)) {
              _tmpMinTs = null
            } else {
              _tmpMinTs = _stmt.getLong(_columnIndexOfMinTs)
            }
          }
          val _tmpMaxTs: Long?
          if (_columnIndexOfMaxTs == -1) {
            _tmpMaxTs = null
          } else {
            if (_stmt.isNull(_columnIndexOfMaxTs)) {
              _tmpMaxTs = null
            } else {
              _tmpMaxTs = _stmt.getLong(_columnIndexOfMaxTs)
            }
          }
          _result = EventAggregateRow(_tmpCount,_tmpMinTs,_tmpMaxTs)
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type <tools.amply.sdk.storage.database.entity.EventAggregateRow>.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps any number of rows, one per group of the caller's query. The group's key must be aliased
   * batch_key, and a missing batch_key column makes every key 0.
   */
  public override suspend fun aggregateEventsBatched(query: RoomRawQuery): List<KeyedEventAggregateRow> {
    val _sql: String = query.sql
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        query.getBindingFunction().invoke(_stmt)
        val _columnIndexOfKey: Int = getColumnIndex(_stmt, "batch_key")
        val _columnIndexOfCount: Int = getColumnIndex(_stmt, "count")
        val _columnIndexOfMinTs: Int = getColumnIndex(_stmt, "min_ts")
        val _columnIndexOfMaxTs: Int = getColumnIndex(_stmt, "max_ts")
        val _result: MutableList<KeyedEventAggregateRow> = mutableListOf<KeyedEventAggregateRow>()
        while (_stmt.step()) {
          val _item: KeyedEventAggregateRow
          val _tmpKey: Int
          if (_columnIndexOfKey == -1) {
            _tmpKey = 0
          } else {
            // batch_key is read as a Long and narrowed with toInt, which keeps the low 32 bits.
            _tmpKey = _stmt.getLong(_columnIndexOfKey).toInt()
          }
          val _tmpCount: Long
          if (_columnIndexOfCount == -1) {
            _tmpCount = 0
          } else {
            _tmpCount = _stmt.getLong(_columnIndexOfCount)
          }
          val _tmpMinTs: Long?
          if (_columnIndexOfMinTs == -1) {
            _tmpMinTs = null
          } else {
            if (_stmt.isNull(_columnIndexOfMinTs)) {
              _tmpMinTs = null
            } else {
              _tmpMinTs = _stmt.getLong(_columnIndexOfMinTs)
            }
          }
          val _tmpMaxTs: Long?
          if (_columnIndexOfMaxTs == -1) {
            _tmpMaxTs = null
          } else {
            if (_stmt.isNull(_columnIndexOfMaxTs)) {
              _tmpMaxTs = null
            } else {
              _tmpMaxTs = _stmt.getLong(_columnIndexOfMaxTs)
            }
          }
          _item = KeyedEventAggregateRow(_tmpKey,_tmpCount,_tmpMinTs,_tmpMaxTs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads the event_attributes rows for every key of _map and appends each one to the list under
   * its event_id. Results reach the caller only through those lists, since the method returns
   * Unit.
   */
  private 
      fun __fetchRelationshipeventAttributesAstoolsAmplySdkStorageDatabaseEntityEventAttributeEntity(_connection:
      SQLiteConnection, _map: ArrayMap<String, MutableList<EventAttributeEntity>>): Unit {
    val __mapKeySet: Set<String> = _map.keys
    // With no keys there is nothing to ask for, so no query is prepared.
    if (__mapKeySet.isEmpty()) {
      return
    }
    // Above 999 keys the work goes to recursiveFetchArrayMap, whose callback reruns this method on
    // each sub-map _tmpMap. Only a map of 999 keys or fewer goes on to bind the IN query below.
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        __fetchRelationshipeventAttributesAstoolsAmplySdkStorageDatabaseEntityEventAttributeEntity(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // Columns are named explicitly, so the fixed positions 0..7 below stay valid whatever the
    // table's column order is.
    _stringBuilder.append("SELECT `id`,`event_id`,`attribute_key`,`value_type`,`string_value`,`long_value`,`double_value`,`boolean_value` FROM `event_attributes` WHERE `event_id` IN (")
    val _inputSize: Int = __mapKeySet.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (_item: String in __mapKeySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "event_id")
      // event_id is in the select list, so this lookup is expected to succeed. If it returns -1,
      // the finally block still closes the statement and every list stays empty.
      if (_itemKeyIndex == -1) {
        return
      }
      val _columnIndexOfId: Int = 0
      val _columnIndexOfEventId: Int = 1
      val _columnIndexOfAttributeKey: Int = 2
      val _columnIndexOfValueType: Int = 3
      val _columnIndexOfStringValue: Int = 4
      val _columnIndexOfLongValue: Int = 5
      val _columnIndexOfDoubleValue: Int = 6
      val _columnIndexOfBooleanValue: Int = 7
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_itemKeyIndex)
        // Rows whose event_id is not a key are skipped. The IN filter means every returned row
        // should have one.
        val _tmpRelation: MutableList<EventAttributeEntity>? = _map[_tmpKey]
        if (_tmpRelation != null) {
          val _item_1: EventAttributeEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpAttributeKey: String
          _tmpAttributeKey = _stmt.getText(_columnIndexOfAttributeKey)
          val _tmpValueType: AttributeValueType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfValueType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfValueType)
          }
          // value_type goes through AttributeValueTypeConverter. A null result throws
          // IllegalStateException and aborts the fetch, and with it the calling read.
          _tmpValueType = checkNotNull(AttributeValueTypeConverter.toAttributeValueType(_tmp)) { "Expected NON-NULL 'tools.amply.sdk.storage.database.entity.AttributeValueType', but it was NULL." }
          // The four value columns are read independently, and NULL stays null. The entity
          // receives whatever combination the row stores, with no check against value_type.
          val _tmpStringValue: String?
          if (_stmt.isNull(_columnIndexOfStringValue)) {
            _tmpStringValue = null
          } else {
            _tmpStringValue = _stmt.getText(_columnIndexOfStringValue)
          }
          val _tmpLongValue: Long?
          if (_stmt.isNull(_columnIndexOfLongValue)) {
            _tmpLongValue = null
          } else {
            _tmpLongValue = _stmt.getLong(_columnIndexOfLongValue)
          }
          val _tmpDoubleValue: Double?
          if (_stmt.isNull(_columnIndexOfDoubleValue)) {
            _tmpDoubleValue = null
          } else {
            _tmpDoubleValue = _stmt.getDouble(_columnIndexOfDoubleValue)
          }
          val _tmpBooleanValue: Boolean?
          if (_stmt.isNull(_columnIndexOfBooleanValue)) {
            _tmpBooleanValue = null
          } else {
            val _tmp_1: Int
            _tmp_1 = _stmt.getLong(_columnIndexOfBooleanValue).toInt()
            // boolean_value is stored as an integer: 0 is false, and any other value is true.
            _tmpBooleanValue = _tmp_1 != 0
          }
          _item_1 = EventAttributeEntity(_tmpId,_tmpEventId,_tmpAttributeKey,_tmpValueType,_tmpStringValue,_tmpLongValue,_tmpDoubleValue,_tmpBooleanValue)
          // The entity is appended to the list object held in _map. The caller's
          // EventWithAttributes results share that list and so see this attribute.
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list. The converters in this class are called statically, as in
     * EventTypeConverter.toEventType, so none has to be supplied here.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
