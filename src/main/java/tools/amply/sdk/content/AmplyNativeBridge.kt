package tools.amply.sdk.content

import android.webkit.JavascriptInterface

/**
 * The `@JavascriptInterface` object through which web content hands serialized messages to the
 * native side. It exposes only [postMessage], which forwards the raw string to [session] while the
 * bridge is active. The bridge does no work of its own.
 *
 * @property session The content session this bridge forwards to.
 */
class AmplyNativeBridge(
    private val session: MiniAppSession,
) {
    /** Whether the bridge still forwards to [session]. Flips to `false` on [deactivate]. */
    @Volatile
    private var active = true

    /**
     * Closes the bridge. Any later post, for example from a stale WebView, is dropped instead of
     * reaching [session].
     */
    fun deactivate() {
        // The write is volatile, so the JavaBridge thread sees the flip on its next post without
        // locking.
        active = false
    }

    /**
     * Forwards one serialized message into the SDK. Called from the WebView's JavaBridge thread.
     *
     * @param raw The serialized message emitted by the content.
     */
    @JavascriptInterface
    fun postMessage(raw: String) {
        // Checked on every post, because the WebView can keep posting after teardown.
        if (!active) return
        session.onMessage(raw)
    }
}
