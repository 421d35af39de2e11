package tools.amply.sdk.actions

/**
 * An action that can report why it cannot be presented.
 *
 * `unavailableReason()` returns `null` when a presentation can proceed, or a
 * reason string when the action would present nothing.
 */
interface PresentableAction {
    /**
     * Check this before presenting. A non-null result means presenting would show nothing.
     */
    fun unavailableReason(): String?
}
