package tools.amply.sdk.storage.database.dao

import androidx.room.RoomRawQuery
import androidx.sqlite.SQLiteStatement

/**
 * One value bound to a `?` placeholder, typed by the SQLite storage class it binds as.
 */
internal sealed class SqlArg {
    data class Text(val value: String) : SqlArg()
    data class IntNum(val value: Long) : SqlArg()
    data class RealNum(val value: Double) : SqlArg()

    /** Bound as the integer 1 or 0, the way Room stores a Boolean column. */
    data class Bool(val value: Boolean) : SqlArg()

    /** Binds this value at the 1-based [index] of [statement]. */
    fun bindTo(statement: SQLiteStatement, index: Int) {
        when (this) {
            is Text -> statement.bindText(index, value)
            is IntNum -> statement.bindLong(index, value)
            is RealNum -> statement.bindDouble(index, value)
            is Bool -> statement.bindBoolean(index, value)
        }
    }
}

/**
 * A parameterized statement: [sql] with `?` placeholders and the [args] bound to them, in order.
 */
internal data class BoundSql(
    val sql: String,
    val args: List<SqlArg>,
) {
    /** A raw query that binds [args] to the placeholders 1..n. */
    fun toRoomRawQuery(): RoomRawQuery = RoomRawQuery(sql) { statement ->
        args.forEachIndexed { index, arg -> arg.bindTo(statement, index + 1) }
    }
}
