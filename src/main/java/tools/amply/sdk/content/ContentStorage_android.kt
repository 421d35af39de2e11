package tools.amply.sdk.content

/**
 * Android implementation; null when no context was installed or the file
 * system could not be created.
 */
internal fun createContentFileSystem(): ContentFileSystem? {
    val context = ContentStorageContext.get() ?: return null
    // A constructor exception becomes null rather than propagating.
    return runCatching { AndroidContentFileSystem(context) }.getOrNull()
}
