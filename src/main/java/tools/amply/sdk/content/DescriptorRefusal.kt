package tools.amply.sdk.content

/**
 * Refusal reason vocabulary for package descriptors.
 *
 * These are the exact strings reported as the `reason` when a descriptor is refused.
 */
object DescriptorRefusal {
    /**
     * These exact strings are the reported refusal reason, so changing a value changes what
     * callers receive.
     */
    const val BASE64 = "base64"
    const val TOO_LARGE = "tooLarge"
    const val JSON = "json"
    const val VERSION = "version"
    const val DUPLICATE_PATH = "duplicatePath"
    const val MISSING_REQUIRED_FILE = "missingRequiredFile"
    const val PATH = "path"
    const val DIGEST = "digest"
    const val FILE_CAP = "fileCap"
    const val TOTAL_BYTES = "totalBytes"
    const val PACKAGE_CAP = "packageCap"
    const val CAPABILITY = "capability"
    const val BRIDGE_PROTOCOL = "bridgeProtocol"
}
