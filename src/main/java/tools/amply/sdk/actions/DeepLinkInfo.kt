package tools.amply.sdk.actions

/**
 * The info map handed with a campaign URL to deep-link listeners and gate presenters: the action's
 * [data], then the URL, the campaign and the triggering event (these keys win over the action data).
 */
fun buildDeepLinkInfo(url: String, data: Map<String, Any>, context: ActionContext): Map<String, Any> =
    data + mapOf(
        "url" to url,
        "campaignId" to context.campaignId,
        "campaignName" to context.campaignName,
        "triggeringEvent" to context.triggeringEvent,
        "eventProperties" to context.eventProperties,
    )
