/*
 * Wires the SDK's subsystems together when initialize runs, then routes each public call to them.
 * initialize stores the config and marks itself called, then sets up secure storage, logging and
 * the local store. It stops there when the mute mode disables init; otherwise it builds security,
 * networking, time sync, the local session store, an optional mini-app content runtime, campaigns,
 * the session manager and the gate resolution orchestrator, in that dependency order. Public
 * methods check the initialize flag (some throw, some don't) and then whether the session manager
 * was built; when it wasn't, they return an empty or inert result, do nothing, or throw. Storage
 * writes run asynchronously on one shared IO scope.
 */
package tools.amply.sdk.core

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import tools.amply.sdk.actions.AbortPolicy
import tools.amply.sdk.actions.ActionContext
import tools.amply.sdk.actions.ActionFactory
import tools.amply.sdk.actions.ActionType
import tools.amply.sdk.actions.CampaignPresenter
import tools.amply.sdk.actions.DeepLinkListener
import tools.amply.sdk.actions.DeepLinkManager
import tools.amply.sdk.campaigns.ActivationLock
import tools.amply.sdk.campaigns.CampaignManager
import tools.amply.sdk.campaigns.CampaignManagerInterface
import tools.amply.sdk.campaigns.CampaignsLoader
import tools.amply.sdk.content.ContentCache
import tools.amply.sdk.content.ContentPreloader
import tools.amply.sdk.content.ContentTrust
import tools.amply.sdk.content.MiniAppActionData
import tools.amply.sdk.content.MiniAppCoordinator
import tools.amply.sdk.content.MiniAppRuntime
import tools.amply.sdk.content.MiniAppVariables
import tools.amply.sdk.content.campaignResolvedSink
import tools.amply.sdk.content.createContentFileSystem
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.datasets.DeviceDataSet
import tools.amply.sdk.events.AssignableSystemEventDispatcher
import tools.amply.sdk.events.Event
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.EventType
import tools.amply.sdk.events.SystemEventsListener
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.network.ApiClient
import tools.amply.sdk.network.ApiClientInterface
import tools.amply.sdk.network.HttpClient
import tools.amply.sdk.network.deviceUserAgent
import tools.amply.sdk.security.SecurityManager
import tools.amply.sdk.security.SecurityManagerInterface
import tools.amply.sdk.session.AmplySessionTracker
import tools.amply.sdk.session.SessionManager
import tools.amply.sdk.session.SessionTracker
import tools.amply.sdk.storage.LocalSessionManager
import tools.amply.sdk.storage.SessionStorage
import tools.amply.sdk.storage.database.DatabaseBuilderProvider
import tools.amply.sdk.storage.database.getAppDatabase
import tools.amply.sdk.storage.datastore.DataStoreProvider
import tools.amply.sdk.storage.datastore.LocalStore
import tools.amply.sdk.storage.datastore.LocalStoreProvider
import tools.amply.sdk.time.Time
import tools.amply.sdk.time.TimeSyncManager
import tools.amply.sdk.time.TimeSyncManagerInterface

/**
 * Action id passed to the action factory by requestInAppReview; nothing else in this file reads
 * it.
 */
private const val MINI_APP_REVIEW_ACTION_ID = "miniApp.requestReview"

/**
 * Implementation of the Amply SDK.
 *
 * Dependencies are provided through the initialize() method.
 */
class AmplySDK : AmplySDKInterface {

