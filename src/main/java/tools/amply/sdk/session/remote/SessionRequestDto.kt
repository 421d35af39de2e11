package tools.amply.sdk.session.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Body of `POST /api/v1/session`: the user, the device, every session with unreported events, and
 * the gates this app version registered.
 */
@Serializable
data class SessionRequestDto(
    val user: UserDto,
    val device: DeviceDto,
    val sessions: List<SessionDto>,
    val canonicalCapabilityManifest: List<CapabilityManifestDto> = emptyList(),
)

/** The app's user: the id set with `setUserId` (null when unset) and the custom properties. */
@Serializable
data class UserDto(
    val id: String?,
    val properties: Map<String, JsonPrimitive>,
)

/** The device: its SDK-generated id and the device properties that rules read as `@device`. */
@Serializable
data class DeviceDto(
    val id: String,
    val properties: JsonObject,
)

/** One stored session with the events of it that are not reported yet. */
@Serializable
data class SessionDto(
    val id: String,
    val startTimestampMs: Long,
    val endTimestampMs: Long?,
    val appVersion: String,
    val numberInApp: Long,
    val numberInVersion: Long,
    val events: List<EventDto>,
)

/** One stored event: [type] is `custom` or `system`, [properties] its attributes. */
@Serializable
data class EventDto(
    val id: String,
    val name: String,
    val type: String,
    val timestampMs: Long,
    val properties: JsonObject,
)

/** One registered gate: its canonical key, its kind and the app version that registered it. */
@Serializable
data class CapabilityManifestDto(
    val canonicalKey: String,
    val kind: String,
    val appVersion: String,
)
