package tools.amply.sdk.content

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import tools.amply.sdk.actions.CampaignResult
import tools.amply.sdk.logging.Logger

/** Custom scheme the mini-app content is addressed under. */
internal const val MINI_APP_SCHEME: String = "amply-content"

/** Path prefix carrying the package-relative path. */
internal const val MINI_APP_PATH_PREFIX: String = "/pkg/"

/**
 * In milliseconds: 5 s for ready and teardown, 1 s for variables.
 */
internal const val MINI_APP_READY_TIMEOUT_MS: Long = 5000L
internal const val MINI_APP_VARIABLES_TIMEOUT_MS: Long = 1000L
internal const val MINI_APP_TEARDOWN_TIMEOUT_MS: Long = 5000L

/**
 * Framework-free session core for one hidden mini-app presentation. It sends one init per
 * page load (variables included), handles the page's resolve and close requests, and settles
 * exactly once, tearing down the surface. The view posts inward events in, the result leaves
 * through `settle`, and all observation comes out through `diagnostics`. Surface operations
 * are injected.
 */
internal class MiniAppPresenter(
    private val handle: PackageHandle,
    private val host: MiniAppHost,
    private val appLocale: String,
    private val nativePlatform: String,
    private val colorScheme: () -> String,
    private val variables: Deferred<Map<String, Any>>,
    private val initScope: CoroutineScope,
    private val variablesTimeoutMs: Long = MINI_APP_VARIABLES_TIMEOUT_MS,
    private val defaultSafeAreaInsets: SafeAreaInsets = SafeAreaInsets(0.0, 0.0, 0.0, 0.0),
    private val presentation: String = "fullscreen",
    private val timeoutMs: Long = MINI_APP_READY_TIMEOUT_MS,
    private val expectedOrigin: String = "amply-content://pkg",
    private val now: () -> Long,
    private val settle: (CampaignResult, String?) -> Unit,
    private val recordImpression: (String) -> Unit,
    private val trackEvent: (String, Map<String, Any>) -> Unit,
    private val openDeepLink: (String) -> Unit,
    private val diagnostics: (String, Map<String, Any>) -> Unit,
    private val setProperties: (Map<String, Any>) -> Unit = {},
    private val requestReview: () -> Unit = {},
    private val releaseCache: (rendered: Boolean) -> Unit = {},
    private val onSurfaceGone: () -> Unit = {},
) : MiniAppSession {

    override val campaignId: String = handle.campaignId
    override val docDigest: String = handle.descriptor.docDigest
    private val codec = BridgeCodec()
    private var presentedAtMs: Long = 0

    private val readyLatch = AtomicBoolean(false)
    private val settledLatch = AtomicBoolean(false)
    private val initClaim = AtomicBoolean(false)
    private val initDelivered = AtomicBoolean(false)
    @Volatile private var measuredInsets: SafeAreaInsets? = null
    @Volatile private var lastSentInsets: SafeAreaInsets? = null

    /** The entry URL of the hidden page — same-origin relative assets resolve from it. */
    val entryUrl: String
        get() = "$expectedOrigin/pkg/index.html?locale=$appLocale&campaignId=$campaignId&doc=$docDigest"

    fun present() {
        // This is the baseline the presentation timeout counts from.
        presentedAtMs = now()
        report(ContentTelemetry.RUNTIME_LOAD, identity())
        host.load(entryUrl, this)
    }

    /** Serve a package asset for a same-origin request. */
    override fun resolve(path: String): ByteArray? {
        // For example, "/pkg/img/a.png?v=2" becomes "img/a.png".
        val relative = path.removePrefix(MINI_APP_PATH_PREFIX).substringBefore('?').removePrefix("/")
        return handle.read(relative)
    }

    /** One inward bridge message from the page. Everything after settle is rejected. */
    override fun onMessage(raw: String) {
        // After settle, every message is refused, including a late ready, so no impression is
        // recorded for a closed session.
        if (settledLatch.get()) { reject(BridgeRefusal.SETTLED); return }
        when (val message = codec.decode(raw)) {
            is BridgeMessage.Rejected -> reject(message.reason)
            BridgeMessage.Ready -> onReady()
            BridgeMessage.BridgeInstalled -> sendInitOnce()
            is BridgeMessage.Resolve -> when (message.result) {
                "completed" -> finish(CampaignResult.Completed, message.reason)
                "dismissed" -> finish(CampaignResult.Dismissed, message.reason)
                else -> finish(CampaignResult.Unavailable, message.reason ?: "failed")
            }
            // A page-initiated close counts as a dismissal, not a failure.
            BridgeMessage.RequestClose -> finish(CampaignResult.Dismissed, "requestClose")
            is BridgeMessage.Track -> onTrack(message)
            is BridgeMessage.OpenDeepLink -> openDeepLink(message.url)
            is BridgeMessage.SetProperties -> guard("setProperties") { setProperties(message.properties) }
            BridgeMessage.RequestReview -> guard("requestReview") { requestReview() }
            is BridgeMessage.StatusBar -> guard("statusBar") {
                host.applyStatusBar(message.content, message.hidden)
            }
        }
    }

    private fun onTrack(message: BridgeMessage.Track) {
        trackEvent(message.event, message.props)
    }

    /** The watchdog fired — the presentation timeout counts from presentation, so the wait
     *  for a slow cold-start init can never undercut the configured window. */
    fun onTimeout() {
        if (settledLatch.get() || readyLatch.get()) return
        // The watchdog may fire before the window has elapsed. For example, presented at 1000 with
        // timeoutMs 5000, a fire at 4000 is ignored and only one at 6000 or later settles.
        if (now() - presentedAtMs < timeoutMs) return
        finish(CampaignResult.Unavailable, "readyTimeout")
    }

    fun onHostDestroyed() = finish(CampaignResult.Unavailable, "hostDestroyed")
    override fun onRenderProcessGone() = finish(CampaignResult.Unavailable, "renderProcessGone")
    fun onSurfaceUnavailable() = finish(CampaignResult.Unavailable, "webViewUnavailable")
    fun onScopeGone() = finish(CampaignResult.Unavailable, "scopeCancelled")

    /** Forwards the system back press to the ready page. */
    fun onBack() = signal("back")
    fun onPause() = signal("pause")
    fun onResume() = signal("resume")

    private fun onReady() {
        // A repeated ready is ignored, so the impression and first-frame diagnostics fire once.
        if (!readyLatch.compareAndSet(false, true)) return
        sendInitOnce()
        recordImpression(campaignId)
        report(ContentTelemetry.FIRST_FRAME, identity())
        report(ContentTelemetry.BRIDGE_READY, identity())
    }

    override fun onPageLoaded(insets: SafeAreaInsets?, bridgeInstalled: Boolean) {
        if (settledLatch.get()) return
        // Insets are recorded before init is sent, so the init payload carries them.
        insets?.let { onInsetsChanged(it) }
        if (bridgeInstalled) sendInitOnce()
    }

    override fun onInsetsChanged(insets: SafeAreaInsets) {
        if (settledLatch.get()) return
        // An identical repeat measurement is ignored.
        if (measuredInsets == insets) return
        measuredInsets = insets
        // Before init, the measurement only seeds the init payload in sendInit.
        if (!initDelivered.get()) return
        emitInsetsChanged(insets)
    }

    /** Delivers an insets change past init, deduped against what the page last received. */
    private fun emitInsetsChanged(insets: SafeAreaInsets) {
        if (lastSentInsets == insets) return
        lastSentInsets = insets
        guard("insetsChanged send") { host.send(codec.encodeInsetsChanged(insets)) }
    }

    /** Sends `init` once: at once when the variables are already complete, otherwise after
     *  a bounded wait for them. The claim is returned when the send fails or the launched
     *  wait ends without delivery, so the next signal retries; a variables miss still inits
     *  with an empty map. */
    private fun sendInitOnce() {
        // Only one caller wins this claim, so the ready, bridge-installed and page-loaded signals
        // never send init concurrently or twice.
        if (!initClaim.compareAndSet(false, true)) return
        if (variables.isCompleted) {
            sendInit(completedVariables())
            return
        }
        val claimed = initScope.launch {
            sendInit(awaitVariables())
        }
        // A cancelled or detached scope must return the claim: the readyLatch may already
        // be set, so no later ready signal would retry this init.
        claimed.invokeOnCompletion {
            // This runs on normal completion, failure and cancellation alike. Checking
            // initDelivered keeps a delivered init from being re-armed.
            if (!initDelivered.get()) rearmInit()
        }
    }

    /** Returns the one-shot init claim so the next page-loaded/ready/bridge-installed signal retries. */
    private fun rearmInit() {
        initClaim.set(false)
    }

    private fun sendInit(values: Map<String, Any>) {
        // A session settled while variables were awaited sends no init. The launched wait then
        // ends undelivered and simply re-arms the claim.
        if (settledLatch.get()) return
        // Insets that were never measured fall back to the default insets.
        val insets = measuredInsets ?: defaultSafeAreaInsets
        // A throwing colorScheme provider falls back to "light" instead of blocking init.
        val scheme = runCatching(colorScheme).getOrDefault(COLOR_SCHEME_LIGHT)
        val delivered = runCatching {
            host.send(
                codec.encodeInit(
                    InitContext(
                        appLocale, nativePlatform, insets, presentation,
                        campaignId, scheme, values, docDigest,
                    ),
                ),
            )
        }.onFailure { Logger.warn("config", "Mini-app init send failed: ${it.message}") }.isSuccess
        // Until the send lands, every retry signal must be able to send the init again.
        if (!delivered) {
            rearmInit()
            return
        }
        // Recording the insets the init carried makes the forward below a no-op when nothing
        // changed while init waited.
        lastSentInsets = insets
        // Insets measured while init waited are forwarded now.
        initDelivered.set(true)
        measuredInsets?.let { emitInsetsChanged(it) }
    }

    /** Waits at most variablesTimeoutMs for the variables. */
    private suspend fun awaitVariables(): Map<String, Any> {
        // join() returns once the deferred completes for any reason, including failure or
        // cancellation. Null here means only that the wait timed out; a failed deferred is
        // reported by completedVariables.
        val outcome = withTimeoutOrNull(variablesTimeoutMs) { variables.join() }
        if (outcome == null) {
            report(ContentTelemetry.VARIABLES_UNAVAILABLE, identity() + mapOf("reason" to "timeout"))
            return emptyMap()
        }
        return completedVariables()
    }

    private fun completedVariables(): Map<String, Any> = try {
        // getCompleted throws when the deferred failed or was cancelled. That case still inits
        // with an empty map, so init is never withheld.
        variables.getCompleted()
    } catch (e: Throwable) {
        report(ContentTelemetry.VARIABLES_UNAVAILABLE, identity() + mapOf("reason" to "failed"))
        emptyMap()
    }

    private fun signal(type: String) {
        // Lifecycle signals before ready are dropped rather than queued.
        if (settledLatch.get() || !readyLatch.get()) return
        host.send(codec.encodeSignal(type))
    }

    private fun finish(result: CampaignResult, reason: String?) {
        // A second settle attempt, such as a late resolve after a timeout, is only reported. The
        // result, teardown and callbacks happen exactly once.
        if (!settledLatch.compareAndSet(false, true)) { reject(BridgeRefusal.SETTLED); return }
        // Captured before teardown: true only if the page signalled ready before settling.
        val rendered = readyLatch.get()
        val properties = identity() + buildMap {
            put("result", result.name)
            reason?.let { put("reason", it) }
        }
        report(ContentTelemetry.RESOLVED, properties)
        // Order is cleanup, then surface teardown, then settle. Each step is guarded, so a
        // throwing callback cannot skip settlement.
        guard("session cleanup") { releaseCache(rendered) }
        guard("teardown") { host.teardown { onSurfaceGone() } }
        guard("settle") { settle(result, reason) }
    }

    private fun reject(reason: String) {
        report(ContentTelemetry.BRIDGE_REJECTED, identity() + mapOf("error" to reason))
    }

    private fun report(name: String, properties: Map<String, Any>) {
        guard("diagnostic $name") { diagnostics(name, properties) }
    }

    /** Runs a caller-supplied step and logs its failure, so later lifecycle steps
     *  (surface teardown, settlement) still run. */
    private inline fun guard(what: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            Logger.warn("config", "Mini-app $what failed: ${e.message}")
        }
    }

    private fun identity(): Map<String, Any> =
        ContentTelemetry.identity(handle.descriptor) + mapOf("campaignId" to campaignId)
}
