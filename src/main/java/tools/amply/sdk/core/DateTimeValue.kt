package tools.amply.sdk.core

/**
 * A point in time given as epoch milliseconds, kept apart from plain integers so a property value
 * can be stored and read back as a datetime.
 */
data class DateTimeValue(val epochMillis: Long)
