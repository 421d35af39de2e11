package tools.amply.sdk.events

/**
 * An event as the SDK records it: a name, the time it happened, its properties and whether the
 * app or the SDK itself raised it.
 */
interface EventInterface {
    val name: String

    /** Epoch milliseconds, in the server-corrected timebase of [tools.amply.sdk.time.Time]. */
    val timestamp: Long
    val properties: Map<String, Any>
    val type: EventType
}
