package tools.amply.sdk.logging

/**
 * Receives every log entry that passes the current level, installed with
 * `Amply.setLogListener`.
 */
fun interface LogListener {
    fun onLog(entry: LogEntry)
}
