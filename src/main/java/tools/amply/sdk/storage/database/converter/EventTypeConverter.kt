package tools.amply.sdk.storage.database.converter

import androidx.room.TypeConverter
import tools.amply.sdk.events.EventType
import tools.amply.sdk.storage.database.entity.LocalEventType

/**
 * Stores [LocalEventType] by enum name. An unknown name reads as null.
 */
object EventTypeConverter {
    @TypeConverter
    fun fromEventType(value: LocalEventType): String? = value.name

    @TypeConverter
    fun toEventType(value: String?): LocalEventType? =
        value?.let { name -> LocalEventType.entries.firstOrNull { it.name == name } }
}

/** The stored form of an SDK [EventType]. */
fun EventType.toLocal(): LocalEventType = when (this) {
    EventType.CUSTOM -> LocalEventType.CUSTOM
    EventType.SYSTEM -> LocalEventType.SYSTEM
}

/** The SDK [EventType] of a stored [LocalEventType]. */
fun LocalEventType.toEventType(): EventType = when (this) {
    LocalEventType.CUSTOM -> EventType.CUSTOM
    LocalEventType.SYSTEM -> EventType.SYSTEM
}
