package tools.amply.sdk.storage

/**
 * Thrown when an event is saved while no local session is running.
 */
class NoActiveSessionException(
    message: String = "No active session to save the event in",
) : IllegalStateException(message)
