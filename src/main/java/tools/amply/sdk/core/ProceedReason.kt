package tools.amply.sdk.core

/**
 * Why a gate let its caller proceed.
 */
enum class ProceedReason {
    /** The presenter reported the campaign completed. */
    Completed,
    /** The presenter reported the campaign dismissed. */
    Dismissed,
    /** No campaign was presented or it was abandoned: nothing to wait for, so the caller goes on. */
    FailOpen,
}
