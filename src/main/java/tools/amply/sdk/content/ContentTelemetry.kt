/*
 * Names the diagnostic events of the mini-app content lifecycle and builds the identity map
 * attached to per-package payloads. ContentPreloader emits VERIFY, OVERFLOW, DOWNLOAD, ACTIVATE
 * and PRELOAD_FAILED and merges identity into its event data.
 */
package tools.amply.sdk.content

/**
 * Lifecycle diagnostic names and the package identity carried in their payloads.
 */
internal object ContentTelemetry {
    const val DOWNLOAD = "MiniAppDownload"
    const val VERIFY = "MiniAppVerify"
    const val ACTIVATE = "MiniAppActivate"
    const val OVERFLOW = "MiniAppCacheOverflow"
    const val RUNTIME_LOAD = "MiniAppRuntimeLoad"
    const val FIRST_FRAME = "MiniAppFirstFrame"
    const val BRIDGE_READY = "MiniAppBridgeReady"
    const val RESOLVED = "MiniAppResolved"
    const val BRIDGE_REJECTED = "MiniAppBridgeRejected"
    const val PREWARM_MISS = "MiniAppPrewarmMiss"
    const val PREWARM_FAILED = "MiniAppPrewarmFailed"
    const val PREWARM_LOST = "MiniAppPrewarmLost"
    /** Guarded prefetch pass failed; cancellation is not emitted. */
    const val PRELOAD_FAILED = "MiniAppPreloadFailed"
    const val VARIABLES_UNAVAILABLE = "MiniAppVariablesUnavailable"
    const val TEARDOWN_TIMEOUT = "MiniAppTeardownTimeout"

    /**
     * Returns four fixed keys. Callers append their own fields with +, where a right-hand key
     * would replace an identity key of the same name.
     */
    fun identity(descriptor: PackageDescriptor): Map<String, Any> = mapOf(
        "documentId" to descriptor.documentId,
        "documentVersion" to descriptor.documentVersion,
        "runtimeSemver" to descriptor.runtimeSemver,
        "schemaVersion" to descriptor.schemaVersion
    )
}
