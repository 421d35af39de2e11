package tools.amply.sdk.storage

import tools.amply.sdk.events.EventType

/**
 * How many stored events matched, and the earliest and latest of their timestamps (null when
 * none matched).
 */
data class EventAggregate(
    val count: Long,
    val firstTs: Long?,
    val lastTs: Long?,
) {
    companion object {
        /** The aggregate of no events. */
        val EMPTY = EventAggregate(count = 0L, firstTs = null, lastTs = null)
    }
}

/**
 * The running aggregate of one (event name, event type) pair.
 */
data class NamedEventAggregate(
    val name: String,
    val type: EventType,
    val aggregate: EventAggregate,
)
