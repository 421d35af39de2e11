package tools.amply.sdk.logging

/**
 * SDK log levels. A message is printed when its [level] is at most the current level's, so
 * [NONE] prints nothing and [DEBUG] prints everything.
 */
enum class LogLevel(val level: Int) {
    NONE(0),
    ERROR(1),
    WARN(2),
    INFO(3),
    DEBUG(4);

    companion object {
        /**
         * The level named by [value], ignoring case (for example "debug" or "WARN"); null or an
         * unknown name gives [NONE].
         */
        fun fromString(value: String?): LogLevel =
            entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: NONE
    }
}
