package tools.amply.sdk.content

/** Custom scheme the mini-app content is addressed under. */
internal const val MINI_APP_SCHEME: String = "amply-content"

/** Path prefix carrying the package-relative path. */
internal const val MINI_APP_PATH_PREFIX: String = "/pkg/"

/**
 * In milliseconds: 5 s for ready and teardown, 1 s for variables.
 */
internal const val MINI_APP_READY_TIMEOUT_MS: Long = 5000L
internal const val MINI_APP_VARIABLES_TIMEOUT_MS: Long = 1000L
internal const val MINI_APP_TEARDOWN_TIMEOUT_MS: Long = 5000L
