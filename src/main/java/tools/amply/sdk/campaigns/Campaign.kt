package tools.amply.sdk.campaigns

import tools.amply.sdk.actions.Action

/**
 * A campaign parsed from the config: it matches when its [targeting] passes (or is absent) and one
 * of its [triggering] rules passes, and then runs the first eligible of its [actions].
 */
data class Campaign(
    val id: String,
    val name: String,
    val actions: List<Action>,
    val targeting: Targeting?,
    val triggering: List<Triggering>,
)
