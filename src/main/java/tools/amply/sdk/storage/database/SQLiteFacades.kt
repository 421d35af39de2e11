package tools.amply.sdk.storage.database

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/**
 * Kotlin can't name the library's `SQLite` file facade, which [AmplyDatabase_Impl] calls as a
 * class; this forwards to the same function.
 */
internal object SQLite {
    fun execSQL(connection: SQLiteConnection, sql: String) = connection.execSQL(sql)
}

/**
 * Kotlin can't name Room's `DBUtil` file facade, which [AmplyDatabase_Impl] calls as a class; this
 * forwards to the same function.
 */
internal object DBUtil {
    fun dropFtsSyncTriggers(connection: SQLiteConnection) = androidx.room.util.dropFtsSyncTriggers(connection)
}
