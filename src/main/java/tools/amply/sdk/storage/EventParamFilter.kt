package tools.amply.sdk.storage

/**
 * One attribute constraint of an event query: the attribute [name] compares to [value] with the
 * wire-format [compareType] token (`===`, `!==`, `>`, `>=`, `<`, `<=`). [value] is a String, Int,
 * Long, Float, Double or Boolean.
 */
data class EventParamFilter(
    val name: String,
    val value: Any,
    val compareType: String,
)
