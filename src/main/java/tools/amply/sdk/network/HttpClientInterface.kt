package tools.amply.sdk.network

import io.ktor.client.statement.HttpResponse

/**
 * Blocking HTTP calls that report errors through Result, with headers defaulting to an empty map.
 */
interface HttpClientInterface {
    fun get(url: String, headers: Map<String, String> = emptyMap()): Result<HttpResponse>

    fun post(
        url: String,
        payload: String,
        headers: Map<String, String> = emptyMap()
    ): Result<HttpResponse>
}
