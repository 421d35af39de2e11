package tools.amply.sdk.content

/**
 * Platform-neutral safe-area edge insets of the mini-app surface, in dp. [start] and [end] carry
 * the window's left and right edges unchanged, whatever the layout direction.
 */
data class SafeAreaInsets(
    val top: Double,
    val bottom: Double,
    val start: Double,
    val end: Double,
) {
    /** The left edge, as the bridge wire names it; the same value as [start]. */
    val left: Double get() = start

    /** The right edge, as the bridge wire names it; the same value as [end]. */
    val right: Double get() = end
}
