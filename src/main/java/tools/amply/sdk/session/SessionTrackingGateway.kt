package tools.amply.sdk.session

import tools.amply.sdk.events.EventInterface

/**
 * The session's way to the local store and the backend: starting and stopping the stored
 * session, saving events and uploading them in batches.
 */
interface SessionTrackingGateway {
    /** Id of the stored session in progress, or null. */
    fun getCurrentSessionId(): String?

    /** Starts a stored session. */
    suspend fun startSession()

    /** Starts the periodic upload of unreported events. */
    fun startEventsBatching()

    /**
     * Saves [event] in the current session; false when storage is muted.
     * @throws tools.amply.sdk.storage.NoActiveSessionException when no session is in progress.
     */
    suspend fun event(event: EventInterface): Boolean

    /** Uploads the unreported sessions and events. */
    suspend fun updateSession()

    /** Uploads the unreported events, if any. */
    suspend fun updateEvents()

    /** The app went to the background; the session may stop soon. */
    suspend fun mayStop()

    /** Stops the current session, with a final upload. */
    suspend fun stopSession()

    /** Stops session [sessionId] (the current one when null), with a final upload. */
    suspend fun stopSession(sessionId: String?)
}
