package tools.amply.sdk.storage.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.RoomRawQuery
import androidx.room.Transaction
import androidx.room.Update
import tools.amply.sdk.storage.database.entity.EventAggregateRow
import tools.amply.sdk.storage.database.entity.EventAttributeEntity
import tools.amply.sdk.storage.database.entity.EventEntity
import tools.amply.sdk.storage.database.entity.EventWithAttributes
import tools.amply.sdk.storage.database.entity.KeyedEventAggregateRow
import tools.amply.sdk.storage.database.entity.LocalEventType
import tools.amply.sdk.storage.database.entity.NamedEventAggregateRow

/**
 * Data Access Object for event-related database operations.
 */
@Dao
interface EventDao {
    /**
     * Inserts an event without its attributes.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(event: EventEntity)

    /**
     * Inserts multiple event attributes.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAttributes(attributes: List<EventAttributeEntity>)

    /**
     * Inserts an event with all its attributes in a single transaction.
     *
     * @param event The event to insert
     * @param attributes The list of attributes for the event
     */
    @Transaction
    suspend fun insertEventWithAttributes(
        event: EventEntity,
        attributes: List<EventAttributeEntity>
    ) {
        // Insert event first
        insert(event)

        // Then insert all attributes with the event ID
        val attributesWithEventId = attributes.map { it.copy(eventId = event.id) }
        // Every attribute is rewritten with the event's id, so any eventId the caller set is
        // ignored.
        insertAttributes(attributesWithEventId)

        // Runs inside the same transaction as the inserts, so an ABORT on a duplicate event rolls
        // this back too and the aggregate is not counted twice. Deleting events never decrements
        // it.
        countTowardsAggregate(event.eventName, event.eventType, event.timestampMs)
    }

    /**
     * Folds one stored event into the `event_aggregates` table (count + first/last
     * timestamps), creating the row on first sight.
     */
    @Query(
        """
        INSERT INTO event_aggregates
            (event_name, event_type, count, first_ts, last_ts)
        VALUES (:eventName, :eventType, 1, :timestampMs, :timestampMs)
        ON CONFLICT(event_name, event_type) DO UPDATE SET
            count = count + 1,
            first_ts = MIN(first_ts, excluded.first_ts),
            last_ts = MAX(last_ts, excluded.last_ts)
    """
    )
    /**
     * On conflict, `excluded` is the proposed row. Example: stored (count 3, first 100, last 500)
     * plus an event at 50 gives (count 4, first 50, last 500).
     */
    suspend fun countTowardsAggregate(eventName: String, eventType: LocalEventType, timestampMs: Long)

    /**
     * Gets all stored event aggregates.
     */
    @Query(
        """
        SELECT event_name, event_type, count, first_ts AS min_ts, last_ts AS max_ts
        FROM event_aggregates
    """
    )
    /**
     * Reads the running totals, which still include events deleted since; compare with
     * [scanEventAggregates].
     */
    suspend fun getEventAggregates(): List<NamedEventAggregateRow>

    /**
     * Derives a single aggregate row for the events matched by the given raw query.
     */
    @RawQuery
    suspend fun aggregateEvents(query: RoomRawQuery): EventAggregateRow

    /**
     * Derives keyed aggregate rows for the events matched by the given raw query.
     */
    @RawQuery
    suspend fun aggregateEventsBatched(query: RoomRawQuery): List<KeyedEventAggregateRow>

    /**
     * Counts the events matched by the given raw [query].
     */
    @RawQuery
    suspend fun countEvents(query: RoomRawQuery): Int

    /**
     * Derives an event rollup (count + earliest + latest timestamp) for every
     * stored (name, type) pair in a single grouped scan of `events`.
     */
    @Query(
        """
        SELECT event_name, event_type, COUNT(*) AS count,
               MIN(timestamp_ms) AS min_ts, MAX(timestamp_ms) AS max_ts
        FROM events
        GROUP BY event_name, event_type
    """
    )
    /**
     * Computed from the rows currently in events, so deleted events are not counted, unlike
     * [getEventAggregates].
     */
    suspend fun scanEventAggregates(): List<NamedEventAggregateRow>

