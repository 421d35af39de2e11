package tools.amply.sdk.actions

/**
 * Implemented by the app to receive the deep links of campaigns.
 */
fun interface DeepLinkListener {
    /**
     * Called with the deep link [url] and [info] about the campaign and triggering event.
     *
     * @return true if the listener handled the URL.
     */
    fun onDeepLink(url: String, info: Map<String, Any?>): Boolean
}
