/*
 * Routes time reads through one shared manager: now requires it to be set first, while nowSync
 * falls back to PlatformUtils.currentTimeMillis when unset.
 */
package tools.amply.sdk.time

import tools.amply.sdk.utils.PlatformUtils

/**
 * Centralized time access that routes through the configured TimeSyncManagerInterface.
 */
internal object Time {
    /**
     * Volatile so a manager set or reset on one thread is seen by readers on others.
     */
    @Volatile
    private var current: TimeSyncManagerInterface? = null

    var manager: TimeSyncManagerInterface
        get() = current ?: error("TimeSyncManagerInterface is not initialized")
        set(value) {
            current = value
        }

    /**
     * Throws IllegalStateException through the getter when no manager has been set.
     */
    suspend fun now(): Long = manager.now()

    fun nowSync(): Long = current?.nowSync()
        ?: PlatformUtils.currentTimeMillis()

    internal fun reset() {
        current = null
    }
}
