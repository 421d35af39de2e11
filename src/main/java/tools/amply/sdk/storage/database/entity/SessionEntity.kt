package tools.amply.sdk.storage.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One app session. Deleting its version deletes it.
 *
 * @property endTimestampMs Null while the session runs.
 * @property isReported Set once the ended session has been delivered to the backend.
 * @property numberInApp 1-based position among all sessions on this device.
 * @property numberInVersion 1-based position among the sessions of [appVersionNumber].
 */
@Entity(
    tableName = "sessions",
    foreignKeys = [
        ForeignKey(
            entity = VersionEntity::class,
            parentColumns = ["number"],
            childColumns = ["app_version_number"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("app_version_number")],
)
data class SessionEntity(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,

    @ColumnInfo(name = "start_timestamp_ms")
    val startTimestampMs: Long,

    @ColumnInfo(name = "end_timestamp_ms")
    val endTimestampMs: Long?,

    @ColumnInfo(name = "is_reported")
    val isReported: Boolean,

    @ColumnInfo(name = "app_version_number")
    val appVersionNumber: String,

    @ColumnInfo(name = "number_in_app")
    val numberInApp: Long,

    @ColumnInfo(name = "number_in_version")
    val numberInVersion: Long,
)
