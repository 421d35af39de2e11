/*
 * Builds the Android entry point: constructing an instance gets a core SDK handle from
 * AmplyRuntime for config.appId, and every public method then forwards to that core or to Logger.
 * The builder lambda given to acquire wires the Android pieces together. It starts the session
 * tracker, installs file storage, creates the database and local-store providers and the device
 * data set with its advertising and app-id clients. It then creates one DeepLinkManager shared by
 * the action factory and the core, maps the Android config onto the core config and calls
 * initialize before returning the pair. The log-level and log-listener methods call Logger
 * directly and never go through the core instance.
 */
package tools.amply.sdk

import android.app.Application
import tools.amply.sdk.actions.AbortPolicy
import tools.amply.sdk.actions.CampaignPresenter
import tools.amply.sdk.actions.DeepLinkListener
import tools.amply.sdk.actions.DeepLinkManager
import tools.amply.sdk.actions.PlatformActionFactory
import tools.amply.sdk.config.AmplyConfig
import tools.amply.sdk.content.ContentStorageContext
import tools.amply.sdk.core.AmplyRuntime
import tools.amply.sdk.core.AmplySDK
import tools.amply.sdk.core.AmplySDKInterface
import tools.amply.sdk.core.GateConfig
import tools.amply.sdk.core.GateDecision
import tools.amply.sdk.core.ListenerToken
import tools.amply.sdk.datasets.AdvertisingClient
import tools.amply.sdk.datasets.AppIdClient
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.datasets.PlatformDeviceDataSet
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.SystemEventsListener
import tools.amply.sdk.logging.LogLevel
import tools.amply.sdk.logging.LogListener
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.session.PlatformSessionTracker
import tools.amply.sdk.storage.PlatformDatabaseBuilderProvider
import tools.amply.sdk.storage.datastore.PlatformLocalStoreProvider

/**
 * Main class for the Amply SDK on Android.
 * Wraps AmplySDK with Android-specific initialization and provides convenience methods.
 *
 * Example usage:
 * ```kotlin
 * val amply = Amply(config, application)
 * amply.track("user_signed_up")
 * ```
 */
