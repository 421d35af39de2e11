/*
 * Keeps the SDK's session, event, identity and custom-property state on the device, serving both
 * the session and upload flow and campaign evaluation. Sessions are created through SessionStorage
 * and tracked only by the in-memory current id. Every event save, unreported-event read and
 * in-session count depends on that id, so startSession must run before events are saved. The user
 * and device ids live in a preference store. Device properties are read once and cached until
 * refreshed. Every custom-property change is written to the database first and only then published
 * as a system event through the dispatcher.
 */
package tools.amply.sdk.storage

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.UUID
import kotlinx.coroutines.flow.first
import tools.amply.sdk.core.DateTimeValue
import tools.amply.sdk.datasets.DeviceDataSet
import tools.amply.sdk.events.AssignableSystemEventDispatcher
import tools.amply.sdk.events.Event
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.EventType
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.storage.database.converter.toEventType
import tools.amply.sdk.storage.database.converter.toLocal
import tools.amply.sdk.storage.database.dao.BoundSql
import tools.amply.sdk.storage.database.dao.EventQueryBuilder
import tools.amply.sdk.storage.database.dao.FilteredAggregateRequest
import tools.amply.sdk.storage.database.entity.AttributeValueType
import tools.amply.sdk.storage.database.entity.CustomPropertyEntity
import tools.amply.sdk.storage.database.entity.CustomPropertyValueType
import tools.amply.sdk.storage.database.entity.EventAttributeEntity
import tools.amply.sdk.storage.database.entity.EventEntity
import tools.amply.sdk.storage.database.entity.EventWithAttributes
import tools.amply.sdk.storage.database.entity.VersionedFullSessionEntity
import tools.amply.sdk.storage.datastore.LocalStoreProvider
import tools.amply.sdk.time.TimeSyncManagerInterface

/**
 * The local store as the SDK uses it: sessions and their events in the database, the user and
 * device ids in a preference store, and the device properties read from [deviceDataset].
 *
 * The running session lives in memory only, so after a restart no session runs until
 * [startSession]; sessions a previous process left open are ended by [update].
 *
 * @param customPropertyEventDispatcher Publishes a system event for each custom-property change.
 */
