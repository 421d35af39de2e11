package tools.amply.sdk.actions

import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.rules.RuleInterface

/**
 * Creates the platform's [Action] for an action type read from the campaign configuration.
 */
interface ActionFactory {
    /**
     * Returns the action for [type] (an [ActionType] value), or `null` when the type is unknown.
     */
    fun createAction(
        id: String,
        type: String,
        rules: RuleInterface?,
        dataSets: List<DataSetType>,
        data: Map<String, Any>
    ): Action?
}
