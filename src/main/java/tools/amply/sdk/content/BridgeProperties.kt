package tools.amply.sdk.content

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tools.amply.sdk.core.DateTimeValue

/** Property wire bounds (v1). */
internal const val MAX_BRIDGE_PROPERTIES = 50

/** 2^53 - 1; the typed integer ceiling. */
internal const val MAX_BRIDGE_INTEGER = (1L shl 53) - 1

/** ±100,000,000 days of epoch milliseconds; the typed datetime ceiling. */
internal const val MAX_BRIDGE_DATETIME_MS = 8_640_000_000_000_000L

/**
 * Strict typed-property decoding. JSON numbers are matched against the canonical JSON-number
 * grammar -- not classified after the fact -- so banned forms (`01`, `.5`, `NaN`, `Infinity`,
 * hex) are rejected deterministically.
 */
internal object BridgeProperties {
    // Canonical JSON-number grammar: -?(0|[1-9][0-9]*)(\.[0-9]+)?([eE][+-]?[0-9]+)?
    private val JSON_NUMBER = Regex("""-?(0|[1-9][0-9]*)(\.[0-9]+)?([eE][+-]?[0-9]+)?""")

    // The integer/datetime carrier accepts the bare INTEGER grammar only: a fraction or
    // exponent form is rejected before any numeric conversion.
    private val JSON_INTEGER = Regex("""-?(0|[1-9][0-9]*)""")

    /**
     * Decode and clone the wire `properties` field into a Kotlin dictionary. Returns null when
     * the field is absent, empty, or violates any bound (more than [MAX_BRIDGE_PROPERTIES]
     * entries, a key outside 1..32 characters, a duplicate key, or an invalid typed value).
     */
    fun decode(payload: JsonObject): Map<String, Any>? {
        // A missing or non-array field yields null, the same as an invalid one.
        val entries = payload["properties"] as? JsonArray ?: return null
        // Both an empty array and more than 50 entries are refused.
        if (entries.size !in 1..MAX_BRIDGE_PROPERTIES) return null
        // Keys keep their wire order.
        val result = LinkedHashMap<String, Any>(entries.size)
        for (element in entries) {
            val entry = element as? JsonObject ?: return null
            val key = stringToken(entry, "key") ?: return null
            // Length counts UTF-16 units, so a surrogate pair uses two of the 32.
            if (key.length !in 1..32) return null
            // A repeated key refuses the whole payload instead of overwriting.
            if (result.containsKey(key)) return null

            val type = stringToken(entry, "type") ?: return null
            val value = entry["value"] ?: return null
            // One bad value discards every entry; no partial map is returned.
            result[key] = typedValue(type, value) ?: return null
        }
        return result
    }

    private fun typedValue(
        type: String,
        raw: JsonElement,
    ): Any? {
        // Arrays and objects are never values of any type.
        val token = raw as? JsonPrimitive ?: return null
        // JSON null is never a valid value of any declared type.
        if (token is JsonNull) return null

        return when (type) {
            "string" ->
                if (token.isString && token.content.length <= 255) {
                    token.content
                } else {
                    null
                }

            "boolean" -> booleanOf(token)
            "integer" -> integerOf(token, maxMagnitude = MAX_BRIDGE_INTEGER)
            // Epoch milliseconds under the bare INTEGER grammar, bounded by MAX_BRIDGE_DATETIME_MS.
            "datetime" -> {
                val epochMs = integerOf(token, MAX_BRIDGE_DATETIME_MS) ?: return null
                DateTimeValue(epochMs)
            }

            "double" -> doubleOf(token)

            else -> null
        }
    }

    private fun booleanOf(token: JsonPrimitive): Boolean? {
        // A quoted "true" is refused; only the bare literal counts.
        if (token.isString) return null
        return when (token.content) {
            "true" -> true
            "false" -> false
            else -> null
        }
    }

    /**
     * Integer decoding under the canonical INTEGER grammar; quoted strings are refused. A value
     * that does not fit a Long or exceeds [maxMagnitude] in either direction yields null.
     */
    private fun integerOf(
        token: JsonPrimitive,
        maxMagnitude: Long,
    ): Long? {
        // Integral forms such as 1.0 or 1e3 are refused here.
        if (token.isString || !JSON_INTEGER.matches(token.content)) return null
        // 9007199254740991 passes and 9007199254740992 fails; Long overflow parses to null.
        return token.content.toLongOrNull()?.takeIf { it in -maxMagnitude..maxMagnitude }
    }

    /**
     * Double decoding: a quoted string never matches the numeric grammar; a result beyond
     * Double.MAX_VALUE (such as `1e309`) is refused rather than accepted as Infinity. -0.0 is
     * folded to +0.0.
     */
    private fun doubleOf(token: JsonPrimitive): Double? {
        if (token.isString || !JSON_NUMBER.matches(token.content)) return null
        // 1e309 matches the grammar but parses to Infinity, which isFinite drops.
        val value = token.content.toDoubleOrNull()?.takeIf { it.isFinite() } ?: return null
        // -0.0 == 0.0 is true, so both zeros return +0.0.
        return if (value == 0.0) 0.0 else value
    }

    /** Decode a required JSON string field of the wire envelope. */
    private fun stringToken(
        obj: JsonObject,
        name: String,
    ): String? = (obj[name] as? JsonPrimitive)?.takeIf { it.isString }?.content
}
