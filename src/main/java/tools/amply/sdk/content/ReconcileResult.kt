package tools.amply.sdk.content

/**
 * The outcome of [ContentCache.reconcile].
 *
 * @property admitted Package keys admitted under the byte budget, in manifest order.
 * @property overflowed Package keys that did not fit, in manifest order: the first package that
 *   overflowed the budget and every package after it.
 * @property sweptEntries How many objects the sweeps removed from disk.
 * @property sweptBytes How many bytes those objects held.
 */
data class ReconcileResult(
    val admitted: List<String>,
    val overflowed: List<String>,
    val sweptEntries: Int,
    val sweptBytes: Long,
)
