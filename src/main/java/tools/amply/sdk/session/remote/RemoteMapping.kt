package tools.amply.sdk.session.remote

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import tools.amply.sdk.storage.database.entity.EventWithAttributes
import tools.amply.sdk.storage.database.entity.SessionEntity

/** This stored session with [events] as sent to the backend. */
fun SessionEntity.toRemote(events: List<EventWithAttributes>): SessionDto = SessionDto(
    id = id,
    startTimestampMs = startTimestampMs,
    endTimestampMs = endTimestampMs,
    appVersion = appVersionNumber,
    numberInApp = numberInApp,
    numberInVersion = numberInVersion,
    events = events.map { it.toRemote() },
)

/** This stored event as sent to the backend; each attribute carries its one stored value. */
fun EventWithAttributes.toRemote(): EventDto = EventDto(
    id = event.id,
    name = event.eventName,
    type = event.eventType.toString().lowercase(),
    timestampMs = event.timestampMs,
    properties = JsonObject(
        attributes.associate { attribute ->
            attribute.attributeKey to (
                attribute.stringValue?.let { JsonPrimitive(it) }
                    ?: attribute.longValue?.let { JsonPrimitive(it) }
                    ?: attribute.doubleValue?.let { JsonPrimitive(it) }
                    ?: attribute.booleanValue?.let { JsonPrimitive(it) }
                    ?: JsonNull
                )
        },
    ),
)

/** Flat properties (the custom properties): each value as a JSON string, number or boolean. */
fun Map<String, Any?>.toJsonProperties(): Map<String, JsonPrimitive> =
    mapValues { (_, value) -> toJsonElement(value) as? JsonPrimitive ?: JsonPrimitive(value.toString()) }

/** Nested properties (the device properties) as a JSON object; maps and lists are kept nested. */
fun Map<String, Any?>.toJsonObjectProperties(): JsonObject = JsonObject(mapValues { (_, value) -> toJsonElement(value) })

private fun toJsonElement(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { (key, item) -> key.toString() to toJsonElement(item) })
    is Iterable<*> -> JsonArray(value.map { toJsonElement(it) })
    is Array<*> -> JsonArray(value.map { toJsonElement(it) })
    else -> JsonPrimitive(value.toString())
}
