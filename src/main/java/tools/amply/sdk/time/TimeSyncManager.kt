package tools.amply.sdk.time

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.storage.datastore.LocalStore
import tools.amply.sdk.storage.datastore.LocalStoreProvider
import tools.amply.sdk.utils.PlatformUtils

/**
 * Owns the persisted server–device clock offset and exposes corrected time.
 *
 * One-shot reconciliation: when the first-ever offset arrives from a large skew (> 1 min), the
 * previously-stored, purely local timestamps were keyed to a *false* clock. They're rebased into
 * the corrected timebase via an injected hook, exactly once.
 *
 * @param rebaseStoredTimestamps `(offsetMs, beforeMs)` — rebase local false-time rows stored
 *   before `beforeMs` by `offsetMs`. `beforeMs` is captured *before* the new offset takes effect
 *   so only false-time rows move.
 */
internal class TimeSyncManager(
    private val localStoreProvider: LocalStoreProvider,
    private val rebaseStoredTimestamps: suspend (offsetMs: Long, beforeMs: Long) -> Unit
) : TimeSyncManagerInterface {

    private val serverTimeStorage = LocalStore(localStoreProvider.provide("server_time"))
    private val serverTimeKey = longPreferencesKey("server_time")
    private val rebaseAttemptedKey = booleanPreferencesKey("pre_sync_rebase_attempted")

    /**
     * Volatile so nowSync sees the latest offset from any thread without suspending.
     */
    @Volatile
    private var cachedOffsetMs: Long = 0L
    @Volatile
    private var syncedThisRun: Boolean = false

    override suspend fun now(): Long {
        return PlatformUtils.currentTimeMillis() + loadOffset()
    }

    override fun nowSync(): Long {
        return PlatformUtils.currentTimeMillis() + cachedOffsetMs
    }

    override suspend fun sync(serverTimeMs: Long, localTimeMs: Long) {
        // For example, server 1_000_500 and local 1_000_000 give +500, which is added to every
        // device reading.
        val offsetMs = serverTimeMs - localTimeMs
        // Capture the rebase decision and cutoff BEFORE the new offset takes effect: only rows
        // stored before this sync carry false-time values.
        val shouldRebase = armIfEligible()
        val beforeMs = PlatformUtils.currentTimeMillis()

        serverTimeStorage.edit { prefs -> prefs[serverTimeKey] = offsetMs }
        cachedOffsetMs = offsetMs
        // Set after the cache write, so a concurrent loadOffset can no longer replace this offset
        // with an older persisted value.
        syncedThisRun = true

        if (!shouldRebase) return
        rebasePreSyncRows(offsetMs, beforeMs)
    }

    /**
     * Small skews don't move anything, so only a large first-sync offset rebases rows. A rebase
     * failure is logged and never propagates out of `sync()`; the offset is already persisted.
     */
    private suspend fun rebasePreSyncRows(offsetMs: Long, beforeMs: Long) {
        // Offsets strictly inside ±60 s are left alone; exactly ±60_000 rebases. For example, an
        // offset of 45_000 moves nothing, while -120_000 rebases.
        if (offsetMs > -REBASE_THRESHOLD_MS && offsetMs < REBASE_THRESHOLD_MS) return
        try {
            rebaseStoredTimestamps(offsetMs, beforeMs)
        } catch (e: Throwable) {
            Logger.warn("sdk", "Pre-sync timestamp rebase failed: $e")
        }
    }

    /**
     * Atomically decides — and *claims* — whether this is the one-and-only pre-sync reconciliation.
     * Returns true only when no offset has ever been stored and no rebase has been attempted. The
     * claim is written before the rebase runs, so a crash mid-rebase can't trigger a double-rebase
     * on the next launch.
     */
    private suspend fun armIfEligible(): Boolean {
        // Captured from inside the edit lambda so the decision made under the atomic edit can be
        // returned.
        var rebaseAllowed = false
        serverTimeStorage.edit { prefs ->
            rebaseAllowed = prefs[serverTimeKey] == null && prefs[rebaseAttemptedKey] != true
            if (rebaseAllowed) prefs[rebaseAttemptedKey] = true
        }
        if (!rebaseAllowed) return false
        // Re-read after the claim so the caller proceeds only if the claim persisted.
        return serverTimeStorage.data.firstOrNull()?.get(rebaseAttemptedKey) == true
    }

    /**
     * Primes the in-memory offset cache from persisted state so [nowSync] is correct before the
     * first explicit read.
     */
    suspend fun prime() {
        loadOffset()
    }

    private suspend fun loadOffset(): Long {
        // No stored key, or an empty flow, gives 0, so the device clock is used uncorrected.
        val persisted = serverTimeStorage.data.map { prefs -> prefs[serverTimeKey] }.firstOrNull() ?: 0L
        // Never let a (possibly slow) persisted read clobber an offset already set by an in-flight
        // sync.
        if (!syncedThisRun) cachedOffsetMs = persisted
        return persisted
    }

    companion object {
        const val REBASE_THRESHOLD_MS = 60_000L
    }
}
