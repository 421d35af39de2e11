package tools.amply.sdk.content

/** Small byte-oriented filesystem surface used by the content store/cache. */
interface ContentFileSystem {
    /** Reads a file, or null if it can't be read. */
    fun read(path: String): ByteArray?

    /** Writes a file. True on success. */
    fun write(path: String, bytes: ByteArray): Boolean

    /** Deletes a file. True on success. */
    fun delete(path: String): Boolean

    /** Renames a file. True on success. */
    fun rename(from: String, to: String): Boolean

    /**
     * True if a file exists at path. Unlike read, it does not load the bytes.
     */
    fun exists(path: String): Boolean

    /** File size in bytes. */
    fun size(path: String): Long

    /** Entries under [directory]. */
    fun list(directory: String): List<String>
}

/**
 * Object, temp and index paths all share the content/ root and use slash separators.
 */
internal const val CONTENT_OBJ_DIR: String = "content/obj"
internal const val CONTENT_TEMP_DIR: String = "content/tmp"
internal const val CONTENT_INDEX_PATH: String = "content/index.json"
