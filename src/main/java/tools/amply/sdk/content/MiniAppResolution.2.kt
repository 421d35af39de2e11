package tools.amply.sdk.content

import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.campaignResolvedEvent

/**
 * Turns each resolution outcome into a campaign-resolved event, recording the result by its enum
 * name.
 */
internal fun campaignResolvedSink(record: (EventInterface) -> Unit): MiniAppResolutionSink =
    MiniAppResolutionSink { id, result, reason ->
        record(
            campaignResolvedEvent(
                campaignId = id,
                result = result.name,
                unavailableReason = reason
            )
        )
    }
