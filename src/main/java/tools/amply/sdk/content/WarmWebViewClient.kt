package tools.amply.sdk.content

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The client of the off-screen warm [WebView] that [AndroidMiniAppHost] keeps. Its only duty is
 * to report a dead renderer, so the host can drop the stale warm instance.
 *
 * @property onGone Called when the warm WebView's render process has crashed or was killed.
 */
internal class WarmWebViewClient(
    private val onGone: () -> Unit,
) : WebViewClient() {
    /**
     * Reports the loss and returns `true`, so the WebView does not take the app down with its
     * renderer. [onGone] destroys the WebView, as the platform requires after a handled loss.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        onGone()
        return true
    }
}
