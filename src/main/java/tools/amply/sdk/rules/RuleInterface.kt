/*
 * Declares what a rule exposes: required data sets, a JsonLogic map and a Boolean evaluation.
 */
package tools.amply.sdk.rules

import tools.amply.sdk.datasets.DataSetType

interface RuleInterface {
    val requiredDataSets: List<DataSetType>
    val jsonLogic: Map<String, Any?>
    fun evaluate(data: Map<String, Any?>): Boolean
}