    /**
     * Assigned at the start of initialize, before the mute check, so it is set even on a muted
     * init.
     */
    private lateinit var config: AmplyConfig
    /**
     * This and the lateinit fields below are assigned only once the mute check passes, so a muted
     * instance leaves them unassigned and reading them would throw.
     */
    private lateinit var securityManager: SecurityManagerInterface
    private lateinit var apiClient: ApiClientInterface
    private lateinit var campaignManager: CampaignManagerInterface
    private lateinit var deepLinkManager: DeepLinkManager
    /**
     * Holds the same ApiClient instance as apiClient.
     */
    private lateinit var apiClientInternal: ApiClientInterface
    /**
     * The time-sync rebase lambda reads this field when it runs, not when it is built, so that
     * lambda can be created before this is assigned.
     */
    private lateinit var localSessionManagerInternal: LocalSessionManager
    private lateinit var timeSyncManager: TimeSyncManagerInterface
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope or its siblings;
     * the scope is shared by storage writes, content preloads, the mini-app coordinator and the
     * orchestrator.
     */
    private val sdkScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private lateinit var sessionManager: SessionManager
    /**
     * Created with the instance rather than in initialize, so registerGate, unregisterGate and
     * capabilityManifest work before initialize and while muted.
     */
    private val gateRegistry = GateRegistry()
    /**
     * Stays null until the last step of initialize succeeds; trackGated fails open while it is
     * null.
     */
    private var resolutionOrchestrator: ResolutionOrchestrator? = null

    // Main dispatcher handed to the resolution orchestrator.
    private var mainDispatcher: CoroutineDispatcher = Dispatchers.Main
    /**
     * Set before the mute check, so ensureInitialized passes on a muted or failed instance;
     * isOperational tells those cases apart.
     */
    private var initializeCalled = false

    /**
     * Records one mini-app runtime diagnostic as a system event, best-effort.
     * Dropped silently when the session manager is not available.
     */
    private fun recordContentDiagnostic(name: String, properties: Map<String, Any>) {
        // The mini-app coordinator is built before the session manager is assigned, so diagnostics
        // it emits that early are dropped here.
        if (!::sessionManager.isInitialized) return
        // A failure while recording is logged as a warning and never propagates back into the
        // mini-app runtime.
        runCatching {
            sessionManager.recordSystemEvent(
                Event(
                    name = name,
                    properties = properties,
                    type = EventType.SYSTEM,
                ),
            )
        }.onFailure { e -> Logger.warn("config", "Mini-app diagnostic dropped: ${e.message}") }
    }

    /**
     * Executes the mini-app `requestReview` action, routed through the action layer as a
     * rate-review action.
     */
    private fun requestInAppReview(
        actionFactory: ActionFactory,
        context: ActionContext,
    ) {
        // Any throw from creating or running the action is logged and swallowed, so a failed
        // review request does not reach the mini-app caller.
        runCatching {
            val action = actionFactory.createAction(
                MINI_APP_REVIEW_ACTION_ID,
                ActionType.RATE_REVIEW.value,
                null,
                emptyList(),
                emptyMap(),
            )
            // createAction may return null, in which case nothing runs and nothing is logged.
            action?.execute(context)
        }.onFailure { e -> Logger.warn("config", "Mini-app review request failed: ${e.message}") }
    }

    // MARK: - Private Helpers

    /** Whether initialization completed far enough to set up the session manager. */
    private fun isOperational(): Boolean = ::sessionManager.isInitialized

    /**
     * Checks that initialize() has been invoked.
     *
     * @throws IllegalStateException if initialize() has not been called
     */
    private fun ensureInitialized() {
        // Only checks that initialize was entered, not that it finished; muted and failed inits
        // pass this check.
        if (!initializeCalled) {
            throw IllegalStateException("SDK not initialized. Call initialize() first.")
        }
    }