internal class LocalSessionManager(
    private val sessionStorage: SessionStorage,
    localStoreProvider: LocalStoreProvider,
    private val deviceDataset: DeviceDataSet,
    private val timeSyncManager: TimeSyncManagerInterface,
    private val customPropertyEventDispatcher: AssignableSystemEventDispatcher,
) : LocalSessionManagerInterface, LocalSessionGateway {

    /**
     * Holds only the user id and the device id, under USER_ID_KEY and DEVICE_ID_KEY.
     */
    private val identityStore: DataStore<Preferences> = localStoreProvider.provide(IDENTITY_STORE)
    /**
     * These DAOs are the same instances SessionStorage uses, so their calls inside
     * SessionStorage.inTransaction join its transaction.
     */
    private val sessionDao = sessionStorage.sessionDao
    private val eventDao = sessionStorage.eventDao
    private val customPropertyDao = sessionStorage.customPropertyDao

    /**
     * Null means no session is running. Only startSession sets this, and only
     * stopSession(sessionId) clears it, and only when it targets this id. Marked volatile so that
     * coroutines on other threads see the latest id.
     */
    @Volatile
    private var currentSessionId: String? = null

    // The session the last stopSession(sessionId) ended, for submitSessionStopping(null).
    @Volatile
    private var lastStoppedSessionId: String? = null

    /**
     * Null until the first getAllProperties or refreshProperties call. After that, each read
     * returns this snapshot.
     */
    @Volatile
    private var properties: Map<String, Any>? = null

    // MARK: - Sessions

    override fun getCurrentSessionId(): String? = currentSessionId

    /**
     * Does not end a session that is already running; it just replaces the current id, and the
     * replaced session stays open until update or a stop targets it.
     */
    override suspend fun startSession() {
        // A missing appVersion property gives an empty version string rather than failing. Any
        // other value is stored as its toString().
        val versionNumber = getAllProperties()[APP_VERSION_KEY]?.toString().orEmpty()
        // The version row, the numbering and the insert happen in one transaction. For example,
        // with 5 stored sessions, 2 of them in this version, the new one is numbered 6 in the app
        // and 3 in the version.
        val session = sessionStorage.createSession(
            id = UUID.randomUUID().toString(),
            versionNumber = versionNumber,
            startTimestampMs = timeSyncManager.now(),
        )
        // The id is set only after the insert returns, so events saved from now on find their
        // session row.
        currentSessionId = session.id
    }

    override suspend fun stopSession() {
        // The session keeps running after this call and can still receive events. A later stop
        // writes its end time again.
        val sessionId = currentSessionId ?: return
        sessionDao.setEndTimestamp(sessionId, timeSyncManager.now())
    }

    override suspend fun stopSession(sessionId: String?) {
        val current = currentSessionId
        // An explicit id wins over the running one. For example, with current "A",
        // stopSession("B") ends B and leaves A running, while stopSession(null) ends A and leaves
        // no session running.
        val target = sessionId ?: current ?: return
        sessionDao.setEndTimestamp(target, timeSyncManager.now())
        if (target == current) currentSessionId = null
        // Recorded even for a non-running session, so a following submitSessionStopping(null)
        // marks this same session.
        lastStoppedSessionId = target
    }

    override suspend fun update() {
        // Passes the running session's id so that the live session is excluded from the sessions
        // being ended.
        sessionDao.endOpenSessionsExcept(currentSessionId)
    }

    override suspend fun stopAllNotReportedSessions() {
        // The running session is excluded so that it stays unreported and its later events are
        // still uploaded.
        sessionDao.markReportedExcept(currentSessionId)
    }

    override suspend fun submitNotReportedEvents(eventIds: List<String>) {
        eventDao.markEventsAsProcessed(eventIds)
    }

    override suspend fun submitSessionStopping(sessionId: String?) {
        // With neither an id nor a previous stop, nothing is marked.
        val target = sessionId ?: lastStoppedSessionId ?: return
        sessionDao.markReportedIfDelivered(target)
    }

    override suspend fun notReportedSessions(): List<VersionedFullSessionEntity> =
        sessionDao.getNotReportedSessions()

    override suspend fun sessionsCount(): Int = sessionDao.count()

    /** Shifts the timestamps stored before the first server sync into the server's timebase. */
    suspend fun rebaseStoredTimestamps(offsetMs: Long, writtenBeforeMs: Long) {
        // SessionStorage skips the work entirely when offsetMs is 0.
        sessionStorage.rebaseTimestamps(offsetMs, writtenBeforeMs)
    }

    // MARK: - Events

    override suspend fun saveEvent(event: EventInterface) {
        // Events are never stored without a session; callers must catch this exception or start a
        // session first.
        val sessionId = currentSessionId ?: throw NoActiveSessionException()
        // The same id is used as the foreign key of every attribute built below.
        val eventId = UUID.randomUUID().toString()
        val entity = EventEntity(
            id = eventId,
            sessionId = sessionId,
            eventName = event.name,
            timestampMs = event.timestamp,
            eventType = event.type.toLocal(),
            isReported = false,
        )
        // Each property becomes one typed attribute row; see attributeOf for which column a value
        // lands in.
        val attributes = event.properties.map { (key, value) -> attributeOf(eventId, key, value) }
        // The event and its attributes are written by a single DAO call.
        eventDao.insertEventWithAttributes(entity, attributes)
    }

    override suspend fun getNotReportedEventsInCurrentSession(): List<EventWithAttributes> {
        // With no running session this returns an empty list and does not touch the database.
        val sessionId = currentSessionId ?: return emptyList()
        return eventDao.getUnprocessedEventsWithAttributesInSession(sessionId)
    }

    override suspend fun getNotReportedEventsInSession(sessionId: String): List<EventWithAttributes> =
        eventDao.getUnprocessedEventsWithAttributesInSession(sessionId)

    /**
     * Rebuilds events from stored rows; an attribute whose typed column is null is dropped rather
     * than returned as a null property.
     */
    override suspend fun getRecentEvents(limit: Int): List<EventInterface> =
        eventDao.getRecentEventsWithAttributes(limit).map { stored ->
            Event(
                name = stored.event.eventName,
                timestamp = stored.event.timestampMs,
                properties = stored.attributes.mapNotNull { attribute ->
                    attribute.value()?.let { attribute.attributeKey to it }
                }.toMap(),
                type = stored.event.eventType.toEventType(),
            )
        }

    /**
     * The DAO's min and max timestamps become firstTs and lastTs of each pair's aggregate.
     */
    override suspend fun getEventAggregates(): List<NamedEventAggregate> =
        eventDao.getEventAggregates().map { row ->
            NamedEventAggregate(
                name = row.eventName,
                type = row.eventType.toEventType(),
                aggregate = EventAggregate(row.count, row.minTs, row.maxTs),
            )
        }

    override suspend fun getEventsCount(
        name: String,
        type: EventType,
        params: Map<String, Any>,
        paramsOperators: Map<String, String>,
    ): Int = countOrUnavailable {
        // Any IllegalArgumentException from the builder turns into -1 through countOrUnavailable.
        EventQueryBuilder.buildTypedEventCountQuery(name, type.toLocal(), params, paramsOperators)
    }

    override suspend fun getEventsCountInSession(
        name: String,
        type: EventType,
        params: Map<String, Any>,
        paramsOperators: Map<String, String>,
    ): Int {
        // Returns -1 before building any query when no session is running, so "no session" is
        // never reported as zero events.
        val sessionId = currentSessionId ?: return COUNT_UNAVAILABLE
        return countOrUnavailable {
            EventQueryBuilder.buildTypedSessionEventCountQuery(name, type.toLocal(), sessionId, params, paramsOperators)
        }
    }

    override suspend fun getFilteredEventAggregate(
        name: String,
        type: EventType,
        filters: List<EventParamFilter>,
    ): EventAggregate {
        // Unlike the counts, builder exceptions are not caught here and reach the caller.
        val query = EventQueryBuilder.buildFilteredEventAggregateQuery(name, type.toLocal(), filters)
        val row = eventDao.aggregateEvents(query.toRoomRawQuery())
        return EventAggregate(row.count, row.minTs, row.maxTs)
    }

    override suspend fun getFilteredEventAggregates(requests: List<FilteredAggregateRequest>): List<EventAggregate> {
        val aggregates = mutableListOf<EventAggregate>()
        // chunkForBatching splits the requests; each batch runs as one query, and results are
        // appended batch by batch, so the output order matches the input order.
        for (batch in EventQueryBuilder.chunkForBatching(requests)) {
            val query = EventQueryBuilder.buildBatchedFilteredAggregateQuery(batch)
            // Each branch's row carries its position in the batch as batch_key.
            val rows = eventDao.aggregateEventsBatched(query.toRoomRawQuery()).associateBy { it.key }
            // A batch position with no returned row yields EMPTY. For example, with three requests
            // and rows only for keys 0 and 2, the result is [agg0, EMPTY, agg2].
            batch.indices.mapTo(aggregates) { index ->
                rows[index]?.let { EventAggregate(it.count, it.minTs, it.maxTs) } ?: EventAggregate.EMPTY
            }
        }
        return aggregates
    }

    /** Runs the count [build] makes; -1 when a param value has a type the builder refuses. */
    private suspend fun countOrUnavailable(build: () -> BoundSql): Int {
        // Only the query building is guarded; failures from the DAO call below propagate.
        val query = try {
            build()
        } catch (e: IllegalArgumentException) {
            Logger.warn("event", "Event count unavailable: ${e.message}")
            return COUNT_UNAVAILABLE
        }
        return eventDao.countEvents(query.toRoomRawQuery())
    }

    // MARK: - Device and user

    override suspend fun refreshProperties() {
        // Replaces the cached snapshot, so later reads, including the app version in startSession,
        // see the new values.
        properties = deviceDataset.getProperties()
    }

    /**
     * The first call reads the dataset and caches the result; later calls return the cache.
     */
    override suspend fun getAllProperties(): Map<String, Any> =
        properties ?: deviceDataset.getProperties().also { properties = it }

    /**
     * Reads the current snapshot of the preference store once.
     */
    override suspend fun getUserId(): String? = identityStore.data.first()[USER_ID_KEY]

    /** Stores the user id that later uploads carry; null removes it. */
    suspend fun setUserId(userId: String?) {
        // Null deletes the key instead of storing an empty value, so getUserId returns null again.
        identityStore.edit { prefs ->
            if (userId == null) prefs.remove(USER_ID_KEY) else prefs[USER_ID_KEY] = userId
        }
    }

    override suspend fun getOrCreateDeviceId(): String {
        // The check and the write run in one edit, so two callers never store two ids.
        val prefs = identityStore.edit { prefs ->
            if (prefs[DEVICE_ID_KEY] == null) prefs[DEVICE_ID_KEY] = UUID.randomUUID().toString()
        }
        // edit returns the preferences as they stand after the block, where the id is already set.
        return checkNotNull(prefs[DEVICE_ID_KEY])
    }

    // MARK: - Custom properties

    /** The stored value of [key] as it was set (a DATETIME as [DateTimeValue]), or null. */
    suspend fun getCustomProperty(key: String): Any? =
        customPropertyDao.get(key)?.let { entity ->
            if (entity.valueType == CustomPropertyValueType.DATETIME) {
                // Only here is a DATETIME wrapped back into DateTimeValue; a null datetime column
                // gives null.
                entity.datetimeValue?.let { DateTimeValue(it) }
            } else {
                entity.value()
            }
        }

    override suspend fun getAllCustomProperties(): Map<String, Any> = buildMap {
        for (entity in customPropertyDao.getAll()) {
            // Properties whose value is null are left out; DATETIME values come back as a raw Long
            // of epoch milliseconds.
            entity.value()?.let { put(entity.propertyKey, it) }
        }
    }

    /**
     * Goes through the batch path, so the single key gets the same validation and event.
     */
    suspend fun setCustomProperty(key: String, value: Any) {
        setCustomProperties(mapOf(key to value))
    }

    /**
     * Stores every property in one transaction, then publishes one [PROPERTY_SET_EVENT] per key.
     *
     * @throws IllegalArgumentException for a value that is not a String, number, Boolean or
     *   [DateTimeValue]; nothing is stored then.
     */
    suspend fun setCustomProperties(properties: Map<String, Any>) {
        // Every property in the call shares this one updatedAtMs.
        val updatedAtMs = timeSyncManager.now()
        // The whole map is converted before upsertAll runs, so an unsupported value throws before
        // anything is written.
        customPropertyDao.upsertAll(properties.map { (key, value) -> customPropertyOf(key, value, updatedAtMs) })
        properties.forEach { (key, value) ->
            val eventValue = if (value is DateTimeValue) value.epochMillis else value
            publish(PROPERTY_SET_EVENT, mapOf("key" to key, "value" to eventValue))
        }
    }

    /** Removes [key]; publishes [PROPERTY_REMOVED_EVENT] when it was stored. */
    suspend fun removeCustomProperty(key: String) {
        // Publishes only when delete reports at least one removed row; removing an absent key
        // stays silent.
        if (customPropertyDao.delete(key) > 0) {
            publish(PROPERTY_REMOVED_EVENT, mapOf("key" to key))
        }
    }

    /** Removes every custom property; publishes [PROPERTIES_CLEARED_EVENT] when any was stored. */
    suspend fun clearCustomProperties() {
        // The number of rows removed is sent as the event's count.
        val removed = customPropertyDao.deleteAll()
        if (removed > 0) {
            publish(PROPERTIES_CLEARED_EVENT, mapOf("count" to removed))
        }
    }

    /**
     * The event is typed SYSTEM and stamped with the synced clock, like the stored timestamps.
     */
    private suspend fun publish(name: String, eventProperties: Map<String, Any>) {
        customPropertyEventDispatcher.dispatch(
            Event(
                name = name,
                timestamp = timeSyncManager.now(),
                properties = eventProperties,
                type = EventType.SYSTEM,
            ),
        )
    }

    private companion object {
        /**
         * The sentinel returned by both count methods when a count cannot be computed.
         */
        const val COUNT_UNAVAILABLE = -1
        /**
         * Key of the device property that startSession uses as the session's version.
         */
        const val APP_VERSION_KEY = "appVersion"
        const val IDENTITY_STORE = "amply_identity"
        val USER_ID_KEY = stringPreferencesKey("user_id")
        val DEVICE_ID_KEY = stringPreferencesKey("device_id")
        const val PROPERTY_SET_EVENT = "CustomPropertySet"
        const val PROPERTY_REMOVED_EVENT = "CustomPropertyRemoved"
        const val PROPERTIES_CLEARED_EVENT = "CustomPropertiesCleared"

        /**
         * Stores an event property in the column of its type: Int, Long, Short and Byte as LONG,
         * Float and Double as DOUBLE, anything else not a String or Boolean as its text.
         */
        fun attributeOf(eventId: String, key: String, value: Any): EventAttributeEntity {
            // Each attribute row gets its own random id, separate from the event id.
            val id = UUID.randomUUID().toString()
            // For example, 3 is stored as LONG 3, 2.5f as DOUBLE 2.5, and the Char 'x' as STRING
            // "x". No value type is rejected here.
            return when (value) {
                is Boolean -> EventAttributeEntity(id, eventId, key, AttributeValueType.BOOLEAN, booleanValue = value)
                is Int, is Long, is Short, is Byte ->
                    EventAttributeEntity(id, eventId, key, AttributeValueType.LONG, longValue = (value as Number).toLong())
                is Float, is Double ->
                    EventAttributeEntity(id, eventId, key, AttributeValueType.DOUBLE, doubleValue = (value as Number).toDouble())
                else -> EventAttributeEntity(id, eventId, key, AttributeValueType.STRING, stringValue = value.toString())
            }
        }

        /**
         * Reads back the column chosen by attributeOf; it returns null when that column is empty.
         */
        fun EventAttributeEntity.value(): Any? = when (valueType) {
            AttributeValueType.STRING -> stringValue
            AttributeValueType.LONG -> longValue
            AttributeValueType.DOUBLE -> doubleValue
            AttributeValueType.BOOLEAN -> booleanValue
        }

        /**
         * Unlike attributeOf, this has no fallback to text: a type not listed here throws, which
         * is how setCustomProperties refuses unsupported values.
         */
        fun customPropertyOf(key: String, value: Any, updatedAtMs: Long): CustomPropertyEntity = when (value) {
            is String -> CustomPropertyEntity(key, CustomPropertyValueType.STRING, stringValue = value, updatedAtMs = updatedAtMs)
            is Boolean -> CustomPropertyEntity(key, CustomPropertyValueType.BOOLEAN, booleanValue = value, updatedAtMs = updatedAtMs)
            is Int, is Long, is Short, is Byte ->
                CustomPropertyEntity(key, CustomPropertyValueType.LONG, longValue = (value as Number).toLong(), updatedAtMs = updatedAtMs)
            is Float, is Double ->
                CustomPropertyEntity(key, CustomPropertyValueType.DOUBLE, doubleValue = (value as Number).toDouble(), updatedAtMs = updatedAtMs)
            is DateTimeValue ->
                CustomPropertyEntity(key, CustomPropertyValueType.DATETIME, datetimeValue = value.epochMillis, updatedAtMs = updatedAtMs)
            else -> throw IllegalArgumentException(
                "Unsupported custom property type: key='$key' ${value::class.simpleName}"
            )
        }

        /** The stored value, a DATETIME as epoch milliseconds. */
        fun CustomPropertyEntity.value(): Any? = when (valueType) {
            // The same mapping as the attribute version, plus DATETIME.
            CustomPropertyValueType.STRING -> stringValue
            CustomPropertyValueType.LONG -> longValue
            CustomPropertyValueType.DOUBLE -> doubleValue
            CustomPropertyValueType.BOOLEAN -> booleanValue
            CustomPropertyValueType.DATETIME -> datetimeValue
        }
    }
}
