package tools.amply.sdk.storage

import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.EventType
import tools.amply.sdk.storage.database.dao.FilteredAggregateRequest

/**
 * What campaign evaluation reads from the local store: the `@device`, `@custom` and `@session`
 * data sets and the event counts and aggregates behind `@triggeredEvent` and `@events`.
 */
interface LocalSessionGateway {
    /** Re-reads the device properties that [getAllProperties] returns. */
    suspend fun refreshProperties()

    /** The device properties, read once and kept until [refreshProperties]. */
    suspend fun getAllProperties(): Map<String, Any>

    /** The number of sessions stored on this device. */
    suspend fun sessionsCount(): Int

    /** The custom properties by key, DATETIME values as epoch milliseconds. */
    suspend fun getAllCustomProperties(): Map<String, Any>

    /** The newest [limit] events, newest first, with their properties. */
    suspend fun getRecentEvents(limit: Int): List<EventInterface>

    /** The running aggregate of every (name, type) pair ever stored. */
    suspend fun getEventAggregates(): List<NamedEventAggregate>

    /**
     * Counts the stored events of [name] and [type] whose attributes match every entry of
     * [params] under its [paramsOperators] token (`===` when absent).
     *
     * @return The count, or -1 when it is unavailable (a param value of an unsupported type).
     */
    suspend fun getEventsCount(
        name: String,
        type: EventType,
        params: Map<String, Any>,
        paramsOperators: Map<String, String>,
    ): Int

    /**
     * [getEventsCount] restricted to the current session.
     *
     * @return The count, or -1 when it is unavailable (no current session, or a param value of an
     *   unsupported type).
     */
    suspend fun getEventsCountInSession(
        name: String,
        type: EventType,
        params: Map<String, Any>,
        paramsOperators: Map<String, String>,
    ): Int

    /** The aggregate of the stored events of [name] and [type] that match every filter. */
    suspend fun getFilteredEventAggregate(
        name: String,
        type: EventType,
        filters: List<EventParamFilter>,
    ): EventAggregate

    /** One aggregate per request, in the order of [requests]. */
    suspend fun getFilteredEventAggregates(requests: List<FilteredAggregateRequest>): List<EventAggregate>
}
