package tools.amply.sdk.campaigns

import tools.amply.sdk.datasets.DataSetType

/**
 * An event that may trigger campaigns: its [name], its [type] (`custom` or `system`) and the
 * [params] its properties must match.
 */
data class TriggerEvent(
    val name: String,
    val type: String,
    val params: List<DataSetType.EventParam> = emptyList(),
)
