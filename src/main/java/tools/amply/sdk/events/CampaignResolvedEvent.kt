package tools.amply.sdk.events

import tools.amply.sdk.time.Time

/**
 * Factory for the `CampaignResolved` SYSTEM event.
 *
 * `unavailableReason` is only included in the properties when non-null.
 */
fun campaignResolvedEvent(
    campaignId: String,
    result: String,
    unavailableReason: String?,
): EventInterface = Event(
    name = "CampaignResolved",
    timestamp = Time.nowSync(),
    properties = buildMap {
        put("campaignId", campaignId)
        put("result", result)
        // The key is left out rather than set to null, because properties is Map<String, Any> and
        // cannot hold null.
        if (unavailableReason != null) put("unavailableReason", unavailableReason)
    },
    type = EventType.SYSTEM,
)
