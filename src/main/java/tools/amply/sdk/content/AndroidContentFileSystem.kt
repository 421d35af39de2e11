package tools.amply.sdk.content

import android.content.Context

import java.io.File

/**
 * [ContentFileSystem] backed by internal app storage. Files live under
 * `<filesDir>/amply/<relativePath>`.
 *
 * Every operation is fault tolerant: a filesystem error resolves to the miss value
 * (`null`/`false`/`0`/empty) rather than throwing. All calls are synchronous.
 *
 * @property root The `amply` root directory; the convenience constructor resolves it off internal
 *   storage, and a test can point it at a temp dir.
 */
class AndroidContentFileSystem(private val root: File) : ContentFileSystem {
    /**
     * Convenience constructor: roots the store at `<context.filesDir>/amply`.
     */
    constructor(context: Context) : this(File(context.filesDir, ROOT_DIR_NAME))

    companion object {
        /** The on-disk root folder name under internal storage. */
        const val ROOT_DIR_NAME = "amply"
    }

    /** Resolve a relative cache path to its file beneath the `amply` root. */
    private fun file(path: String): File = File(root, path)

    /**
     * Reads the bytes at [path]. `null` when no regular file is there or I/O fails.
     */
    override fun read(path: String): ByteArray? = runCatching {
        // takeIf turns a directory or a missing path into null before readBytes could throw.
        file(path).takeIf { it.isFile }?.readBytes()
    }.getOrNull()

    /**
     * Writes [bytes] to [path], creating the parent directory chain first. `true` on success;
     * `false` on a filesystem failure.
     */
    override fun write(path: String, bytes: ByteArray): Boolean = runCatching {
        val target = file(path)
        // mkdirs returns false when the chain already exists, so its result is ignored and
        // writeBytes alone decides the outcome.
        target.parentFile?.mkdirs()
        // Replaces any existing contents. A throw here maps to false.
        target.writeBytes(bytes)
        true
    }.getOrDefault(false)

    /**
     * Deletes the file at [path]. `true` when it was removed; `false` when it was absent, could not
     * be deleted, or an error was thrown.
     */
    override fun delete(path: String): Boolean = runCatching {
        // File.delete also removes an empty directory, which then reports true.
        file(path).delete()
    }.getOrDefault(false)

    /**
     * Moves the file from [from] to [to], creating [to]'s parent directory chain first. `true` only
     * when the move completed; `false` when it was refused or an error was thrown.
     */
    override fun rename(from: String, to: String): Boolean = runCatching {
        val target = file(to)
        target.parentFile?.mkdirs()
        // renameTo signals refusal by returning false rather than throwing, so both failure kinds
        // end as false.
        file(from).renameTo(target)
    }.getOrDefault(false)

    /**
     * Whether a regular file rests at [path]. `false` for a directory and for any I/O error.
     */
    override fun exists(path: String): Boolean = runCatching { file(path).isFile }.getOrDefault(false)

    /** Size of the file at [path] in bytes; `0` when absent or on I/O failure. */
    override fun size(path: String): Long = runCatching {
        file(path).takeIf { it.isFile }?.length() ?: 0L
    }.getOrDefault(0L)

    /**
     * The names of the regular files directly inside [directory]; empty when the directory is absent
     * or on I/O failure.
     */
    override fun list(directory: String): List<String> = runCatching {
        // listFiles returns null for a missing path or a non-directory, which maps to empty.
        // Subdirectories are skipped.
        file(directory).listFiles()?.filter { it.isFile }?.map { it.name } ?: emptyList()
    }.getOrDefault(emptyList())
}
