/*
 * Turns stored custom properties into a key-to-value map, keeping each entry's value in the column
 * that matches its value type.
 */
package tools.amply.sdk.content

import kotlinx.datetime.Instant
import tools.amply.sdk.storage.database.entity.CustomPropertyEntity
import tools.amply.sdk.storage.database.entity.CustomPropertyValueType

internal object MiniAppVariables {

    fun from(entities: List<CustomPropertyEntity>): Map<String, Any> = buildMap {
        for (entity in entities) {
            val value: Any = when (entity.valueType) {
                CustomPropertyValueType.STRING -> entity.stringValue
                CustomPropertyValueType.LONG -> entity.longValue
                CustomPropertyValueType.DOUBLE -> entity.doubleValue
                CustomPropertyValueType.BOOLEAN -> entity.booleanValue
                CustomPropertyValueType.DATETIME -> entity.datetimeValue?.let { millis -> isoUtc(millis) }
            } ?: continue
            // If a key repeats, the later entity overwrites the earlier one.
            put(entity.propertyKey, value)
        }
    }

    /**
     * Produces an ISO-8601 UTC string, for example 0 gives 1970-01-01T00:00:00Z.
     */
    private fun isoUtc(epochMillis: Long): String =
        Instant.fromEpochMilliseconds(epochMillis).toString()
}
