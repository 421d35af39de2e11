package tools.amply.sdk.core

import tools.amply.sdk.actions.AbortPolicy
import tools.amply.sdk.actions.CampaignPresenter

/**
 * One registered capability and its dispatch routing. Returned by [GateRegistry.lookup]; published
 * atomically as part of the immutable entry map.
 *
 * The [canonicalKey] is present so [GateRegistry.manifest] can emit the signature without a
 * reverse lookup.
 *
 * The [tokenId] is internal; the public surface only ever hands out the opaque [ListenerToken].
 */
data class GateEntry(
    val canonicalKey: String,
    /** The presenter, or `null` when the capability is registered id-only (e.g. after
     *  [GateRegistry.unregister]). */
    val presenter: CampaignPresenter?,
    val onAbort: AbortPolicy = AbortPolicy.Cancel,
    /** Max time to wait, in milliseconds, before resolving [onAbort]. */
    val timeoutMs: Long = GateConfig.DEFAULT_TIMEOUT_MS,
    val kind: CapabilityKind = CapabilityKind.Gate,
    /** Token id of the registration that produced this entry; unique per registration even when
     *  re-registering the same name. */
    internal val tokenId: Long = 0,
)
