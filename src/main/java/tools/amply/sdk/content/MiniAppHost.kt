package tools.amply.sdk.content

/**
 * The platform surface's duties as the runtime uses them.
 */
internal interface MiniAppHost {
    /**
     * The prewarm result arrives through onOutcome, not as a return value.
     */
    fun prewarm(onOutcome: (ready: Boolean) -> Unit)
    val isPrewarmed: Boolean
    fun load(url: String, session: MiniAppSession)
    fun send(json: String)
    fun applyStatusBar(content: StatusBarContent, hidden: Boolean)
    fun teardown(onDestroyed: () -> Unit)
}
