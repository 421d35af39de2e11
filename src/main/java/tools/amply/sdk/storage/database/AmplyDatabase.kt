package tools.amply.sdk.storage.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.execSQL
import androidx.room.immediateTransaction
import androidx.room.useWriterConnection
import kotlinx.coroutines.runBlocking
import tools.amply.sdk.storage.database.converter.AttributeValueTypeConverter
import tools.amply.sdk.storage.database.converter.EventTypeConverter
import tools.amply.sdk.storage.database.dao.CustomPropertyDao
import tools.amply.sdk.storage.database.dao.EventDao
import tools.amply.sdk.storage.database.dao.SessionDao
import tools.amply.sdk.storage.database.dao.VersionDao
import tools.amply.sdk.storage.database.entity.CustomPropertyEntity
import tools.amply.sdk.storage.database.entity.EventAggregateEntity
import tools.amply.sdk.storage.database.entity.EventAttributeEntity
import tools.amply.sdk.storage.database.entity.EventEntity
import tools.amply.sdk.storage.database.entity.SessionEntity
import tools.amply.sdk.storage.database.entity.VersionEntity

/**
 * The SDK's local store of sessions, events, versions and custom properties. The schema is the one
 * [AmplyDatabase_Impl] creates and validates.
 */
@Database(
    entities = [
        SessionEntity::class,
        EventEntity::class,
        EventAttributeEntity::class,
        VersionEntity::class,
        CustomPropertyEntity::class,
        EventAggregateEntity::class,
    ],
    version = 4,
)
@TypeConverters(EventTypeConverter::class, AttributeValueTypeConverter::class)
abstract class AmplyDatabase : RoomDatabase() {
    abstract fun sessionDao(): SessionDao

    abstract fun eventDao(): EventDao

    abstract fun versionDao(): VersionDao

    abstract fun customPropertyDao(): CustomPropertyDao

    /** Deletes every row of every table. */
    abstract fun clearAllTables()

    /**
     * Deletes every row of [tableNames] in one write transaction. With [hasForeignKeys] the
     * foreign-key checks wait for the commit, so the order of the tables does not matter.
     * Blocks the calling thread.
     */
    protected fun performClear(hasForeignKeys: Boolean, vararg tableNames: String) {
        runBlocking {
            useWriterConnection { transactor ->
                transactor.immediateTransaction {
                    if (hasForeignKeys) execSQL("PRAGMA defer_foreign_keys = TRUE")
                    tableNames.forEach { tableName -> execSQL("DELETE FROM `$tableName`") }
                }
            }
        }
    }
}

/**
 * Supplies the platform's builder of [AmplyDatabase], with its file, driver and query context set.
 */
interface DatabaseBuilderProvider {
    fun provide(): RoomDatabase.Builder<AmplyDatabase>
}

/**
 * Opens the database from the platform's [builder].
 */
fun getAppDatabase(builder: RoomDatabase.Builder<AmplyDatabase>): AmplyDatabase = builder.build()
