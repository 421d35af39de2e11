package tools.amply.sdk.content

/** One manifest file in a [PackageDescriptor]: its relative path, SHA-256 digest and size in bytes. */
data class PackageFile(
    val path: String,
    val sha256: String,
    val bytes: Long,
)
