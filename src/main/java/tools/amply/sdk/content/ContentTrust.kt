package tools.amply.sdk.content

/**
 * Bridge protocols and capabilities a package descriptor may declare.
 */
internal class ContentTrust(
    val supportedBridgeProtocols: Set<Int> = SUPPORTED_BRIDGE_PROTOCOLS,
    val supportedCapabilities: Set<String> = SUPPORTED_CAPABILITIES
)
