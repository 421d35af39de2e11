package tools.amply.sdk.datasets

import kotlin.coroutines.CoroutineContext

/**
 * See [AppIdClientIdfvErrorSink]. Variant for a [Void?] value.
 */
internal val AppIdClientIdfvVoidErrorSink: (Throwable, Void?, CoroutineContext) -> Unit =
    { _, _, _ -> }
