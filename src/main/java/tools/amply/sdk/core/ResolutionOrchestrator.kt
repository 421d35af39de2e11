package tools.amply.sdk.core

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import tools.amply.sdk.actions.AbortPolicy
import tools.amply.sdk.actions.ActionContext
import tools.amply.sdk.actions.CampaignPresenter
import tools.amply.sdk.actions.UnavailableReason
import tools.amply.sdk.actions.buildDeepLinkInfo
import tools.amply.sdk.campaigns.ActivationLock
import tools.amply.sdk.campaigns.CampaignManagerInterface
import tools.amply.sdk.campaigns.MatchResult
import tools.amply.sdk.events.Event
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.EventType
import tools.amply.sdk.events.campaignResolvedEvent
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.time.Time

/**
 * Drives a gated event end to end.
 *
 * In order:
 *
 * 1. **Persist** the gated event. A store that does not take it, or a persist that exceeds the bounded timeout,
 *    fails open without matching.
 * 2. Match inside the activation lock and look up the gate.
 * 3. A gate without a presenter (tombstoned) resolves with [UnavailableReason.PresenterWithdrawn] and the gate's
 *    abort policy; no impression is recorded for it.
 * 4. On a match, record the impression inside the lock. Without a gate, dispatch the action and proceed.
 * 5. Arm a [ResolutionCoordinator] (its timeout runs in the gate's scope, so cancelling that scope cancels it) and
 *    present on Main.
 *
 * The decision callback runs on Main.
 */
