package tools.amply.sdk.content

// ---- size limits ----

/** Max content-package bytes. */
internal const val MAX_PACKAGE_BYTES: Long = 10 * 1024 * 1024

/** Max bytes per package file. */
internal const val MAX_PACKAGE_FILE_BYTES: Long = 4 * 1024 * 1024

/** On-disk object-cache byte budget. */
internal const val CONTENT_CACHE_BUDGET_BYTES: Long = 50 * 1024 * 1024

/** Max bridge payload bytes. */
internal const val MAX_BRIDGE_PAYLOAD_BYTES: Int = 64 * 1024

/** Bridge-envelope overhead allowance. */
internal const val MAX_BRIDGE_ENVELOPE_OVERHEAD: Int = 1 * 1024

/** Max `content` descriptor Base64 length. */
internal const val MAX_DESCRIPTOR_B64_BYTES: Int = 256 * 1024

/** Max parsed descriptors. */
internal const val MAX_PARSED_DESCRIPTORS: Int = 32

/** Descriptor `version`. */
internal const val DESCRIPTOR_VERSION: Int = 1

/** Supported bridge protocol versions. */
internal val SUPPORTED_BRIDGE_PROTOCOLS: Set<Int> = setOf(1)

/** Supported bridge capabilities. */
internal val SUPPORTED_CAPABILITIES: Set<String> = setOf(
    "navigate", "track", "deepLink", "close", "properties", "statusBar", "requestReview"
)

// ---- package file names ----
internal const val PACKAGE_FILE_INDEX: String = "index.html"
internal const val PACKAGE_FILE_RUNTIME: String = "amply-runtime.js"
internal const val PACKAGE_FILE_DOCUMENT: String = "document.json"
/**
 * The trailing slash means a name such as "assets.json" does not start with this prefix, while
 * "assets/logo.png" does.
 */
internal const val PACKAGE_ASSETS_PREFIX: String = "assets/"
/**
 * Names every package must include. Asset files under the assets/ prefix are not in this set, so
 * they are optional here.
 */
internal val REQUIRED_PACKAGE_FILES: Set<String> = setOf(PACKAGE_FILE_INDEX, PACKAGE_FILE_RUNTIME, PACKAGE_FILE_DOCUMENT)
