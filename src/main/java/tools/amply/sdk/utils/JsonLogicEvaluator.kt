package tools.amply.sdk.utils

import tools.amply.sdk.core.DateTimeValue

/**
 * Evaluates JsonLogic rules (https://jsonlogic.com) against the data sets of a campaign.
 *
 * A rule is a map with one operator key, e.g. `{"==": [{"var": "@triggeredEvent.name"}, "x"]}`;
 * any other value is a literal. `var` paths are dot-separated through nested maps and lists, so
 * `@device.nowTs` reads `data["@device"]["nowTs"]`. Supported: `var`, `missing`, `missing_some`,
 * `if`/`?:`, `and`, `or`, `!`, `!!`, `==`, `!=`, `===`, `!==`, `<`, `<=` (both also as the
 * three-argument between), `>`, `>=`, `in`, `+`, `-`, `*`, `/`, `%`, `min`, `max`, `cat`, `substr`,
 * `some`, `all` and `none`. An unknown operator gives null.
 */
object JsonLogicEvaluator {

    /** The value of [rule] for [data]; a rule's verdict is the truthiness of the result. */
    fun evaluate(rule: Any?, data: Map<String, Any?>): Any? = apply(rule, data)

    private fun apply(rule: Any?, data: Any?): Any? {
        if (rule is List<*>) return rule.map { apply(it, data) }
        if (rule !is Map<*, *> || rule.size != 1) return rule
        val (op, raw) = rule.entries.first()
        // A single operand may be given without the list, as in {"var": "a"} or {"!": x}.
        val args: List<Any?> = raw as? List<*> ?: listOf(raw)
        fun arg(i: Int): Any? = apply(args.getOrNull(i), data)
        fun values(): List<Any?> = args.map { apply(it, data) }

        return when (op) {
            "var" -> resolve(data, arg(0)) ?: arg(1)
            "missing" -> missing(data, values())
            "missing_some" -> {
                val need = toNumber(arg(0))?.toInt() ?: 0
                val keys = arg(1) as? List<*> ?: emptyList<Any?>()
                val absent = missing(data, keys)
                if (keys.size - absent.size >= need) emptyList<Any?>() else absent
            }
            "if", "?:" -> {
                var i = 0
                while (i + 1 < args.size) {
                    if (truthy(arg(i))) return arg(i + 1)
                    i += 2
                }
                if (i < args.size) arg(i) else null
            }
            // and/or return the deciding operand, as in JavaScript.
            "and" -> {
                var last: Any? = null
                for (a in args) {
                    last = apply(a, data)
                    if (!truthy(last)) return last
                }
                last
            }
            "or" -> {
                var last: Any? = null
                for (a in args) {
                    last = apply(a, data)
                    if (truthy(last)) return last
                }
                last
            }
            "!" -> !truthy(arg(0))
            "!!" -> truthy(arg(0))
            "==" -> looseEquals(arg(0), arg(1))
            "!=" -> !looseEquals(arg(0), arg(1))
            "===" -> strictEquals(arg(0), arg(1))
            "!==" -> !strictEquals(arg(0), arg(1))
            "<" -> if (args.size >= 3) less(arg(0), arg(1)) && less(arg(1), arg(2)) else less(arg(0), arg(1))
            "<=" -> if (args.size >= 3) lessOrEqual(arg(0), arg(1)) && lessOrEqual(arg(1), arg(2)) else lessOrEqual(arg(0), arg(1))
            ">" -> less(arg(1), arg(0))
            ">=" -> lessOrEqual(arg(1), arg(0))
            "in" -> when (val haystack = arg(1)) {
                is String -> arg(0)?.let { needle -> haystack.contains(text(needle)) } ?: false
                is List<*> -> arg(0).let { needle -> haystack.any { strictEquals(it, needle) } }
                else -> false
            }
            "+" -> values().sumOf { toNumber(it) ?: Double.NaN }
            "*" -> values().fold(1.0) { acc, v -> acc * (toNumber(v) ?: Double.NaN) }
            "-" -> {
                val a = toNumber(arg(0)) ?: Double.NaN
                if (args.size == 1) -a else a - (toNumber(arg(1)) ?: Double.NaN)
            }
            "/" -> (toNumber(arg(0)) ?: Double.NaN) / (toNumber(arg(1)) ?: Double.NaN)
            "%" -> (toNumber(arg(0)) ?: Double.NaN) % (toNumber(arg(1)) ?: Double.NaN)
            "min" -> values().map { toNumber(it) ?: return null }.minOrNull()
            "max" -> values().map { toNumber(it) ?: return null }.maxOrNull()
            "cat" -> values().joinToString("") { text(it) }
            "substr" -> {
                val s = text(arg(0))
                val rawStart = toNumber(arg(1))?.toInt() ?: 0
                val start = (if (rawStart < 0) s.length + rawStart else rawStart).coerceIn(0, s.length)
                val len = toNumber(arg(2))?.toInt()
                // A negative length leaves that many characters off the end.
                val end = when {
                    len == null -> s.length
                    len < 0 -> s.length + len
                    else -> start + len
                }.coerceIn(start, s.length)
                s.substring(start, end)
            }
            "some", "all", "none" -> {
                val items = arg(0) as? List<*> ?: emptyList<Any?>()
                val test = args.getOrNull(1)
                when (op) {
                    "some" -> items.any { truthy(apply(test, it)) }
                    // An empty list is not "all", as in JsonLogic.
                    "all" -> items.isNotEmpty() && items.all { truthy(apply(test, it)) }
                    else -> items.none { truthy(apply(test, it)) }
                }
            }
            else -> null
        }
    }

