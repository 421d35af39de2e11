package tools.amply.sdk.logging

/**
 * One log message as handed to a [LogListener].
 *
 * @property level Level of the message
 * @property category Log category (e.g. 'sdk', 'network')
 * @property message Log message
 * @property details Optional structured details
 */
data class LogEntry(
    val level: LogLevel,
    val category: String,
    val message: String,
    val details: Map<String, Any>? = null,
)