    /**
     * Atomically shifts stored timestamps by [offsetMs].
     *
     * Events with `timestamp_ms <= writtenBeforeMs` are shifted first, then the
     * `event_aggregates` `first_ts`/`last_ts` are recomputed from the shifted rows,
     * and finally version start timestamps `<= writtenBeforeMs` are shifted.
     * An offset of 0 is a no-op.
     */
    @Transaction
    suspend fun rebaseTimestamps(offsetMs: Long, writtenBeforeMs: Long) {
        // Skips all three writes, not only the shifts.
        if (offsetMs == 0L) return
        shiftEventTimestamps(offsetMs, writtenBeforeMs)
        // Must run after the shift so MIN/MAX read the shifted event timestamps; running it first
        // would copy the old values back into the aggregates.
        recomputeAggregateTimestamps()
        // Uses the same offset and inclusive cutoff as the events, but touches no event or
        // aggregate rows.
        shiftVersionStartTimestamps(offsetMs, writtenBeforeMs)
    }

    /**
     * The cutoff is inclusive. Example: offset -3000 and cutoff 10000 move an event at 10000 to
     * 7000 and leave one at 10001 alone.
     */
    @Query(
        "UPDATE events SET timestamp_ms = timestamp_ms + :offsetMs " +
            "WHERE timestamp_ms <= :writtenBeforeMs"
    )
    suspend fun shiftEventTimestamps(offsetMs: Long, writtenBeforeMs: Long)

    /**
     * A pair with no rows left in events gets NULL from the subquery, so COALESCE keeps its stored
     * first_ts/last_ts, which then stay unshifted. count is never recomputed here.
     */
    @Query(
        """
        UPDATE event_aggregates
        SET first_ts = COALESCE((
                SELECT MIN(e.timestamp_ms) FROM events e
                WHERE e.event_name = event_aggregates.event_name
                  AND e.event_type = event_aggregates.event_type
            ), first_ts),
            last_ts = COALESCE((
                SELECT MAX(e.timestamp_ms) FROM events e
                WHERE e.event_name = event_aggregates.event_name
                  AND e.event_type = event_aggregates.event_type
            ), last_ts)
    """
    )
    suspend fun recomputeAggregateTimestamps()

    @Query(
        "UPDATE versions SET start_timestamp_ms = start_timestamp_ms + :offsetMs " +
            "WHERE start_timestamp_ms <= :writtenBeforeMs"
    )
    suspend fun shiftVersionStartTimestamps(offsetMs: Long, writtenBeforeMs: Long)

    /**
     * Gets an event with all its attributes.
     *
     * @param eventId The ID of the event
     * @return The event with all its attributes, or null if not found
     */
    @Transaction
    @Query("SELECT * FROM events WHERE id = :eventId")
    suspend fun getEventWithAttributesById(eventId: Long): EventWithAttributes?

    /**
     * Gets all events with their attributes for a specific event name.
     *
     * @param eventName The name of the events to retrieve
     * @return List of events with all their attributes
     */
    @Transaction
    @Query("SELECT * FROM events WHERE event_name = :eventName ORDER BY timestamp_ms DESC")
    suspend fun getEventsWithAttributesByName(eventName: String): List<EventWithAttributes>

    /**
     * Gets all events with their attributes for a specific session.
     *
     * @param sessionId The session ID of the events to retrieve
     * @return List of events with all their attributes
     */
    @Transaction
    @Query("SELECT * FROM events WHERE session_id = :sessionId ORDER BY timestamp_ms ASC")
    suspend fun getEventsWithAttributesBySessionId(sessionId: String): List<EventWithAttributes>

    /**
     * Gets all unprocessed events with their attributes.
     *
     * @return List of unprocessed events with all their attributes
     */
    @Transaction
    @Query("SELECT * FROM events WHERE is_reported = 0 ORDER BY timestamp_ms ASC")
    suspend fun getUnprocessedEventsWithAttributes(): List<EventWithAttributes>

