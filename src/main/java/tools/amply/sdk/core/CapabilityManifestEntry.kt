package tools.amply.sdk.core

/**
 * One presenter-backed capability of this host: its canonical key and kind, stamped with the app
 * version.
 */
data class CapabilityManifestEntry(
    val canonicalKey: String,
    val kind: CapabilityKind,
    val appVersion: String,
)
