package tools.amply.sdk.storage.database.entity

import androidx.room.Embedded
import androidx.room.Relation

/**
 * A session (which names its app version) together with all its events.
 */
data class VersionedFullSessionEntity(
    @Embedded
    val session: SessionEntity,

    @Relation(parentColumn = "id", entityColumn = "session_id")
    val events: List<EventEntity>,
)
