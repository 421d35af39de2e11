package tools.amply.sdk.storage.database.entity

/**
 * Type of an event attribute; names the one value column of `event_attributes` that holds it.
 * Stored by enum name in `event_attributes.value_type`.
 */
enum class AttributeValueType {
    STRING,
    LONG,
    DOUBLE,
    BOOLEAN,
}
