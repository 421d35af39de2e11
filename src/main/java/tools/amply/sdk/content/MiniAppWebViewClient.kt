/*
 * Connects a mini-app WebView to its session. The client serves every intercepted request through
 * the asset loader and refuses all navigation. After a page loads, it measures the safe-area
 * insets and runs a bridge probe, then reports both to the session exactly once. It also forwards
 * renderer crashes to the session.
 */
package tools.amply.sdk.content

import android.net.Uri
import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewAssetLoader

import java.util.concurrent.atomic.AtomicBoolean

import tools.amply.sdk.logging.Logger

/**
 * The mini-app WebViewClient. Serves intercepted requests through the
 * AssetLoader, blocks all navigation, and reports to the session whether the
 * in-page bridge is installed once the page has finished loading.
 */
internal class MiniAppWebViewClient(
    private val assetLoader: WebViewAssetLoader,
    private val session: MiniAppSession
) : WebViewClient() {

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        assetLoader.shouldInterceptRequest(request.url)

    /**
     * This overload is not an override; it lets callers holding only a Uri use the same asset
     * loader path.
     */
    fun shouldInterceptRequest(view: WebView, url: Uri): WebResourceResponse? =
        assetLoader.shouldInterceptRequest(url)

    /**
     * Returning true cancels the load, so links and redirects never leave the current page.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true

    @Deprecated("Required for API 21-23, where the WebResourceRequest overload does not exist")
    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean = true

    override fun onPageFinished(view: WebView, url: String?) {
        val insets = measureInsets(view)
        // The guard keeps onPageLoaded to a single call, whether the result comes from the
        // JavaScript callback or from the failure path.
        val reported = AtomicBoolean(false)
        val report: (Boolean) -> Unit = { installed ->
            if (reported.compareAndSet(false, true)) {
                session.onPageLoaded(insets, installed)
            }
        }
        try {
            view.evaluateJavascript(BRIDGE_PROBE_JS) { result ->
                report(result?.trim() == "true")
            }
        } catch (thrown: Throwable) {
            Logger.warn("config", "Mini-app bridge probe failed: ${thrown.message}")
            report(false)
        }
    }

    private fun measureInsets(view: WebView): SafeAreaInsets? {
        // rootWindowInsets only exists from API 23, so older devices report no insets.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null
        val windowInsets = view.rootWindowInsets ?: return null
        return safeAreaFrom(windowInsets, densityOf(view))
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        session.onRenderProcessGone()
        // Returning true tells the WebView the crash was handled, which keeps the app process
        // alive.
        return true
    }
}
