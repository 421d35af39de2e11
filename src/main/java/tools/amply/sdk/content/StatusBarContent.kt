package tools.amply.sdk.content

/**
 * The status-bar content (icon and text) style a mini-app asks for.
 *
 * @property wire The value of the `content` field of a bridge `statusBar` message.
 */
enum class StatusBarContent(val wire: String) {
    /** Light icons, for a dark page behind the status bar. */
    LIGHT("light"),

    /** Dark icons, for a light page behind the status bar. */
    DARK("dark"),
}
