package tools.amply.sdk.actions

/**
 * The campaign and the event an [Action] runs for.
 */
data class ActionContext(
    val campaignId: String,
    val campaignName: String,
    /** Name of the event that triggered the campaign. */
    val triggeringEvent: String,
    /** Properties of the triggering event. */
    val eventProperties: Map<String, Any>,
)
