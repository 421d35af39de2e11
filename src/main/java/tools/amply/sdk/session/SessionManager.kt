package tools.amply.sdk.session

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import tools.amply.sdk.campaigns.ActivationLock
import tools.amply.sdk.campaigns.CampaignManagerInterface
import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.core.ListenerToken
import tools.amply.sdk.core.ListenerTokens
import tools.amply.sdk.core.MuteManager
import tools.amply.sdk.events.Event
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.EventType
import tools.amply.sdk.events.SystemEventsListener
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.storage.NoActiveSessionException

/**
 * This class manages initiating sessions and processing events safely.
 */
class SessionManager(
    private val campaignManager: CampaignManagerInterface,
    private val sessionTracker: SessionTracker,
    private val amplySessionTracker: SessionTrackingGateway,
    private val isGateUrl: (String) -> Boolean = { false },
    private val sessionFactory: (
        CampaignManagerInterface,
        SessionTrackingGateway,
        SystemEventsListener?,
        (String) -> Boolean,
    ) -> SessionHandle = { manager, tracker, listener, gatePredicate ->
        Session(manager, tracker, gate = gatePredicate).also { it.systemEventsListener = listener }
    },
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
) {
    internal var sessionSubscriptionJob: Job? = null
    internal val pendingInfoManager = PendingInfoManager(this)
    // Serialises background sync writes against activations. Each new
    // session is handed this lock, and the carried-event drain runs under it.
    internal var activationLock: ActivationLock = ActivationLock()

    // Starts as EMPTY and then mirrors the state of the current session while it is observed.
    private val internalState = MutableStateFlow(AmSessionState.EMPTY)
    val state: StateFlow<AmSessionState> = internalState

    /**
     * True while a session exists and is in an active state
     * (`READY` or `ACTIVATED`). Decides whether an event is routed to the
     * session immediately or buffered in [pendingInfoManager].
     */
    private val isSessionActive: Boolean
        get() {
            // A null session counts as inactive, so events are buffered.
            val currentState = session?.sessionState
            return currentState == AmSessionState.READY ||
                currentState == AmSessionState.ACTIVATED
        }

    private var previousSessionState: PreviousSessionState? = null
    var session: SessionHandle? = null
        private set
    lateinit var config: AmplyConfig
    private var hasSessionStartedBefore = false

    private var systemEventsListener: SystemEventsListener? = null
    private var systemEventsTokenId: Long? = null

    // System events with no session to write to, kept for a session that
    // may open later.
    private val unwrittenSystemEvents = AtomicReference<List<Carried>>(emptyList())

    // Reads false with no session. Setting it with no session does nothing, and the value is not
    // kept for the next session.
    var enabled: Boolean
        get() = session?.isActivationsEnabled ?: false
        set(value) {
            session?.isActivationsEnabled = value
        }

    /**
     * This method initializes the session and begins observing to related state changes.
     */
    fun init(config: AmplyConfig) {
        this.config = config

        // Subscribe to the session tracker
        sessionTracker.state().onEach { sessionEvent ->
            when (sessionEvent) {
                SessionEvent.STARTED -> startSession()
                SessionEvent.MAY_STOP -> sessionMayStop()
                SessionEvent.STOPPED -> stopSession()
                // These tracker events neither start nor stop a session.
                SessionEvent.INITIAL, SessionEvent.MERGED -> {
                }
            }
        }.launchIn(scope)
    }

    fun event(event: EventInterface) {
        processEventInternal(event)
    }

    suspend fun recordEvent(event: EventInterface) {
        recordEventReportingPersistence(event)
    }

    /** Routes [event] and tells the caller whether it was persisted now
     *  — `false` means it was buffered in [pendingInfoManager] or not persisted. */
    internal suspend fun recordEventReportingPersistence(event: EventInterface): Boolean {
        val activeSession = session
        // `session` is read once into `activeSession` so a concurrent `stopSession` cannot null it
        // between the check and the call.
        return if (isSessionActive && activeSession != null) {
            val session = activeSession as? Session
            if (session != null) {
                session.recordEventReportingPersistence(event)
            } else {
                // Handles other than `Session` give no persistence result, so the event counts as
                // persisted.
                activeSession.recordEvent(event)
                true
            }
        } else {
            pendingInfoManager.addEvent(event)
            false
        }
    }

    /** Install the system-events listener and hand it to the current session. */
    fun setSystemEventListener(listener: SystemEventsListener): ListenerToken {
        val token = ListenerTokens.issue()
        systemEventsTokenId = token.tokenId
        systemEventsListener = listener
        session?.systemEventsListener = listener
        return token
    }

    /** Uninstall [token]'s listener, unless one installed later. */
    fun clearSystemEventListener(token: ListenerToken) {
        // A stale token from an earlier install must not remove a listener installed after it.
        if (systemEventsTokenId != token.tokenId) return
        systemEventsTokenId = null
        val withdrawn = systemEventsListener
        systemEventsListener = null
        // Withdraw it from the session too, but never clobber a listener
        // installed on the session by another route.
        if (session?.systemEventsListener === withdrawn) {
            session?.systemEventsListener = null
        }
    }

    /** Hand [event] to the current session, if any, as a system event. */
    fun recordSystemEvent(event: EventInterface) {
        session?.recordSystemEvent(event)
    }

    /**
     * Write [event] server-side: through the current session if there is
     * one, otherwise straight to the session tracker.
     *
     * With no active session on the server the event is carried for the
     * next session; any other failure is logged and the event dropped.
     * Returns whether it reached the server.
     */
    suspend fun persistSystemEvent(event: EventInterface): Boolean {
        val activeSession = session
        if (activeSession != null) {
            // A session takes over the write entirely, and the tracker fallback below is used only
            // when there is none.
            return activeSession.persistSystemEvent(event)
        }
        return try {
            amplySessionTracker.event(event)
        } catch (error: CancellationException) {
            throw error
        } catch (error: NoActiveSessionException) {
            carryUnwritten(event)
        } catch (error: Exception) {
            Logger.error("event", "System event rejected: ${event.name} - $error")
            false
        }
    }

    /** Notify the system-events listener of [event] through the current
     *  session without recording it again. No-op with no session. */
    suspend fun notifySystemEvent(event: EventInterface) {
        session?.notifySystemEvent(event)
    }

    /** Parks a system event with no session to write to. Always returns `false`. */
    private fun carryUnwritten(event: EventInterface): Boolean = park(Carried(event))

    /** Parks [carried] for the next session, lost oldest-first past the cap
     *  (100). Only system events that don't describe their own session park,
     *  and only while storage is enabled. Always returns `false`. */
    internal fun park(carried: Carried): Boolean {
        val event = carried.event
        // Nothing is held while storage is disabled, for non-system events, or for events that
        // describe their own session.
        if (!MuteManager.mode.isStorageEnabled) return false
        if (event.type != EventType.SYSTEM) return false
        if (PendingInfoManager.describesItsOwnSession(event)) return false
        var current: List<Carried>
        var overCap: Boolean
        var next: List<Carried>
        // Compare-and-set retry loop. If another thread swapped the list between get and set, the
        // new list is rebuilt from the fresh one, so no concurrent park is lost.
        do {
            current = unwrittenSystemEvents.get()
            // At the cap the oldest entry is dropped before appending, so the size stays at 100.
            // With 100 held, parking one more removes the first and keeps 100.
            overCap = current.size >= MAX_UNWRITTEN_SYSTEM_EVENTS
            next = if (overCap) {
                (current.drop(1) + carried)
            } else {
                (current + carried)
            }
        } while (!unwrittenSystemEvents.compareAndSet(current, next))
        if (overCap) {
            Logger.warn(
                "session",
                "Unwritten system-event buffer full ($MAX_UNWRITTEN_SYSTEM_EVENTS); dropped oldest",
            )
        }
        // The result is returned as the caller's "written" flag, and a parked event has not
        // reached the server.
        return false
    }

    /** Writes carried events as a trickle, oldest-first, behind activations.
     *  An event the server still has no session for goes back to the buffer
     *  a bounded number of times, and a budget overrun keeps the remainder
     *  for the next drain. */
    internal suspend fun drainUnwrittenSystemEvents() {
        // Take the whole buffer in one atomic swap, so events parked during this drain, retries
        // included, land in a fresh list behind the ones taken here.
        val carried = unwrittenSystemEvents.getAndSet(emptyList())
        if (carried.isEmpty()) return
        Logger.debug("session", "Writing ${carried.size} carried system event(s)")
        val remaining = ArrayDeque(carried)
        // On timeout the block is cancelled and null returned. `remaining` then still holds the
        // events not yet taken off it, and they are parked again below.
        withTimeoutOrNull(CARRIED_DRAIN_BUDGET_MS) {
            activationLock.withActivation {
                while (remaining.isNotEmpty()) {
                    val queued = remaining.removeFirst()
                    val event = queued.event
                    val written = try {
                        amplySessionTracker.event(event)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: NoActiveSessionException) {
                        // No session after all. Keep the event for the next
                        // one, up to MAX_CARRY_ATTEMPTS tries.
                        val next = queued.copy(attempts = queued.attempts + 1)
                        // With a cap of 3, an event parked with 0 attempts is parked again after
                        // its first and second failed drains, and dropped after the third.
                        if (next.attempts < MAX_CARRY_ATTEMPTS) {
                            park(next)
                        } else {
                            Logger.warn("session", "Carried ${event.name} dropped after $MAX_CARRY_ATTEMPTS attempts")
                        }
                        false
                    } catch (error: Exception) {
                        Logger.warn("session", "Carried ${event.name} failed: $error")
                        false
                    }
                    if (!written) Logger.debug("session", "Carried ${event.name} did not land")
                }
            }
        }
        // Out of budget: the remainder waits its turn behind the rest of the
        // buffer. The cap can drop it there if pressure overtakes it.
        remaining.forEach { park(it) }
    }

    private fun processEventInternal(event: EventInterface) {
        if (isSessionActive) {
            session?.event(event)
        } else {
            pendingInfoManager.addEvent(event)
        }
    }

    private fun startSession() {
        // The first start after construction is tagged "cold", and every later one "warm".
        val sourceTag = if (hasSessionStartedBefore) "warm" else "cold"
        hasSessionStartedBefore = true

        pendingInfoManager.init()

        session = sessionFactory(
            campaignManager,
            amplySessionTracker,
            systemEventsListener,
            isGateUrl,
        )

        // Share the activation lock with the session so its activations
        // and the carried-event drain run serially.
        (session as? Session)?.setActivationLock(activationLock)

        // Events the session cannot persist go back to the buffer under
        // the attempt this session started with.
        val ownAttempt = pendingInfoManager.currentAttempt()

        // Hand a data event the session could not persist back to the
        // pending buffer.
        (session as? Session)?.setOnEventUnpersisted { event ->
            pendingInfoManager.addEvent(event, ownAttempt)
        }

        // Carry a system event the session could not persist for the
        // session that opens next.
        (session as? Session)?.setOnSystemEventUnpersisted { carried ->
            carryUnwritten(carried)
        }

        // Called after the lock and both unpersisted hooks are installed, so anything the session
        // reports from `start` onward reaches them.
        session!!.start(config)

        listenActiveSessionState()

        // Send SessionStarted event
        event(Event("SessionStarted", properties = mapOf("type" to sourceTag), type = EventType.SYSTEM))
    }

    private fun listenActiveSessionState() {
        sessionSubscriptionJob = scope.launch {
            session?.stateSubscription?.collect { currentSessionState ->
                internalState.value = currentSessionState
                when (currentSessionState) {
                    AmSessionState.READY -> {
                        // Carried system events are drained before pending events are applied, and
                        // that drain runs under the shared activation lock.
                        drainUnwrittenSystemEvents()
                        pendingInfoManager.applyPending()
                    }
                    AmSessionState.FINISHED -> {
                        // The session is finished, so this collector cancels its own job and stops
                        // observing it. A newer session's collector is left running.
                        val ownJob = coroutineContext.job
                        if (sessionSubscriptionJob === ownJob) sessionSubscriptionJob = null
                        ownJob.cancel()
                    }
                    else -> {
                    }
                }
            }
        }
    }

    private fun sessionMayStop() {
        session?.mayStop()
    }

    private fun stopSession() {
        // The session is cleared before it stops, so events arriving during the stop are buffered
        // instead of going to the stopping session.
        val stoppingSession = session
        session = null
        val stoppingSessionId = amplySessionTracker.getCurrentSessionId()
        stoppingSession?.stop(
            stoppingSessionId,
            Event("SessionFinished", properties = emptyMap(), type = EventType.SYSTEM),
        )
    }

    /** An event parked with nothing to write it to. */
    internal data class Carried(val event: EventInterface, val attempts: Int = 0)

    companion object {
        // Overflow loses the oldest. Only system events with no other
        // writer are ever held.
        const val MAX_UNWRITTEN_SYSTEM_EVENTS = 100

        // How many drains a carried event gets before it is dropped.
        private const val MAX_CARRY_ATTEMPTS = 3

        // Time budget for one drain of carried events.
        private const val CARRIED_DRAIN_BUDGET_MS = 2_000L
    }
}
