package tools.amply.sdk.content

/**
 * The platform origin the WebView is rooted at; its host is the domain the
 * `WebViewAssetLoader` serves package assets from.
 */
internal fun platformOrigin(): String = ANDROID_MINI_APP_ORIGIN
