package tools.amply.sdk.content

/** Create the platform surface host, or null when no root Context exists or construction fails. */
internal fun createMiniAppHost(): MiniAppHost? {
    val context = ContentStorageContext.get() ?: return null
    // A constructor that throws yields null, like a missing Context.
    return runCatching { AndroidMiniAppHost(context) }.getOrNull()
}
