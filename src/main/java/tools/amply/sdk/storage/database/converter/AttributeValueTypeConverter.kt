package tools.amply.sdk.storage.database.converter

import androidx.room.TypeConverter
import tools.amply.sdk.storage.database.entity.AttributeValueType

/**
 * Stores [AttributeValueType] by enum name. An unknown name reads as null.
 */
object AttributeValueTypeConverter {
    @TypeConverter
    fun fromAttributeValueType(value: AttributeValueType): String? = value.name

    @TypeConverter
    fun toAttributeValueType(value: String?): AttributeValueType? =
        value?.let { name -> AttributeValueType.entries.firstOrNull { it.name == name } }
}