    override fun initialize(
        config: AmplyConfig,
        sessionTracker: SessionTracker,
        databaseBuilderProvider: DatabaseBuilderProvider,
        localStoreProvider: LocalStoreProvider,
        deviceDataset: DeviceDataSet,
        actionFactory: ActionFactory,
        deepLinkManager: DeepLinkManager
    ) {
        // Both assignments come first, so even a muted or failed init leaves ensureInitialized
        // passing.
        this.config = config
        initializeCalled = true

        // Blocks the calling thread until these stores exist; this runs even when muted, so
        // logging works at every mute level.
        runBlocking {
            // Initialize platform-specific SecureStorage and Logger with provided components
            SecureStorage.initialize(localStoreProvider)
            Logger.initialize(localStoreProvider)
            // LocalStore is created only for a DataStoreProvider; any other provider leaves it
            // untouched.
            if (localStoreProvider is DataStoreProvider) {
                LocalStore.create(localStoreProvider)
            }
        }

        // Muted SDK: initialization aborts before any further dependency is constructed.
        if (!MuteManager.mode.isInitEnabled) {
            Logger.info("sdk", "SDK muted at level ${MuteManager.mode.level} - initialization aborted")
            // Returning here leaves every lateinit field except config unassigned, so
            // isOperational stays false for this instance.
            return
        }

        // Assigned right after the mute check, so removeDeepLinkListener can still work when a
        // later step of init throws.
        this.deepLinkManager = deepLinkManager
        this.securityManager = SecurityManager(config)
        // One ApiClient serves sessions, campaigns and content fetches; its HttpClient sends a
        // user agent built from the device dataset.
        val apiClient = ApiClient(config, securityManager, HttpClient(config, securityManager, deviceUserAgent(deviceDataset)))
        this.apiClient = apiClient
        this.apiClientInternal = apiClient

        // Initialize time synchronization.
        //
        // The TimeSyncManager is installed as the SDK-wide time source. Once the server
        // offset is established, stored timestamps are rebased into the server frame.
        val timeSyncManager = TimeSyncManager(
            localStoreProvider,
            rebaseStoredTimestamps = { offsetMs, writtenBeforeMs ->
                localSessionManagerInternal.rebaseStoredTimestamps(
                    offsetMs,
                    writtenBeforeMs,
                )
            },
        )
        this.timeSyncManager = timeSyncManager
        // Installs the global time source; trackEvent and trackSystemEvent stamp events through
        // Time.nowSync.
        Time.manager = timeSyncManager

        // Prime the time source synchronously before the session layer is built.
        runBlocking {
            // Blocks the calling thread until priming finishes, so the session layer built below
            // starts from a primed time source.
            timeSyncManager.prime()
        }

        // Covers every step from the database to the orchestrator. A throw before sessionManager
        // is assigned leaves the SDK non-operational; a throw after it leaves it operational with
        // a null orchestrator, so trackGated fails open.
        try {
            val database = getAppDatabase(databaseBuilderProvider.provide())
            val sessionStorage = SessionStorage(database)
            // Custom-property writes publish system events through this dispatcher; its target
            // is set once the session manager is built below.
            val customPropertyEventDispatcher = AssignableSystemEventDispatcher()
            val localSessionManager = LocalSessionManager(
                sessionStorage = sessionStorage,
                localStoreProvider = localStoreProvider,
                deviceDataset = deviceDataset,
                timeSyncManager = timeSyncManager,
                customPropertyEventDispatcher = customPropertyEventDispatcher
            )
            this.localSessionManagerInternal = localSessionManager
            // The trailing lambda reads gateRegistry on each call, so gates registered after
            // initialize still show up in the manifest.
            val amplySessionTracker = AmplySessionTracker(
                localSessionManager,
                apiClient,
                timeSyncManager,
            ) { appVersion -> gateRegistry.manifest(appVersion) }
            // Mini-app content runtime; only set up when a content file system is available.
            val contentFileSystem = createContentFileSystem()
            // When createContentFileSystem returns null, no coordinator, preloader or preload
            // callback is created.
            val contentPreloader: ContentPreloader? = contentFileSystem?.let { fs ->
                val contentCache = ContentCache(fs)
                val contentTrust = ContentTrust()
                // These callbacks call back into this instance's public methods, so mini-app event
                // and property writes pass the same operational and mute checks as host calls;
                // recordImpression is a no-op.
                val miniAppCoordinator = MiniAppCoordinator(
                    cache = contentCache,
                    trust = contentTrust,
                    scope = sdkScope,
                    localeProvider = { deviceDataset.getLocaleTag() },
                    platformProvider = { deviceDataset.getPlatform().name.lowercase() },
                    recordImpression = { },
                    trackEvent = { name, properties -> trackEvent(name, properties) },
                    customProperties = { values -> setCustomProperties(values) },
                    requestReview = { triggerContext -> requestInAppReview(actionFactory, triggerContext) },
                    openDeepLink = { url, info ->
                        deepLinkManager.handle(url, info)
                    },
                    diagnostics = ::recordContentDiagnostic,
                    readCustomProperties = {
                        MiniAppVariables.from(sessionStorage.getAllCustomPropertyEntities())
                    },
                )
                // Installs the coordinator into the process-wide MiniAppRuntime.
                MiniAppRuntime.install(miniAppCoordinator)
                // Shares the same cache and trust objects with the coordinator, so prefetched
                // artifacts are the ones it prewarms from.
                ContentPreloader(
                    cache = contentCache,
                    fetchObject = { url, maxBytes -> apiClient.fetchContentObject(url, maxBytes) },
                    trust = contentTrust,
                    diagnostics = ::recordContentDiagnostic,
                    // Prewarm the coordinator once the referenced artifacts are prefetched.
                    onArtifactsPrefetched = { miniAppCoordinator.prewarm() },
                )
            }
            // Mini-app assets of device-capable campaigns are preloaded in the background.
            val contentPreloadCallback: (suspend (List<MiniAppActionData>) -> Unit)? =
                if (contentPreloader != null) {
                    { assets -> sdkScope.launch { contentPreloader.preload(assets) } }
                } else {
                    // With a null callback the campaigns loader gets no preload hook and no
                    // content is fetched.
                    null
                }
            val campaignsLoader = CampaignsLoader(
                apiClient,
                localStoreProvider,
                timeSyncManager,
                onDeviceCapableCampaigns = contentPreloadCallback,
            )
            this.campaignManager = CampaignManager(
                localSessionManager = localSessionManager,
                actionFactory = actionFactory,
                campaignsLoader = campaignsLoader,
                timeSyncManager = timeSyncManager,
            )
            // A single ActivationLock instance is shared by the session manager and the resolution
            // orchestrator.
            val activationLock = ActivationLock()
            // isGateUrl reads the registry live on each call rather than a snapshot taken at init.
            val sessionManager = SessionManager(
                campaignManager = campaignManager,
                sessionTracker = sessionTracker,
                amplySessionTracker = amplySessionTracker,
                isGateUrl = { url -> gateRegistry.isGate(url) },
            )
            sessionManager.activationLock = activationLock
            // init runs after activationLock is set, so the lock is already in place during init.
            sessionManager.init(config)
            // Custom-property mutation events flow into the session event path.
            customPropertyEventDispatcher.setTarget { event ->
                sessionManager.event(event)
            }
            // Assigning this field is what makes isOperational true; it happens after init and
            // after the property dispatcher has its target.
            this.sessionManager = sessionManager
            MiniAppRuntime.installResolutionSink(
                campaignResolvedSink { event ->
                    sessionManager.recordSystemEvent(event)
                },
            )
            // Built last, so a non-null orchestrator means every earlier step succeeded.
            resolutionOrchestrator = ResolutionOrchestrator(
                campaignManager = campaignManager,
                gateRegistry = gateRegistry,
                recordEvent = { event -> sessionManager.recordEventReportingPersistence(event) },
                recordSystemEvent = { event -> sessionManager.recordSystemEvent(event) },
                persistSystemEvent = { event -> sessionManager.persistSystemEvent(event) },
                notifySystemEvent = { event -> sessionManager.notifySystemEvent(event) },
                activationLock = activationLock,
                scope = sdkScope,
                mainDispatcher = mainDispatcher,
                foregroundClock = ForegroundClock(),
            )
        } catch (e: Throwable) {
            // Startup failures are logged rather than rethrown to the host.
            Logger.error("sdk", "SDK initialization error: ${e.message}")
        }
    }

