package tools.amply.sdk.storage.database.dao

import androidx.room.RoomRawQuery
import tools.amply.sdk.storage.EventParamFilter
import tools.amply.sdk.storage.database.entity.AttributeValueType
import tools.amply.sdk.storage.database.entity.LocalEventType

/**
 * Builds the `SELECT COUNT(*)` and aggregate statements used to evaluate rules
 * against stored events.
 *
 * # Two query styles
 *
 * The **typed** methods ([buildTypedEventCountQuery], [buildTypedSessionEventCountQuery])
 * and the **filtered** methods ([buildFilteredEventAggregateQuery],
 * [buildBatchedFilteredAggregateQuery]) produce [BoundSql] — a parameterized
 * statement with `?` placeholders plus an ordered [SqlArg] list to bind.
 *
 * The **legacy** builders ([buildEventCountQuery], [buildSessionEventCountQuery])
 * produce a [RoomRawQuery] whose values are written into the SQL text as literals;
 * string values are escaped by doubling single quotes.
 *
 * # Value-type-aware predicates (typed + filtered paths)
 *
 * Both the typed and filtered paths use the same strict `value_type = ?`
 * predicate and compare against the column matching the value's type, so a
 * STRING value and a numeric value never match each other.
 */
internal object EventQueryBuilder {

    /**
     * Maps the wire-format `compareType` token to its SQL operator.
     * Unknown tokens fall through to `=`.
     */
    fun mapOperator(compareType: String): String = when (compareType) {
        ">" -> ">"
        ">=" -> ">="
        "<" -> "<"
        "<=" -> "<="
        "===" -> "="
        "!==" -> "!="
        else -> "="
    }

    /**
     * Builds a value-type-aware parameterized count of events with the given
     * name and type whose attributes satisfy every constraint in [attributes].
     *
     * @param name The exact event_name constraint
     * @param eventType The LocalEventType to match
     * @param attributes The attribute constraints to enforce (strictly AND-ed together)
     * @param operators Per-attribute compare tokens; missing keys use `===`
     * @return A [BoundSql] with `?` placeholders and the matching ordered args.
     */
    fun buildTypedEventCountQuery(
        name: String,
        eventType: LocalEventType,
        attributes: Map<String, Any>,
        operators: Map<String, String> = emptyMap()
    ): BoundSql = typedEventCount(name, eventType, attributes, operators, sessionId = null)

    /**
     * Builds a **session-scoped** value-type-aware parameterized count — identical
     * to [buildTypedEventCountQuery] plus a `session_id = ?` predicate that
     * restricts matching rows to a single session.
     *
     * @param name The exact event_name constraint
     * @param eventType The LocalEventType to match
     * @param sessionId The target session to scope the count to
     * @param attributes The attribute constraints to enforce (strictly AND-ed together)
     * @param operators Per-attribute compare tokens; missing keys use `===`
     * @return A [BoundSql] with `?` placeholders and the matching ordered args.
     */
    fun buildTypedSessionEventCountQuery(
        name: String,
        eventType: LocalEventType,
        sessionId: String,
        attributes: Map<String, Any>,
        operators: Map<String, String> = emptyMap()
    ): BoundSql = typedEventCount(name, eventType, attributes, operators, sessionId)

    /**
     * Shared body for the typed and typed-session builders.
     *
     * Binding contract: `event_name = ?`, `event_type = ?`, then — when
     * [sessionId] is non-null — a `session_id = ?` predicate, then one
     * `(attribute_key = ? AND value_type = ? AND <typed col> <op> ?)` group per
     * attribute. Args are appended in that exact order to match the `?` order.
     */
    private fun typedEventCount(
        name: String,
        eventType: LocalEventType,
        attributes: Map<String, Any>,
        operators: Map<String, String>,
        sessionId: String?
    ): BoundSql {
        val sql = StringBuilder(
            "SELECT COUNT(*) FROM events " +
                "WHERE event_name = ? " +
                "AND event_type = ?"
        )
        val args = mutableListOf<SqlArg>(
            SqlArg.Text(name),
            SqlArg.Text(eventType.name)
        )
        // The session arg is added before any attribute group, so it binds to the third `?`, right
        // after name and type.
        if (sessionId != null) {
            sql.append(" AND session_id = ?")
            args.add(SqlArg.Text(sessionId))
        }
        // Attributes without an entry in `operators` compare for equality. Any compare token that
        // `mapOperator` does not list also becomes `=`.
        attributes.forEach { (key, value) ->
            val compareType = operators[key] ?: "==="
            val predicate = attributePredicate(key, value, compareType)
            sql.append(predicate.sql)
            args.addAll(predicate.args)
        }
        return BoundSql(sql.toString(), args.toList())
    }

