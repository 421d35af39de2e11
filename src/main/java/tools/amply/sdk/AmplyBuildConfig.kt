package tools.amply.sdk

/**
 * SDK build-time constants.
 *
 * [VERSION] is the SDK version string.
 */
object AmplyBuildConfig {
    /**
     * A const val is inlined where it is used, so code that reads it must be recompiled after a
     * change.
     */
    const val VERSION = "0.12.0"
}
