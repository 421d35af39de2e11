package tools.amply.sdk.actions

/**
 * What a gate decides when its campaign is abandoned without an outcome from the presenter (timeout,
 * presenter reported unavailable, presenter withdrawn).
 */
enum class AbortPolicy {
    /** The caller proceeds (fail open). */
    Proceed,
    /** The caller's gated flow is cancelled. */
    Cancel,
}
