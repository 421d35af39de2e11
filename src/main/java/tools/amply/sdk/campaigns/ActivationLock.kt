package tools.amply.sdk.campaigns

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import tools.amply.sdk.logging.Logger

/**
 * Serializes campaign activations: [withActivation] holds the lock for the whole
 * block. A [kotlinx.coroutines.sync.Mutex], not a `synchronized` block, because
 * the lock is held across suspension points.
 *
 * [withActivationWithin] bounds the WAIT for the lock.
 *
 * [recordImpression] bounds the persistence write of an impression.
 */
internal class ActivationLock {
    private val mutex = Mutex()

    suspend fun <T> withActivation(block: suspend () -> T): T = mutex.withLock { block() }

    /**
     * Runs [block] under the activation lock, waiting at most [timeoutMs] to
     * ACQUIRE it.
     *
     * Fails OPEN, loudly: when the lock is not acquired in time, [block] is not
     * run, the skip is logged at error level and null is returned.
     */
    suspend fun <T> withActivationWithin(timeoutMs: Long, block: suspend () -> T): T? {
        // Only the wait for the lock is timed; block runs without a limit. A lock() cancelled by
        // the timeout leaves the mutex unheld, so that path owes no unlock. The timeout may also
        // fire just after lock() returned; the mutex is then held, so the flag, not the result
        // of withTimeoutOrNull, tells whether the lock was acquired.
        var acquired = false
        withTimeoutOrNull(timeoutMs) {
            mutex.lock()
            acquired = true
        }
        if (!acquired) {
            Logger.error(
                "campaign",
                "campaign: waited ${timeoutMs}ms for the activation lock — failing open, this trigger is NOT evaluated"
            )
            return null
        }
        // The finally keeps a throwing or cancelled block from leaving the mutex held.
        return try {
            block()
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Runs [persist] for at most [IMPRESSION_PERSIST_TIMEOUT_MS]; a timeout is
     * logged at error level instead of thrown.
     */
    suspend fun recordImpression(persist: suspend () -> Unit) {
        // Only the timeout becomes null; an exception thrown by persist still reaches the caller.
        val written = withTimeoutOrNull(IMPRESSION_PERSIST_TIMEOUT_MS) {
            persist()
            true
        }
        if (written == null) {
            Logger.error(
                "campaign",
                "campaign: impression persist exceeded ${IMPRESSION_PERSIST_TIMEOUT_MS}ms — the show is NOT counted against its frequency cap"
            )
        }
    }

    private companion object {
        const val IMPRESSION_PERSIST_TIMEOUT_MS = 2000L
    }
}
