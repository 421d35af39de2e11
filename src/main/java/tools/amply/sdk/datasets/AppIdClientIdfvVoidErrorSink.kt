package tools.amply.sdk.datasets

import kotlin.coroutines.CoroutineContext

/**
 * See [AppIdClientIdfvErrorSink]. Variant for a null value.
 */
internal val AppIdClientIdfvVoidErrorSink: (Throwable, Nothing?, CoroutineContext) -> Unit =
    { _, _, _ -> }
