package tools.amply.sdk.campaigns

import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.rules.Rule

/**
 * Who a campaign is for: its [rules] evaluated over the data sets it declares.
 *
 * @property dataSetContexts The declared contexts as given, when they came as a map of per-set config.
 */
data class Targeting(
    val rules: Rule,
    val dataSets: List<DataSetType>,
    val dataSetContexts: Map<String, Any?>?,
)
