package tools.amply.sdk.events

/**
 * Implemented by the app to observe the SDK's system events, installed with
 * `Amply.setSystemEventsListener`.
 */
fun interface SystemEventsListener {
    /** Called for each system event the SDK records. */
    fun onEvent(event: EventInterface)
}
