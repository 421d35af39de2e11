package tools.amply.sdk.session

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import tools.amply.sdk.core.MuteManager
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.storage.LocalSessionManagerInterface
import tools.amply.sdk.storage.database.entity.EventEntity
import tools.amply.sdk.storage.database.entity.EventWithAttributes
import tools.amply.sdk.storage.database.entity.VersionedFullSessionEntity

/**
 * Stores events locally and periodically triggers their batched upload through [AmplySessionTracker].
 *
 * @property local Manager for storing and retrieving events locally
 * @property tracker Tracks session metadata for event association
 */
class AmplyEventsTracker(
    private val local: LocalSessionManagerInterface,
    private val tracker: AmplySessionTracker
) {
    /**
     * Coroutine scope for event tracking operations. Uses [Dispatchers.IO].
     *
     * [SupervisorJob] — to prevent the cancellation of all child process if any one of them failed.
     */
    private val innerScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Job of the running ticker flow.
     * Atomic to avoid a race condition, where there are two threads trying to start tracker.
     * */
    private val tickerJob = AtomicReference<Job?>(null)

    /**
     * Interval in milliseconds for periodic event batching.
     * Default value is [DEFAULT_BATCHING_PERIOD_MS] but can be adjusted.
     */
    internal var batchingPeriodMs: Long = 10_000

    /**
     * When set, the next [update] triggers a session update instead of an events update,
     * and the flag is reset afterwards.
     *
     * @see update
     */
    private var forceUpdate = false

    /**
     * Starts periodic event batching.
     */
    fun start() {
        // A quick exit only. Two callers can both pass this check, and the compareAndSet below
        // decides which one wins.
        if (tickerJob.get() != null) {
            return
        }

        // The period is read once here. Changing batchingPeriodMs later has no effect until stop
        // and start run again.
        val job = tickerFlow(batchingPeriodMs)
            .onEach {
                update()
            }.launchIn(innerScope)

        // When a concurrent start has already installed its job, this caller cancels its own
        // duplicate, so at most one ticker runs.
        if (!tickerJob.compareAndSet(null, job)) {
            job.cancel()
            return
        }

        Logger.debug("event", "Events batching started with period ${batchingPeriodMs}ms")
    }

    /** Stops periodic event batching. */
    fun stop() {
        // getAndSet makes sure only one caller cancels a given job. Calling stop before start, or
        // calling it twice, does nothing.
        val job = tickerJob.getAndSet(null) ?: return
        job.cancel()
        Logger.debug("event", "Events batching stopped")
    }

    /**
     * Queues an event for local storage and delayed server transmission.
     * Events will be batched according to [batchingPeriodMs].
     *
     * @param event Event to store and potentially transmit.
     * @return `true` if event was saved, `false` if storage is muted.
     */
    suspend fun save(event: EventInterface): Boolean {
        // While storage is muted the event is dropped instead of queued. It is never stored for
        // later.
        if (!MuteManager.mode.isStorageEnabled) {
            Logger.debug(
                category = "event",
                message = "Muted (level ${MuteManager.mode.level}) - event not saved: ${event.name}"
            )
            return false
        }

        val properties = event.properties?.keys?.joinToString(", ") ?: "none"
        Logger.debug(
            category = "event",
            message = "Event queued locally: ${event.name}",
            details = mapOf("eventName" to event.name, "properties" to properties)
        )

        local.saveEvent(event)
        return true
    }

    /**
     * Retrieves pending events from the current session.
     *
     * @return List of events with attributes that haven't been sent yet
     * @see LocalSessionManagerInterface.getNotReportedEventsInCurrentSession
     */
    suspend fun events(): List<EventWithAttributes> {
        val events = local.getNotReportedEventsInCurrentSession()

        if (events.isEmpty()) {
            Logger.debug(
                category = "event",
                message = "No pending events to flush"
            )
            return emptyList()
        } else {
            // Log break down by event name
            val eventBreakdown = events.groupBy { it.event.eventName }
                .map { (name, list) -> "$name: ${list.size}" }
                .joinToString(", ")

            Logger.debug(
                category = "event",
                message = "Collected ${events.size} pending events for flush",
                details = mapOf("totalCount" to events.size, "eventBreakdown" to eventBreakdown)
            )
            return events
        }
    }

    /**
     * Extracts not-reported events from a session entity and returns them in a flat list.
     * */
    fun events(session: VersionedFullSessionEntity): List<EventEntity> {
        // Keeps only the unreported events, in the order session.events lists them.
        return session.events.filter { it.isReported.not() }
    }

    /**
     * Processes pending events either in a batch or handling force flush.
     *
     * If [AmplyEventsTracker.forceUpdate] is set - updates session and resets the flag.
     * If not - just updates events.
     */
    private suspend fun update() {
        // A forced update replaces this tick's events update, so pending events wait for the next
        // tick. The flag is cleared only after updateSession returns, which means a throwing call
        // leaves it set.
        if (forceUpdate) {
            Logger.debug("session", "Force session update triggered")
            tracker.updateSession()
            forceUpdate = false
        } else {
            Logger.debug("event", "Batch timer fired - checking for pending events")
            tracker.updateEvents()
        }
    }

    /* ---------------------- Utilities ---------------------- */

    /**
     * Creates a ticker flow that ticks at a fixed period,
     * starting immediately or after an optional initial delay.
     *
     * @param period Interval between events
     * @param initialDelay Time delay before the first event
     * @return A [Flow] of ticker events (no data, just timing)
     */
    private fun tickerFlow(period: Long, initialDelay: Long = 0): Flow<Unit> = flow {
        // With the default zero delay, the first tick fires at once, so update runs as soon as
        // start is called.
        delay(initialDelay)
        while (true) {
            emit(Unit)
            // emit suspends until update finishes, so the wait counts from the end of an update.
            // With a 10_000 ms period and a 2 s update, runs start 12 s apart.
            delay(period)
        }
    }


    private companion object {
        @Deprecated(
            message = "Use AmplyConfig.autovacuumIntervalMs parameter to set autovacuum period",
            level = DeprecationLevel.ERROR
        )
        const val DEFAULT_BATCHING_PERIOD_MS = 10_000L
    }
}
