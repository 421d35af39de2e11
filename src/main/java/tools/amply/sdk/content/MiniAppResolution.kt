package tools.amply.sdk.content

import java.util.concurrent.atomic.AtomicBoolean
import tools.amply.sdk.actions.CampaignResult
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.campaignResolvedEvent

/**
 * Single-shot resolver for a mini-app launch: a campaign resolves **exactly once**, and the
 * outcome is recorded in the sink when one is present.
 */
internal class MiniAppResolution(
    val campaignId: String,
    private val sink: MiniAppResolutionSink?,
) {
    /**
     * compareAndSet gives exactly one winner even when resolve races across threads.
     */
    private val settled = AtomicBoolean(false)

    /**
     * Resolve the launch exactly once. The second resolution is a no-op (`false`). The reason
     * is only recorded for an `Unavailable` result.
     */
    fun resolve(result: CampaignResult, reason: String?): Boolean {
        // The flag is set before recording, so a throwing sink still leaves the launch settled.
        if (!settled.compareAndSet(false, true)) return false
        val recordedReason = if (result == CampaignResult.Unavailable) reason else null
        // A sink that throws degrades the record only, never breaking the resolve-once contract.
        runCatching { sink?.record(campaignId, result, recordedReason) }
            .onFailure { error ->
                Logger.warn("campaign", "Mini-app resolution for $campaignId was not recorded: ${error.message}")
            }
        // True for the winning call even when recording failed.
        return true
    }

    /** Resolve the launch as `Unavailable` with [reason]. */
    fun unavailable(reason: String): Boolean = resolve(CampaignResult.Unavailable, reason)
}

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
