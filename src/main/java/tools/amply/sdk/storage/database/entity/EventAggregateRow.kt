package tools.amply.sdk.storage.database.entity

import androidx.room.ColumnInfo

/**
 * Projection of one aggregate over events: how many, and the earliest and latest timestamp
 * (null when none matched).
 */
data class EventAggregateRow(
    @ColumnInfo(name = "count") val count: Long,
    @ColumnInfo(name = "min_ts") val minTs: Long?,
    @ColumnInfo(name = "max_ts") val maxTs: Long?,
)