    /** @inheritDoc */
    override fun trackEvent(eventName: String, properties: Map<String, Any>) {
        // Throws before initialize; after a muted or failed init it returns silently and the event
        // is dropped.
        ensureInitialized()
        if (!isOperational()) return
        // Uses the time source installed during initialize.
        val timestamp = Time.nowSync()
        val event = Event(
            name = eventName,
            timestamp = timestamp,
            properties = properties,
            type = EventType.CUSTOM
        )
        // Same path as trackSystemEvent; only the event type differs.
        sessionManager.event(event)
    }

    /** @inheritDoc Fails open when the SDK is not initialized or not operational. */
    override suspend fun trackGated(
        eventName: String,
        properties: Map<String, Any>,
    ): GateDecision {
        // Reads the field once, so the null check and the call below use the same orchestrator.
        val orchestrator = resolutionOrchestrator
        // Never throws for setup state: before initialize, while non-operational, or with a null
        // orchestrator it returns Proceed(FailOpen).
        if (!initializeCalled || !isOperational() || orchestrator == null) return GateDecision.Proceed(ProceedReason.FailOpen)
        return orchestrator.trackGated(eventName, properties)
    }

    /** @inheritDoc */
    override fun registerGate(
        baseUrl: String,
        presenter: CampaignPresenter,
        onAbort: AbortPolicy,
        timeoutMs: Long,
    ): ListenerToken = gateRegistry.register(baseUrl, presenter, onAbort, timeoutMs)

