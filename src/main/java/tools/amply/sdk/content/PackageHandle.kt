package tools.amply.sdk.content

/**
 * A handle to a prepared package. Reads are served from the content cache's object store.
 */
class PackageHandle internal constructor(
    val campaignId: String,
    val descriptor: PackageDescriptor,
    private val cache: ContentCache,
) {
    /** The cache key identifying this package. */
    val packageKey: String = descriptor.packageKey()

    /**
     * The bytes of the file at [path], read from the object store, or `null` if no
     * such file is declared.
     */
    fun read(path: String): ByteArray? {
        // An undeclared path returns `null` without touching the cache.
        val entry = descriptor.fileFor(path) ?: return null
        // Objects are keyed by digest, so declared paths with equal digests read the same bytes.
        return cache.readObject(entry.sha256)
    }
}
