package tools.amply.sdk.security

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.datetime.Clock
import tools.amply.sdk.core.AmplyConfig

class SecurityManager(
    private val config: AmplyConfig,
    private val clock: Clock = Clock.System
) : SecurityManagerInterface {
    /**
     * Generates headers for a request.
     *
     * @param method The HTTP method of the request.
     * @param url The URL of the request.
     * @param payload The payload of the request.
     * @return [Map] of security headers:
     * * `X-Api-Key` consisting from [tools.amply.sdk.core.AmplyConfig.apiKeyPublic] (public amply API key),
     * * `X-Signature` - result of calling [hmacSha256] on method, url, payload and timestamp with the secret API key,
     * * `X-Timestamp` - timestamp of the current time from [clock] (in seconds),
     * * `X-Request-Id`: random UUID of each request.
     */
    @OptIn(ExperimentalUuidApi::class)
    override fun generateHeaders(
        method: String,
        url: String,
        payload: String
    ): Map<String, String> {
        // Read once so the signed string and the X-Timestamp header carry the same value, which
        // keeps them in agreement.
        val timestamp = clock.now().epochSeconds.toString()
        val requestId = Uuid.random().toString()
        // Joined with no separators, so the receiver must join the same four parts in this exact
        // order. For example, "GET" + "/a" + "" + "100" gives "GET/a100".
        val dataToSign = method + url + payload + timestamp
        val signature = hmacSha256(dataToSign, config.apiKeySecret)
        return mapOf(
            "X-Api-Key" to config.apiKeyPublic,
            "X-Signature" to signature,
            "X-Timestamp" to timestamp,
            "X-Request-Id" to requestId,
        )
    }
}
