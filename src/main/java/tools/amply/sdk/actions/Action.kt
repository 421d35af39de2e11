package tools.amply.sdk.actions

import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.rules.RuleInterface

/**
 * One action of a campaign, created by an [ActionFactory] from the campaign configuration.
 *
 * Campaigns run the first action whose [rules] pass on the data sets it declares in [dataSets].
 */
interface Action {
    val id: String
    val type: ActionType
    /** Eligibility rules; `null` means the action is always eligible. */
    val rules: RuleInterface?
    /** The data sets [rules] are evaluated against. */
    val dataSets: List<DataSetType>
    /** The opaque `data` object of the action from the campaign configuration. */
    val data: Map<String, Any>
    /** The action's URL (a deep link, or a registered gate), or `null` when the action has none. */
    val url: String?

    /** Runs the action for the campaign and event described by [context]. */
    fun execute(context: ActionContext)
}
