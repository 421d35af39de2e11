package tools.amply.sdk.campaigns

import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.rules.Rule

/**
 * One trigger of a campaign: its [rules] evaluated over the data sets it declares. A campaign's
 * triggers are OR-ed.
 *
 * @property dataSetContexts The declared contexts as given, when they came as a map of per-set config.
 */
data class Triggering(
    val rules: Rule,
    val dataSets: List<DataSetType>,
    val dataSetContexts: Map<String, Any?>?,
)
