package tools.amply.sdk.logging

import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import tools.amply.sdk.core.ListenerToken
import tools.amply.sdk.core.ListenerTokens
import tools.amply.sdk.storage.datastore.LocalStore
import tools.amply.sdk.storage.datastore.LocalStoreProvider

/**
 * Centralized logging system for the Amply SDK.
 *
 * Provides level-based logging with customizable output.
 * Use this instead of println() for all SDK logging.
 */
object Logger {
    /**
     * Volatile so a level set on one thread is seen by log calls on other threads without locking.
     */
    @Volatile
    var currentLevel: LogLevel = LogLevel.NONE
        private set

    /**
     * At most one external listener can be installed at any time.
     * Setting a new one simply replaces the previous; clearing requires
     * the token that was returned on install.
     */
    private val installed = AtomicReference<Pair<Long, LogListener>?>(null)

    /** Keeps the level across starts once [initialize] has run. */
    @Volatile
    private var store: LocalStore? = null

    /** Whether a level was set in this process; it then wins over the stored one. */
    @Volatile
    private var levelSet = false
    private val levelKey = stringPreferencesKey("log_level")
    private val storeScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Opens the settings store from [localStoreProvider] and restores the level stored by an
     * earlier start; a level already set in this process is stored instead.
     */
    suspend fun initialize(localStoreProvider: LocalStoreProvider) {
        val opened = LocalStore.create(localStoreProvider)
        store = opened
        if (levelSet) {
            opened.edit { prefs -> prefs[levelKey] = currentLevel.name }
        } else {
            opened.data.first()[levelKey]?.let { stored -> currentLevel = LogLevel.fromString(stored) }
        }
    }

    /**
     * Set the current log level.
     *
     * @param level The new log level
     */
    fun setLevel(level: LogLevel) {
        currentLevel = level
        levelSet = true
        // Each write stores the level current when it runs, so writes that finish out of order
        // still leave the latest level.
        store?.let { opened -> storeScope.launch { opened.edit { prefs -> prefs[levelKey] = currentLevel.name } } }
        if (level != LogLevel.NONE) {
            log(LogLevel.INFO, "sdk", "Log level set to: ${level}")
        }
    }

    /**
     * Set log level from string.
     *
     * @param level Log level string
     */
    fun setLevel(level: String?) {
        setLevel(LogLevel.fromString(level))
    }

    /**
     * Install a [LogListener] and return a token for clearing.
     *
     * **At most one listener** can be installed at a time —
     * installing a new one replaces any previous listener. The caller is
     * responsible for clearing using the matching token.
     *
     * Listener failures are caught and reported in a single console line
     * but never re-thrown — a broken sink should never silence the
     * SDK's core logging.
     */
    fun setListener(listener: LogListener): ListenerToken {
        val token = ListenerTokens.issue()
        // Overwrites unconditionally; the previous listener's token becomes stale and clearing
        // with it does nothing.
        installed.set(token.tokenId to listener)
        return token
    }

    /**
     * Clear the currently-installed log listener. No-op if [token] is
     * not the current listener's token.
     */
    fun clearListener(token: ListenerToken) {
        while (true) {
            val cur = installed.get() ?: return
            // A stale token from a replaced listener stops here, so it can never clear a newer
            // listener.
            if (cur.first != token.tokenId) return
            // Fails if an install or clear happened after the read, so retry with the fresh value.
            if (installed.compareAndSet(cur, null)) return
        }
    }

    /**
     * Log a message at the given level.
     *
     * @param level Log level for this message
     * @param category Log category (e.g., 'sdk')
     * @param message Log message
     * @param details Optional structured details map
     */
    fun log(
        level: LogLevel,
        category: String,
        message: String,
        details: Map<String, Any>? = null
    ) {
        // Suppress the call when the current level is below this
        // message's level.
        if (currentLevel.level < level.level) return

        val entry = LogEntry(
            level = level,
            category = category,
            message = message,
            details = details
        )

        // Console path.
        val prefix = "[Amply.${category.replaceFirstChar { c -> c.uppercaseChar() }}][${level.name}]"
        // Printed whenever the level check passes, with or without a listener installed.
        println("$prefix $message")

        // Listener path. A throwing listener must never crash the SDK:
        // swallow exceptions so a broken sink can't silence the SDK's
        // core logging or surprise the caller's install site.
        val current = installed.get()?.second ?: return
        // The slot was read once above, so a listener cleared concurrently may still receive this
        // entry.
        try {
            current.onLog(entry)
        } catch (t: Throwable) {
            // Single console line via println — logging through this
            // logger here would invoke the listener again.
            println("[Amply.Sdk][ERROR] log listener threw, dropping this entry: $t")
        }
    }

    /**
     * Log a debug message.
     */
    fun debug(category: String, message: String, details: Map<String, Any>? = null) {
        log(LogLevel.DEBUG, category, message, details)
    }

    /**
     * Log an info message.
     */
    fun info(category: String, message: String, details: Map<String, Any>? = null) {
        log(LogLevel.INFO, category, message, details)
    }

    /**
     * Log a warning message.
     */
    fun warn(category: String, message: String, details: Map<String, Any>? = null) {
        log(LogLevel.WARN, category, message, details)
    }

    /**
     * Log an error message.
     */
    fun error(category: String, message: String, details: Map<String, Any>? = null) {
        log(LogLevel.ERROR, category, message, details)
    }

    /**
     * Check if a log level is enabled.
     */
    fun isEnabled(level: LogLevel): Boolean {
        // Same comparison as the suppression check in log, so callers can skip building expensive
        // messages.
        return currentLevel.level >= level.level
    }

    /** Internal: clears console level + the listener slot. */
    internal fun reset() {
        currentLevel = LogLevel.NONE
        levelSet = false
        // Drops any listener regardless of token; tokens issued earlier then clear nothing.
        installed.set(null)
    }
}