    /**
     * Builds a single typed aggregate query that returns `COUNT`/`MIN`/`MAX`
     * of `timestamp_ms` for matching event rows in a single statement.
     *
     * Parameter contract: `event_name = ?` and `event_type = ?` come first, then
     * one `(attribute_key = ? AND value_type = ? AND <typed col> <op> ?)` group per
     * parameter.
     *
     * @param name The exact event_name constraint
     * @param eventType The LocalEventType to match
     * @param params The filter parameters (flat AND list)
     * @return A [BoundSql] with `?` placeholders and the matching ordered args.
     */
    fun buildFilteredEventAggregateQuery(
        name: String,
        eventType: LocalEventType,
        params: List<EventParamFilter>
    ): BoundSql {
        // With no `GROUP BY`, this always returns one row. When nothing matches, `count` is 0 and
        // both timestamps are NULL.
        val sql = StringBuilder(
            "SELECT COUNT(*) AS count, " +
                "MIN(timestamp_ms) AS min_ts, " +
                "MAX(timestamp_ms) AS max_ts " +
                "FROM events " +
                "WHERE event_name = ? " +
                "AND event_type = ?"
        )
        val args = mutableListOf<SqlArg>(
            SqlArg.Text(name),
            SqlArg.Text(eventType.name)
        )

        params.forEach { param ->
            val predicate = attributePredicate(param.name, param.value, param.compareType)
            sql.append(predicate.sql)
            args.addAll(predicate.args)
        }

        return BoundSql(sql.toString(), args.toList())
    }

    /**
     * Builds a multi-aggregate UNION ALL statement with one branch per
     * [FilteredAggregateRequest].
     *
     * Each branch yields one row keyed by its position in [requests]
     * (`batch_key`). Branches are `UNION ALL`'d so coincidentally-identical
     * aggregates are not deduplicated.
     *
     * Bind order: for each branch in order, `event_name = ?`, `event_type = ?`,
     * then its `(attribute_key = ? AND value_type = ? AND <col> <op> ?)` groups.
     *
     * @param requests The batch of typed filter sets to evaluate; must not be empty.
     * @return A [BoundSql] whose `batch_key` column ranges
     *   `0..requests.size-1`.
     * @throws IllegalArgumentException if [requests] is empty.
     */
    fun buildBatchedFilteredAggregateQuery(
        requests: List<FilteredAggregateRequest>
    ): BoundSql {
        // An empty list would produce an empty SQL string. `chunkForBatching` never emits an empty
        // batch.
        require(requests.isNotEmpty()) { "batched aggregate query needs at least one request" }

        val sql = StringBuilder()
        val args = mutableListOf<SqlArg>()

        requests.forEachIndexed { index, request ->
            if (index > 0) {
                sql.append(" UNION ALL ")
            }
            // `batch_key` is written as an integer literal rather than bound, so it adds no `?` to
            // the cost counted by `variableCount`. An aggregate without `GROUP BY` always yields
            // exactly one row, so every index appears even when nothing matches: count 0, with
            // `min_ts` and `max_ts` NULL.
            sql.append(
                "SELECT $index AS batch_key, " +
                    "COUNT(*) AS count, " +
                    "MIN(timestamp_ms) AS min_ts, " +
                    "MAX(timestamp_ms) AS max_ts " +
                    "FROM events " +
                    "WHERE event_name = ? " +
                    "AND event_type = ?"
            )
            // These two args must come before this branch's attribute args, because each branch's
            // `?` appear in that order inside the growing SQL text.
            args.add(SqlArg.Text(request.name))
            args.add(SqlArg.Text(request.eventType.name))
            request.params.forEach { param ->
                val predicate = attributePredicate(param.name, param.value, param.compareType)
                sql.append(predicate.sql)
                args.addAll(predicate.args)
            }
        }

        return BoundSql(sql.toString(), args.toList())
    }

