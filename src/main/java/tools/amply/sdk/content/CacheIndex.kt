package tools.amply.sdk.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persisted index of the content cache: installed objects, the packages and the
 * objects they reference, each campaign's previous package, the current manifest
 * and per-package last-use times.
 */
@Serializable
internal data class CacheIndex(
    /** digest → installed object. */
    val objects: Map<String, CachedObject> = emptyMap(),
    /** packageKey ("docId@version") → digests the package references. */
    val packages: Map<String, List<String>> = emptyMap(),
    /** campaignId → packageKey of the campaign's previous installed package. */
    val previousByCampaign: Map<String, String> = emptyMap(),
    /** Manifest-order list of packageKeys. */
    val currentManifest: List<String> = emptyList(),
    /** packageKey → epoch ms of last use. */
    val packageLastUseMs: Map<String, Long> = emptyMap(),
) {
    /**
     * Recomputed on each read; objects are keyed by digest, so an object shared by several
     * packages counts once.
     */
    val totalBytes: Long get() = objects.values.sumOf { it.bytes }

    companion object {
        /**
         * Unknown keys are ignored so an index carrying extra fields still decodes, and defaults
         * are written so empty maps and lists are always present.
         */
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        /**
         * A missing index (null bytes) and an undecodable one both return null.
         */
        fun decode(bytes: ByteArray?): CacheIndex? {
            if (bytes == null) return null
            return try {
                json.decodeFromString<CacheIndex>(bytes.decodeToString())
            } catch (_: Throwable) {
                // A corrupt index decodes as null.
                null
            }
        }

        fun encode(index: CacheIndex): ByteArray =
            json.encodeToString(index).encodeToByteArray()
    }
}

/**
 * For example, document "a" at version 3 gives "a@3".
 */
internal fun PackageDescriptor.packageKey(): String = "$documentId@$documentVersion"
