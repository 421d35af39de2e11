/*
 * Stores tracked events in the `events` table, each tied by `session_id` to a session row that
 * must exist. With the cascade on `event_attributes`, deleting a session also removes its events
 * and then their attributes. The composite index serves queries that match on name and type and
 * then range over `timestamp_ms`.
 */
package tools.amply.sdk.storage.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One tracked event of a session; its properties are stored as [EventAttributeEntity] rows.
 * Deleting the session deletes it.
 */
@Entity(
    tableName = "events",
    foreignKeys = [
        ForeignKey(
            entity = SessionEntity::class,
            parentColumns = ["id"],
            childColumns = ["session_id"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [
        Index("session_id"),
        Index("event_name"),
        Index("timestamp_ms"),
        Index("event_name", "event_type", "timestamp_ms"),
    ],
)
/**
 * `eventType` is written by enum name, so renaming a `LocalEventType` constant breaks matching of
 * stored rows. `isReported` is stored per event, apart from the session's own flag.
 */
data class EventEntity(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,

    @ColumnInfo(name = "session_id")
    val sessionId: String,

    @ColumnInfo(name = "event_name")
    val eventName: String,

    @ColumnInfo(name = "timestamp_ms")
    val timestampMs: Long,

    @ColumnInfo(name = "event_type")
    val eventType: LocalEventType,

    @ColumnInfo(name = "is_reported")
    val isReported: Boolean,
)
