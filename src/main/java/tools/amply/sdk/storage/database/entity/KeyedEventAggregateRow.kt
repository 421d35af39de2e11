package tools.amply.sdk.storage.database.entity

import androidx.room.ColumnInfo

/**
 * Projection for keyed aggregates of event stats.
 */
data class KeyedEventAggregateRow(
    @ColumnInfo(name = "batch_key") val key: Int,
    @ColumnInfo(name = "count") val count: Long,
    @ColumnInfo(name = "min_ts") val minTs: Long?,
    @ColumnInfo(name = "max_ts") val maxTs: Long?
)