    /**
     * Builds the SQL *fragment* (with leading ` AND id IN (...)`) plus its bind
     * args that scopes a query to events whose [key] attribute matches
     * [value] under the strict `value_type = ?` contract and the wire-format
     * [compareType] operator.
     *
     * @throws IllegalArgumentException if [value]'s runtime type is not one of
     *   `String`/`Int`/`Long`/`Double`/`Float`/`Boolean`.
     */
    private fun attributePredicate(key: String, value: Any, compareType: String): BoundSql {
        val op = mapOperator(compareType)
        // `Int` is folded into LONG and `Float` into DOUBLE, so 5 and 5L match the same rows. A
        // `Float` is widened, not rounded, so 0.1f binds as 0.10000000149011612.
        val (valueType, valueArg) = typedColumnArg(key, value)
        // This `when` has no `else`, so a new `AttributeValueType` constant cannot compile until
        // it gets a column here.
        val column = when (valueType) {
            AttributeValueType.STRING -> "string_value"
            AttributeValueType.LONG -> "long_value"
            AttributeValueType.DOUBLE -> "double_value"
            AttributeValueType.BOOLEAN -> "boolean_value"
        }
        // Each attribute is its own `id IN (...)` subquery, so several attribute rows for one
        // event never multiply the count. An event is counted only when every subquery contains
        // its id.
        val sql = " AND id IN (" +
            "SELECT event_id " +
            "FROM event_attributes " +
            "WHERE attribute_key = ? " +
            "AND value_type = ? " +
            "AND $column $op ?)"
        // The arg order must follow the three `?` in the fragment above: key, then value-type
        // name, then operand. The type is bound by enum name, the same text the legacy path writes
        // as `'STRING'`, `'LONG'` and so on.
        return BoundSql(
            sql = sql,
            args = listOf(SqlArg.Text(key), SqlArg.Text(valueType.name), valueArg)
        )
    }

    /**
     * Classifies [value] into its [AttributeValueType] + matching column binding.
     *
     * @throws IllegalArgumentException for unsupported runtime types.
     */
    private fun typedColumnArg(key: String, value: Any): Pair<AttributeValueType, SqlArg> = when (value) {
        is String -> AttributeValueType.STRING to SqlArg.Text(value)
        is Boolean -> AttributeValueType.BOOLEAN to SqlArg.Bool(value)
        is Long -> AttributeValueType.LONG to SqlArg.IntNum(value)
        is Int -> AttributeValueType.LONG to SqlArg.IntNum(value.toLong())
        is Double -> AttributeValueType.DOUBLE to SqlArg.RealNum(value)
        is Float -> AttributeValueType.DOUBLE to SqlArg.RealNum(value.toDouble())
        else -> throw IllegalArgumentException(
            "Unsupported attribute type for query: key='$key' ${value::class.simpleName}"
        )
    }

    // ── Legacy string-interpolation builders (RoomRawQuery API) ──

    /**
     * Legacy string-interpolation count builder.
     *
     * The event name and String attribute values are written as SQL literals
     * with single quotes doubled; `Int`/`Long`/`Double`/`Float`/`Boolean`
     * values become numeric literals.
     */
    fun buildEventCountQuery(
        name: String,
        attributes: Map<String, Any>,
        operators: Map<String, String> = emptyMap()
    ): RoomRawQuery {
        return eventCount(name, attributes, operators, sessionId = null)
    }

    /**
     * Legacy string-interpolation session-scoped count.
     */
    fun buildSessionEventCountQuery(
        name: String,
        sessionId: String,
        attributes: Map<String, Any>,
        operators: Map<String, String> = emptyMap()
    ): RoomRawQuery {
        return eventCount(name, attributes, operators, sessionId)
    }

