package tools.amply.sdk.utils

/**
 * Platform services used by shared code.
 */
internal object PlatformUtils {
    /** The device's wall clock in epoch milliseconds. */
    fun currentTimeMillis(): Long = System.currentTimeMillis()
}