public class ResolutionOrchestrator internal constructor(
    internal val campaignManager: CampaignManagerInterface,
    internal val gateRegistry: GateRegistry,
    // Suspending record of the gated event: true means a store took it, false means none did.
    internal val recordEvent: suspend (EventInterface) -> Boolean,
    // Fire-and-forget system-event sink.
    private val recordSystemEvent: (EventInterface) -> Unit,
    // Suspending write for the impression, awaited inside the activation lock before the action is handed on.
    // Defaults to the fire-and-forget [recordSystemEvent].
    internal val persistSystemEvent: suspend (EventInterface) -> Unit = { recordSystemEvent(it) },
    // Notified with the impression after the decision; does nothing by default.
    private val notifySystemEvent: suspend (EventInterface) -> Unit = { },
    private val activationLock: ActivationLock = ActivationLock(),
    private val scope: CoroutineScope,
    private val mainDispatcher: CoroutineDispatcher,
    private val foregroundClock: ForegroundClock? = null,
) {

  // Carries the impression out of the lock so notifySystemEvent can run after it is released.
  private class Decided(
      val match: MatchResult,
      val context: ActionContext,
      val gate: GateEntry?,
      val impression: EventInterface,
  ) : Outcome

  private class WithdrawnGate(val match: MatchResult, val gate: GateEntry) : Outcome

  private sealed interface Outcome

    /**
     * Suspends until the gate for [eventName] resolves, then returns the [GateDecision].
     *
     * Cancelling the caller cancels the gate's work, cancels an armed coordinator and dismisses a presenter that was
     * handed out.
     */
    public suspend fun trackGated(eventName: String, properties: Map<String, Any>): GateDecision =
        suspendCancellableCoroutine { continuation ->
            var coordinator: ResolutionCoordinator? = null
            var presenter: CampaignPresenter? = null
            // Set once the continuation has resumed; onDecision can be reached from the
            // coordinator, the fail-open paths and the catch block, and resuming a second time
            // would throw.
            val resumed = AtomicBoolean(false)
            val dismissed = AtomicBoolean(false)
            // Both the cancellation handler and the queued present block may dismiss the same
            // presenter; the compare-and-set lets only the first call reach dismiss().
            val dismissOnce: (CampaignPresenter) -> Unit = { shown ->
                if (dismissed.compareAndSet(false, true)) {
                    shown.dismiss()
                }
            }
            // A child of the caller's job, so the gate's work ends with the caller.
            val callScope = CoroutineScope(continuation.context + Job(continuation.context[Job]))
            // May run on any thread. Dismissal is posted to Main to match where present() runs;
            // coordinator and presenter are null here if cancellation lands before arming.
            continuation.invokeOnCancellation {
                callScope.cancel()
                coordinator?.cancel()
                presenter?.let { shown -> runOnMain { dismissOnce(shown) } }
            }
            runGate(
                callScope,
                eventName,
                properties,
                onCoordinator = { coordinator = it },
                onPresenter = { presenter = it },
                dismissOnce = dismissOnce,
                onDecision = { decision ->
                    if (resumed.compareAndSet(false, true)) {
                        // Cancelling callScope after resuming stops whatever is still running in
                        // the gate, including the coordinator timeout started in that scope.
                        continuation.resume(decision)
                    }
                    callScope.cancel()
                },
            )
        }

  /**
   * Cold path: persist, evaluate, gate/impress/arm, present.
   *
   * onCoordinator fires once the coordinator is armed, before present; onPresenter fires with the presenter that is
   * about to be presented. dismissOnce runs when the scope is cancelled before presentation.
   */
    private fun runGate(
        gateScope: CoroutineScope,
        eventName: String,
        properties: Map<String, Any>,
        onCoordinator: (ResolutionCoordinator) -> Unit,
        onPresenter: (CampaignPresenter) -> Unit,
        dismissOnce: (CampaignPresenter) -> Unit = { it.dismiss() },
        onDecision: (GateDecision) -> Unit,
    ) {
        // The timestamp is taken on the calling thread, before the launch, so queueing delay does
        // not shift the event time.
        val event = Event(eventName, Time.nowSync(), properties, EventType.CUSTOM)
        gateScope.launch {
            var armedCoordinator: ResolutionCoordinator? = null
            try {
                // Step 1: Persist, bounded.
                val persisted = withTimeoutOrNull(GateConfig.RECORD_EVENT_TIMEOUT_MS) { recordEvent(event) }
                // null means the 2000 ms bound elapsed; false means recordEvent returned without
                // any store taking the event. Both fail open without matching.
                if (persisted != true) {
                    if (persisted == null) {
                        Logger.error("campaign", "campaign: event persist exceeded 2000ms — failing open")
                    } else {
                        Logger.debug(
                            "campaign",
                            "campaign: no store took the gated event (parked for the next session) — failing open without matching",
                        )
                    }
                    runOnMain { onDecision(failOpen()) }
                    return@launch
                }
                // Step 2: Match.
                val decided: Outcome? =
                    activationLock.withActivationWithin(GateConfig.ACTIVATION_LOCK_TIMEOUT_MS) {
                        val match =
                            campaignManager.evaluateMatch(event, properties)
                                ?: return@withActivationWithin null
                        // Keyed by the campaign action's URL.
                        val gate = gateRegistry.lookup(match.action.url)

                        // Step 3: a tombstoned gate resolves negative; the gate carries the policy it was created
                        // under, so the release honors the same Proceed/Cancel the registration set.
                        if (gate != null && gate.presenter == null) {
                            // Returned before the impression is built, so a tombstoned gate never
                            // records a CampaignShown.
                            return@withActivationWithin WithdrawnGate(match, gate)
                        }
                        val context =
                            ActionContext(
                                campaignId = match.campaign.id,
                                campaignName = match.campaign.name,
                                triggeringEvent = eventName,
                                eventProperties = properties,
                            )
                        // CampaignShown records the source event for attribution.
                        val impression = campaignShown(match, eventName)
                        // Awaited inside the lock, so the impression is written before the lock is
                        // released and before the action is dispatched or presented.
                        activationLock.recordImpression { persistSystemEvent(impression) }
                        Decided(match, context, gate, impression)
                    }
                if (decided == null) {
                    // No match, or no decision within the bound.
                    runOnMain { onDecision(failOpen()) }
                    return@launch
                }
                if (decided is WithdrawnGate) {
                    emitCampaignResolved(
                        decided.match.campaign.id,
                        RESULT_SKIPPED_NO_PRESENTER,
                        UnavailableReason.PresenterWithdrawn,
                    )
                    // Proceed fails open so the caller continues; Cancel reports the event as
                    // cancelled.
                    val outcome: GateDecision =
                        when (decided.gate.onAbort) {
                            AbortPolicy.Proceed -> failOpen()
                            AbortPolicy.Cancel -> GateDecision.Cancelled
                        }
                    runOnMain { onDecision(outcome) }
                    return@launch
                }
                // Outcome is sealed with two implementations; with null and WithdrawnGate handled
                // above, only Decided remains.
                decided as Decided
                val match = decided.match
                val context = decided.context

                val gate = decided.gate
                val impression = decided.impression
                // Runs after the lock is released, so a slow listener does not hold up other
                // activations.
                notifySystemEvent(impression)
                // Step 4: dispatch and proceed (no gate).
                if (gate == null) {
                    // With no gate the action is dispatched here and the caller proceeds at once;
                    // no coordinator is armed.
                    campaignManager.dispatch(match, context)
                    runOnMain { onDecision(failOpen()) }
                    return@launch
                }

                // Step 5: arm, optionally present.
                val presenter = checkNotNull(gate.presenter) { "a tombstoned gate reached presentation" }
                val coordinator =
                    ResolutionCoordinator(
                        policy = gate.onAbort,
                        mainDispatcher = mainDispatcher,
                        callback = onDecision,
                        emitTrack = { result, reason ->
                            emitCampaignResolved(match.campaign.id, result.name, reason)
                        },
                        log = { msg -> Logger.debug("campaign", msg) },
                        clock = foregroundClock,
                    )
                // Armed before present() so a release during presentation already has a
                // coordinator to resolve against; its timeout ends when gateScope is cancelled.
                coordinator.startTimeout(gateScope, gate.timeoutMs)
                // Recorded before anything else can throw, so the catch below routes a failure
                // through the armed coordinator instead of calling onDecision directly.
                armedCoordinator = coordinator
                onCoordinator(coordinator)
                onPresenter(presenter)
                // A match without an action URL yields an empty string for both deep-link info and
                // query parsing.
                val info = buildDeepLinkInfo(match.action.url ?: "", match.action.data, context)
                val params = parseQueryParams(match.action.url ?: "")
                // Arming happens before present() so the caller can already release the resolution; a cancelled
                // launch must still not present.
                if (!coroutineContext.isActive) {
                    coordinator.cancel()
                    return@launch
                }
                // Main confinement for the present() call. The gate scope is re-checked there because a cancel can
                // land while this block is queued on Main.
                runOnMain {
                    if (!gateScope.isActive) {
                        // Cancelled while queued: never present.
                        dismissOnce(presenter)
                        coordinator.cancel()
                        return@runOnMain
                    }
                    try {
                        presenter.present(params, info, coordinator)
                    } catch (t: Throwable) {
                        // Step 6: the presenter threw; convert that throw into a fail-open.
                        Logger.error("campaign", "campaign: presenter threw — failing open: ${t.message}")
                        // The coordinator already holds onDecision as its callback, so the
                        // fail-open goes through it rather than past it.
                        coordinator.failOpen(UnavailableReason.PresenterFailed)
                    }
                }
            } catch (t: Throwable) {
                Logger.error("campaign", "campaign: orchestration error — failing open: ${t.message}")
                val armed = armedCoordinator
                if (armed != null) {
                    armed.failOpen(UnavailableReason.PresenterFailed)
                } else {
                    runOnMain { onDecision(failOpen()) }
                }
            }
        }
    }

    private fun failOpen(): GateDecision.Proceed = GateDecision.Proceed(ProceedReason.FailOpen)

    private fun runOnMain(block: () -> Unit) {
        // A fresh scope on mainDispatcher, not a child of the gate scope, so a queued block still
        // runs after cancellation; blocks that must not act then re-check the gate scope
        // themselves.
        CoroutineScope(mainDispatcher).launch { block() }
    }

    private fun campaignShown(match: MatchResult, sourceEvent: String): EventInterface =
        Event(
            "CampaignShown",
            Time.nowSync(),
            mapOf("source" to sourceEvent, "campaignId" to match.campaign.id),
            EventType.SYSTEM,
        )

    private fun emitCampaignResolved(campaignId: String, result: String, reason: UnavailableReason?) {
        recordSystemEvent(campaignResolvedEvent(campaignId, result, reason?.name))
    }

  companion object {
    const val RESULT_SKIPPED_NO_PRESENTER = "SkippedNoPresenter"

    const val RESULT_SKIPPED_NO_CONTINUATION = "SkippedNoContinuation"
  }
}
