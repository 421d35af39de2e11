package tools.amply.sdk.storage

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import kotlinx.coroutines.Dispatchers
import tools.amply.sdk.storage.database.AmplyDatabase
import tools.amply.sdk.storage.database.AmplyDatabase_Impl
import tools.amply.sdk.storage.database.DatabaseBuilderProvider

/**
 * Builds the database as a file in the app's database folder, on the bundled SQLite driver, with
 * queries run on [Dispatchers.IO].
 */
class PlatformDatabaseBuilderProvider(private val context: Context) : DatabaseBuilderProvider {
    override fun provide(): RoomDatabase.Builder<AmplyDatabase> =
        Room.databaseBuilder<AmplyDatabase>(
            name = context.getDatabasePath(DATABASE_NAME).absolutePath,
            factory = { AmplyDatabase_Impl() },
        )
            .setDriver(BundledSQLiteDriver())
            .setQueryCoroutineContext(Dispatchers.IO)

    private companion object {
        const val DATABASE_NAME = "amply.db"
    }
}
