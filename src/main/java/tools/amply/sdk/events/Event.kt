package tools.amply.sdk.events

import tools.amply.sdk.time.Time

/**
 * Public [EventInterface] implementation.
 */
public data class Event(
    override val name: String,
    override val timestamp: Long = Time.nowSync(),
    override val properties: Map<String, Any>,
    override val type: EventType
) : EventInterface
