package tools.amply.sdk.content

import kotlinx.serialization.Serializable

/** Metadata for one cached object on disk. */
@Serializable
data class CachedObject(val sha256: String, val bytes: Long, val lastUseMs: Long)
