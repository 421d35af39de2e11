package tools.amply.sdk.content

/** The outcome of [ContentCache.stage]. */
sealed class StageResult {
    /** The bytes were verified against their digest and stored under it. */
    data object Stored : StageResult()

    /** An object with that digest was already on disk; only its last use was refreshed. */
    data object AlreadyPresent : StageResult()

    /**
     * The bytes were not stored. [reason] is `fileCap` (over the per-file cap), `io` (a write or
     * rename failed) or `digest` (the written bytes do not hash to the digest).
     */
    data class Rejected(val reason: String) : StageResult()
}
