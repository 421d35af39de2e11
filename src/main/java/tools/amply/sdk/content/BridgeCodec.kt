/*
 * Converts messages between the host and a web page: decode turns an inbound JSON envelope string
 * into a BridgeMessage, or into a Rejected carrying a refusal reason, and the encode methods build
 * outbound envelope strings. Inbound checks run in a fixed order: size, JSON object parse,
 * version, presence of id, type and payload, per-type payload validation, and finally the
 * duplicate-id check. The codec holds mutable state shared across calls: a bounded record of
 * inbound ids and a counter for outbound ids. The top-level helpers convert between JSON elements
 * and plain Kotlin values.
 */
package tools.amply.sdk.content

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

internal class BridgeCodec {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * seenIds keeps arrival order for eviction, while seenIdSet gives fast lookup; remember keeps
     * both holding the same ids.
     */
    private val seenIds = ArrayDeque<String>()
    private val seenIdSet = mutableSetOf<String>()
    /**
     * Starts at zero, so the first outbound envelope gets id "n0".
     */
    private var outboundCounter = 0L

    fun decode(raw: String): BridgeMessage {
        // 65 KiB inbound cap.
        if (raw.length > MAX_BRIDGE_PAYLOAD_BYTES + MAX_BRIDGE_ENVELOPE_OVERHEAD) return BridgeMessage.Rejected(BridgeRefusal.TOO_LARGE)

        // Both a parse failure and a top level that is not an object (for example an array) throw
        // inside runCatching, so either becomes MALFORMED.
        val envelope =
            runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull()
                ?: return BridgeMessage.Rejected(BridgeRefusal.MALFORMED)

        // A missing or non-primitive "v" is MALFORMED, while a readable integer other than the
        // expected version is refused as VERSION instead.
        val version =
            envelope["v"]?.let { primitiveOrNull(it) }?.intOrNull
                ?: return BridgeMessage.Rejected(BridgeRefusal.MALFORMED)
        if (version != BRIDGE_ENVELOPE_VERSION) return BridgeMessage.Rejected(BridgeRefusal.VERSION)

        // id and type must be JSON strings, so a numeric id such as 7 is MALFORMED.
        val id = stringOrNull(envelope, "id") ?: return BridgeMessage.Rejected(BridgeRefusal.MALFORMED)
        val type = stringOrNull(envelope, "type") ?: return BridgeMessage.Rejected(BridgeRefusal.MALFORMED)
        val payload =
            envelope["payload"] as? JsonObject
                ?: return BridgeMessage.Rejected(BridgeRefusal.MALFORMED)

        // A rejected message is not remembered, so it does not enter the seen-id ring.
        val decoded = decodePayload(type, payload)
        if (decoded is BridgeMessage.Rejected) return decoded

        // Because this check runs last, the first message with a given id decodes normally and a
        // later resend with the same id gets DUPLICATE_ID.
        if (!remember(id)) return BridgeMessage.Rejected(BridgeRefusal.DUPLICATE_ID)
        return decoded
    }

    /**
     * An unrecognised type gives UNKNOWN_TYPE and a failed field check gives PAYLOAD. Signal types
     * such as ready ignore whatever the payload holds.
     */
    private fun decodePayload(type: String, payload: JsonObject): BridgeMessage {
        return when (type) {
            "track" -> {
                val event = stringOrNull(payload, "event")
                // A missing or non-object "props" gives an empty map rather than a rejection.
                // toAnyMap already drops JSON nulls; the copy only narrows the value type.
                val props = (payload["props"] as? JsonObject)?.toAnyMap()
                    ?.mapNotNull { (key, value) -> value?.let { key to it } }?.toMap() ?: emptyMap()
                // A whitespace-only event such as "  " counts as blank and is rejected.
                if (event.isNullOrBlank()) BridgeMessage.Rejected(BridgeRefusal.PAYLOAD) else BridgeMessage.Track(event, props)
            }
            "requestClose" -> BridgeMessage.RequestClose
            "resolve" -> {
                val result = stringOrNull(payload, "result")
                // A missing or non-string result is null, which is not in the set, so
                // requireNotNull below cannot throw; reason stays optional.
                if (result !in RESOLVE_RESULTS) {
                    BridgeMessage.Rejected(BridgeRefusal.PAYLOAD)
                } else {
                    BridgeMessage.Resolve(requireNotNull(result), stringOrNull(payload, "reason"))
                }
            }
            "setProperties" ->
                BridgeProperties.decode(payload)?.let { BridgeMessage.SetProperties(it) }
                    ?: BridgeMessage.Rejected(BridgeRefusal.PAYLOAD)
            "openDeepLink" -> {
                val url = stringOrNull(payload, "url")
                // Only blankness is checked here; the URL is passed on as given.
                if (url.isNullOrBlank()) BridgeMessage.Rejected(BridgeRefusal.PAYLOAD) else BridgeMessage.OpenDeepLink(url)
            }
            "requestReview" -> BridgeMessage.RequestReview
            "ready" -> BridgeMessage.Ready
            "bridgeInstalled" -> BridgeMessage.BridgeInstalled
            "statusBar" ->
                decodeStatusBar(payload) ?: BridgeMessage.Rejected(BridgeRefusal.PAYLOAD)
            else -> BridgeMessage.Rejected(BridgeRefusal.UNKNOWN_TYPE)
        }
    }

