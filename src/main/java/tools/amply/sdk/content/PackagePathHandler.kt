package tools.amply.sdk.content

import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import java.io.ByteArrayInputStream
import java.net.URLConnection

/**
 * Serves the `/pkg/` paths of the mini-app origin from the session's package, so the page and its
 * assets load from the verified cache and never from the network.
 *
 * @property session The content session whose package answers the requests.
 */
internal class PackagePathHandler(
    private val session: MiniAppSession,
) : WebViewAssetLoader.PathHandler {
    /**
     * Answers one intercepted request. [path] is the part after the `/pkg/` prefix, for example
     * `index.html` or `assets/logo.png`. Returns `null` for a path the package does not declare,
     * which the WebView reports as not found. Called on a WebView worker thread.
     */
    override fun handle(path: String): WebResourceResponse? {
        val bytes = session.resolve(path) ?: return null
        // The type comes from the file name, so index.html renders as a page and the runtime
        // script runs as JavaScript.
        val mimeType = URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream"
        val textual = mimeType.startsWith("text/") || mimeType.endsWith("json") || mimeType.endsWith("javascript")
        return WebResourceResponse(mimeType, if (textual) "utf-8" else null, ByteArrayInputStream(bytes))
    }
}
