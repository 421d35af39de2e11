/*
 * Holds one parked session and its host under a shared lock, so one thread can park it and another
 * can claim it.
 */
package tools.amply.sdk.content

@OptIn(InternalAmplyApi::class)
internal object MiniAppSessionRegistry {

    private var pending: MiniAppSession? = null

    private var host: AndroidMiniAppHost? = null

    @Synchronized
    fun park(session: MiniAppSession, host: AndroidMiniAppHost) {
        this.pending = session
        this.host = host
    }

    @Synchronized
    fun claim(): Pair<MiniAppSession, AndroidMiniAppHost>? {
        val claimed = pending ?: return null
        val owner = host ?: return null
        pending = null
        return claimed to owner
    }

    @Synchronized
    fun clear() {
        pending = null
        host = null
    }
}
