/*
 * Contract for a live mini-app: it resolves resource paths to bytes and receives page messages,
 * lifecycle events and safe-area insets.
 */
package tools.amply.sdk.content

interface MiniAppSession {

    val campaignId: String

    val docDigest: String

    fun resolve(path: String): ByteArray?

    fun onMessage(raw: String)

    fun onRenderProcessGone()

    fun onPageLoaded(insets: SafeAreaInsets?, bridgeInstalled: Boolean)

    fun onInsetsChanged(insets: SafeAreaInsets)
}
