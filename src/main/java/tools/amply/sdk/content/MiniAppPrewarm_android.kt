package tools.amply.sdk.content

/**
 * Whether the platform WebView must be prewarmed before a mini-app launch. Always true on
 * Android.
 */
internal fun miniAppPrewarmRequired(): Boolean = true
