package tools.amply.sdk.core

import java.util.concurrent.atomic.AtomicReference
import tools.amply.sdk.actions.AbortPolicy
import tools.amply.sdk.actions.CampaignPresenter

/**
 * Callers tag capabilities — event names for gates — by canonical key, so SDK code can route before
 * dispatch.
 *
 * Registration keys on the canonical key. Registering a presenter yields a [ListenerToken];
 * [unregister] clears the presenter. Re-registering replaces.
 *
 * Prefer one lookup per intent, consumed as a value, over decide-then-act read pairs.
 */
class GateRegistry {
    // Immutable entry map under one atomic slot: writers derive-and-CAS, readers one load.
    private val byKey = AtomicReference<Map<String, GateEntry>>(emptyMap())

    fun register(
        baseUrl: String,
        presenter: CampaignPresenter,
        onAbort: AbortPolicy = AbortPolicy.Cancel,
        timeoutMs: Long = GateConfig.DEFAULT_TIMEOUT_MS,
    ): ListenerToken {
        // Issued before the CAS loop, so a retry reuses the same id. Every register call consumes
        // a fresh id, even when it replaces an existing key.
        val token = ListenerTokens.issue()
        val key = canonicalUrlKey(baseUrl)
        // Timeout examples: 0 or -5 become 60_000, 500 becomes 1_000, 300_000 becomes 120_000, and
        // 5_000 stays 5_000.
        val entry = GateEntry(
            canonicalKey = key,
            presenter = presenter,
            onAbort = onAbort,
            timeoutMs = timeoutMs.takeIf { it > 0 }?.coerceIn(GateConfig.MIN_TIMEOUT_MS, GateConfig.MAX_TIMEOUT_MS)
                ?: GateConfig.DEFAULT_TIMEOUT_MS,
            tokenId = token.tokenId,
        )
        // If another writer swaps the map between get and compareAndSet, the loop rebuilds from
        // the new map so neither write is lost. A new entry under the same key replaces the old
        // one along with its tokenId.
        while (true) {
            val current = byKey.get()
            if (byKey.compareAndSet(current, current + (key to entry))) break
        }
        return token
    }

    /**
     * Clears the presenter registered under [token]'s key.
     */
    fun unregister(token: ListenerToken) {
        while (true) {
            val current = byKey.get()
            // Matching is by tokenId, not by key. A token from a registration that has since been
            // replaced matches nothing, so the newer entry is left untouched.
            val entry = current.values.firstOrNull { it.tokenId == token.tokenId } ?: return
            // The presenter is already cleared, so there is nothing to write.
            if (entry.presenter == null) return
            // The entry stays with a null presenter, so lookup and isGate still find it. Only
            // manifest drops it.
            val updated = current + (entry.canonicalKey to entry.copy(presenter = null))
            if (byKey.compareAndSet(current, updated)) break
        }
    }

    /** The resolved gate entry for [url], or null if absent — single atomic read. */
    fun lookup(url: String?): GateEntry? {
        // A null url yields null without reading the map.
        if (url == null) return null
        return byKey.get()[canonicalUrlKey(url)]
    }

    /** Whether [url]'s gate is registered. Prefer one [lookup] per intent when
     *  deciding *and* acting — two reads can straddle a registry write. */
    fun isGate(url: String?): Boolean = lookup(url) != null

    /** The canonical keys of every registered capability. */
    fun canonicalKeys(): List<String> = byKey.get().keys.toList()

    /**
     * This host's capability manifest: one entry per presenter-backed capability, the canonical key
     * stamped with [appVersion]. Entries without a presenter are omitted. Empty when nothing is
     * registered.
     */
    fun manifest(appVersion: String): List<CapabilityManifestEntry> =
        byKey.get().values
            .filter { it.presenter != null }
            .map { CapabilityManifestEntry(canonicalKey = it.canonicalKey, kind = it.kind, appVersion = appVersion) }

    /**
     * Every entry, presenter or not.
     */
    fun entries(): List<GateEntry> = byKey.get().values.toList()
}
