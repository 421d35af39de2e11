package tools.amply.sdk.storage

import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.storage.database.entity.EventWithAttributes
import tools.amply.sdk.storage.database.entity.VersionedFullSessionEntity

/**
 * What session tracking and upload read and write in the local store: the current session, its
 * events, the reported flags, and the user and device that uploads carry.
 */
interface LocalSessionManagerInterface {
    /** The id of the running session, or null. */
    fun getCurrentSessionId(): String?

    /** Stores a new session of the current app version and makes it the running one. */
    suspend fun startSession()

    /**
     * Records the running session's end as now while it may still resume; it stays the running
     * session.
     */
    suspend fun stopSession()

    /**
     * Ends [sessionId] (the running session when null) now; when it is the running session there
     * is none afterwards.
     */
    suspend fun stopSession(sessionId: String?)

    /**
     * Ends the sessions that a previous process left open, so an upload reports them as ended.
     */
    suspend fun update()

    /**
     * After an accepted upload: marks every unreported session other than the running one as
     * reported, ending any still open.
     */
    suspend fun stopAllNotReportedSessions()

    /** Marks the events as reported. */
    suspend fun submitNotReportedEvents(eventIds: List<String>)

    /**
     * After the final upload of a stop: marks [sessionId] (the last stopped session when null)
     * as reported when none of its events is left unreported.
     */
    suspend fun submitSessionStopping(sessionId: String?)

    /**
     * Stores [event] with its properties in the running session and counts it in its aggregate.
     *
     * @throws NoActiveSessionException when no session is running.
     */
    suspend fun saveEvent(event: EventInterface)

    /** Unreported events of the running session, oldest first; empty with no session. */
    suspend fun getNotReportedEventsInCurrentSession(): List<EventWithAttributes>

    /** Unreported events of [sessionId], oldest first. */
    suspend fun getNotReportedEventsInSession(sessionId: String): List<EventWithAttributes>

    /** Unreported sessions, oldest first, each with all its events. */
    suspend fun notReportedSessions(): List<VersionedFullSessionEntity>

    /** The device properties uploaded with the device. */
    suspend fun getAllProperties(): Map<String, Any>

    /** The custom properties uploaded with the user. */
    suspend fun getAllCustomProperties(): Map<String, Any>

    /** The user id the app set, or null. */
    suspend fun getUserId(): String?

    /** This device's id, generated on first use and kept. */
    suspend fun getOrCreateDeviceId(): String
}
