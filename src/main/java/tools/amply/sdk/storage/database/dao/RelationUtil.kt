package tools.amply.sdk.storage.database.dao

import androidx.collection.ArrayMap

/**
 * SQLite's long-standing default limit of bound parameters per statement.
 */
private const val MAX_BIND_PARAMETER_CNT: Int = 999

/**
 * Runs [fetchBlock] on slices of [map] of at most [MAX_BIND_PARAMETER_CNT] keys, so each relation
 * query stays within the bound-parameter limit. (Room ships this helper on Android only; its JVM
 * artifact has the `Map` variant.) With [isRelationCollection] the slices share the map's value
 * lists, which the block fills in place; otherwise the values the block puts into a slice are
 * copied back into [map].
 */
internal fun <K : Any, V> recursiveFetchArrayMap(
  map: ArrayMap<K, V>,
  isRelationCollection: Boolean,
  fetchBlock: (ArrayMap<K, V>) -> Unit,
) {
  val tmpMap = ArrayMap<K, V>(MAX_BIND_PARAMETER_CNT)
  var mapIndex = 0
  val limit = map.size
  while (mapIndex < limit) {
    tmpMap.put(map.keyAt(mapIndex), map.valueAt(mapIndex))
    mapIndex++
    if (tmpMap.size == MAX_BIND_PARAMETER_CNT || mapIndex == limit) {
      fetchBlock(tmpMap)
      if (!isRelationCollection) {
        map.putAll(tmpMap as Map<K, V>)
      }
      tmpMap.clear()
    }
  }
}
