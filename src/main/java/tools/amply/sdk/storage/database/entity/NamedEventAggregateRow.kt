package tools.amply.sdk.storage.database.entity

import androidx.room.ColumnInfo

/**
 * Projection of the aggregate of one (event name, event type) pair.
 */
data class NamedEventAggregateRow(
    @ColumnInfo(name = "event_name") val eventName: String,
    @ColumnInfo(name = "event_type") val eventType: LocalEventType,
    @ColumnInfo(name = "count") val count: Long,
    @ColumnInfo(name = "min_ts") val minTs: Long?,
    @ColumnInfo(name = "max_ts") val maxTs: Long?,
)
