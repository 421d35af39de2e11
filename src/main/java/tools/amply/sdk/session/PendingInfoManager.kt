package tools.amply.sdk.session

import java.util.concurrent.atomic.AtomicReference
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.EventType
import tools.amply.sdk.logging.Logger

/**
 * Buffers events fired before the SDK finished bringing up its
 * session, and replays them once [applyPending] is called.
 */
internal class PendingInfoManager(
    private val replay: (EventInterface) -> Unit,
) {
    constructor(sessionManager: SessionManager) : this({ event -> sessionManager.event(event) })

    /**
     * Each event keeps the attempt it was queued under, so applyPending can tell lifecycle events
     * of an older attempt from current ones.
     */
    private data class Queued(val event: EventInterface, val attempt: Long)

    private val pending = AtomicReference<List<Queued>>(emptyList())
    private val currentAttempt = AtomicReference(0L)

    /** Bump the attempt counter. */
    fun init() {
        // After this, lifecycle events queued earlier count as stale in applyPending.
        currentAttempt.updateAndGet { it + 1 }
    }

    fun currentAttempt(): Long = currentAttempt.get()

    fun clear() {
        pending.set(emptyList())
    }

    /**
     * The default attempt is read when the call is made. The update function may run more than
     * once under contention, so overflow holds the result of the run that succeeded. With 500
     * queued, adding one drops the oldest and the size stays 500.
     */
    fun addEvent(event: EventInterface, attempt: Long = currentAttempt.get()) {
        val queued = Queued(event, attempt)
        var overflow = false
        pending.updateAndGet { current ->
            overflow = current.size >= MAX_PENDING_EVENTS
            if (overflow) {
                // Bound memory: drop the oldest rather than grow without limit.
                current.subList(1, current.size) + queued
            } else {
                current + queued
            }
        }
        if (overflow) {
            Logger.warn("session", "Pending event queue full ($MAX_PENDING_EVENTS); dropped oldest to bound memory")
        }
    }

    /**
     * Replay any events that were buffered.
     * Lifecycle events queued under an earlier attempt are discarded.
     */
    fun applyPending() {
        // Draining with getAndSet means events added while replaying stay queued for the next
        // call.
        val drained = pending.getAndSet(emptyList())
        if (drained.isEmpty()) return
        val attempt = currentAttempt.get()

        // Only lifecycle events from another attempt are dropped. Ordinary events replay whatever
        // their attempt, in queued order.
        val (stale, current) = drained.partition {
            it.attempt != attempt && describesItsOwnSession(it.event)
        }
        if (stale.isNotEmpty()) {
            Logger.debug("session", "Dropping ${stale.size} lifecycle event(s) from a session attempt that never became ready")
        }
        if (current.isEmpty()) return

        Logger.debug("session", "Replaying ${current.size} pending event(s)")
        current.forEach { replay(it.event) }
    }

    companion object {
        const val MAX_PENDING_EVENTS = 500
        // System events that belong to a single session attempt.
        private val SESSION_LIFECYCLE_EVENTS = setOf(
            "SessionStarted", "SessionFinished",
            "SdkInitialized", "ConfigFetchStarted", "ConfigFetchFinished",
        )

        /** True when the event is a system lifecycle event. Stale
         * copies of these must not be replayed into a new session. */
        internal fun describesItsOwnSession(event: EventInterface): Boolean =
            event.type == EventType.SYSTEM && event.name in SESSION_LIFECYCLE_EVENTS
    }
}
