package tools.amply.sdk.core

/**
 * Opaque handle returned to a caller that registers a listener or capability
 * (e.g. [tools.amply.sdk.events.SystemEventsListener]). Pass it to the matching removal call.
 * The raw id is internal.
 */
class ListenerToken internal constructor(internal val tokenId: Long)
