/*
 * Holds a JsonLogic map and its required data sets, and passes evaluation to an evaluator that can
 * be swapped in.
 */
package tools.amply.sdk.rules

import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.utils.JsonLogicEvaluator

class Rule(
    override val requiredDataSets: List<DataSetType>,
    override val jsonLogic: Map<String, Any?>,
    private val jsonLogicEvaluator: JsonLogicEvaluator = JsonLogicEvaluator
) : RuleInterface {
    override fun evaluate(data: Map<String, Any?>): Boolean {
        // Only a Boolean result counts, so a truthy non-Boolean such as 1, "yes" or null becomes
        // false.
        return jsonLogicEvaluator.evaluate(jsonLogic, data) as? Boolean ?: false
    }
}
