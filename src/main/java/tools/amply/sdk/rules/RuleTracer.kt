/*
 * Renders a human-readable, indented report of how a JsonLogic rule map fares against data, one
 * line per node, each prefixed with a pass or fail mark. trace starts recursion at depth zero and
 * the recursive helpers append to one shared list of lines, joined with newlines at the end.
 * traceNode dispatches on the node's first key: and/or, "!" and "!!" print a header and recurse
 * one level deeper into map operands, var resolves the path locally, and every other operator
 * becomes a single line built by traceLeaf. Marks for non-var nodes come from re-evaluating that
 * whole subtree, so the evaluator runs once per traced node.
 */
package tools.amply.sdk.rules

import tools.amply.sdk.utils.JsonLogicEvaluator

class RuleTracer(private val evaluator: JsonLogicEvaluator) {

    companion object {
        private const val PASS = "\u2705"
        private const val FAIL = "\u274C"
    }

    fun trace(rule: Map<String, Any?>, data: Map<String, Any?>): String {
        val lines = mutableListOf<String>()
        traceNode(rule, data, indent = 0, lines)
        return lines.joinToString("\n")
    }

    @Suppress("UNCHECKED_CAST")
    private fun traceNode(
        node: Any?,
        data: Map<String, Any?>,
        indent: Int,
        lines: MutableList<String>
    ) {
        // Literal nodes and null produce no line, which is why literal conditions under and/or
        // never appear in the report.
        if (node !is Map<*, *>) return
        val rule = node as Map<String, Any?>
        // Only the first key is read; an empty map yields nothing and any extra keys are ignored.
        val operator = rule.keys.firstOrNull() ?: return
        val operands = rule[operator]
        val pad = "  ".repeat(indent)

        when (operator) {
            "and", "or" -> {
                // A non-list operand for and/or stops the trace of this node without printing a
                // header.
                val conditions = operands as? List<*> ?: return
                // The header's mark reflects the whole and/or result, so a failing child can sit
                // under a passing OR.
                val passed = isTruthy(evaluator.evaluate(rule, data))
                val mark = mark(passed)
                lines.add("$pad$mark ${operator.uppercase()}:")
                for (condition in conditions) {
                    if (condition is Map<*, *>) {
                        traceNode(condition, data, indent + 1, lines)
                    }
                }
            }
            "!" -> {
                // A unary operand may be bare or wrapped in a list; only the first element is
                // traced.
                val inner = if (operands is List<*>) operands.firstOrNull() else operands
                val passed = isTruthy(evaluator.evaluate(rule, data))
                val mark = mark(passed)
                if (inner is Map<*, *>) {
                    lines.add("$pad$mark NOT:")
                    traceNode(inner, data, indent + 1, lines)
                } else {
                    lines.add("$pad$mark NOT $inner")
                }
            }
            "!!" -> {
                val inner = if (operands is List<*>) operands.firstOrNull() else operands
                val passed = isTruthy(evaluator.evaluate(rule, data))
                val mark = mark(passed)
                if (inner is Map<*, *>) {
                    lines.add("$pad$mark TRUTHY:")
                    traceNode(inner, data, indent + 1, lines)
                } else {
                    lines.add("$pad$mark !!$inner")
                }
            }
            "var" -> {
                // For the ["path", default] form only the path is used, and the default is never
                // applied here.
                val path = when (operands) {
                    is String -> operands
                    is List<*> -> operands.firstOrNull()?.toString().orEmpty()
                    else -> operands.toString()
                }
                // Var nodes skip the evaluator: the mark is the truthiness of the looked-up value,
                // so a missing path shows as failing with "= null".
                val actual = resolveVar(path, data)
                val passed = isTruthy(actual)
                val mark = mark(passed)
                val actualStr = actual.toString()
                lines.add("$pad$mark $path = $actualStr")
            }
            else -> {
                traceLeaf(operator, operands, rule, data, pad, lines)
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun traceLeaf(
        operator: String,
        operands: Any?,
        rule: Map<String, Any?>,
        data: Map<String, Any?>,
        pad: String,
        lines: MutableList<String>
    ) {
        val result = evaluator.evaluate(rule, data)
        val passed = isTruthy(result)
        val mark = mark(passed)

        // A bare single operand is wrapped so the formatting below sees one argument.
        val args = if (operands is List<*>) operands else listOf(operands)

        val formattedArgs = args.map { formatOperand(it, data) }

        // For example {"==": [{"var": "age"}, 18]} gives "age == 18", and {"<": [1, {"var": "x"},
        // 10]} gives "1 < x < 10".
        val description = when (args.size) {
            1 -> "$operator ${formattedArgs[0]}"
            2 -> "${formattedArgs[0]} $operator ${formattedArgs[1]}"
            3 -> "${formattedArgs[0]} $operator ${formattedArgs[1]} $operator ${formattedArgs[2]}"
            else -> "$operator(${formattedArgs.joinToString(", ")})"
        }

        // On failure, show the actual values of the variables referenced by the operands
        val actuals = if (!passed) {
            // Only map arguments are searched; a failing "age == 18" becomes "age == 18 (actual:
            // age = 16)", and a variable used twice is listed twice.
            args.flatMap { arg ->
                if (arg is Map<*, *>) {
                    collectVars(arg).map { varPath ->
                        val actual = resolveVar(varPath, data)
                        "$varPath = $actual"
                    }
                } else {
                    emptyList()
                }
            }
        } else {
            emptyList()
        }

        val actualStr = if (actuals.isNotEmpty()) " (actual: ${actuals.joinToString(", ")})" else ""
        lines.add("$pad$mark $description$actualStr")
    }

    @Suppress("UNCHECKED_CAST")
    private fun formatOperand(value: Any?, data: Map<String, Any?>): String {
        return when (value) {
            is Map<*, *> -> {
                val map = value as Map<String, Any?>
                // Variables print as their bare path, and string literals get quotes, so they stay
                // distinguishable.
                if (map.containsKey("var")) {
                    map["var"]?.toString() ?: map.toString()
                } else {
                    // A nested operator whose operand is not a list falls back to the raw map's
                    // text.
                    val op = map.keys.firstOrNull()?.toString() ?: return map.toString()
                    val args = map[op] as? List<*> ?: return map.toString()
                    val formatted = args.map { formatOperand(it, data) }
                    // Unlike traceLeaf, three or more nested arguments use the function-call form.
                    when (formatted.size) {
                        1 -> "($op ${formatted[0]})"
                        2 -> "(${formatted[0]} $op ${formatted[1]})"
                        else -> "$op(${formatted.joinToString(", ")})"
                    }
                }
            }
            is String -> "\"$value\""
            else -> value.toString()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun collectVars(value: Any?): List<String> {
        if (value !is Map<*, *>) return emptyList()
        val map = value as Map<String, Any?>
        if (map.containsKey("var")) return listOfNotNull(map["var"]?.toString())
        // Operands come from the first value, and non-list operands are not searched, so {"!":
        // {"var": "x"}} yields no variables.
        val args = map.values.firstOrNull()
        if (args is List<*>) {
            return args.flatMap { collectVars(it) }
        }
        return emptyList()
    }

    // Resolves a dot-separated path through nested maps; null if any segment is missing
    @Suppress("UNCHECKED_CAST")
    private fun resolveVar(path: String, data: Map<String, Any?>): Any? {
        // For example "user.age" walks data["user"]["age"].
        val parts = path.split(".")
        var current: Any? = data
        for (part in parts) {
            val map = current as? Map<String, Any?> ?: return null
            // A key that is present but holds null is treated the same as a missing key.
            current = map[part] ?: return null
        }
        return current
    }

    private fun mark(passed: Boolean): String = if (passed) PASS else FAIL

    /**
     * Strings are judged by length only, so "0" is truthy; maps and other objects, even empty
     * maps, always count as true.
     */
    private fun isTruthy(value: Any?): Boolean {
        return when (value) {
            null -> false
            is Boolean -> value
            is Number -> value.toDouble() != 0.0
            is String -> value.isNotEmpty()
            is Collection<*> -> value.isNotEmpty()
            else -> true
        }
    }
}
