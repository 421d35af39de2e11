package tools.amply.sdk.core

import java.util.concurrent.atomic.AtomicLong

/**
 * Process-wide monotonic token allocator for listener tokens.
 */
internal object ListenerTokens {
    /**
     * getAndAdd returns the old value, so the first token is 1 and concurrent callers never get
     * the same id.
     */
    private val next = AtomicLong(1L)

    fun issue(): ListenerToken = ListenerToken(next.getAndAdd(1L))
}
