/*
 * Writes events and their attributes through three statement adapters. Each adapter pairs a fixed
 * SQL text from createQuery with a bind that fills its placeholders by index. The event insert and
 * update adapters share bindEventEntity for the six event columns, and the update adapter then
 * binds the row id again for its WHERE clause. Enum columns pass through the type converters, and
 * Booleans bind as 1 or 0.
 */
package tools.amply.sdk.storage.database.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import tools.amply.sdk.storage.database.converter.AttributeValueTypeConverter
import tools.amply.sdk.storage.database.converter.EventTypeConverter
import tools.amply.sdk.storage.database.entity.EventAttributeEntity
import tools.amply.sdk.storage.database.entity.EventEntity

/**
 * Insert adapter of [EventDao.insert]: a duplicate id aborts the statement.
 */
internal class EventEntityInsertAdapter : EntityInsertAdapter<EventEntity>() {
  /**
   * The column order here must match the order bindEventEntity binds to placeholders 1..6.
   */
  protected override fun createQuery(): String = "INSERT OR ABORT INTO `events` (`id`,`session_id`,`event_name`,`timestamp_ms`,`event_type`,`is_reported`) VALUES (?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: EventEntity) {
    bindEventEntity(statement, entity)
  }
}

/**
 * Insert adapter of [EventDao.insertAttributes]: a duplicate id replaces the stored row.
 */
internal class EventAttributeEntityInsertAdapter : EntityInsertAdapter<EventAttributeEntity>() {
  /**
   * On a conflict, SQLite deletes the stored row before inserting, so the new row carries no value
   * from the old attribute.
   */
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `event_attributes` (`id`,`event_id`,`attribute_key`,`value_type`,`string_value`,`long_value`,`double_value`,`boolean_value`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: EventAttributeEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.eventId)
    statement.bindText(3, entity.attributeKey)
    val _tmp: String? = AttributeValueTypeConverter.fromAttributeValueType(entity.valueType)
    if (_tmp == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmp)
    }
    val _tmpStringValue: String? = entity.stringValue
    if (_tmpStringValue == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpStringValue)
    }
    val _tmpLongValue: Long? = entity.longValue
    if (_tmpLongValue == null) {
      statement.bindNull(6)
    } else {
      statement.bindLong(6, _tmpLongValue)
    }
    val _tmpDoubleValue: Double? = entity.doubleValue
    if (_tmpDoubleValue == null) {
      statement.bindNull(7)
    } else {
      statement.bindDouble(7, _tmpDoubleValue)
    }
    val _tmpBooleanValue: Boolean? = entity.booleanValue
    // Null stays SQL NULL, true binds 1 and false binds 0, the same encoding SqlArg.Bool uses.
    val _tmp_1: Int? = _tmpBooleanValue?.let { if (it) 1 else 0 }
    if (_tmp_1 == null) {
      statement.bindNull(8)
    } else {
      statement.bindLong(8, _tmp_1.toLong())
    }
  }
}

/**
 * Update adapter of [EventDao.updateAll]: matches rows by primary key, and the 7th placeholder
 * binds the id of the WHERE clause.
 */
internal class EventEntityUpdateAdapter : EntityDeleteOrUpdateAdapter<EventEntity>() {
  /**
   * Setting id to itself leaves the primary key as it was. An entity whose id is not stored
   * matches no row, and the statement changes nothing.
   */
  protected override fun createQuery(): String = "UPDATE OR ABORT `events` SET `id` = ?,`session_id` = ?,`event_name` = ?,`timestamp_ms` = ?,`event_type` = ?,`is_reported` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: EventEntity) {
    bindEventEntity(statement, entity)
    // Index 7 is the WHERE id. Binding the entity's own id matches the row by the key it already
    // has.
    statement.bindText(7, entity.id)
  }
}

/** Binds the six columns of `events` in table order to the placeholders 1..6. */
private fun bindEventEntity(statement: SQLiteStatement, entity: EventEntity) {
  // Indexes 1..6 follow both the INSERT column list and the UPDATE SET list, and both adapters
  // depend on that.
  statement.bindText(1, entity.id)
  statement.bindText(2, entity.sessionId)
  statement.bindText(3, entity.eventName)
  statement.bindLong(4, entity.timestampMs)
  val _tmp: String? = EventTypeConverter.fromEventType(entity.eventType)
  if (_tmp == null) {
    statement.bindNull(5)
  } else {
    statement.bindText(5, _tmp)
  }
  // is_reported is non-null, so it always binds 1 or 0.
  val _tmp_1: Int = if (entity.isReported) 1 else 0
  statement.bindLong(6, _tmp_1.toLong())
}
