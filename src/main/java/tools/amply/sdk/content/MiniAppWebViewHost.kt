package tools.amply.sdk.content

/**
 * Fixed origin and intent extra key for hosting mini-app content.
 */
internal const val ANDROID_MINI_APP_ORIGIN: String = "https://amply.androidplatform.net"

internal const val MINI_APP_URL_EXTRA: String = "amply_mini_app_url"
