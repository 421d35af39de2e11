package tools.amply.sdk.storage.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One custom property set by the app. Only the value column named by [valueType] is set; the
 * others stay null. [datetimeValue] holds epoch milliseconds.
 */
@Entity(
    tableName = "custom_properties",
    indices = [Index("property_key", unique = true)],
)
data class CustomPropertyEntity(
    @PrimaryKey
    @ColumnInfo(name = "property_key")
    val propertyKey: String,

    @ColumnInfo(name = "value_type")
    val valueType: CustomPropertyValueType,

    @ColumnInfo(name = "string_value")
    val stringValue: String? = null,

    @ColumnInfo(name = "long_value")
    val longValue: Long? = null,

    @ColumnInfo(name = "double_value")
    val doubleValue: Double? = null,

    @ColumnInfo(name = "boolean_value")
    val booleanValue: Boolean? = null,

    @ColumnInfo(name = "datetime_value")
    val datetimeValue: Long? = null,

    @ColumnInfo(name = "updated_at_ms")
    val updatedAtMs: Long,
)
