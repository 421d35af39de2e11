package tools.amply.sdk.content

/** CSS color-scheme the mini-app root renders under. */
internal const val COLOR_SCHEME_LIGHT: String = "light"
/**
 * These are CSS color-scheme keywords and must stay exactly as written.
 */
internal const val COLOR_SCHEME_DARK: String = "dark"
