/*
 * Callback contract for recording a campaign's outcome, with an optional unavailability reason.
 */
package tools.amply.sdk.content

import tools.amply.sdk.actions.CampaignResult

internal fun interface MiniAppResolutionSink {

    fun record(campaignId: String, result: CampaignResult, unavailableReason: String?)
}
