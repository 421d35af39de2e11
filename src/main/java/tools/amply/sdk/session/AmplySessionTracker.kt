/*
 * Routes tracked events from local storage to the backend and keeps session state and server time
 * in step with each send. Events are saved through an events tracker, then handed back as batches
 * to a flush that runs under a mutex, so only one request is in flight at a time. Each flush
 * refreshes local state, builds one request covering every session with unreported events, and
 * sends it off the main thread. A successful send closes those sessions and marks the batch's
 * events as reported; a failed one leaves them stored for a later flush. The mute mode is checked
 * at each step: storage muting skips local session work, and network muting skips only the
 * request.
 */
package tools.amply.sdk.session

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tools.amply.sdk.core.CapabilityManifestEntry
import tools.amply.sdk.core.MuteManager
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.network.ApiClientInterface
import tools.amply.sdk.network.UpdateSessionResult
import tools.amply.sdk.session.remote.CapabilityManifestDto
import tools.amply.sdk.session.remote.DeviceDto
import tools.amply.sdk.session.remote.SessionDto
import tools.amply.sdk.session.remote.SessionRequestDto
import tools.amply.sdk.session.remote.UserDto
import tools.amply.sdk.session.remote.toJsonObjectProperties
import tools.amply.sdk.session.remote.toJsonProperties
import tools.amply.sdk.session.remote.toRemote
import tools.amply.sdk.storage.LocalSessionManagerInterface
import tools.amply.sdk.storage.database.entity.EventWithAttributes
import tools.amply.sdk.time.TimeSyncManagerInterface

/**
 * Orchestrates session state ([LocalSessionManagerInterface]), time synchronisation
 * ([TimeSyncManagerInterface]) and event delivery ([AmplyEventsTracker] / [ApiClientInterface])
 * into a single tracking pipeline, implementing [SessionTrackingGateway].
 */
