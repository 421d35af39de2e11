package tools.amply.sdk.actions

/**
 * Why a presentation-backed action was abandoned.
 */
enum class UnavailableReason {
    /**
     * Ordinals follow declaration order, so appending keeps existing ordinals stable.
     */
    TimedOut,
    PresenterFailed,
    PresenterReported,
    PresenterWithdrawn,
}
