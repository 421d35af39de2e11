package tools.amply.sdk.network

/**
 * What a campaigns fetch brought back: the bundle body, and the server-time
 * clock reading taken from the response headers (null when it could not be
 * read).
 */
data class CampaignsFetchResult(
    val body: String,
    val serverClock: ServerClock?
)
