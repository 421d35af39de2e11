package tools.amply.sdk.datasets

/** Appends [value] as a length-prefixed field: `<length>:<value>`. */
internal fun StringBuilder.appendField(value: String) {
    // The length prefix means a value containing ':' still parses unambiguously; "a:b" becomes
    // "3:a:b".
    append(value.length).append(':').append(value)
}

/** Short tag for the runtime type of a value; falls back to the class's simple name. */
internal fun Any.runtimeTypeTag(): String = when (this) {
    is String -> "s"
    is Int, is Long -> "i"
    is Float, is Double -> "d"
    is Boolean -> "b"
    else -> this::class.simpleName ?: "?"
}

/** Reads [key] as a list of maps, keeping only map entries and only their string keys. */
internal fun Map<*, *>.stringKeyedList(key: String): List<Map<String, Any?>>? =
    (get(key) as? List<*>)?.mapNotNull { entry -> (entry as? Map<*, *>)?.stringKeyMap() }

private fun Map<*, *>.stringKeyMap(): Map<String, Any?> {
    // LinkedHashMap keeps the source map's iteration order.
    val normalized = LinkedHashMap<String, Any?>()
    for ((key, value) in this) {
        // Entries with non-String keys are dropped, not converted to text.
        val stringKey = key as? String ?: continue
        normalized[stringKey] = value
    }
    return normalized
}
