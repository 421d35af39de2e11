package tools.amply.sdk.session

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import tools.amply.sdk.campaigns.ActivationLock
import tools.amply.sdk.campaigns.CampaignManagerInterface
import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.events.Event
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.EventType
import tools.amply.sdk.events.SystemEventsListener
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.storage.NoActiveSessionException

/**
 * One app session, created by [SessionManager] when the app comes to the foreground.
 *
 * [start] starts the stored session and the event batching through the [tracker], loads the cached
 * campaigns and then fresh ones, and turns [AmSessionState.READY]. Every event is then persisted
 * and, unless activations are off or the event is a registered gate's ([gate]), matched against
 * the campaigns under the shared activation lock; a campaign that runs is recorded as
 * `CampaignShown`. [stop] records the final event and stops the stored session with a last upload.
 *
 * The work runs one item at a time, in the order it was handed in, so events are stored in order
 * and the stop comes after them.
 */
class Session(
    private val campaignManager: CampaignManagerInterface,
    private val tracker: SessionTrackingGateway,
    private val gate: (String) -> Boolean = { false },
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
) : SessionHandle {

    private val state = MutableStateFlow(AmSessionState.EMPTY)
    private val work = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    // Replaced by the session manager's lock, so activations and its carried-event drain run
    // serially.
    private var lock = ActivationLock()

    // Both hand an event back to the session manager; they do nothing until it installs them.
    private var onEventUnpersisted: (EventInterface) -> Unit = { }
    private var onSystemEventUnpersisted: (EventInterface) -> Unit = { }

    override val sessionState: AmSessionState
        get() = state.value

    override val stateSubscription: StateFlow<AmSessionState> = state

    override var isActivationsEnabled: Boolean = true

    @Volatile
    override var systemEventsListener: SystemEventsListener? = null

    internal fun setActivationLock(lock: ActivationLock) {
        this.lock = lock
    }

    /** [handler] takes the data events that found no stored session. */
    internal fun setOnEventUnpersisted(handler: (EventInterface) -> Unit) {
        onEventUnpersisted = handler
    }

    /** [handler] takes the system events that found no stored session. */
    internal fun setOnSystemEventUnpersisted(handler: (EventInterface) -> Unit) {
        onSystemEventUnpersisted = handler
    }

    override fun start(config: AmplyConfig) {
        state.value = AmSessionState.STARTING
        // The opening is the first item, so nothing queued before READY runs ahead of it.
        submit(null) { open() }
        scope.launch {
            for (item in work) step("work") { item() }
        }
    }

    private suspend fun open() {
        step("start") {
            tracker.startSession()
            tracker.startEventsBatching()
        }
        if (sdkInitializedRecorded.compareAndSet(false, true)) {
            record(systemEvent("SdkInitialized"))
        }
        step("cached campaigns") { campaignManager.loadCachedCampaigns() }
        record(systemEvent("ConfigFetchStarted"))
        step("campaigns fetch") { campaignManager.fetchCampaigns() }
        record(systemEvent("ConfigFetchFinished", mapOf("campaigns" to campaignManager.campaigns.size)))
        state.value = AmSessionState.READY
        Logger.info("session", "Session ready: ${campaignManager.campaigns.size} campaigns")
    }

    override fun event(event: EventInterface) {
        submit(event) { process(event) }
    }

    override suspend fun recordEvent(event: EventInterface) {
        recordEventReportingPersistence(event)
    }

    /** Persists [event] without matching it; whether it was stored now. */
    internal suspend fun recordEventReportingPersistence(event: EventInterface): Boolean = write(event) == true

    override fun recordSystemEvent(event: EventInterface) {
        submit(event) { record(event) }
    }

    override suspend fun persistSystemEvent(event: EventInterface): Boolean = write(event) == true

    override suspend fun notifySystemEvent(event: EventInterface) {
        val listener = systemEventsListener ?: return
        // A throwing listener must not break the session's work.
        runCatching { listener.onEvent(event) }
            .onFailure { Logger.warn("event", "System events listener failed on ${event.name}: $it") }
    }

    override fun mayStop() {
        submit(null) { tracker.mayStop() }
    }

    override fun stop(sessionId: String?, finalEvent: EventInterface?) {
        submit(finalEvent) {
            finalEvent?.let { record(it) }
            tracker.stopSession(sessionId)
            state.value = AmSessionState.FINISHED
            Logger.info("session", "Session finished")
        }
        // Work already queued still runs; anything handed in later is handed back.
        work.close()
    }

    override fun stop() {
        stop(null, null)
    }

    /** Persists [event], tells the listener about a system event, then runs a matching campaign. */
    private suspend fun process(event: EventInterface) {
        // An event handed back is matched when it is replayed in a later session.
        write(event) ?: return
        if (event.type == EventType.SYSTEM) notifySystemEvent(event)
        if (!isActivationsEnabled || gate(event.name)) return
        val impression = lock.withActivation {
            val campaign = campaignManager.activate(event, event.properties) ?: return@withActivation null
            systemEvent("CampaignShown", mapOf("source" to event.name, "campaignId" to campaign.id)).also { shown ->
                lock.recordImpression { persistSystemEvent(shown) }
            }
        } ?: return
        state.value = AmSessionState.ACTIVATED
        notifySystemEvent(impression)
    }

    /** Persists a system event and tells the listener about it. */
    private suspend fun record(event: EventInterface) {
        write(event)
        notifySystemEvent(event)
    }

    /**
     * Saves [event] through the gateway: whether it was stored, or null when no stored session
     * took it and it was handed back to the session manager.
     */
    private suspend fun write(event: EventInterface): Boolean? = try {
        tracker.event(event)
    } catch (error: CancellationException) {
        throw error
    } catch (error: NoActiveSessionException) {
        handBack(event)
        null
    } catch (error: Exception) {
        Logger.error("event", "Event not persisted: ${event.name} - $error")
        false
    }

    private fun handBack(event: EventInterface) {
        if (event.type == EventType.SYSTEM) onSystemEventUnpersisted(event) else onEventUnpersisted(event)
    }

    /** Queues [item]; after the stop, [event] (if any) is handed back instead. */
    private fun submit(event: EventInterface?, item: suspend () -> Unit) {
        if (work.trySend(item).isFailure) event?.let { handBack(it) }
    }

    private suspend fun step(name: String, block: suspend () -> Unit) {
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Logger.error("session", "Session $name failed: $error")
        }
    }

    private fun systemEvent(name: String, properties: Map<String, Any> = emptyMap()): EventInterface =
        Event(name = name, properties = properties, type = EventType.SYSTEM)

    private companion object {
        // SdkInitialized is recorded by the first session of the process only.
        val sdkInitializedRecorded = AtomicBoolean(false)
    }
}
