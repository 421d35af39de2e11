package tools.amply.sdk.core

/**
 * The core's configuration, built from the public [tools.amply.sdk.config.AmplyConfig].
 *
 * @property appId The app's id in Amply
 * @property apiKeyPublic Public API key, sent as `X-Api-Key`
 * @property apiKeySecret Secret API key, the HMAC key of `X-Signature`
 * @property autovacuumIntervalMs Autovacuum period of the local store; [tools.amply.sdk.Amply] passes null
 * @property configBaseUrl Base URL of the config server
 * @property backendBaseUrl Base URL of the backend
 */
data class AmplyConfig(
    val appId: String,
    val apiKeyPublic: String,
    val apiKeySecret: String,
    val autovacuumIntervalMs: Long?,
    val configBaseUrl: String,
    val backendBaseUrl: String,
)
