/*
 * Stores one property of an event as a row in `event_attributes`, keyed to its event by
 * `event_id`. The property's value sits in one of four nullable typed columns, so a property can
 * be read back with its type. The paired indexes on `attribute_key` and each value column serve
 * lookups that filter by key and by a typed value together.
 */
package tools.amply.sdk.storage.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One property of an event. Only the value column named by [valueType] is set; the others stay
 * null. Deleting the event deletes it.
 */
@Entity(
    tableName = "event_attributes",
    foreignKeys = [
        ForeignKey(
            entity = EventEntity::class,
            parentColumns = ["id"],
            childColumns = ["event_id"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [
        Index("event_id"),
        Index("attribute_key"),
        Index("attribute_key", "string_value"),
        Index("attribute_key", "long_value"),
        Index("attribute_key", "double_value"),
        Index("attribute_key", "boolean_value"),
    ],
)
/**
 * `id` is the primary key, so a second row with the same id conflicts. `eventId` must match an
 * existing `events.id` for the foreign key to hold. The null defaults let a caller pass only the
 * value column that goes with `valueType`.
 */
data class EventAttributeEntity(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: String,

    @ColumnInfo(name = "event_id")
    val eventId: String,

    @ColumnInfo(name = "attribute_key")
    val attributeKey: String,

    @ColumnInfo(name = "value_type")
    val valueType: AttributeValueType,

    @ColumnInfo(name = "string_value")
    val stringValue: String? = null,

    @ColumnInfo(name = "long_value")
    val longValue: Long? = null,

    @ColumnInfo(name = "double_value")
    val doubleValue: Double? = null,

    @ColumnInfo(name = "boolean_value")
    val booleanValue: Boolean? = null,
)
