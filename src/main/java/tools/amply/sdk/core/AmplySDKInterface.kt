package tools.amply.sdk.core

import tools.amply.sdk.AmplyBuildConfig
import tools.amply.sdk.actions.AbortPolicy
import tools.amply.sdk.actions.ActionFactory
import tools.amply.sdk.actions.CampaignPresenter
import tools.amply.sdk.actions.DeepLinkListener
import tools.amply.sdk.actions.DeepLinkManager
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.datasets.DeviceDataSet
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.SystemEventsListener
import tools.amply.sdk.session.SessionManager
import tools.amply.sdk.session.SessionTracker
import tools.amply.sdk.storage.database.DatabaseBuilderProvider
import tools.amply.sdk.storage.datastore.LocalStoreProvider

/**
 * When a core is obtained through AmplyRuntime.acquire, the process keeps only the first instance.
 * Every later acquire gets that same instance, whatever appId it passes.
 */
interface AmplySDKInterface {

    /**
     * The version and the factory live here, so callers reach both through the interface without
     * naming the concrete class.
     */
    companion object {
        /**
         * This is a plain val rather than a const val, so other modules read it at runtime instead
         * of inlining a copy at compile time.
         */
        val VERSION: String = AmplyBuildConfig.VERSION

        /**
         * Each call constructs a new AmplySDK and does no latching of its own. Keeping one
         * instance per process is up to AmplyRuntime.
         */
        fun create(): AmplySDKInterface {
            return AmplySDK()
        }
    }

    /**
     * Initializes the SDK with the provided configuration, session tracker, and data providers.
     *
     * @param config The SDK configuration containing necessary settings.
     * @param sessionTracker The session manager for handling user sessions.
     * @param databaseBuilderProvider Provides access to database building capabilities.
     * @param localStoreProvider Provides access to local data storage.
     * @param deviceDataset Dataset for device-related information.
     * @param actionFactory Factory for creating actions.
     * @param deepLinkManager DeepLinkManager for processing deep links.
     */
    fun initialize(
        config: AmplyConfig,
        sessionTracker: SessionTracker,
        databaseBuilderProvider: DatabaseBuilderProvider,
        localStoreProvider: LocalStoreProvider,
        deviceDataset: DeviceDataSet,
        actionFactory: ActionFactory,
        deepLinkManager: DeepLinkManager
    )

    /**
     * Tracks an event with the provided event name and properties.
     *
     * @param eventName The name of the event to be tracked.
     * @param properties A map of key-value pairs representing the event properties. Defaults to an empty map if not provided.
     */
    fun trackEvent(eventName: String, properties: Map<String, Any> = mapOf())

    /**
     * Tracks [eventName] as a gated event and suspends until its outcome is known.
     *
     * @param eventName The name of the event to be tracked.
     * @param properties A map of key-value pairs representing the event properties. Defaults to an empty map if not provided.
     * @return The resulting [GateDecision].
     */
    suspend fun trackGated(eventName: String, properties: Map<String, Any> = mapOf()): GateDecision

    /**
     * Tag a caller capability (an event name, for gates) as a **gate** the SDK must suspend for.
     * Registering a [presenter] yields a [ListenerToken]; [unregisterGate] clears the presenter.
     *
     * @param baseUrl The event name to treat as a gate.
     * @param presenter The presenter that presents the campaign.
     * @param onAbort What to return when the scope is cancelled (default [AbortPolicy.Cancel]).
     * @param timeoutMs Max time to wait, in milliseconds (default 60 seconds).
     * @return The lifetime token.
     */
    fun registerGate(
        baseUrl: String,
        presenter: CampaignPresenter,
        onAbort: AbortPolicy = AbortPolicy.Cancel,
        timeoutMs: Long = GateConfig.DEFAULT_TIMEOUT_MS,
    ): ListenerToken

    /** Clear the [registerGate] presenter for [token], leaving the capability registered. */
    fun unregisterGate(token: ListenerToken)

    /**
     * This host's capability manifest: the canonical keys of its presenter-backed capabilities,
     * stamped with [appVersion]. Empty when nothing is registered.
     */
    fun capabilityManifest(appVersion: String): List<CapabilityManifestEntry>

    /**
     * Tracks a system event with the provided event name and properties.
     *
     * @param eventName The name of the system event to be tracked.
     * @param properties A map of key-value pairs representing the system event properties. Defaults to an empty map if not provided.
     */
    fun trackSystemEvent(eventName: String, properties: Map<String, Any> = mapOf())

    /**
     * Exposed as a getter only, so callers cannot replace the session manager.
     */
    fun getSessionManager(): SessionManager

    /**
     * Registers a DeepLinkListener that will be notified when a deep link needs to be processed.
     *
     * @param listener The DeepLinkListener implementation to be registered.
     * @return A ListenerToken that represents the registered listener, which can be used to unregister it later.
     */
    fun registerDeepLinkListener(listener: DeepLinkListener): ListenerToken

    /**
     * Removes a previously registered DeepLinkListener using the provided ListenerToken.
     *
     * @param token The ListenerToken associated with the DeepLinkListener to be removed.
     */
    fun removeDeepLinkListener(token: ListenerToken)

    /**
     * Sets a custom SystemEventsListener to handle system-related events.
     *
     * @param listener The SystemEventsListener to be set.
     * @return A ListenerToken that represents the registered listener, which can be used to unregister it later.
     */
    fun setSystemEventsListener(listener: SystemEventsListener): ListenerToken

    /**
     * Clears the currently registered SystemEventsListener using the provided ListenerToken.
     *
     * @param token The ListenerToken associated with the SystemEventsListener to be removed.
     */
    fun clearSystemEventsListener(token: ListenerToken)

    /**
     * Sets the user identifier for the current session.
     *
     * @param userId The unique identifier for the user, or null to remove the user identifier.
     */
    fun setUserId(userId: String?)

    /**
     * Retrieves the value of a custom property based on the provided key.
     *
     * @param key The key associated with the custom property to retrieve.
     * @return The value of the custom property if it exists; otherwise, null.
     */
    suspend fun getCustomProperty(key: String): Any?

    /**
     * Sets a custom property with the provided key and value.
     *
     * @param key The key to associate with the custom property.
     * @param value The value to be assigned to the custom property.
     */
    fun setCustomProperty(key: String, value: Any)

    /**
     * Sets multiple custom properties with the provided key-value pairs.
     *
     * @param properties A map of key-value pairs representing the custom properties to set.
     */
    fun setCustomProperties(properties: Map<String, Any>)

    /**
     * Removes a custom property based on the provided key.
     *
     * @param key The key associated with the custom property to be removed.
     */
    fun removeCustomProperty(key: String)

    /**
     * Clears all custom properties from the storage.
     */
    fun clearCustomProperties()

    /**
     * Retrieves a list of recent events based on the specified limit.
     *
     * @param limit An optional limit on the number of events to return. The default value is 30.
     * @return A list of recent events.
     */
    suspend fun getRecentEvents(limit: Int = 30): List<EventInterface>

    /**
     * Retrieves a snapshot of the specified type of dataset.
     *
     * @param type The type of the dataset for which the snapshot is to be retrieved.
     * @return A map containing the key-value pairs of the dataset data snapshot.
     */
    suspend fun getDataSetSnapshot(type: DataSetType): Map<String, Any>
}
