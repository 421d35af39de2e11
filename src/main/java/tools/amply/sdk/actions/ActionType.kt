package tools.amply.sdk.actions

/**
 * The kind of action an [ActionFactory] can create, keyed by its wire value.
 */
enum class ActionType(val value: String) {
    /**
     * PlatformActionFactory compares these strings exactly, so renaming one stops that action type
     * from being created.
     */
    RATE_REVIEW("rateReview"),
    DEEP_LINK("deepLink"),
    MINI_APP("miniApp")
}
