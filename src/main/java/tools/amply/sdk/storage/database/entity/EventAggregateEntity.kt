/*
 * Room table row holding one running count of local events per name and type pair, with the first
 * and last timestamps recorded for that pair.
 */
package tools.amply.sdk.storage.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Entity for tracking aggregate counts of local usage events.
 */
@Entity(
    tableName = EventAggregateEntity.TABLE_NAME,
    primaryKeys = ["event_name", "event_type"]
)
/**
 * The composite primary key allows at most one row for each name and type pair.
 */
internal data class EventAggregateEntity(
    @ColumnInfo(name = "event_name")
    val eventName: String,

    @ColumnInfo(name = "event_type")
    val eventType: LocalEventType,

    @ColumnInfo(name = "count")
    val count: Long,

    @ColumnInfo(name = "first_ts")
    val firstTs: Long,

    @ColumnInfo(name = "last_ts")
    val lastTs: Long
) {
    companion object {
        const val TABLE_NAME = "event_aggregates"
    }
}