    /**
     * Shared body for the legacy string-interpolation builders. When
     * [sessionId] is non-null a `session_id = '...'` predicate is added.
     */
    private fun eventCount(
        name: String,
        attributes: Map<String, Any>,
        operators: Map<String, String>,
        sessionId: String?
    ): RoomRawQuery {
        val sqlBuilder = StringBuilder()

        // With no attributes there would be no groups to put inside `AND (...)` and no row could
        // reach `HAVING COUNT = 0`, so this branch counts events directly without the join.
        if (attributes.isEmpty()) {
            // Fallback to fast event name count if no attributes are required
            sqlBuilder.append("SELECT COUNT(*) FROM events WHERE event_name = '${escapeSql(name)}'")
            if (sessionId != null) {
                sqlBuilder.append(" AND session_id = '${escapeSql(sessionId)}'")
            }
        } else {
            // JOIN approach for matching ALL required attributes
            sqlBuilder.append("SELECT COUNT(*) FROM (")
            sqlBuilder.append("  SELECT e.id FROM events e JOIN event_attributes a ON e.id = a.event_id ")
            sqlBuilder.append("  WHERE e.event_name = '${escapeSql(name)}' AND (")

            // Map keys are distinct, so each joined attribute row can satisfy at most one of these
            // OR-ed groups; the `HAVING` below then counts, per event, how many rows matched any
            // group.
            attributes.entries.forEachIndexed { index, entry ->
                if (index > 0) sqlBuilder.append(" OR ")
                sqlBuilder.append("(a.attribute_key = '${escapeSql(entry.key)}' AND ")
                val value = entry.value
                val compareType = operators[entry.key] ?: "==="
                val op = mapOperator(compareType)

                when (value) {
                    is String -> sqlBuilder.append("a.value_type = 'STRING' AND a.string_value $op '${escapeSql(value)}'")
                    is Long, is Int -> sqlBuilder.append("a.value_type = 'LONG' AND a.long_value $op ${(value as Number).toLong()}")
                    is Double, is Float -> sqlBuilder.append("a.value_type = 'DOUBLE' AND a.double_value $op ${(value as Number).toDouble()}")
                    is Boolean -> {
                        // Booleans are compared as the integers 1 and 0, the same form
                        // `SqlArg.Bool` binds in the typed path.
                        val boolVal = if (value) 1 else 0
                        sqlBuilder.append("a.value_type = 'BOOLEAN' AND a.boolean_value $op $boolVal")
                    }
                    else -> throw IllegalArgumentException(
                        "Unsupported attribute type for query: ${value::class.qualifiedName}"
                    )
                }
                sqlBuilder.append(")")
            }

            if (sessionId != null) {
                sqlBuilder.append(" AND session_id = '${escapeSql(sessionId)}' ")
            }

            // Only events that matched every attribute group are counted
            sqlBuilder.append("  ) GROUP BY e.id HAVING COUNT(e.id) = ${attributes.size}")
            // This closes the derived table, so the outer `COUNT(*)` counts grouped event ids
            // rather than joined attribute rows.
            sqlBuilder.append(")")
        }

        return RoomRawQuery(sqlBuilder.toString())
    }

    /**
     * Escapes a value for use inside a single-quoted SQL literal.
     */
    private fun escapeSql(value: String): String {
        // Only single quotes are doubled, so `O'Brien` becomes `O''Brien` inside the quoted
        // literal.
        return value.replace("'", "''")
    }

    /**
     * Maximum bound `?` variables (args) per chunked multi-aggregate statement.
     */
    const val MAX_BATCH_VARIABLES = 900

    /**
     * Maximum UNION ALL branches per statement, applied by [chunkForBatching]
     * together with [MAX_BATCH_VARIABLES].
     */
    const val MAX_BATCH_BRANCHES = 64

    /**
     * Bound-variable cost of a single [FilteredAggregateRequest] inside a fused
     * `UNION ALL`: the `event_name` + `event_type` binds plus three binds per
     * param in [attributePredicate] (`attribute_key = ?`, `value_type = ?`, and
     * the typed-column operand).
     */
    private fun variableCount(request: FilteredAggregateRequest): Int =
        2 + 3 * request.params.size

    /**
     * Splits [requests] into contiguous batches.
     *
     * A batch is closed when adding the next request would exceed either
     * [MAX_BATCH_BRANCHES] UNION branches or [MAX_BATCH_VARIABLES] bound `?`
     * variables. A single request is always placed in a batch, even if it alone
     * exceeds the variable limit. Order is preserved, so concatenating the result
     * yields [requests].
     */
    fun chunkForBatching(
        requests: List<FilteredAggregateRequest>
    ): List<List<FilteredAggregateRequest>> {
        val result = mutableListOf<List<FilteredAggregateRequest>>()
        var current = mutableListOf<FilteredAggregateRequest>()
        var currentVariables = 0
        for (request in requests) {
            // For example, 2 params cost 2 + 3×2 = 8, so 64 such requests use 512 variables and
            // the branch limit closes the batch first. With 5 params the cost is 17: 52 requests
            // use 884, a 53rd would reach 901, so the variable limit closes the batch at 52.
            val varCost = variableCount(request)
            // The `isNotEmpty` check means a request is never held back from an empty batch. A
            // single request costing more than 900 variables still gets a batch of its own.
            val wouldOverflow = current.isNotEmpty() &&
                (current.size >= MAX_BATCH_BRANCHES || currentVariables + varCost > MAX_BATCH_VARIABLES)
            if (wouldOverflow) {
                result.add(current.toList())
                current = mutableListOf()
                currentVariables = 0
            }
            current.add(request)
            currentVariables += varCost
        }
        // An empty `requests` list leaves nothing here and returns an empty list, so callers never
        // build a batch from it.
        if (current.isNotEmpty()) {
            result.add(current.toList())
        }
        return result
    }
}
