package tools.amply.sdk.campaigns

import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.events.EventType
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.storage.EventAggregate
import tools.amply.sdk.storage.EventParamFilter
import tools.amply.sdk.storage.LocalSessionGateway
import tools.amply.sdk.storage.database.converter.toLocal
import tools.amply.sdk.storage.database.dao.FilteredAggregateRequest
import tools.amply.sdk.time.TimeSyncManagerInterface

/**
 * Memo for `@events` evaluation. The current timestamp, the unfiltered
 * local-event aggregates and each filtered aggregate are fetched once and
 * reused for the lifetime of this instance.
 */
internal class EventsAggregateMemo(
    private val localSessionManager: LocalSessionGateway,
    private val timeSyncManager: TimeSyncManagerInterface,
) {
    /**
     * Null until first read; never refreshed afterwards, so every evaluation through this instance
     * sees the same now.
     */
    private var nowTsSnapshot: Long? = null
    private var unfiltered: Map<Pair<String, EventType>, EventAggregate>? = null
    private val filtered: MutableMap<String, EventAggregate> = mutableMapOf()

    /** `now` from the time sync manager, captured on first use. */
    suspend fun nowTs(): Long =
        nowTsSnapshot ?: timeSyncManager.now().also { nowTsSnapshot = it }

    /**
     * Loads the local-event aggregates for every filtered `@events` declaration in
     * one batched query. Declarations without filters are served by [aggregateFor]
     * from a single unfiltered batch instead.
     */
    suspend fun prefetch(declarations: List<DataSetType.Events.Event>) {
        // Declarations sharing a canonical key collapse to one request, and keys already cached
        // are not fetched again.
        val missing = declarations
            .filter { it.params.isNotEmpty() }
            .associateBy { it.canonicalKey() }
            .filterKeys { it !in filtered }
        if (missing.isEmpty()) return
        // Results are matched to keys by position, so the keys and requests must be built from
        // this one list in the same order.
        val keys = missing.keys.toList()
        runCatching {
            val requests = keys.map { missing.getValue(it).toRequest() }
            localSessionManager.getFilteredEventAggregates(requests)
        }.onSuccess { aggregates ->
            keys.forEachIndexed { index, key -> filtered[key] = aggregates[index] }
        }.onFailure { error ->
            // Nothing is cached here, so aggregateFor queries each declaration on its own.
            Logger.warn("campaign", "Batched @events aggregates failed (${error.message}); falling back to one query per declaration")
        }
    }

    /** Local-event aggregate for one `@events` declaration; honours its param filters. */
    suspend fun aggregateFor(declaration: DataSetType.Events.Event): EventAggregate {
        if (declaration.params.isEmpty()) {
            val aggregates = unfilteredAggregates()
            // A name and type with no stored events yields EMPTY, not a further query.
            return aggregates[declaration.name to declaration.type] ?: EventAggregate.EMPTY
        }
        val key = declaration.canonicalKey()
        // The result is cached, so a declaration that prefetch missed is queried only once.
        return filtered.getOrPut(key) {
            localSessionManager.getFilteredEventAggregate(
                name = declaration.name,
                type = declaration.type,
                filters = declaration.filters(),
            )
        }
    }

    private fun DataSetType.Events.Event.filters(): List<EventParamFilter> =
        params.map { EventParamFilter(it.name, it.typedValue(), it.compareType) }

    private fun DataSetType.Events.Event.toRequest(): FilteredAggregateRequest =
        FilteredAggregateRequest(name, type.toLocal(), filters())

    /**
     * An empty result is cached as an empty map, so it is not queried again.
     */
    private suspend fun unfilteredAggregates(): Map<Pair<String, EventType>, EventAggregate> =
        unfiltered ?: localSessionManager.getEventAggregates()
            .associate { (it.name to it.type) to it.aggregate }
            .also { unfiltered = it }
}