    /**
     * Gets all unprocessed events with their attributes in a specific session.
     *
     * @return List of unprocessed events with all their attributes
     */
    @Transaction
    @Query("SELECT * FROM events WHERE session_id=:sessionId AND is_reported = 0 ORDER BY timestamp_ms ASC")
    suspend fun getUnprocessedEventsWithAttributesInSession(
        sessionId: String
    ): List<EventWithAttributes>

    /**
     * Has no ORDER BY, so row order is unspecified, unlike
     * [getUnprocessedEventsWithAttributesInSession].
     */
    @Query("SELECT * FROM events WHERE session_id=:sessionId AND is_reported=0")
    suspend fun notReportedEvents(sessionId: String): List<EventEntity>?

    /**
     * Marks events as processed.
     *
     * @param eventIds List of event IDs to mark as processed
     */
    @Query("UPDATE events SET is_reported = 1 WHERE id IN (:eventIds)")
    suspend fun markEventsAsProcessed(eventIds: List<String>)

    /**
     * Deletes an event by its ID.
     *
     * @param eventId The ID of the event to delete
     */
    @Query("DELETE FROM events WHERE id = :eventId")
    suspend fun deleteEventById(eventId: String)

    /**
     * Deletes multiple events by their IDs.
     *
     * @param eventIds The list of event IDs to delete
     */
    @Query("DELETE FROM events WHERE id IN (:eventIds)")
    suspend fun deleteEventsByIds(eventIds: List<String>)

    /**
     * Deletes events older than the specified timestamp.
     *
     * @param timestampMs The timestamp in milliseconds. Events older than this will be deleted.
     */
    @Query("DELETE FROM events WHERE timestamp_ms < :timestampMs")
    suspend fun deleteEventsOlderThan(timestampMs: Long)

    /**
     * Finds event IDs that have a string attribute with the specified key and value.
     *
     * @param eventName The name of the event to search for
     * @param attributeKey The key of the attribute to match
     * @param attributeValue The string value of the attribute to match
     * @return List of event IDs matching the criteria
     */
    @Query(
        """
        SELECT DISTINCT e.id
        FROM events e
        JOIN event_attributes ea ON e.id = ea.event_id
        WHERE e.event_name = :eventName
          AND ea.attribute_key = :attributeKey
          AND ea.value_type = 'STRING'
          AND ea.string_value = :attributeValue
    """
    )
    /**
     * DISTINCT keeps one id per event when the join yields several matching attribute rows. Only
     * rows typed 'STRING' can match.
     */
    suspend fun findEventIdsByStringAttribute(
        eventName: String,
        attributeKey: String,
        attributeValue: String
    ): List<String>

    /**
     * Rows are matched by primary key; entities with no stored row are not inserted.
     */
    @Update
    suspend fun updateAll(list: List<EventEntity>)

    /**
     * Ids with no stored row are simply absent from the result, and the order need not follow
     * [ids].
     */
    @Query("SELECT * FROM events WHERE id IN(:ids)")
    suspend fun getEvents(ids: List<String>): List<EventEntity>

    /**
     * Newest first by timestamp_ms.
     */
    @Query("SELECT * FROM events ORDER BY timestamp_ms DESC LIMIT :limit")
    suspend fun getRecentEvents(limit: Int): List<EventEntity>

    /**
     * Newest first by timestamp_ms, with each event's attributes attached.
     */
    @Transaction
    @Query("SELECT * FROM events ORDER BY timestamp_ms DESC LIMIT :limit")
    suspend fun getRecentEventsWithAttributes(limit: Int): List<EventWithAttributes>

    /**
     * Counts only rows still in events, across every event_type with this name.
     */
    @Query("SELECT count(*) FROM events WHERE event_name = :name")
    suspend fun getEventsCount(name: String): Int

    /** Per-session, per-event-name counts (same filter as [getEventsCount]). */
    @Query("SELECT count(*) FROM events WHERE session_id = :sessionId AND event_name = :name")
    suspend fun getEventsCountInSession(name: String, sessionId: String): Int
}
