@file:JvmName("BridgeCodecKt")

package tools.amply.sdk.content

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

const val BRIDGE_SEEN_ID_LIMIT = 128
const val BRIDGE_ENVELOPE_VERSION = 1
/**
 * Evaluates to true only when the page defines window.__amplyDispatch as a function.
 */
const val BRIDGE_PROBE_JS = "(typeof window.__amplyDispatch === 'function')"

internal fun putSafeAreaInsets(builder: JsonObjectBuilder, insets: SafeAreaInsets) {
    builder.putJsonObject("safeAreaInsets") {
        put("top", insets.top)
        put("bottom", insets.bottom)
        put("left", insets.left)
        put("right", insets.right)
    }
}

/**
 * Objects, arrays and non-primitives give null.
 */
internal fun primitiveOrNull(element: JsonElement): JsonPrimitive? = element as? JsonPrimitive

/**
 * Numbers, booleans and JSON null give null; only quoted strings pass.
 */
internal fun stringOrNull(obj: JsonObject, key: String): String? =
    obj[key]?.let { primitiveOrNull(it) }?.takeIf { it.isString }?.content

internal fun JsonObject.toAnyMap(): Map<String, Any?> =
    // Null values are dropped.
    buildMap {
        for ((key, element) in this@toAnyMap) {
            when (element) {
                is JsonNull -> Unit
                is JsonPrimitive -> when {
                    // Strings are checked first, so a quoted "true" or "5" stays a String.
                    element.isString -> put(key, element.content)
                    element.booleanOrNull != null -> put(key, element.booleanOrNull)
                    // Numbers are narrowed to the smallest fitting type.
                    element.intOrNull != null -> put(key, element.intOrNull)
                    element.longOrNull != null -> put(key, element.longOrNull)
                    // For example, 3 gives an Int, 3000000000 gives a Long and 1.5 gives a Double.
                    element.doubleOrNull != null -> put(key, element.doubleOrNull)
                    else -> put(key, element.content)
                }
                is JsonArray -> put(key, element.mapNotNull { it.toAnyOrNull() })
                is JsonObject -> put(key, element.toAnyMap())
            }
        }
    }

private fun JsonElement.toAnyOrNull(): Any? = when (this) {
    is JsonNull -> null
    is JsonPrimitive -> when {
        isString -> content
        booleanOrNull != null -> booleanOrNull
        intOrNull != null -> intOrNull
        longOrNull != null -> longOrNull
        doubleOrNull != null -> doubleOrNull
        else -> content
    }
    is JsonArray -> mapNotNull { it.toAnyOrNull() }
    is JsonObject -> toAnyMap()
}

/**
 * Any value that is not a Boolean or a Number is sent as its toString() text.
 */
internal fun Any.toJsonPrimitive(): JsonPrimitive =
    when (this) {
        is Boolean -> JsonPrimitive(this)
        is Number -> JsonPrimitive(this)
        else -> JsonPrimitive(toString())
    }