    /** @inheritDoc */
    override fun unregisterGate(token: ListenerToken) = gateRegistry.unregister(token)

    /** @inheritDoc */
    override fun capabilityManifest(appVersion: String): List<CapabilityManifestEntry> = gateRegistry.manifest(appVersion)

    /** @inheritDoc */
    override fun trackSystemEvent(eventName: String, properties: Map<String, Any>) {
        // Throws before initialize; after a muted or failed init it returns silently.
        ensureInitialized()
        if (!isOperational()) return
        val timestamp = Time.nowSync()
        val event = Event(
            name = eventName,
            timestamp = timestamp,
            properties = properties,
            type = EventType.SYSTEM
        )
        sessionManager.event(event)
    }

    /** @inheritDoc */
    override fun getSessionManager(): SessionManager {
        // Throws in both cases: before initialize, and after a muted or failed init.
        ensureInitialized()
        if (!isOperational()) {
            throw IllegalStateException("SDK is muted (level ${MuteManager.mode.level}) and not operational.")
        }
        return sessionManager
    }

    /** @inheritDoc */
    override suspend fun getRecentEvents(limit: Int): List<EventInterface> {
        ensureInitialized()
        // Returns an empty list rather than throwing when not operational; limit is passed through
        // unchanged.
        if (!isOperational()) return emptyList()
        return localSessionManagerInternal.getRecentEvents(limit)
    }

    /** @inheritDoc */
    override fun registerDeepLinkListener(listener: DeepLinkListener): ListenerToken {
        // No initialize check: before initialize or while non-operational it returns a fresh token
        // that is never registered anywhere.
        if (!isOperational()) return ListenerTokens.issue() // not operational: inert token, no registration
        return deepLinkManager.registerDeepLinkListener(listener)
    }

    /** @inheritDoc */
    override fun removeDeepLinkListener(token: ListenerToken) {
        // Checks the deep-link manager itself rather than operational state, so removal still
        // works if init failed after that field was set.
        if (!::deepLinkManager.isInitialized) return // not initialized / muted: nothing to remove
        deepLinkManager.removeDeepLinkListener(token)
    }

    /**
     * @inheritDoc
     */
    override fun setSystemEventsListener(listener: SystemEventsListener): ListenerToken {
        // Same inert-token behaviour as registerDeepLinkListener.
        if (!isOperational()) return ListenerTokens.issue() // not operational: inert token, no registration
        return sessionManager.setSystemEventListener(listener)
    }

