package tools.amply.sdk.core

internal object GateConfig {
    const val DEFAULT_TIMEOUT_MS = 60_000L
    /**
     * register clamps any positive timeout into MIN_TIMEOUT_MS..MAX_TIMEOUT_MS. A zero or negative
     * timeout gets DEFAULT_TIMEOUT_MS.
     */
    const val MIN_TIMEOUT_MS = 1_000L
    /** 2 min upper bound for a gate timeout. */
    const val MAX_TIMEOUT_MS = 120_000L
    const val RECORD_EVENT_TIMEOUT_MS = 2_000L
    const val ACTIVATION_LOCK_TIMEOUT_MS = 2_000L
}
