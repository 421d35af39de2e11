package tools.amply.sdk.core

/**
 * What a gated event's caller should do, as returned by `trackGated`.
 */
sealed interface GateDecision {
    /** The caller proceeds with its flow; [reason] tells why. */
    data class Proceed(val reason: ProceedReason) : GateDecision

    /** The caller's flow is cancelled (the gate's [tools.amply.sdk.actions.AbortPolicy.Cancel]). */
    data object Cancelled : GateDecision
}
