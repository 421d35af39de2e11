/*
 * Prefetches the content objects of mini-app packages in one guarded pass. preload wraps
 * preloadPass: it rethrows cancellation, and turns any other failure into a warning log and a
 * PRELOAD_FAILED diagnostic. The pass verifies each action's base64 descriptor against the trust
 * settings and asks the cache to reconcile the verified set into admitted and overflowed package
 * keys. It then downloads missing objects for admitted packages in input order. The cache index is
 * rebuilt first, before reconcile and any has or stage lookup.
 */
package tools.amply.sdk.content

import java.util.concurrent.CancellationException
import tools.amply.sdk.logging.Logger

/**
 * Prefetches the objects of mini-app packages whose descriptors verify and
 * that the cache admits.
 */
internal class ContentPreloader(
    private val cache: ContentCache,
    private val fetchObject: suspend (url: String, maxBytes: Long) -> ByteArray?,
    private val trust: ContentTrust,
    private val diagnostics: (name: String, data: Map<String, Any>) -> Unit,
    /** Invoked once per pass, when the first admitted package becomes ready. */
    private val onArtifactsPrefetched: () -> Unit = {}
) {
    suspend fun preload(actions: List<MiniAppActionData>) {
        try {
            preloadPass(actions)
        } catch (e: CancellationException) {
            // Cancellation is propagated, not reported.
            throw e
        } catch (e: Throwable) {
            // simpleName is null for anonymous and local classes, hence the fallback; only the
            // class name is logged, never the exception message.
            val errorClass = e::class.simpleName ?: "unknown"
            Logger.warn("config", "Mini-app preload stopped: $errorClass")
            // Guards the diagnostics sink itself, so a throwing sink cannot escape preload.
            runCatching {
                diagnostics(ContentTelemetry.PRELOAD_FAILED, mapOf("error" to errorClass))
            }
        }
    }

    private suspend fun preloadPass(actions: List<MiniAppActionData>) {
        cache.rebuildIndexIfNeeded()
        val eligible = ArrayList<Pair<MiniAppActionData, PackageDescriptor>>()
        for (action in actions) {
            when (val result = PackageDescriptor.fromBase64(action.descriptorB64, trust)) {
                is DescriptorResult.Valid -> {
                    diagnostics(
                        ContentTelemetry.VERIFY,
                        ContentTelemetry.identity(result.descriptor) + mapOf("ok" to true)
                    )
                    eligible.add(action to result.descriptor)
                }
                is DescriptorResult.Invalid -> {
                    // Invalid descriptors are left out of the reconcile input.
                    diagnostics(
                        ContentTelemetry.VERIFY,
                        mapOf("ok" to false, "error" to result.reason)
                    )
                }
            }
        }
        // Only verified descriptors reach reconcile; admitted is later matched by packageKey,
        // while overflowed keys are reported only when some package did not fit.
        val reconcile = cache.reconcile(eligible.map { it.second })
        if (reconcile.overflowed.isNotEmpty()) {
            diagnostics(
                ContentTelemetry.OVERFLOW,
                mapOf(
                    "overflowed" to reconcile.overflowed.size,
                    "admitted" to reconcile.admitted.size,
                    "packageKeys" to reconcile.overflowed
                )
            )
        }
        // Notify once, as soon as the first admitted package is ready.
        var notified = false
        // Because admitted is checked before fetchMissingObjects and !notified comes last,
        // fetching continues for every admitted package after the callback fires. Example: A fails
        // a fetch and B and C complete, so the callback runs once, after B.
        for ((action, descriptor) in eligible) {
            val admitted = reconcile.admitted.contains(descriptor.packageKey())
            if (admitted && fetchMissingObjects(action, descriptor) && !notified) {
                notified = true
                // A throwing callback is swallowed so the remaining packages still get fetched.
                runCatching { onArtifactsPrefetched() }
            }
        }
    }

    /**
     * Returns true when all of the package's objects are in the cache.
     */
    private suspend fun fetchMissingObjects(
        action: MiniAppActionData,
        descriptor: PackageDescriptor
    ): Boolean {
        var failed = false
        for (obj in descriptor.files) {
            // Objects are keyed by hash, so a package whose objects are all cached returns true
            // without any fetch.
            if (cache.has(obj.sha256)) continue
            val url = action.objectUrl(obj.sha256)
            // Any fetch exception but a cancellation counts as a fetch failure; the declared size
            // is passed as the byte cap.
            val bytes = runCatching {
                fetchObject(url, obj.bytes)
            }.onFailure { if (it is CancellationException) throw it }.getOrNull()
            if (bytes == null) {
                diagnostics(
                    ContentTelemetry.DOWNLOAD,
                    ContentTelemetry.identity(descriptor) + mapOf("ok" to false, "error" to "fetch")
                )
                failed = true
                break
            }
            // The length must match exactly; for example, declared 1024 with 1000 bytes received
            // is reported as "size".
            if (bytes.size.toLong() != obj.bytes) {
                diagnostics(
                    ContentTelemetry.DOWNLOAD,
                    ContentTelemetry.identity(descriptor) + mapOf("ok" to false, "error" to "size")
                )
                failed = true
                break
            }
            when (val staged = cache.stage(obj.sha256, bytes)) {
                StageResult.Stored, StageResult.AlreadyPresent -> {}
                is StageResult.Rejected -> {
                    diagnostics(
                        ContentTelemetry.DOWNLOAD,
                        ContentTelemetry.identity(descriptor) +
                            mapOf("ok" to false, "error" to staged.reason)
                    )
                    // A rejected stage drops the whole package and returns at once. Fetch and size
                    // failures only break the loop, leaving objects already staged for this
                    // package in the cache.
                    cache.dropPackage(descriptor)
                    return false
                }
            }
        }
        // On success DOWNLOAD carries the descriptor's totalBytes even when every object was
        // already cached, and ACTIVATE follows.
        return if (failed) false else {
            diagnostics(
                ContentTelemetry.DOWNLOAD,
                ContentTelemetry.identity(descriptor) + mapOf("ok" to true, "bytes" to descriptor.totalBytes)
            )
            diagnostics(ContentTelemetry.ACTIVATE, ContentTelemetry.identity(descriptor))
            true
        }
    }
}
