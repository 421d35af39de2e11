package tools.amply.sdk.content

import tools.amply.sdk.actions.ActionType

/**
 * Typed view of the `miniApp` action fields: the opaque `data` object of a
 * `type = "miniApp"` action.
 */
data class MiniAppActionData(
    /** `baseUrl`: the base under which package objects are fetched. */
    val baseUrl: String,
    /** `descriptorB64`: the base64-encoded package descriptor. */
    val descriptorB64: String,
    /** `preload`: the preload mode, defaulting to [PRELOAD_EAGER]. */
    val preload: String
) {
    /** The object URI for a file's digest: `<baseUrl>/<sha256>`. */
    fun objectUrl(sha256: String): String =
        if (baseUrl.endsWith("/")) baseUrl + sha256 else "$baseUrl/$sha256"

    companion object {
        const val PRELOAD_EAGER = "eager"

        /**
         * Extracts the `miniApp` fields from an action's opaque `data` object.
         * Returns null when `baseUrl` or `descriptorB64` is missing, not a string, or blank.
         * A missing, non-string or blank `preload` falls back to [PRELOAD_EAGER].
         */
        fun fromActionData(data: Map<String, Any>): MiniAppActionData? {
            val baseUrl = requiredString(data, "baseUrl") ?: return null
            val descriptorB64 = requiredString(data, "descriptorB64") ?: return null
            // Unlike the required fields, a bad preload never drops the action.
            val preload = (data["preload"] as? String)?.takeIf { it.isNotBlank() } ?: PRELOAD_EAGER
            return MiniAppActionData(baseUrl, descriptorB64, preload)
        }

        /**
         * Collects the mini-app action data from raw campaigns, walking each campaign's
         * `actions` for `miniApp` actions, deduplicated by `descriptorB64`.
         */
        fun fromCampaigns(campaigns: List<Map<String, Any>>): List<MiniAppActionData> {
            val seen = LinkedHashSet<String>()
            val result = mutableListOf<MiniAppActionData>()
            for (campaign in campaigns) {
                // A malformed campaign, action or data entry is skipped without aborting the whole
                // collection.
                val actions = campaign["actions"] as? List<*> ?: continue
                for (item in actions) {
                    val action = item as? Map<*, *> ?: continue
                    if ((action["type"] as? String) != ActionType.MINI_APP.value) continue
                    // Erasure means this cast checks only that the value is a Map. Keys and values
                    // are read later with safe casts.
                    @Suppress("UNCHECKED_CAST")
                    val data = action["data"] as? Map<String, Any> ?: continue
                    val parsed = fromActionData(data) ?: continue
                    // Deduplication keys on descriptorB64 alone, so the first action seen wins. A
                    // later one with a different baseUrl or preload is dropped.
                    if (seen.add(parsed.descriptorB64)) result += parsed
                }
            }
            return result
        }

        private fun requiredString(map: Map<String, Any>, key: String): String? {
            val value = map[key] as? String
            // A blank value such as "  " counts as missing, so fromActionData returns null.
            return if (value.isNullOrBlank()) null else value
        }
    }
}
