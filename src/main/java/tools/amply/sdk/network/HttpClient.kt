/*
 * Turns a Ktor client into blocking GET and POST calls that return Result<HttpResponse>. Each call
 * records a start time and runs the request inside runBlocking. It then logs the elapsed time and
 * status on a response, or the elapsed time and message when an exception is thrown. Any response
 * that arrives is returned as success, whatever its status, and only thrown exceptions become
 * failures. The Ktor client is built once per instance from the configure block, so every call
 * shares the same timeouts and user agent.
 */
package tools.amply.sdk.network

import io.ktor.client.HttpClient as KtorHttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.UserAgent
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.security.SecurityManagerInterface

/**
 * Blocking HTTP client backed by Ktor that logs request timing and outcome
 */
public class HttpClient(
    private val config: AmplyConfig,
    private val securityManager: SecurityManagerInterface,
    private val userAgent: String = "",
    engine: HttpClientEngine? = null
) : HttpClientInterface {
    
    private val json = Json { ignoreUnknownKeys = true }
    
    /**
     * Kotlin initializes properties in declaration order, so this block must stay above client,
     * which reads it during construction.
     */
    private val configure: HttpClientConfig<*>.() -> Unit = {
        install(HttpTimeout) {
            // Both limits are 3000 ms. A request that runs past them throws, so get and post
            // return a failure rather than a response.
            connectTimeoutMillis = 3000
            requestTimeoutMillis = 3000
        }
        if (userAgent.isNotBlank()) {
            // The plugin is installed only for a non-blank userAgent, so the default empty value
            // leaves it out entirely.
            install(UserAgent) {
                agent = userAgent
            }
        }
    }

    /**
     * With an engine given, Ktor uses that engine. Without one, Ktor picks an engine found on the
     * classpath.
     */
    private val client = if (engine != null) {
        KtorHttpClient(engine, configure)
    } else {
        KtorHttpClient(configure)
    }
    
    /**
     * Performs a GET request with the given headers
     */
    override fun get(url: String, headers: Map<String, String>): Result<HttpResponse> {
        val startTime = Clock.System.now().toEpochMilliseconds()
        
        // runBlocking holds the calling thread until the request finishes or the timeouts fire, so
        // callers must be able to block.
        return runBlocking {
            try {
                val response = client.get(url) {
                    headers {
                        // Entries are appended one by one, so a key that is already present gets
                        // an extra value rather than being replaced.
                        headers.forEach { (key, value) ->
                            append(key, value)
                        }
                    }
                }
                
                // Example: a start at 1000 ms and a finish at 1250 ms logs a duration of 250 ms.
                val duration = Clock.System.now().toEpochMilliseconds() - startTime
                
                Logger.debug(
                    category = "network",
                    message = "HTTP GET completed in ${duration}ms - status: ${response.status.value}",
                    details = mapOf(
                        "url" to url,
                        "statusCode" to response.status.value,
                        "durationMs" to duration
                    )
                )

                // A 404 is only logged as a warning. The response is still returned as success
                // below, like any other status.
                if (response.status == HttpStatusCode.NotFound) {
                    Logger.warn("network", "Received 404 - API keys may be revoked")
                }

                
                Result.success(response)
                
            } catch (e: Exception) {
                val duration = Clock.System.now().toEpochMilliseconds() - startTime
                
                Logger.error(
                    category = "network",
                    message = "HTTP GET failed after ${duration}ms: ${e.message}",
                    details = mapOf(
                        "url" to url,
                        "error" to (e.message ?: "Unknown error"),
                        "durationMs" to duration
                    )
                )
                
                Result.failure(e)
            }
        }
    }
    
    /**
     * Performs a POST request with the given headers and a JSON body
     */
    override fun post(url: String, payload: String, headers: Map<String, String>): Result<HttpResponse> {
        val startTime = Clock.System.now().toEpochMilliseconds()
        // payload.length counts the string's characters. It is taken once and reused in both the
        // success log and the failure log.
        val payloadSize = payload.length
        
        return runBlocking {
            try {
                val response = client.post(url) {
                    headers {
                        headers.forEach { (key, value) ->
                            append(key, value)
                        }
                        // Content-Type is always set to JSON after the provided headers
                        contentType(ContentType.Application.Json)
                    }
                    // The string is sent as given. The json instance is not used to serialize it.
                    setBody(payload)
                }
                
                val duration = Clock.System.now().toEpochMilliseconds() - startTime
                
                Logger.debug(
                    category = "network",
                    message = "HTTP POST completed in ${duration}ms - status: ${response.status.value}, payload: $payloadSize bytes",
                    details = mapOf(
                        "url" to url,
                        "statusCode" to response.status.value,
                        "durationMs" to duration,
                        "payloadBytes" to payloadSize
                    )
                )
                
                Result.success(response)
                
            } catch (e: Exception) {
                val duration = Clock.System.now().toEpochMilliseconds() - startTime
                
                Logger.error(
                    category = "network",
                    message = "HTTP POST failed after ${duration}ms: ${e.message}",
                    details = mapOf(
                        "url" to url,
                        "error" to (e.message ?: "Unknown error"),
                        "durationMs" to duration,
                        "payloadBytes" to payloadSize
                    )
                )
                
                Result.failure(e)
            }
        }
    }

}
