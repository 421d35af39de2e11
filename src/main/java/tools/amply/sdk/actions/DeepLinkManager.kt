package tools.amply.sdk.actions

import tools.amply.sdk.core.HostCallback
import tools.amply.sdk.core.ListenerToken
import tools.amply.sdk.core.ListenerTokens
import java.util.concurrent.atomic.AtomicReference

/**
 * Listener registry for deep-link callbacks.
 * Lock-free via [AtomicReference] copy-on-write.
 *
 * A listener that throws is isolated; remaining listeners still fire.
 */
class DeepLinkManager {

    /**
     * Only the token id is stored, so removal matches by id rather than by token identity.
     */
    private data class Registration(val tokenId: Long, val listener: DeepLinkListener)

    private val registrations = AtomicReference<List<Registration>>(emptyList())

    /**
     * Register a deep-link listener. It is invoked with the URL and info map
     * by [handle].
     */
    fun registerDeepLinkListener(listener: DeepLinkListener): ListenerToken {
        val token = ListenerTokens.issue()
        val entry = Registration(token.tokenId, listener)
        /**
         * This retries when another thread swaps the list between get and compareAndSet. The token
         * is issued once, outside the loop, so every retry reuses it.
         */
        while (true) {
            val current = registrations.get()
            val next = current + entry
            if (registrations.compareAndSet(current, next)) return token
        }
    }

    /** Remove a registered listener. Unknown tokens are a no-op. */
    fun removeDeepLinkListener(token: ListenerToken) {
        while (true) {
            val current = registrations.get()
            val next = current.filterNot { it.tokenId == token.tokenId }
            // If the size is unchanged, no entry had this id, so it returns without writing.
            if (next.size == current.size) return
            if (registrations.compareAndSet(current, next)) return
        }
    }

    internal fun listenerCountForTest(): Int = registrations.get().size

    /**
     * Dispatch a deep-link URL to all registered listeners.
     *
     * Returns true if any listener reported handling the URL.
     */
    fun handle(url: String, info: Map<String, Any?>): Boolean {
        var aggregated = false
        // This iterates one snapshot, so listeners added or removed during dispatch do not affect
        // this pass.
        for (registration in registrations.get()) {
            // false is the fallback, so a listener that throws counts as not having handled the
            // URL.
            val handled = HostCallback.guarding("deeplink listener", false) {
                registration.listener.onDeepLink(url, info)
            }
            // There is no short-circuit: every listener fires even after one handles the URL. An
            // empty registry returns false.
            if (handled) aggregated = true
        }
        return aggregated
    }
}
