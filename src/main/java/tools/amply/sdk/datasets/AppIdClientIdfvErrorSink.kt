package tools.amply.sdk.datasets

import kotlin.coroutines.CoroutineContext

/**
 * No-op handler taking a cause, an IDFV value and a coroutine context.
 */
internal val AppIdClientIdfvErrorSink: (Throwable, String, CoroutineContext) -> Unit =
    { _, _, _ -> }
