package tools.amply.sdk.storage.database.dao

import tools.amply.sdk.storage.EventParamFilter
import tools.amply.sdk.storage.database.entity.LocalEventType

/**
 * A single `(eventName, eventType, attributeParams)` filter used by
 * [EventQueryBuilder.buildBatchedFilteredAggregateQuery] to fuse multiple
 * filters into one SQL statement via `UNION ALL`.
 *
 * @property name Exact event_name to filter on.
 * @property eventType LocalEventType to filter on.
 * @property params Attribute filters AND-combined within this branch.
 *
 * @see EventQueryBuilder.buildBatchedFilteredAggregateQuery
 */
data class FilteredAggregateRequest(
    val name: String,
    val eventType: LocalEventType,
    val params: List<EventParamFilter>
)
