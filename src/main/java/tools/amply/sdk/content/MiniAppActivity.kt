package tools.amply.sdk.content

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.annotation.RestrictTo
import androidx.webkit.WebViewAssetLoader
import tools.amply.sdk.logging.Logger

/**
 * The mini-app surface. Hosts the platform WebView and routes every mini-app lifecycle signal
 * into [MiniAppPresenter].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class MiniAppActivity : Activity() {

    private var host: AndroidMiniAppHost? = null
    private var session: MiniAppSession? = null
    private var webView: WebView? = null
    private var bridge: AmplyNativeBridge? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With nothing claimed there is no session or host to serve, so the Activity closes at
        // once.
        val claim = MiniAppSessionRegistry.claim()
        if (claim == null) {
            finish()
            return
        }
        val (presenterSession, appHost) = claim
        session = presenterSession
        host = appHost
        // Attached before the URL check, so the detach in onDestroy still pairs with it when a
        // missing URL finishes the Activity.
        appHost.attach(this)

        val url = intent?.getStringExtra(MINI_APP_URL_EXTRA)
        if (url == null) {
            finish()
            return
        }

        // Building the WebView or wiring it into the window can throw; either failure is
        // reported as an unavailable surface instead of leaving the load waiting.
        try {
            // The listener is installed before requestApplyInsets so the first inset pass reaches
            // the session, and both run before loadUrl.
            val view = buildWebView(presenterSession)
            webView = view
            setContentView(view)
            applyEdgeToEdge()
            applyStatusBarNow()
            installWindowInsetsListener(view, presenterSession)
            view.requestApplyInsets()
            view.loadUrl(url)
        } catch (error: Throwable) {
            surfaceUnavailable(error)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun buildWebView(presenterSession: MiniAppSession): WebView {
        // The domain is the origin host without its scheme, e.g. "amply.androidplatform.net", so
        // paths under MINI_APP_PATH_PREFIX there go to PackagePathHandler.
        val loader = WebViewAssetLoader.Builder()
            .setDomain(platformOrigin().removePrefix("https://"))
            .addPathHandler(MINI_APP_PATH_PREFIX, PackagePathHandler(presenterSession))
            .build()

        return WebView(this).apply {
            // Zero alpha keeps the WebView transparent.
            setBackgroundColor(Color.TRANSPARENT)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = false
            settings.databaseEnabled = false
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.mediaPlaybackRequiresUserGesture = true
            // Every load bypasses the HTTP cache.
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            // Cookie setup is best effort; a failure here must not abort building the view.
            runCatching {
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                CookieManager.setAcceptFileSchemeCookies(false)
            }
            val nativeBridge = AmplyNativeBridge(presenterSession)
            bridge = nativeBridge
            // This name must match the one removed in onDestroy.
            addJavascriptInterface(nativeBridge, "AmplyNative")
            webViewClient = MiniAppWebViewClient(loader, presenterSession)
        }
    }

    /**
     * The surface could not be built: report it to the presenter via `onSurfaceUnavailable()`,
     * then `finish()` removes the surface.
     */
    private fun surfaceUnavailable(error: Throwable) {
        Logger.warn("config", "Mini-app WebView unavailable: ${error::class.simpleName}")
        (session as? MiniAppPresenter)?.onSurfaceUnavailable()
        // Skips a second finish when the Activity is already finishing.
        if (!isFinishing) finish()
    }

    /** Opt into edge-to-edge: we lay content out behind the system bars and let [WindowInsets]
     *  carry the geometry, so the mini-app's seams meet the screen edge. */
    private fun applyEdgeToEdge() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                window.decorView.systemUiVisibility
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
        }
    }

    /** Re-apply the status bar from the registered host on the UI thread. */
    internal fun refreshStatusBar() {
        runOnUiThread { applyStatusBarNow() }
    }

    /**
     * Apply the current requested status bar. Does nothing once the Activity is destroyed or
     * when the host has no status bar; a failure is logged instead of crashing the surface.
     */
    private fun applyStatusBarNow() {
        // A refresh posted by refreshStatusBar can run after destruction; the window is then left
        // alone.
        if (isDestroyed) return
        val requested = host?.statusBar ?: return
        try {
            applyStatusBar(window, requested)
            // Changing the status bar can change the insets, so a fresh inset pass is requested.
            webView?.requestApplyInsets()
        } catch (error: Throwable) {
            // Defense in depth: a failed update must degrade the chrome, never crash the surface.
            Logger.warn("config", "Mini-app status bar update failed: ${error.message}")
        }
    }

    /** Push a `{type, payload}` event into the mini-app frame. Hops to the UI thread. */
    internal fun dispatch(json: String) {
        // Before the WebView exists or after onDestroy the event is dropped.
        val view = webView ?: return
        view.post {
            // A native dispatch must never crash the surface — degrade silently.
            try {
                // The guard drops the event when the page has not defined __amplyDispatch; json is
                // inserted as a script expression, so it must be a complete JSON value.
                view.evaluateJavascript("window.__amplyDispatch && window.__amplyDispatch($json)", null)
            } catch (error: Throwable) {
                Logger.warn("config", "Mini-app dispatch failed: ${error.message}")
            }
        }
    }

    /** End the surface from outside the page. */
    internal fun close() {
        runOnUiThread { if (!isFinishing) finish() }
    }

    /**
     * super is never called, so back never finishes the Activity by itself.
     */
    @Deprecated("Framework Activity API")
    override fun onBackPressed() {
        (session as? MiniAppPresenter)?.onBack()
        // Do nothing else — back is left to the presenter.
    }

    override fun onPause() {
        super.onPause()
        (session as? MiniAppPresenter)?.onPause()
    }

    override fun onResume() {
        super.onResume()
        (session as? MiniAppPresenter)?.onResume()
    }

    override fun onDestroy() {
        // The bridge is deactivated before the WebView is destroyed.
        bridge?.deactivate()
        host?.detach(this)
        webView?.apply {
            removeJavascriptInterface("AmplyNative")
            destroy()
        }
        // Cleared so later dispatch calls return early.
        webView = null
        host?.surfaceDestroyed()
        (session as? MiniAppPresenter)?.onHostDestroyed()
        // Cleared after the presenter is told, so later lifecycle callbacks reach no presenter.
        session = null
        super.onDestroy()
    }
}
