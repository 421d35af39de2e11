package tools.amply.sdk.time

/**
 * Interface for the server-anchored time sync manager.
 */
interface TimeSyncManagerInterface {
    /**
     * Returns the server-anchored current millis; the device clock when no offset is known yet.
     */
    suspend fun now(): Long

    /**
     * Synchronously returns the current millis.
     */
    fun nowSync(): Long

    /**
     * Update the anchor pair with the result of a successful sync probe.
     *
     * [serverTimeMs] is the server time in millis.
     * [localTimeMs] is the local clock time in millis.
     */
    suspend fun sync(serverTimeMs: Long, localTimeMs: Long)
}
