package tools.amply.sdk.session

import kotlinx.coroutines.flow.StateFlow
import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.SystemEventsListener

/**
 * Seam between event emitters and the session backend.
 */
interface SessionHandle {
    /** Current session state. */
    val sessionState: AmSessionState

    /**
     * Observable session state.
     */
    val stateSubscription: StateFlow<AmSessionState>

    /** Whether activations are enabled. */
    var isActivationsEnabled: Boolean

    /** Observer for system events. */
    var systemEventsListener: SystemEventsListener?

    /** Starts the session with [config]. */
    fun start(config: AmplyConfig)

    /** Submits an event. */
    fun event(event: EventInterface)

    /** Records an event. */
    suspend fun recordEvent(event: EventInterface)

    fun recordSystemEvent(event: EventInterface)

    suspend fun persistSystemEvent(event: EventInterface): Boolean

    suspend fun notifySystemEvent(event: EventInterface)

    fun mayStop()

    /**
     * By default sessionId and finalEvent are ignored and stop() is called.
     */
    fun stop(sessionId: String?, finalEvent: EventInterface?) {
        stop()
    }

    /**
     * Delegates with no final event.
     */
    fun stop(sessionId: String?) {
        stop(sessionId, null)
    }

    fun stop()
}
