package tools.amply.sdk.storage.database.entity

import androidx.room.Embedded
import androidx.room.Relation

/**
 * An event together with all its attribute rows.
 */
data class EventWithAttributes(
    @Embedded
    val event: EventEntity,

    @Relation(parentColumn = "id", entityColumn = "event_id")
    val attributes: List<EventAttributeEntity>,
)
