package tools.amply.sdk.campaigns

import tools.amply.sdk.actions.ActionContext
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.events.EventInterface

/**
 * Loads campaigns, matches events against them and runs their actions; also serves the data-set
 * snapshots the rules read.
 */
interface CampaignManagerInterface {
    /** The campaigns currently loaded. */
    val campaigns: List<Campaign>

    /** Loads the config from the server (or its cached fallback). */
    suspend fun fetchCampaigns()

    /** Loads the cached config. */
    suspend fun loadCachedCampaigns()

    /** The first campaign and action matching [event], or null. Runs nothing. */
    suspend fun evaluateMatch(event: EventInterface, properties: Map<String, Any>): MatchResult?

    /** Runs the matched action with [context]. */
    fun dispatch(match: MatchResult, context: ActionContext)

    /** Matches [event] and runs the matched action; returns the campaign that ran, or null. */
    suspend fun activate(event: EventInterface, properties: Map<String, Any>): Campaign?

    suspend fun getDeviceData(): Map<String, Any>

    suspend fun getUserData(): Map<String, Any>

    suspend fun getSessionData(): Map<String, Any>

    suspend fun getTriggeredEventData(type: DataSetType.TriggeredEvent): Map<String, Any>

    suspend fun getCustomData(): Map<String, Any>

    suspend fun getEventsData(type: DataSetType.Events): Map<String, Any>
}
