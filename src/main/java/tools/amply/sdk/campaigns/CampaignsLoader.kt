package tools.amply.sdk.campaigns

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import tools.amply.sdk.content.MiniAppActionData
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.network.ApiClientInterface
import tools.amply.sdk.storage.datastore.LocalStoreProvider
import tools.amply.sdk.time.TimeSyncManagerInterface

/**
 * Loads campaign configuration from server with local cache fallback.
 *
 * On successful fetch: caches locally, preloads mini-apps.
 * On failure: loads from cache.
 * If both fail: returns empty CampaignsConfig.
 */
class CampaignsLoader(
    private val apiClient: ApiClientInterface,
    private val localStoreProvider: LocalStoreProvider,
    private val timeSyncManager: TimeSyncManagerInterface? = null,
    private val onDeviceCapableCampaigns: (suspend (List<MiniAppActionData>) -> Unit)? = null
) : CampaignsSource {

    constructor(
        apiClient: ApiClientInterface,
        localStoreProvider: LocalStoreProvider,
        timeSyncManager: TimeSyncManagerInterface? = null
    ) : this(apiClient, localStoreProvider, timeSyncManager, null)

    private val json = Json { ignoreUnknownKeys = true }
    private val configCache: DataStore<Preferences> = localStoreProvider.provide(KEY_CONFIG_CACHE)

    override suspend fun loadCampaigns(): CampaignsConfig {
        Logger.info("config", "Loading campaigns...")
        // Any exception here but a cancellation, such as a failed fetch, a failed cache read or a
        // malformed body, is handled by the cache fallback below.
        return runCatching {
            val fetched = apiClient.fetchCampaigns()
            fetched.serverClock?.let { clock ->
                runCatching {
                    // A clock sync failure other than a cancellation is only logged, so campaigns still load.
                    timeSyncManager?.sync(clock.serverTimeMs, clock.localTimeMs)
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    Logger.warn("config", "Could not store the server clock: ${error.message}")
                }
            }
            val fetchedJson = fetched.body
            // An empty body does not count as a failure. It switches to the cached JSON on this
            // same path.
            val fromRemote = fetchedJson.isNotEmpty()
            Logger.debug("config", "API response: ${if (fromRemote) "${fetchedJson.length} bytes" else "empty"}")
            val (jsonToParse, source) = if (fromRemote) {
                fetchedJson to "remote"
            } else {
                val cached = getCached()
                Logger.debug("config", "Using cache: ${if (cached.isNotEmpty()) "${cached.length} bytes" else "empty"}")
                cached to "cache"
            }

            val config = parseConfigJson(jsonToParse)
            // Persist only configs that contain campaigns, so an empty response
            // never overwrites a previously good cached config.
            if (config.campaigns.isNotEmpty()) {
                // The preference key is the same string as the store name. When the source is the
                // cache, the same JSON is written back. A failed write is only logged, so the
                // parsed config is still used.
                runCatching { configCache.edit { prefs -> prefs[stringPreferencesKey(KEY_CONFIG_CACHE)] = jsonToParse } }
                    .onFailure { error ->
                        if (error is CancellationException) throw error
                        Logger.warn("config", "Could not cache the config: ${error.message}")
                    }
            }

            Logger.info("config", "Campaigns loaded from $source: ${config.campaigns.size} campaigns")

            // Preload mini-apps
            preloadContent(config)

            config
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            Logger.warn("config", "Remote fetch failed: ${error.message}, falling back to cache")
            // Fallback to cache
            runCatching {
                val cached = getCached()
                Logger.debug("config", "Cache fallback: ${if (cached.isNotEmpty()) "${cached.length} bytes" else "empty"}")
                // This fallback never writes to the cache, so the stored JSON stays as it was.
                val config = parseConfigJson(cached)
                Logger.info("config", "Campaigns loaded from cache (fallback): ${config.campaigns.size} campaigns")

                // Preload from cache too
                preloadContent(config)

                config
            }.getOrElse {
                if (it is CancellationException) throw it
                // Last resort: empty
                CampaignsConfig(emptyList())
            }
        }
    }

    /**
     * Load cached campaigns (no network).
     */
    override suspend fun loadCachedCampaigns(): CampaignsConfig {
        val cached = getCached()
        if (cached.isEmpty()) {
            Logger.debug("config", "No cached campaigns available")
            return CampaignsConfig(emptyList())
        }
        val config = parseConfigJson(cached)
        Logger.info("config", "Campaigns loaded from cache: ${config.campaigns.size} campaigns")
        return config
    }

    private suspend fun getCached(): String {
        val prefs = configCache.data.first()
        return prefs[stringPreferencesKey(KEY_CONFIG_CACHE)] ?: ""
    }

    private fun parseConfigJson(jsonString: String): CampaignsConfig {
        if (jsonString.isEmpty()) return CampaignsConfig(emptyList())

        return try {
            val root = json.parseToJsonElement(jsonString).jsonObject

            // Any non-integer mute value gives null. For example, 2.5 gives null.
            val muteValue = root["settings"]?.let { settingsEl ->
                if (settingsEl is JsonObject) {
                    settingsEl["mute"]?.let { muteEl ->
                        (muteEl as? JsonPrimitive)?.intOrNull
                    }
                } else null
            }

            // A campaign element that is not an object throws. The catch below then rejects the
            // whole config, not just that element.
            val campaigns = (root["campaigns"] as? JsonArray)?.map { el ->
                jsonToMap(el.jsonObject)
            } ?: emptyList()

            val triggerEvents = (root["triggerEvents"] as? JsonArray)?.mapNotNull { el ->
                val obj = jsonToMap(el.jsonObject)
                // Trigger events without a string name and type are skipped.
                val name = obj["name"] as? String ?: return@mapNotNull null
                val type = obj["type"] as? String ?: return@mapNotNull null
                val params = (obj["params"] as? List<*>)?.mapNotNull { paramObj ->
                    val paramMap = paramObj as? Map<*, *> ?: return@mapNotNull null
                    val paramName = paramMap["name"] as? String ?: return@mapNotNull null
                    // A JSON null value maps to Kotlin null, so that param is dropped.
                    val paramValue = paramMap["value"] ?: return@mapNotNull null
                    DataSetType.EventParam(
                        name = paramName,
                        value = paramValue,
                        compareType = paramMap["compareType"] as? String ?: "==="
                    )
                } ?: emptyList()
                TriggerEvent(name, type, params)
            } ?: emptyList()

            CampaignsConfig(campaigns, triggerEvents, muteValue)
        } catch (e: Exception) {
            throw IllegalArgumentException("Malformed campaign config: ${e.message}", e)
        }
    }

    /** Recursively convert JsonObject to Map<String, Any?> */
    private fun jsonToMap(jsonObject: JsonObject): Map<String, Any?> {
        return jsonObject.entries.associate { (key, value) ->
            key to jsonToValue(value)
        }
    }

    /**
     * The order of checks sets the Kotlin type. 5 becomes Int, 5000000000 becomes Long and 2.5
     * becomes Double. A quoted "42" stays a String because isString is checked first.
     */
    private fun jsonToValue(element: JsonElement): Any? {
        return when (element) {
            is JsonNull -> null
            is JsonPrimitive -> when {
                element.isString -> element.content
                element.intOrNull != null -> element.int
                element.longOrNull != null -> element.long
                element.doubleOrNull != null -> element.double
                // true and false fail every numeric check, so they reach this branch.
                element.booleanOrNull != null -> element.boolean
                else -> element.toString()
            }
            is JsonArray -> element.map { jsonToValue(it) }
            is JsonObject -> jsonToMap(element)
        }
    }

    /**
     * Preload mini-app content for the config's campaigns (best effort)
     * through the injected [onDeviceCapableCampaigns] hook.
     */
    private suspend fun preloadContent(config: CampaignsConfig) {
        // Without a hook, for example when built through the three-argument constructor, nothing
        // is preloaded.
        val hook = onDeviceCapableCampaigns ?: return
        // If building the actions throws, preloading is skipped rather than failing the load.
        val actions = runCatching {
            @Suppress("UNCHECKED_CAST")
            MiniAppActionData.fromCampaigns(config.campaigns as List<Map<String, Any>>)
        }.getOrDefault(emptyList())

        if (actions.isEmpty()) return
        // A hook failure other than a cancellation is only logged, so the loaded config is still
        // returned.
        runCatching { hook(actions) }
            .onFailure { error ->
                if (error is CancellationException) throw error
                Logger.warn("config", "Mini-app preload failed: ${error.message}")
            }
    }

    companion object {
        private const val KEY_CONFIG_CACHE = "amply_config"
    }
}