class AmplySessionTracker(
    private val local: LocalSessionManagerInterface,
    private val apiClient: ApiClientInterface,
    private val timeSyncManager: TimeSyncManagerInterface,
    private val manifestProvider: (String) -> List<CapabilityManifestEntry> = { emptyList() },
) : SessionTrackingGateway {

    // Created lazily because the events tracker receives `this` at construction time.
    private val eventsTracker: AmplyEventsTracker by lazy {
        // The first call to startEventsBatching, event, an update method or a stop builds the
        // tracker, so `this` is fully constructed by the time it is passed in.
        AmplyEventsTracker(local, this)
    }

    // Serializes concurrent flushes so that whole-batch sends never interleave.
    private val flushMutex = Mutex()

    override fun getCurrentSessionId(): String? = local.getCurrentSessionId()

    override suspend fun startSession() {
        // With storage muted, no local session is created, and later stops return early for the
        // same reason.
        if (MuteManager.mode.isStorageEnabled) {
            local.startSession()
            Logger.info("session", "Session started locally")
        } else {
            Logger.info("session", "Session started (muted level ${MuteManager.mode.level} - no local session)")
        }
    }

    override fun startEventsBatching() {
        eventsTracker.start()
    }

    // The Boolean comes straight from the tracker's save; this class adds no checks of its own.
    override suspend fun event(event: EventInterface): Boolean = eventsTracker.save(event)

    /** Sends all events currently buffered in the events tracker. */
    override suspend fun updateSession() {
        // Runs even when the batch is empty, because the request is built from all unreported
        // sessions in storage, not from the batch alone.
        val batch = eventsTracker.events()
        updateInternal(batch)
    }

    /** Only sends a request if there are events to deliver. */
    override suspend fun updateEvents() {
        val batch = eventsTracker.events()
        if (batch.isEmpty()) return
        updateInternal(batch)
    }

    override suspend fun mayStop() {
        // Unlike stopSession, this neither stops the events tracker nor flushes pending events; it
        // only closes the local session.
        if (!MuteManager.mode.isStorageEnabled) return
        local.stopSession()
    }

    override suspend fun stopSession() = stopInternal(null)

    override suspend fun stopSession(sessionId: String?) = stopInternal(sessionId)

    private suspend fun updateInternal(batch: List<EventWithAttributes>) {
        // Network muting skips only the server request.
        if (!MuteManager.mode.isNetworkEnabled) {
            Logger.debug("network", "Muted (level ${MuteManager.mode.level}) - server update skipped")
            return
        }
        // A second caller suspends until the first flush has finished and released the lock,
        // including on an early return or an exception.
        flushMutex.withLock { flushLocked(batch) }
    }

    private suspend fun flushLocked(batch: List<EventWithAttributes>) {
        val eventCount = batch.size
        // The distinct names are used only for the log line below.
        val eventNames = batch.map { it.event.eventName }.distinct()

        Logger.debug("session", "Preparing to flush events to backend", mapOf(
            "eventCount" to eventCount,
            "eventNames" to eventNames.joinToString(", "),
        ))

        try {
            // This must finish before buildRequest so that the request is built after the local
            // update.
            withContext(Dispatchers.IO) { local.update() }

            val request = withContext(Dispatchers.IO) { buildRequest() }
            // Nothing is sent and nothing is marked, so the batch stays unreported.
            if (request.sessions.isEmpty()) {
                Logger.debug("session", "No unreported sessions — skipping backend update")
                return
            }

            val sessionsCount = request.sessions.size
            // For example, two sessions holding 3 and 4 events give 7. That can differ from
            // eventCount, because the request covers every unreported session, not just the batch.
            val totalEventsInRequest = request.sessions.sumOf { it.events.size }

            Logger.info(
                "network",
                "Sending events to backend: $totalEventsInRequest events in $sessionsCount session(s)",
                mapOf("totalEvents" to totalEventsInRequest, "sessions" to sessionsCount, "batchEvents" to eventCount),
            )

            val response = withContext(Dispatchers.IO) { apiClient.updateSession(request) }

            when (response) {
                is UpdateSessionResult.Success -> {
                    // The server clock is optional, and it is applied on both success and error so
                    // time sync still advances after a failed send.
                    response.serverClock?.let { timeSyncManager.sync(it.serverTimeMs, it.localTimeMs) }
                    Logger.info(
                        "network",
                        "Events sent successfully: $totalEventsInRequest events flushed to backend",
                        mapOf(
                            "eventCount" to totalEventsInRequest,
                            "serverTimeMs" to (response.serverClock?.serverTimeMs ?: "unread"),
                        ),
                    )

                    withContext(Dispatchers.IO) {
                        // All unreported sessions are stopped, but only the ids in this batch are
                        // marked as reported; other events sent in the same request stay
                        // unreported.
                        local.stopAllNotReportedSessions()
                        local.submitNotReportedEvents(batch.map { it.event.id })
                    }
                    Logger.debug("session", "Marked $eventCount events as reported in local storage")
                }

                is UpdateSessionResult.Error -> {
                    // No local state changes here, so the same events are collected again on the
                    // next flush.
                    response.serverClock?.let { timeSyncManager.sync(it.serverTimeMs, it.localTimeMs) }
                    Logger.warn(
                        "network",
                        "Failed to send events to backend - events will be retried on next batch",
                        mapOf("eventCount" to totalEventsInRequest),
                    )
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine can still be cancelled instead of the
            // cancellation being logged as an error.
            throw e
        } catch (e: Exception) {
            // Any other failure is logged and swallowed, and the caller returns normally with
            // events still unreported.
            Logger.error("session", "Error updating session: ${e.message}", mapOf("exception" to (e.message ?: "Unknown error")))
        }
    }

    private suspend fun stopInternal(sessionId: String?) {
        try {
            // The tracker is stopped before the mute check, so batching ends even when storage is
            // muted.
            eventsTracker.stop()

            if (!MuteManager.mode.isStorageEnabled) {
                Logger.info("session", "Session stopped (muted level ${MuteManager.mode.level} - no local operations)")
                return
            }

            local.stopSession(sessionId)

            // A given id limits the batch to that session; null uses the current session.
            val finalBatch = if (sessionId != null) {
                local.getNotReportedEventsInSession(sessionId)
            } else {
                local.getNotReportedEventsInCurrentSession()
            }

            // Flush all pending events one last time, but filter by sessionId if specified
            updateInternal(finalBatch)

            Logger.info("session", "Session stopped - final events flush attempted")
            withContext(Dispatchers.IO) { local.submitSessionStopping(sessionId) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.error("session", "Error stopping session: ${e.message}", mapOf("exception" to (e.message ?: "Unknown error")))
        }
    }

    /** Collects all sessions with not-yet-reported events and builds a full update request. */
    private suspend fun buildRequest(): SessionRequestDto {
        // Each session is paired with its own unreported events, read again from storage.
        val sessions = collectNotReportedSessions()

        val deviceProperties = local.getAllProperties()
        // When the property is absent, the manifest provider receives an empty version; the
        // default provider ignores it and returns no entries.
        val appVersion = deviceProperties["appVersionNormalized"]?.toString().orEmpty()
        val userProps = UserDto(local.getUserId(), local.getAllCustomProperties().toJsonProperties())
        val deviceProps = DeviceDto(local.getOrCreateDeviceId(), deviceProperties.toJsonObjectProperties())
        val manifest = manifestProvider(appVersion).map {
            // The kind is sent by its enum constant name.
            CapabilityManifestDto(it.canonicalKey, it.kind.name, it.appVersion)
        }

        return SessionRequestDto(
            user = userProps,
            device = deviceProps,
            sessions = sessions,
            canonicalCapabilityManifest = manifest,
        )
    }

    /** Collects all sessions with not-yet-reported events for delivery to the server. */
    private suspend fun collectNotReportedSessions(): List<SessionDto> =
        local.notReportedSessions().map { localSession ->
            localSession.session.toRemote(local.getNotReportedEventsInSession(localSession.session.id))
        }

    /** Unused; always returns null. */
    @Suppress("unused")
    private fun buildStopSessionRequest(): Session? {
        return null
    }
}
