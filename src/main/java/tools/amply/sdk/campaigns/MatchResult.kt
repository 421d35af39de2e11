package tools.amply.sdk.campaigns

import tools.amply.sdk.actions.Action

/**
 * The campaign that matched an event and the first of its actions that can run now.
 */
data class MatchResult(
    val campaign: Campaign,
    val action: Action,
)
