package tools.amply.sdk.config

/**
 * What an app passes to `Amply(config, application)`.
 *
 * @property appId The app's id in Amply; one process serves one appId
 * @property apiKeyPublic Public API key, sent with every request
 * @property apiKeySecret Secret API key, used to sign requests
 * @property configBaseUrl Base URL of the config server that serves the campaigns
 * @property backendBaseUrl Base URL of the backend that receives sessions and events
 */
data class AmplyConfig(
    val appId: String,
    val apiKeyPublic: String,
    val apiKeySecret: String,
    val configBaseUrl: String,
    val backendBaseUrl: String,
)
