package tools.amply.sdk.storage.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An app version seen on this device, with the time its first session started.
 */
@Entity(tableName = "versions")
data class VersionEntity(
    @PrimaryKey
    @ColumnInfo(name = "number")
    val number: String,

    @ColumnInfo(name = "start_timestamp_ms")
    val startTimestampMs: Long,
)