    /**
     * Returns null on any invalid field, which the caller turns into PAYLOAD. content must equal a
     * wire value exactly.
     */
    private fun decodeStatusBar(payload: JsonObject): BridgeMessage.StatusBar? {
        val content =
            StatusBarContent.entries.firstOrNull { it.wire == stringOrNull(payload, "content") }
                ?: return null
        // `hidden` must be a JSON boolean literal, not a string.
        val hiddenPrimitive = payload["hidden"] as? JsonPrimitive ?: return null
        // A quoted "true" has content "true" too, so this check is what rejects {"hidden":"true"}.
        if (hiddenPrimitive.isString) return null
        val hidden =
            when (hiddenPrimitive.content) {
                "true" -> true
                "false" -> false
                else -> return null
            }
        return BridgeMessage.StatusBar(content, hidden)
    }

    /**
     * Each encode call takes the next outbound id, so the init envelope gets a fresh id every time
     * it is built.
     */
    fun encodeInit(context: InitContext): String =
        buildJsonObject {
            put("v", BRIDGE_ENVELOPE_VERSION)
            put("id", nextId())
            put("type", "init")
            putJsonObject("payload") {
                put("locale", context.locale)
                put("platform", context.platform)
                putSafeAreaInsets(this, context.safeAreaInsets)
                put("presentation", context.presentation)
                put("campaignId", context.campaignId)
                put("colorScheme", context.colorScheme)
                put("docDigest", context.docDigest)
                putJsonObject("variables") {
                    // Booleans and numbers keep their JSON type; any other value is sent as its
                    // toString text.
                    for ((key, value) in context.variables) put(key, value.toJsonPrimitive())
                }
            }
        }.toString()

    fun encodeInsetsChanged(insets: SafeAreaInsets): String =
        buildJsonObject {
            put("v", BRIDGE_ENVELOPE_VERSION)
            put("id", nextId())
            put("type", "insetsChanged")
            putJsonObject("payload") { putSafeAreaInsets(this, insets) }
        }.toString()

    /** Encodes a signal of the given type with an empty payload. */
    fun encodeSignal(type: String): String =
        buildJsonObject {
            put("v", BRIDGE_ENVELOPE_VERSION)
            put("id", nextId())
            put("type", type)
            putJsonObject("payload") {}
        }.toString()

    /**
     * The postfix increment returns the old value, giving "n0", "n1", and so on.
     */
    private fun nextId(): String = "n" + (outboundCounter++)

    /**
     * Returns false for an id still held in memory. Only the most recent ids are kept: after 129
     * unique ids, the first one is evicted and would be accepted again.
     */
    private fun remember(id: String): Boolean {
        if (!seenIdSet.add(id)) return false
        seenIds.addLast(id)
        while (seenIds.size > BRIDGE_SEEN_ID_LIMIT) {
            seenIdSet.remove(seenIds.removeFirst())
        }
        return true
    }

    private companion object {
        /**
         * The only results that resolve accepts; the match is case-sensitive.
         */
        val RESOLVE_RESULTS = setOf("completed", "dismissed", "failed")
    }
}

const val BRIDGE_SEEN_ID_LIMIT = 128
const val BRIDGE_ENVELOPE_VERSION = 1
/**
 * Evaluates to true only when the page defines window.__amplyDispatch as a function.
 */
const val BRIDGE_PROBE_JS = "(typeof window.__amplyDispatch === 'function')"

/**
 * Shared by encodeInit and encodeInsetsChanged, so both send insets under the same key and field
 * names.
 */
internal fun putSafeAreaInsets(builder: JsonObjectBuilder, insets: SafeAreaInsets) {
    builder.putJsonObject("safeAreaInsets") {
        put("top", insets.top)
        put("bottom", insets.bottom)
        put("left", insets.left)
        put("right", insets.right)
    }
}

internal fun primitiveOrNull(element: JsonElement): JsonPrimitive? = element as? JsonPrimitive

/**
 * Yields content only for quoted strings. Numbers, booleans, JSON null and nested objects all give
 * null.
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
                    element.isString -> put(key, element.content)
                    // Strings are tested first so a quoted "42" stays a String, and booleans
                    // before numbers. For example 42 becomes Int, 3000000000 becomes Long, and 1.5
                    // becomes Double.
                    element.booleanOrNull != null -> put(key, element.booleanOrNull)
                    // Numbers are narrowed to the smallest fitting type.
                    element.intOrNull != null -> put(key, element.intOrNull)
                    element.longOrNull != null -> put(key, element.longOrNull)
                    element.doubleOrNull != null -> put(key, element.doubleOrNull)
                    else -> put(key, element.content)
                }
                is JsonArray -> put(key, element.mapNotNull { it.toAnyOrNull() })
                is JsonObject -> put(key, element.toAnyMap())
            }
        }
    }

/**
 * Uses the same primitive rules as toAnyMap. Because callers use mapNotNull, nulls inside arrays
 * are dropped, so [1,null,2] becomes [1,2].
 */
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
 * Used for init variables: Boolean and Number become JSON booleans and numbers, and every other
 * value becomes a JSON string.
 */
internal fun Any.toJsonPrimitive(): JsonPrimitive =
    when (this) {
        is Boolean -> JsonPrimitive(this)
        is Number -> JsonPrimitive(this)
        else -> JsonPrimitive(toString())
    }
