package tools.amply.sdk.network

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.security.SecurityManagerInterface
import tools.amply.sdk.session.remote.SessionRequestDto
import tools.amply.sdk.utils.PlatformUtils

/**
 * Implementation of ApiClient that sends requests with security headers.
 * Uses dependency injection for HttpClient.
 *
 * @property config AmplyConfig instance with API keys and hosts
 * @property securityManager SecurityManager generating the request headers
 * @property httpClient HttpClientInterface for HTTP operations (injected)
 */
internal class ApiClient(
    private val config: AmplyConfig,
    private val securityManager: SecurityManagerInterface,
    private val httpClient: HttpClientInterface = HttpClient(config, securityManager = securityManager)
) : ApiClientInterface {

    private val json = Json { ignoreUnknownKeys = true }

    // Maximum retry attempts
    private val MAX_RETRIES = 5

    // Body field carrying the server's clock in epoch milliseconds
    private val SERVER_TIME_FIELD = "serverTimeMs"

    /**
     * Sends session updates to the backend.
     * The sent instant is taken just before the request so that its round
     * trip can be measured for the ServerClock.
     */
    override fun updateSession(request: SessionRequestDto): UpdateSessionResult {
        val endpoint = Endpoints.backend(
            "/api/v1/session",
            config.backendBaseUrl
        )

        val body = json.encodeToString(request)
        val sessionCount = request.sessions.size
        // The session and event counts are used only in the log line.
        val eventCount = request.sessions.sumOf { it.events.size }

        Logger.debug("network", "POST $endpoint - payload: ${body.length} bytes, sessions: $sessionCount, events: $eventCount")

        val sentAtMs = PlatformUtils.currentTimeMillis()
        // A transport failure surfaces here through getOrThrow and yields Error with no clock
        // reading.
        val response = try {
            httpClient.post(endpoint, body, securityManager.generateHeaders("POST", endpoint, body)).getOrThrow()
        } catch (exception: Exception) {
            Logger.error("network", "HTTP POST failed: ${exception.message}", mapOf(
                "url" to endpoint,
                "error" to (exception.message ?: "Unknown error")
            ))
            return UpdateSessionResult.Error()
        }
        Logger.debug("network", "HTTP response: ${response.status.value} ${response.status.description}", mapOf("statusCode" to response.status.value))

        val status = response.status.value
        // The round trip is taken before readServerTimeMs reads the body, so the body read is not
        // counted in it.
        val roundTripMs = PlatformUtils.currentTimeMillis() - sentAtMs
        val serverClock = ServerClock.from(
            statusCode = status,
            dateHeader = response.headers["date"],
            ageHeader = response.headers["age"],
            bodyServerTimeMs = readServerTimeMs(response),
            roundTripMs = roundTripMs
        )

        // A non-2xx response still passes its clock reading on in Error, so time can sync even
        // when the events are rejected.
        return if (status in 200..299) {
            if (serverClock == null) {
                Logger.warn("network", "Events delivered, but the server clock could not be read - skipping time sync")
            }
            UpdateSessionResult.Success(serverClock)
        } else {
            Logger.warn("network", "Server returned HTTP $status - events will not be marked as reported", mapOf("statusCode" to status))
            UpdateSessionResult.Error(serverClock)
        }
    }

    /**
     * Reads the server's clock from the response body:
     * `{"serverTimeMs": <epoch ms>}`.
     *
     * Returns null when the body is blank, the field is absent or the body
     * cannot be read or parsed.
     */
    private fun readServerTimeMs(response: HttpResponse): Long? =
        runCatching {
            // runBlocking blocks the calling thread until the body is read. runCatching turns a
            // read failure, bad JSON, a non-object body or a non-integer field into null.
            val body = runBlocking { response.bodyAsText() }
            if (body.isBlank()) {
                null
            } else {
                json.parseToJsonElement(body).jsonObject[SERVER_TIME_FIELD]
                    ?.jsonPrimitive?.longOrNull
            }
        }.getOrNull()

    override fun fetchCampaigns(): CampaignsFetchResult {
        val campaignsPath = Endpoints.Paths.campaigns(config.apiKeyPublic)
        val url = Endpoints.config(
            campaignsPath,
            config.configBaseUrl
        )
        Logger.info("network", "Fetching campaigns from: $url")

        val sentAtMs = PlatformUtils.currentTimeMillis()
        // A transport failure returns an empty body and no clock reading.
        val response = httpClient.get(url, securityManager.generateHeaders("GET", url, "")).fold(
            onSuccess = { it },
            onFailure = {
                Logger.error("network", "Campaigns fetch failed: ${it.message}")
                return CampaignsFetchResult("", null)
            }
        )
        Logger.info("network", "Campaigns fetch HTTP ${response.status.value}")

        // A campaigns response has no body clock field, so only the Date/Age
        // headers are read.
        val roundTripMs = PlatformUtils.currentTimeMillis() - sentAtMs
        val serverClock = ServerClock.from(
            statusCode = response.status.value,
            dateHeader = response.headers["date"],
            ageHeader = response.headers["age"],
            bodyServerTimeMs = null,
            roundTripMs = roundTripMs
        )
        // Only status 200 yields a body; any other status, 2xx included, gives an empty string but
        // keeps the header clock reading.
        val body = if (response.status == HttpStatusCode.OK) {
            // A body that cannot be read also becomes an empty string, the same as a non-OK
            // status.
            val text = runCatching { runBlocking { response.bodyAsText() } }.getOrDefault("")
            Logger.debug("network", "Campaigns response: ${text.length} bytes")
            text
        } else {
            Logger.warn("network", "Campaigns fetch non-OK status: ${response.status.value}")
            ""
        }
        return CampaignsFetchResult(body, serverClock)
    }

    /**
     * Downloads a content object from the given URL without security headers.
     *
     * Returns null on any failure: a failed request, a non-OK status, a
     * Content-Length or a body above [maxBytes] or an unreadable body.
     */
    fun fetchContentObject(url: String, maxBytes: Long): ByteArray? {
        Logger.debug("network", "Fetching content object: $url")

        // This request carries no security headers, unlike the other calls.
        val response = httpClient.get(url).fold(
            onSuccess = { it },
            onFailure = {
                Logger.error("network", "Content object fetch failed: ${it.message}")
                return null
            }
        )

        // Only status 200 is accepted, not other 2xx codes.
        if (response.status != HttpStatusCode.OK) {
            Logger.warn("network", "Content object fetch non-OK status: ${response.status.value}")
            return null
        }

        // Reject the object before reading it when the declared
        // Content-Length exceeds the allowed size.
        response.headers["content-length"]?.toLongOrNull()?.let { declaredBytes ->
            if (declaredBytes > maxBytes) {
                Logger.warn(
                    "network",
                    "Content object larger than the descriptor declares: $declaredBytes > $maxBytes"
                )
                return null
            }
        }

        // Read at most one byte past the limit, so that a body without a
        // Content-Length is bounded as well.
        val readLimit = maxBytes.coerceIn(0L, Long.MAX_VALUE - 1) + 1
        val bytes = runCatching {
            runBlocking { response.bodyAsChannel().readRemaining(readLimit).readByteArray() }
        }
            .onFailure { Logger.warn("network", "Content object body unreadable: ${it.message}") }
            .getOrNull()
            ?: return null

        // This holds only when the read reached readLimit, that is, the body had more than
        // maxBytes bytes.
        if (bytes.size.toLong() > maxBytes) {
            Logger.warn(
                "network",
                "Content object larger than the descriptor declares: more than $maxBytes bytes"
            )
            return null
        }
        return bytes
    }
}