class Amply(
    val config: AmplyConfig,
    val application: Application
) {

    /**
     * Assigned once in init from the handle returned by AmplyRuntime.acquire; the tracking, gate,
     * listener, identity, custom-property and data-set methods all delegate to it.
     */
    private val amplyCore: AmplySDKInterface

    init {
        // Only handle.core is kept from the result; the deepLinkManager that the lambda pairs with
        // the sdk is not read in this class.
        val handle = AmplyRuntime.acquire(config.appId) {
            val sessionTracker = PlatformSessionTracker()
            // The tracker is initialized with the application before it is passed to
            // PlatformActionFactory and sdk.initialize, so both receive a tracker that has already
            // run init.
            sessionTracker.init(application)
            // Install the Android file-storage context before the core
            // runtime starts.
            ContentStorageContext.install(application)
            // Each platform provider and client below is built from the Application, giving them
            // an application-scoped context rather than any activity.
            val databaseBuilderProvider = PlatformDatabaseBuilderProvider(application)
            val localStoreProvider = PlatformLocalStoreProvider(application)
            val advertisingClient = AdvertisingClient(application)
            val appIdClient = AppIdClient(application)
            // The advertising and app-id clients are created separately and injected here, so the
            // device data set does not build its own.
            val deviceDataSet = PlatformDeviceDataSet(
                applicationContext = application,
                advertisingClient = advertisingClient,
                appIdClient = appIdClient
            )

            // Create deep link manager
            val deepLinkManager = DeepLinkManager()
            // Receives the same deepLinkManager instance that is later passed to sdk.initialize,
            // so deep-link actions and the core share one listener registry.
            val actionFactory = PlatformActionFactory(
                sessionTracker = sessionTracker,
                deepLinkManager = deepLinkManager,
                context = application
            )

            val sdk: AmplySDKInterface = AmplySDK()

            // This is the core module's AmplyConfig, which has the same simple name as the Android
            // config type, hence the fully qualified name; its arguments are positional, so their
            // order must match that constructor, and the fourth is passed as null.
            val coreConfig = tools.amply.sdk.core.AmplyConfig(
                config.appId,
                config.apiKeyPublic,
                config.apiKeySecret,
                null,
                config.configBaseUrl,
                config.backendBaseUrl
            )

            // The core is initialized inside the builder, before the pair is returned, so the core
            // behind amplyCore has had initialize called by the time this builder completes.
            sdk.initialize(
                config = coreConfig,
                sessionTracker = sessionTracker,
                databaseBuilderProvider = databaseBuilderProvider,
                localStoreProvider = localStoreProvider,
                deviceDataset = deviceDataSet,
                actionFactory = actionFactory,
                deepLinkManager = deepLinkManager
            )

            // The value the builder yields to AmplyRuntime.acquire.
            sdk to deepLinkManager
        }
        // If acquire throws, construction fails and no Amply instance exists.
        amplyCore = handle.core
    }

    // =========================================================================
    // Event Tracking
    // =========================================================================

    fun track(event: String, properties: Map<String, Any> = emptyMap()) =
        amplyCore.trackEvent(event, properties)

    /**
     * Track an event and await the gate decision.
     * See [AmplySDKInterface.trackGated].
     */
    suspend fun trackGated(event: String, properties: Map<String, Any> = emptyMap()): GateDecision? =
        amplyCore.trackGated(event, properties)

    /**
     * Passes the event straight to the core's system-event path instead of trackEvent; properties
     * default to an empty map.
     */
    fun trackSystemEvent(eventName: String, properties: Map<String, Any> = emptyMap()) =
        amplyCore.trackSystemEvent(eventName, properties)

    // =========================================================================
    // Gate Registration
    // =========================================================================

    fun registerGate(
        baseUrl: String,
        presenter: CampaignPresenter,
        onAbort: AbortPolicy = AbortPolicy.Cancel,
        timeoutMs: Long = GateConfig.DEFAULT_TIMEOUT_MS
    ): ListenerToken = amplyCore.registerGate(baseUrl, presenter, onAbort, timeoutMs)

    /**
     * Takes the token returned by registerGate.
     */
    fun unregisterGate(token: ListenerToken) = amplyCore.unregisterGate(token)

    // =========================================================================
    // Deep Link Handling
    // =========================================================================

    fun registerDeepLinkListener(listener: DeepLinkListener): ListenerToken =
        amplyCore.registerDeepLinkListener(listener)

    /**
     * Takes the token returned by registerDeepLinkListener.
     */
    fun removeDeepLinkListener(token: ListenerToken) =
        amplyCore.removeDeepLinkListener(token)

    // =========================================================================
    // System Events
    // =========================================================================

    fun setSystemEventsListener(listener: SystemEventsListener): ListenerToken =
        amplyCore.setSystemEventsListener(listener)

    /**
     * Takes the token returned by setSystemEventsListener.
     */
    fun clearSystemEventsListener(token: ListenerToken) =
        amplyCore.clearSystemEventsListener(token)

    // =========================================================================
    // User Identity + Custom Properties
    // =========================================================================

    fun setUserId(userId: String?) = amplyCore.setUserId(userId)

    /**
     * Suspends because the lookup is done by the core; a null result is passed through unchanged.
     */
    suspend fun getCustomProperty(key: String): Any? = amplyCore.getCustomProperty(key)

    /**
     * The setters and removers below return whatever the core methods return, without waiting or
     * checking.
     */
    fun setCustomProperty(key: String, value: Any) = amplyCore.setCustomProperty(key, value)
    fun setCustomProperties(properties: Map<String, Any>) = amplyCore.setCustomProperties(properties)
    fun removeCustomProperty(key: String) = amplyCore.removeCustomProperty(key)
    fun clearCustomProperties() = amplyCore.clearCustomProperties()

    // =========================================================================
    // Data Set / Recent Events
    // =========================================================================

    suspend fun getDataSetSnapshot(type: DataSetType): Map<String, Any> =
        amplyCore.getDataSetSnapshot(type)

    /**
     * Returns at most the limit the core applies, 30 when the caller gives none.
     */
    suspend fun getRecentEvents(limit: Int = 30): List<EventInterface> =
        amplyCore.getRecentEvents(limit)

    // =========================================================================
    // Logging
    // =========================================================================

    /** Sets the SDK log level. */
    fun setLogLevel(level: LogLevel) = Logger.setLevel(level)

    /** String-keyed overload. */
    fun setLogLevel(level: String?) = Logger.setLevel(level)

    /**
     * Reads Logger's current level, not a value stored on this instance.
     */
    fun getLogLevel(): LogLevel = Logger.currentLevel

    fun setLogListener(listener: LogListener): ListenerToken =
        Logger.setListener(listener)

    /**
     * Takes the token returned by setLogListener.
     */
    fun clearLogListener(token: ListenerToken) = Logger.clearListener(token)
}
