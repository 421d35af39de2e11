package tools.amply.sdk.storage.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import tools.amply.sdk.storage.database.entity.VersionEntity

/**
 * Data Access Object for the versions table.
 */
@Dao
interface VersionDao {
    /**
     * Stores an app version the first time it is seen; a stored version keeps its start.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(version: VersionEntity)
}
