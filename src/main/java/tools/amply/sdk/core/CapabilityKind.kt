package tools.amply.sdk.core

/**
 * The kind of a registered capability, sent by name in the capability manifest.
 */
enum class CapabilityKind {
    Gate,
}
