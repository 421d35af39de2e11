package tools.amply.sdk.content

/**
 * The refusal-reason codes of the bridge wire contract.
 */
internal object BridgeRefusal {
    /** The frame is not one well-formed envelope object. */
    const val MALFORMED = "malformed"

    /**
     * These strings are the wire values, so renaming one changes what pages receive.
     */
    const val VERSION = "version"
    const val UNKNOWN_TYPE = "unknownType"
    const val PAYLOAD = "payload"
    const val TOO_LARGE = "tooLarge"
    const val DUPLICATE_ID = "duplicateId"

    /** The surface already settled. */
    const val SETTLED = "settled"
}