    /** Reads a dotted [path] (or a list index) from [data]; "" or null is the data itself. */
    private fun resolve(data: Any?, path: Any?): Any? {
        val key = path?.let { text(it) } ?: return data
        if (key.isEmpty()) return data
        var current = data
        for (part in key.split('.')) {
            current = when (current) {
                is Map<*, *> -> current[part]
                is List<*> -> part.toIntOrNull()?.let { current.getOrNull(it) }
                else -> null
            } ?: return null
        }
        return current
    }

    private fun missing(data: Any?, keys: List<Any?>): List<Any?> {
        // {"missing": [["a", "b"]]} passes its keys as one list.
        val flat = if (keys.size == 1 && keys[0] is List<*>) keys[0] as List<*> else keys
        return flat.filter { key -> resolve(data, key).let { it == null || it == "" } }
    }

    /** JsonLogic truthiness: null, false, 0, "" and an empty list are false. */
    private fun truthy(value: Any?): Boolean = when (value) {
        null -> false
        is Boolean -> value
        is Number -> value.toDouble().let { it != 0.0 && !it.isNaN() }
        is String -> value.isNotEmpty()
        is Collection<*> -> value.isNotEmpty()
        else -> true
    }

    private fun toNumber(value: Any?): Double? = when (value) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull()
        is Boolean -> if (value) 1.0 else 0.0
        is DateTimeValue -> value.epochMillis.toDouble()
        else -> null
    }

    /** A number prints without a trailing ".0" when whole, as in JavaScript. */
    private fun text(value: Any?): String = when (value) {
        null -> ""
        is Double -> if (value % 1.0 == 0.0 && !value.isInfinite()) value.toLong().toString() else value.toString()
        is Float -> text(value.toDouble())
        else -> value.toString()
    }

    private fun looseEquals(a: Any?, b: Any?): Boolean {
        if (a == null || b == null) return a == null && b == null
        if (a is String && b is String) return a == b
        if (a is Number || b is Number || a is Boolean || b is Boolean) {
            val x = toNumber(a)
            val y = toNumber(b)
            if (x != null && y != null) return x == y
        }
        return a == b
    }

    private fun strictEquals(a: Any?, b: Any?): Boolean =
        if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == b

    /**
     * Two strings compare as text unless both are numbers; otherwise both sides compare as
     * numbers, and a side that is not a number (null included) makes the comparison false.
     */
    private fun compare(a: Any?, b: Any?): Int? {
        if (a is String && b is String && (a.toDoubleOrNull() == null || b.toDoubleOrNull() == null)) {
            return a.compareTo(b)
        }
        val x = toNumber(a) ?: return null
        val y = toNumber(b) ?: return null
        if (x.isNaN() || y.isNaN()) return null
        return x.compareTo(y)
    }

    private fun less(a: Any?, b: Any?): Boolean = compare(a, b)?.let { it < 0 } ?: false

    private fun lessOrEqual(a: Any?, b: Any?): Boolean = compare(a, b)?.let { it <= 0 } ?: false
}
