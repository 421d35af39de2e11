package tools.amply.sdk.storage.database.entity

/**
 * Type of a custom property; names the one value column of `custom_properties` that holds it.
 * Stored by enum name in `custom_properties.value_type`. DATETIME values are epoch milliseconds.
 */
enum class CustomPropertyValueType {
    STRING,
    LONG,
    DOUBLE,
    BOOLEAN,
    DATETIME,
}
