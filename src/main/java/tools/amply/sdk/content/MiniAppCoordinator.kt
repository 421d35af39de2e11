package tools.amply.sdk.content

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import tools.amply.sdk.actions.ActionContext
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.utils.PlatformUtils

/**
 * Owns the package ⟶ host ⟶ presenter ⟶ `resolve` lifecycle of a mini-app
 * session, together with eligibility checks, diagnostics and timeouts.
 *
 * The teardown bookkeeping lives in [SessionCleanup]; whichever end lands
 * first frees the session slot and releases the package.
 */
internal class MiniAppCoordinator(
    private val cache: ContentCache,
    private val trust: ContentTrust,
    private val scope: CoroutineScope,
    private val localeProvider: () -> String,
    private val platformProvider: () -> String,
    private val colorScheme: () -> String = ::deviceColorScheme,
    private val recordImpression: (String) -> Unit,
    private val trackEvent: (String, Map<String, Any>) -> Unit,
    private val customProperties: (Map<String, Any>) -> Unit,
    private val requestReview: (ActionContext) -> Unit,
    private val openDeepLink: (String, Map<String, Any>) -> Unit,
    internal val diagnostics: (String, Map<String, Any>) -> Unit,
    private val hostFactory: () -> MiniAppHost? = ::createMiniAppHost,
    private val timeoutMs: Long = MINI_APP_READY_TIMEOUT_MS,
    private val now: () -> Long = { PlatformUtils.currentTimeMillis() },
    internal val readCustomProperties: suspend () -> Map<String, Any> = { emptyMap() },
    private val variablesTimeoutMs: Long = MINI_APP_VARIABLES_TIMEOUT_MS,
    internal val teardownTimeoutMs: Long = MINI_APP_TEARDOWN_TIMEOUT_MS,
    private val prewarmRequired: Boolean = miniAppPrewarmRequired(),
    private val readDescriptor: (MiniAppActionData, ContentTrust) -> DescriptorResult =
        { data, trust -> PackageDescriptor.fromBase64(data.descriptorB64, trust) }
) {
    // Only one mini-app session at a time: a trigger racing a live session is
    // refused before any descriptor decode or host call.
    private val sessionLive = AtomicBoolean(false)

    // Parse-once: the descriptor ladder is descended once per descriptorB64,
    // not on every readiness poll.
    private val parsedDescriptors = AtomicReference<Map<String, DescriptorResult>>(emptyMap())

    /**
     * Readiness check for the trigger gate: parses the descriptor the same way
     * [present] does, then requires a free session slot, a fully cached
     * package and a host. Never touches presentation state ([present]
     * re-checks everything).
     */
    fun unavailableReason(data: MiniAppActionData): String? {
        // An exception from parsing, the cache or hostFactory becomes "presentFailed" instead of
        // escaping to the trigger gate.
        return try {
            readinessRefusal(data)
        } catch (error: Throwable) {
            // An unexpected error acknowledges `presentFailed` instead of throwing.
            Logger.debug("config", "Mini-app readiness check failed: ${error.message}")
            MiniAppUnavailable.PRESENT_FAILED
        }
    }

    private fun readinessRefusal(data: MiniAppActionData): String? {
        // A live session is refused before any descriptor parse.
        if (sessionLive.get()) return MiniAppUnavailable.BUSY
        return when (val result = descriptorFor(data)) {
            is DescriptorResult.Invalid -> MiniAppUnavailable.REFUSED
            is DescriptorResult.Valid ->
                if (!cache.hasObjects(result.descriptor)) MiniAppUnavailable.NOT_CACHED
                else if (hostFactory() == null) MiniAppUnavailable.NO_HOST else null
        }
    }

    // The cached parses are dropped wholesale once 32 distinct descriptors
    // have accumulated, which bounds the cache.
    private fun descriptorFor(data: MiniAppActionData): DescriptorResult {
        // A concurrent call may parse the same descriptor twice. Either result is equivalent, and
        // only the map update is retried.
        parsedDescriptors.get()[data.descriptorB64]?.let { return it }
        val result = readDescriptor(data, trust)
        while (true) {
            val current = parsedDescriptors.get()
            // The map never exceeds 32 entries. With 32 cached, a 33rd distinct descriptor leaves
            // a map holding just that one.
            val kept = if (current.size >= MAX_PARSED_DESCRIPTORS) emptyMap() else current
            // The compare-and-set retries against the latest map, so a concurrent insert is never
            // overwritten by a stale copy.
            if (parsedDescriptors.compareAndSet(current, kept + (data.descriptorB64 to result))) {
                return result
            }
        }
    }

    /**
     * Best-effort host pre-warm: a failure only misses the optimization and
     * is reported as a diagnostic. No resolution path exists here.
     */
    fun prewarm() {
        // A throwing hostFactory is reported the same way as a null host, as "noHost".
        val host = runCatching { hostFactory() }.getOrNull()
        if (host == null) {
            prewarmFailed("noHost")
            return
        }
        runCatching {
            // `construction` means the host reported that it could not be built.
            host.prewarm { ready -> if (!ready) prewarmFailed("construction") }
        }.onFailure { prewarmFailed("error") }
    }

    private fun prewarmFailed(reason: String) {
        diagnostics(
            ContentTelemetry.PREWARM_FAILED,
            mapOf("required" to prewarmRequired, "reason" to reason)
        )
    }

    fun reportPrewarmLost(reason: String) {
        // A failing diagnostics sink is ignored here.
        runCatching {
            diagnostics(ContentTelemetry.PREWARM_LOST, mapOf("reason" to reason))
        }
    }


    /**
     * Ladder order: busy → refused → notCached → noHost → construct →
     * feed → present. A refusal before present is ALWAYS exactly one
     * `resolution.unavailable(reason)`; there is no success value before
     * present.
     */
    fun present(
        data: MiniAppActionData,
        context: ActionContext,
        resolution: MiniAppResolution
    ) {
        // The slot is claimed atomically, so two racing calls can't both pass. A "busy" refusal
        // never took the slot, so it ends no session.
        if (!sessionLive.compareAndSet(false, true)) {
            unavailable(resolution, MiniAppUnavailable.BUSY, null)
            return
        }
        // From here on, every exit must end the session so the slot is freed. Each refusal below
        // calls session.end() before resolution.unavailable.
        val session = SessionCleanup(context.campaignId)
        var descriptor: PackageDescriptor? = null
        try {
            when (val result = descriptorFor(data)) {
                is DescriptorResult.Invalid -> {
                    session.end()
                    unavailable(resolution, MiniAppUnavailable.REFUSED, result.reason)
                    return
                }
                is DescriptorResult.Valid -> descriptor = result.descriptor
            }
            val handle = cache.openPackage(context.campaignId, descriptor)
            if (handle == null) {
                session.end()
                unavailable(resolution, MiniAppUnavailable.NOT_CACHED, null, descriptor)
                return
            }
            // Once the handle is owned, every end() releases it through closePackage.
            session.owns(handle)
            val host = hostFactory()
            if (host == null) {
                session.end()
                unavailable(resolution, MiniAppUnavailable.NO_HOST, null, descriptor)
                return
            }
            // A missed pre-warm is recorded only when pre-warm is required.
            if (prewarmRequired && !host.isPrewarmed) {
                // A failing diagnostics sink must not abort presentation, so this report is
                // wrapped.
                runCatching {
                    diagnostics(
                        ContentTelemetry.PREWARM_MISS,
                        ContentTelemetry.identity(descriptor) + mapOf("campaignId" to context.campaignId)
                    )
                }
            }
            // locale() and platform() are read once per session, while colorScheme is passed as a
            // function and read by the presenter.
            val presenter = MiniAppPresenter(
                handle = handle,
                host = host,
                appLocale = localeProvider(),
                nativePlatform = platformProvider(),
                colorScheme = colorScheme,
                variables = startVariables(),
                initScope = scope,
                variablesTimeoutMs = variablesTimeoutMs,
                timeoutMs = timeoutMs,
                expectedOrigin = platformOrigin(),
                now = now,
                settle = { opened, reason -> resolution.resolve(opened, reason) },
                recordImpression = recordImpression,
                trackEvent = trackEvent,
                openDeepLink = { url ->
                    openDeepLink(
                        url,
                        mapOf(
                            "campaignId" to context.campaignId,
                            "campaignName" to context.campaignName,
                            "triggeringEvent" to context.triggeringEvent
                        )
                    )
                },
                diagnostics = diagnostics,
                setProperties = customProperties,
                requestReview = { requestReview(context) },
                releaseCache = { renderedOk -> session.settled(renderedOk) },
                onSurfaceGone = { session.surfaceGone() }
            )
            presenter.present()
            // invokeOnCompletion fires at once if the scope's Job is already complete. watchScope
            // then disposes the registration because the session has ended. With no Job in the
            // scope, no watch is registered.
            session.watchScope(scope.coroutineContext[Job]?.invokeOnCompletion {
                presenter.onScopeGone()
                session.end()
            })
            // The presentation timeout is armed only after present.
            scope.launch {
                delay(timeoutMs)
                presenter.onTimeout()
            }
        } catch (error: Throwable) {
            // end() is idempotent, so this is harmless if a refusal path already ended the
            // session.
            session.end()
            unavailable(resolution, MiniAppUnavailable.PRESENT_FAILED, error.message, descriptor = descriptor)
        }
    }

    /** Loads the variables in [scope], bounded by [variablesTimeoutMs]; a
     * timeout, failure or cancellation completes the result with an empty
     * map. */
    private fun startVariables(): Deferred<Map<String, Any>> {
        val loaded = CompletableDeferred<Map<String, Any>>()
        val job = scope.launch {
            val values = try {
                withTimeoutOrNull(variablesTimeoutMs) { readCustomProperties() }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                Logger.warn("config", "Mini-app variables unavailable: ${error.message}")
                emptyMap()
            }
            // A null here means withTimeoutOrNull expired. A thrown error already yielded an empty
            // map and is not reported as a timeout.
            if (values == null) {
                runCatching { diagnostics(ContentTelemetry.VARIABLES_UNAVAILABLE, mapOf("reason" to "timeout")) }
            }
            loaded.complete(values ?: emptyMap())
        }
        // This covers a job cancelled before it reached complete. A second complete on an already
        // completed deferred has no effect.
        job.invokeOnCompletion { cause -> if (cause != null) loaded.complete(emptyMap()) }
        return loaded
    }

    private fun unavailable(
        resolution: MiniAppResolution,
        reason: String,
        detail: String?,
        descriptor: PackageDescriptor? = null
    ) {
        // The resolution is delivered before the diagnostic, so a failing diagnostics sink cannot
        // suppress it.
        resolution.unavailable(reason)
        val identity = descriptor?.let { ContentTelemetry.identity(it) } ?: emptyMap()
        runCatching {
            diagnostics(
                ContentTelemetry.RESOLVED,
                identity + buildMap {
                    put("campaignId", resolution.campaignId)
                    put("result", "Unavailable")
                    put("reason", reason)
                    detail?.let { put("error", it) }
                }
            )
        }.onFailure { Logger.warn("config", "Mini-app diagnostic failed: ${it.message}") }
    }

    /**
     * Teardown bookkeeping for one session: releases the package with the
     * rendered signal, frees the session slot on whichever of teardown /
     * surface-gone / scope end / backstop lands first (a later end is a
     * no-op), and runs the bounded teardown backstop. A failed release is
     * only logged.
     */
    internal inner class SessionCleanup(private val campaignId: String) {
        private val done = AtomicBoolean(false)
        private var handle: PackageHandle? = null
        @Volatile
        private var renderedOk = false
        private var scopeWatch: DisposableHandle? = null
        private var fallback: Job? = null

        fun owns(handle: PackageHandle) {
            this.handle = handle
        }

        // If the session already ended, the new scope registration is
        // disposed right away instead of outliving the session.
        fun watchScope(handle: DisposableHandle?) {
            // The handle is stored before done is checked, so an end() landing on either side
            // still disposes it.
            scopeWatch = handle
            if (done.get()) disposeWatch()
        }

        private fun disposeWatch() {
            runCatching { scopeWatch?.dispose() }
            scopeWatch = null
        }

        fun settled(renderedOk: Boolean) {
            // This is stored before the backstop is armed, so any end() after settling releases
            // the package with this flag.
            this.renderedOk = renderedOk
            fallback = scope.launch {
                delay(teardownTimeoutMs)
                // Reports the missed teardown under this session's campaign id.
                runCatching {
                    diagnostics(
                        ContentTelemetry.TEARDOWN_TIMEOUT,
                        mapOf("campaignId" to campaignId, "timeoutMs" to teardownTimeoutMs)
                    )
                }
                end()
            }
        }

        fun surfaceGone() = end()

        fun end() {
            // Only the first caller among teardown, surface-gone, scope end, backstop and error
            // paths proceeds. Every later call returns here.
            if (!done.compareAndSet(false, true)) return
            fallback?.cancel()
            disposeWatch()
            handle?.let { handle ->
                runCatching { cache.closePackage(handle, renderedOk) }
                    .onFailure { Logger.warn("config", "Mini-app package release failed: ${it.message}") }
            }
            // The slot is freed last, after the package release has been attempted.
            sessionLive.set(false)
        }
    }
}