    /**
     * @inheritDoc
     */
    override fun clearSystemEventsListener(token: ListenerToken) {
        if (!::sessionManager.isInitialized) return // not initialized / muted: nothing to clear
        sessionManager.clearSystemEventListener(token)
    }

    /** @inheritDoc */
    override fun setUserId(userId: String?) {
        // Ignored without error before initialize, while non-operational, or when the mute mode
        // disables storage; the write finishes after this call returns.
        if (isOperational() && MuteManager.mode.isStorageEnabled) {
            sdkScope.launch {
                localSessionManagerInternal.setUserId(userId)
            }
        }
    }

    /** @inheritDoc */
    override suspend fun getCustomProperty(key: String): Any? {
        // Reads only require the SDK to be operational; unlike writes, they don't check whether
        // the mute mode allows storage.
        ensureInitialized()
        if (!isOperational()) return null
        return localSessionManagerInternal.getCustomProperty(key)
    }

    /** @inheritDoc */
    override fun setCustomProperty(key: String, value: Any) {
        // Each write is a separate launch on the IO dispatcher, so two calls made in a row (for
        // example a set and then a remove) may finish in either order.
        if (isOperational() && MuteManager.mode.isStorageEnabled) {
            sdkScope.launch {
                try {
                    // A failure is logged under the property key and not reported to the caller.
                    localSessionManagerInternal.setCustomProperty(key, value)
                } catch (e: Exception) {
                    Logger.error("custom_properties", "Failed to set custom property '$key': ${e.message}")
                }
            }
        }
    }

    /** @inheritDoc */
    override fun setCustomProperties(properties: Map<String, Any>) {
        // The mini-app coordinator also calls this, so mini-app property writes are gated and run
        // asynchronously the same way.
        if (isOperational() && MuteManager.mode.isStorageEnabled) {
            sdkScope.launch {
                try {
                    // One failure aborts this map's write and is logged once for the whole map.
                    localSessionManagerInternal.setCustomProperties(properties)
                } catch (e: Exception) {
                    Logger.error("custom_properties", "Failed to set custom properties: ${e.message}")
                }
            }
        }
    }

    /** @inheritDoc */
    override fun removeCustomProperty(key: String) {
        if (isOperational() && MuteManager.mode.isStorageEnabled) {
            sdkScope.launch {
                try {
                    // Failure is logged with the key; the caller has already returned.
                    localSessionManagerInternal.removeCustomProperty(key)
                } catch (e: Exception) {
                    Logger.error("custom_properties", "Failed to remove custom property '$key': ${e.message}")
                }
            }
        }
    }

    /** @inheritDoc */
    override fun clearCustomProperties() {
        if (isOperational() && MuteManager.mode.isStorageEnabled) {
            sdkScope.launch {
                try {
                    // Failure is logged; the caller has already returned.
                    localSessionManagerInternal.clearCustomProperties()
                } catch (e: Exception) {
                    Logger.error("custom_properties", "Failed to clear custom properties: ${e.message}")
                }
            }
        }
    }

    /** @inheritDoc */
    override suspend fun getDataSetSnapshot(type: DataSetType): Map<String, Any> {
        // Throws before initialize and also throws, rather than returning an empty map, when not
        // operational.
        ensureInitialized()
        if (!isOperational()) {
            throw IllegalStateException("SDK is muted (level ${MuteManager.mode.level}) and not operational.")
        }
        // The when is exhaustive over DataSetType, and each branch delegates to the campaign
        // manager.
        return when (type) {
            DataSetType.Device -> campaignManager.getDeviceData()
            DataSetType.User -> campaignManager.getUserData()
            DataSetType.Custom -> campaignManager.getCustomData()
            DataSetType.Session -> campaignManager.getSessionData()
            is DataSetType.TriggeredEvent -> campaignManager.getTriggeredEventData(type)
            is DataSetType.Events -> campaignManager.getEventsData(type)
        }
    }
}
