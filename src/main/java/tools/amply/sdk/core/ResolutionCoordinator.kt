package tools.amply.sdk.core

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tools.amply.sdk.actions.AbortPolicy
import tools.amply.sdk.actions.CampaignResult
import tools.amply.sdk.actions.UnavailableReason

/**
 * Resolves one gated presentation exactly once: by the presenter's outcome ([resolve]), by the
 * timeout (the gate's [AbortPolicy]) or by a fail-open. The first of these wins; the rest are
 * ignored. The outcome is reported through `emitTrack` (the `CampaignResolved` event) and the
 * [GateDecision] is delivered to the callback on the main dispatcher. [cancel] disarms it without
 * a decision.
 */
class ResolutionCoordinator internal constructor(
    private val policy: AbortPolicy,
    private val mainDispatcher: CoroutineDispatcher,
    private val callback: (GateDecision) -> Unit,
    private val emitTrack: (CampaignResult, UnavailableReason?) -> Unit,
    private val log: (String) -> Unit,
    private val clock: ForegroundClock?,
) {
    private val settled = AtomicBoolean(false)

    @Volatile
    private var timeoutJob: Job? = null

    private val armedAtMs: Long? = clock?.nowMs()

    /**
     * The presenter's outcome. [CampaignResult.Completed] and [CampaignResult.Dismissed] let the
     * caller proceed with that reason; [CampaignResult.Unavailable] resolves by the gate's abort policy.
     */
    fun resolve(result: CampaignResult) {
        when (result) {
            CampaignResult.Completed -> settle(GateDecision.Proceed(ProceedReason.Completed), result, null)
            CampaignResult.Dismissed -> settle(GateDecision.Proceed(ProceedReason.Dismissed), result, null)
            CampaignResult.Unavailable -> settle(abortDecision(), result, UnavailableReason.PresenterReported)
        }
    }

    /** Resolves by the abort policy once [timeoutMs] elapse, unless resolved first; runs in [scope]. */
    internal fun startTimeout(scope: CoroutineScope, timeoutMs: Long) {
        if (settled.get()) return
        timeoutJob = scope.launch {
            delay(timeoutMs)
            settle(abortDecision(), CampaignResult.Unavailable, UnavailableReason.TimedOut)
        }
    }

    /** Resolves as unavailable for [reason] and lets the caller proceed, whatever the policy. */
    internal fun failOpen(reason: UnavailableReason) {
        settle(GateDecision.Proceed(ProceedReason.FailOpen), CampaignResult.Unavailable, reason)
    }

    /** Disarms the coordinator: no decision is delivered and later outcomes are ignored. */
    internal fun cancel() {
        if (!settled.compareAndSet(false, true)) return
        timeoutJob?.cancel()
        log("gate: resolution cancelled")
    }

    private fun abortDecision(): GateDecision =
        when (policy) {
            AbortPolicy.Proceed -> GateDecision.Proceed(ProceedReason.FailOpen)
            AbortPolicy.Cancel -> GateDecision.Cancelled
        }

    private fun settle(decision: GateDecision, result: CampaignResult, reason: UnavailableReason?) {
        if (!settled.compareAndSet(false, true)) {
            log("gate: ignored $result after the resolution was settled")
            return
        }
        timeoutJob?.cancel()
        val elapsed = armedAtMs?.let { start -> clock?.let { " after ${it.nowMs() - start}ms" } } ?: ""
        log("gate: resolved $result${reason?.let { " ($it)" } ?: ""}$elapsed -> $decision")
        // A failed report must not keep the decision from the caller.
        runCatching { emitTrack(result, reason) }.onFailure { log("gate: CampaignResolved not reported: ${it.message}") }
        CoroutineScope(mainDispatcher).launch { callback(decision) }
    }
}
