package tools.amply.sdk.storage.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import tools.amply.sdk.storage.database.entity.CustomPropertyEntity

/**
 * Data Access Object for the custom_properties table.
 */
@Dao
interface CustomPropertyDao {
    /**
     * Stores the properties in one transaction; a stored key is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(properties: List<CustomPropertyEntity>)

    @Query("SELECT * FROM custom_properties WHERE property_key = :key")
    suspend fun get(key: String): CustomPropertyEntity?

    @Query("SELECT * FROM custom_properties")
    suspend fun getAll(): List<CustomPropertyEntity>

    /** @return The number of rows removed (0 or 1). */
    @Query("DELETE FROM custom_properties WHERE property_key = :key")
    suspend fun delete(key: String): Int

    /** @return The number of rows removed. */
    @Query("DELETE FROM custom_properties")
    suspend fun deleteAll(): Int
}
