/*
 * Loads campaign configuration, either fresh or cached, through the campaigns source, applies its
 * mute level, and parses the raw maps into campaigns with targeting rules, triggering rules and
 * actions. For each incoming event, evaluateMatch first checks the event against the trigger-event
 * list. It then prefetches every declared @events filter into one per-dispatch memo, builds a
 * context map per data set, and runs targeting followed by the OR-ed triggers. The first campaign
 * with an eligible action wins. activate chains evaluateMatch, ActionContext construction and
 * dispatch. loadedCampaigns and triggerEvents are shared state that each load replaces as a whole,
 * and the global MuteManager mode gates loading, evaluation and config fetch, so campaigns must be
 * loaded before any event can match.
 */
package tools.amply.sdk.campaigns

import kotlinx.coroutines.CancellationException
import tools.amply.sdk.actions.Action
import tools.amply.sdk.actions.ActionContext
import tools.amply.sdk.actions.ActionFactory
import tools.amply.sdk.actions.PresentableAction
import tools.amply.sdk.core.MuteManager
import tools.amply.sdk.core.MuteMode
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.logging.LogLevel
import tools.amply.sdk.logging.Logger
import tools.amply.sdk.rules.Rule
import tools.amply.sdk.rules.RuleTracer
import tools.amply.sdk.storage.LocalSessionGateway
import tools.amply.sdk.time.TimeSyncManagerInterface
import tools.amply.sdk.utils.JsonLogicEvaluator

/**
 * Implements CampaignManagerInterface. jsonLogicEvaluator defaults to the JsonLogicEvaluator
 * object and is handed to every Rule the parsers build and to each RuleTracer used for debug
 * traces, so rules and traces share one evaluator.
 */
class CampaignManager(
    private val jsonLogicEvaluator: JsonLogicEvaluator = JsonLogicEvaluator,
    private val localSessionManager: LocalSessionGateway,
    private val actionFactory: ActionFactory,
    private val campaignsLoader: CampaignsSource,
    private val timeSyncManager: TimeSyncManagerInterface
) : CampaignManagerInterface {

    /**
     * Replaced as a whole list by fetchCampaigns and loadCachedCampaigns, and reset to empty when
     * the mute mode disables campaigns; the campaigns getter exposes it read-only.
     */
    private var loadedCampaigns: List<Campaign> = emptyList()
    /**
     * When non-empty, acts as a gate in evaluateMatch: events with no matching entry skip every
     * campaign. When empty, every event goes straight to campaign evaluation.
     */
    private var triggerEvents: List<TriggerEvent> = emptyList()
    override val campaigns: List<Campaign> get() = loadedCampaigns

    override suspend fun fetchCampaigns() {
        // Checked before the loader runs, so a mute level that blocks config fetch leaves the
        // previously loaded campaigns and trigger events in place rather than clearing them.
        if (!MuteManager.mode.isConfigFetchEnabled) {
            Logger.info(
                "config",
                "Muted (level ${MuteManager.mode.level}) - config fetch skipped"
            )
            return
        }
        Logger.info("config", "Config fetch started")
        val config = campaignsLoader.loadCampaigns()
        // The config's own mute level is applied before the campaigns check below, so a fetched
        // config can disable its own campaigns; a config without a mute value keeps the current
        // mode.
        config.mute?.let { MuteManager.update(MuteMode.fromLevel(it)) }
        if (!MuteManager.mode.isCampaignsEnabled) {
            loadedCampaigns = emptyList()
            triggerEvents = emptyList()
            Logger.info(
                "config",
                "Muted (level ${MuteManager.mode.level}) - campaigns disabled after config fetch"
            )
            return
        }
        // Campaigns that fail to parse are dropped silently, so the logged count can be smaller
        // than the number of raw entries.
        loadedCampaigns = config.campaigns.mapNotNull { parseCampaign(it) }
        triggerEvents = config.triggerEvents
        Logger.info(
            "config",
            "Config fetch completed: ${loadedCampaigns.size} campaigns loaded, ${triggerEvents.size} trigger events"
        )
        loadedCampaigns.forEach { campaign ->
            Logger.debug("campaign", "Campaign loaded: \"${campaign.name}\" (${campaign.id})")
        }
    }

    override suspend fun loadCachedCampaigns() {
        // Unlike fetchCampaigns, there is no config-fetch mute check here; only the
        // campaigns-enabled check after the cached config's mute level is applied.
        val config = campaignsLoader.loadCachedCampaigns()
        config.mute?.let { MuteManager.update(MuteMode.fromLevel(it)) }
        if (!MuteManager.mode.isCampaignsEnabled) {
            loadedCampaigns = emptyList()
            triggerEvents = emptyList()
            Logger.debug(
                "config",
                "Muted (level ${MuteManager.mode.level}) - cached campaigns not loaded"
            )
            return
        }
        loadedCampaigns = config.campaigns.mapNotNull { parseCampaign(it) }
        triggerEvents = config.triggerEvents
        Logger.info(
            "config",
            "Cached campaigns loaded: ${loadedCampaigns.size} campaigns, ${triggerEvents.size} trigger events"
        )
    }

    override suspend fun evaluateMatch(event: EventInterface, properties: Map<String, Any>): MatchResult? {
        // Returns without logging when campaigns are muted, before any data is read.
        if (!MuteManager.mode.isCampaignsEnabled) return null

        Logger.debug("campaign", "Evaluating ${campaigns.size} campaigns for event: ${event.name}")
        // One memo per dispatch, shared by every campaign evaluated below.
        val eventsMemo = EventsAggregateMemo(localSessionManager, timeSyncManager)

        // An event passes the gate when some entry has the same name, a type equal to the
        // lowercased enum name (for example an enum value CUSTOM compares as "custom"), and every
        // declared param matches the event properties.
        if (triggerEvents.isNotEmpty()) {
            val isMatchingTriggerEvent = triggerEvents.any { triggerEvent ->
                triggerEvent.name == event.name &&
                    triggerEvent.type == event.type.name.lowercase() &&
                    matchesTriggerParams(triggerEvent.params, properties)
            }
            if (!isMatchingTriggerEvent) {
                // The rest of this branch only builds diagnostics; whichever way it goes, the
                // method returns null.
                val hasNameMatch = triggerEvents.any { it.name == event.name && it.type == event.type.name.lowercase() }
                if (!hasNameMatch) {
                    Logger.debug(
                        "campaign",
                        "Event ${event.name} (${event.type.name.lowercase()}) not in triggerEvents, skipping all campaigns"
                    )
                } else {
                    // Only the first entry with a matching name and type is used to list
                    // mismatches, even if several entries share that name and type.
                    val triggerEvent = triggerEvents.first { it.name == event.name && it.type == event.type.name.lowercase() }
                    val mismatches = triggerEvent.params.filter { triggerParam ->
                        val actualValue = properties[triggerParam.name]
                        // A property that is absent counts as a mismatch, the same as in
                        // matchesTriggerParams.
                        actualValue == null || !compareValues(actualValue, triggerParam.value, triggerParam.compareType)
                    }
                    val mismatchDetails = mismatches.joinToString(", ") { mismatch ->
                        val actualValue = properties[mismatch.name]
                        val actualStr = actualValue?.toString() ?: "<missing>"
                        "${mismatch.name}: expected=${mismatch.value}, actual=$actualStr"
                    }
                    val actualParamsStr = properties.entries.joinToString(", ") { (key, value) -> "$key=$value" }.ifEmpty { "<empty>" }
                    Logger.debug(
                        "campaign",
                        "Event ${event.name} (${event.type.name.lowercase()}) matched triggerEvent but params mismatch: $mismatchDetails | eventProps=$actualParamsStr"
                    )
                }
                return null
            }
        }

        // Prefetch every @events filter the campaigns declare before evaluating them one by one.
        eventsMemo.prefetch(declaredEventConditions())

        // Campaigns are tried in loaded order. The first one that passes targeting and triggering
        // and has an eligible action is returned, and later campaigns are not evaluated.
        for (campaign in campaigns) {
            // Data sets needed by the campaign's targeting and triggering rules.
            val allDataSetTypes = (campaign.targeting?.dataSets ?: emptyList()) +
                                  campaign.triggering.flatMap { it.dataSets }
            // The context is rebuilt for each campaign from the union of its targeting and
            // triggering data sets; distinct keeps a shared data set from being collected twice.
            val contextData = collectDataForDataSets(event, properties, allDataSetTypes.distinct(), eventsMemo)

            if (passesTargetingAndTriggering(campaign, contextData, event)) {
                // First-fit: take the first action whose rules pass and that can be presented;
                // otherwise the next action, in order, is tried.
                val action = firstEligibleAction(campaign, event, properties, eventsMemo)
                if (action != null) {
                    return MatchResult(campaign, action)
                }
                // A campaign whose actions all fail their rules or refuse presentation does not
                // stop the search.
                Logger.debug("campaign", "Campaign \"${campaign.name}\": matched, but no action can run now - trying the next campaign")
            }
        }

        Logger.debug("campaign", "No campaigns matched for event: ${event.name}")
        return null
    }

    /**
     * Walks [campaign]'s actions in declared order and returns the first one that is eligible to
     * run now: its rules pass and, if it's a [PresentableAction], it reports no reason it cannot be
     * presented. Returns null when the whole campaign is ineligible.
     */
    private suspend fun firstEligibleAction(
        campaign: Campaign,
        event: EventInterface,
        properties: Map<String, Any>,
        eventsMemo: EventsAggregateMemo
    ): Action? {
        for (action in campaign.actions) {
            // Each action's context is built from its own data sets, not the campaign's, so its
            // rules only see the roots it declared.
            val context = collectDataForDataSets(event, properties, action.dataSets, eventsMemo)
            val rules = action.rules
            // An action with no rules always passes this step.
            if (rules != null && !rules.evaluate(context)) {
                Logger.debug("campaign", "Campaign \"${campaign.name}\": action ${action.id} rules FAIL")
                continue
            }
            val refusal = presentabilityRefusal(action)
            if (refusal == null) return action
            Logger.debug(
                "campaign",
                "Campaign \"${campaign.name}\": action ${action.id} (${action.type.value}) cannot be presented: $refusal"
            )
        }
        return null
    }

    /**
     * Null if the action is not a [PresentableAction] (always runnable) or is presentable; otherwise
     * the human-readable reason it cannot be presented. A check that throws refuses too, so one bad
     * action never aborts the fallback onto the campaign's remaining actions.
     */
    private fun presentabilityRefusal(action: Action): String? =
        (action as? PresentableAction)?.let {
            // When the exception has no message, the reason reads "check failed: null".
            runCatching { it.unavailableReason() }
                .getOrElse { error -> "check failed: ${error.message}" }
        }

    // Collects every @events filter declared in the loaded campaigns (targeting /
    // triggering / action data sets), to prefetch them once per dispatch.
    private fun declaredEventConditions(): List<DataSetType.Events.Event> =
        campaigns
            .flatMap { campaign ->
                (campaign.targeting?.dataSets ?: emptyList()) +
                    campaign.triggering.flatMap { it.dataSets } +
                    campaign.actions.flatMap { it.dataSets }
            }
            .filterIsInstance<DataSetType.Events>()
            .flatMap { it.data }

    /**
     * Executes the matched action directly without re-checking mute state or eligibility; the
     * caller supplies the context.
     */
    override fun dispatch(match: MatchResult, context: ActionContext) {
        Logger.info(
            "campaign",
            "✅ Campaign \"${match.campaign.name}\": MATCH - executing action"
        )
        match.action.execute(context)
    }

    /**
     * Returns the campaign whose action was executed, or null when nothing matched and nothing
     * ran.
     */
    override suspend fun activate(
        event: EventInterface,
        properties: Map<String, Any>
    ): Campaign? {
        val match = evaluateMatch(event, properties) ?: return null
        // The context carries the raw event properties, not the data-set context used during
        // evaluation.
        val context = ActionContext(
            campaignId = match.campaign.id,
            campaignName = match.campaign.name,
            triggeringEvent = event.name,
            eventProperties = properties
        )
        dispatch(match, context)
        return match.campaign
    }

    /**
     * Targeting and every trigger are evaluated against the same contextData, built from the union
     * of the campaign's data sets. Null targeting counts as a pass, but an empty trigger list
     * fails.
     */
    private fun passesTargetingAndTriggering(campaign: Campaign, contextData: Map<String, Any>, event: EventInterface): Boolean {
        Logger.debug("campaign", campaign.name)

        val targeting = campaign.targeting
        if (targeting == null) {
            Logger.debug("campaign", "🎯 targeting PASS (no rules)")
        } else {
            val targetingResult = targeting.rules.evaluate(contextData)
            // The tracer runs only when DEBUG logging is enabled, so tracing adds no work
            // otherwise.
            val traceBlock = if (Logger.isEnabled(LogLevel.DEBUG)) {
                "\n" + RuleTracer(jsonLogicEvaluator).trace(targeting.rules.jsonLogic, contextData)
            } else {
                ""
            }
            val icon = if (targetingResult) "🎯" else "❌"
            val status = if (targetingResult) "targeting PASS" else "targeting FAIL"
            Logger.debug("campaign", "$icon $status$traceBlock")
            if (!targetingResult) return false
        }

        // Triggers are OR-ed: if no trigger rules match, skip the campaign even if targeting passed.
        if (campaign.triggering.isEmpty()) return false

        // Triggers are tried in order and the first true one returns at once, so later triggers
        // are neither evaluated nor traced.
        for (t in campaign.triggering) {
            val triggerResult = t.rules.evaluate(contextData)
            val traceBlock = if (Logger.isEnabled(LogLevel.DEBUG)) {
                "\n" + RuleTracer(jsonLogicEvaluator).trace(t.rules.jsonLogic, contextData)
            } else {
                ""
            }
            val icon = if (triggerResult) "⚡️" else "❌"
            val status = if (triggerResult) "trigger MATCH" else "trigger FAIL"
            Logger.debug("campaign", "$icon $status for \"${event.name}\"$traceBlock")
            if (triggerResult) return true
        }

        return false
    }

    override suspend fun getDeviceData(): Map<String, Any> {
        // Refreshed first so getAllProperties returns current values; collectDataForDataSets does
        // not refresh before reading device properties.
        localSessionManager.refreshProperties()

        val base = localSessionManager.getAllProperties().toMutableMap()

        // A stored nowTs property wins; the synchronized clock only fills it in when it is
        // missing.
        if (!base.containsKey("nowTs")) {
            base["nowTs"] = timeSyncManager.now()
        }

        return base
    }

    override suspend fun getUserData(): Map<String, Any> = emptyMap()

    override suspend fun getSessionData(): Map<String, Any> =
        mapOf("counter" to localSessionManager.sessionsCount())

    override suspend fun getTriggeredEventData(type: DataSetType.TriggeredEvent): Map<String, Any> {
        // Without an event name there is nothing to count, so the result is an empty map rather
        // than a map with zero counters.
        val eventName = type.eventName ?: return emptyMap()
        val params = type.params.associate { it.name to it.value }
        val paramsOperators = type.params.associate { it.name to it.compareType }

        val allEvents = localSessionManager.getEventAggregates()
        // Among aggregates with this name, the most recent one supplies the event type. A null
        // lastTs ranks as Long.MIN_VALUE, so any aggregate with a timestamp is preferred.
        val latestMatchingEvent = allEvents.filter { it.name == eventName }.maxByOrNull {
            it.aggregate.lastTs ?: Long.MIN_VALUE
        }
        val eventType = latestMatchingEvent?.type

        // When no aggregate with this name exists, both counters are 0 and the session gateway is
        // not queried.
        val globalCounter =
            if (eventType == null) 0
            else localSessionManager.getEventsCount(eventName, eventType, params, paramsOperators)

        val sessionCounter =
            if (eventType == null) 0
            else localSessionManager.getEventsCountInSession(eventName, eventType, params, paramsOperators)

        val counter = when (type.countStrategy) {
            DataSetType.TriggeredEvent.CountStrategy.GLOBAL -> globalCounter
            DataSetType.TriggeredEvent.CountStrategy.SESSION -> sessionCounter
        }

        val result = mutableMapOf<String, Any>(
            "name" to eventName,
            "params" to params.entries.map { mapOf("name" to it.key, "value" to it.value) },
            "type" to "custom",
            "countStrategy" to type.countStrategy.name.lowercase()
        )
        // -1 is treated as "no count available" and the key is omitted. For example, a SESSION
        // strategy whose session count is -1 yields no "counter" and no "sessionCounter", while
        // "globalCounter" is still present.
        if (counter != -1) result["counter"] = counter
        // Both counters are exposed regardless of the count strategy chosen for the primary counter.
        result["globalCounter"] = globalCounter
        if (sessionCounter != -1) result["sessionCounter"] = sessionCounter

        // The placeholder type "custom" is overwritten with the recorded event's type in its
        // toString form whenever a matching aggregate was found.
        if (latestMatchingEvent != null) {
            result["type"] = latestMatchingEvent.type.toString()
            latestMatchingEvent.aggregate.lastTs?.let { lastTs ->
                result["lastTriggeredTs"] = lastTs
            }
        }
        return result
    }

    override suspend fun getCustomData(): Map<String, Any> = localSessionManager.getAllCustomProperties()

    override suspend fun getEventsData(type: DataSetType.Events): Map<String, Any> {
        // With no declared definitions, falls back to getRecentEvents(20), keeping the first entry
        // per name and using no params, so each count covers every occurrence of that event.
        val eventDefinitions = type.data.ifEmpty {
            localSessionManager.getRecentEvents(20)
                .map {
                    DataSetType.Events.Event(
                        name = it.name,
                        type = it.type,
                        params = emptyList()
                    )
                }
                .distinctBy { it.name }
        }

        val data = eventDefinitions.map { event ->
            val params = event.params.associate { it.name to it.value }
            val paramsOperators = event.params.associate { it.name to it.compareType }
            val counter = localSessionManager.getEventsCount(
                name = event.name,
                type = event.type,
                params = params,
                paramsOperators = paramsOperators
            )

            val sessionCounter = localSessionManager.getEventsCountInSession(
                name = event.name,
                type = event.type,
                params = params,
                paramsOperators = paramsOperators
            )

            val result = mutableMapOf<String, Any>(
                "name" to event.name,
                "type" to event.type.toString(),
                "counter" to counter
            )
            // "counter" is always present, but "sessionCounter" is omitted when the gateway
            // returns -1.
            if (sessionCounter != -1) result["sessionCounter"] = sessionCounter
            result["params"] = params.entries.map { mapOf("name" to it.key, "value" to it.value) }

            result
        }
        return mapOf("data" to data)
    }

    private fun parseCampaign(campaignMap: Map<String, Any?>): Campaign? {
        return try {
            // A campaign needs a string id and name; if either is missing or not a string, the
            // campaign is dropped.
            val id = campaignMap["id"] as? String ?: return null
            val name = campaignMap["name"] as? String ?: return null
            val actionsList = campaignMap["actions"] as? List<*> ?: emptyList<Any?>()
            // The unchecked cast throws for a non-map entry, and the catch below then drops the
            // whole campaign; a map missing its id or type drops only that action.
            val actions = actionsList.mapNotNull { parseAction(it as Map<String, Any?>) }
            // Targeting may arrive as a map or as a list, and only the list's first element is
            // read. When targeting can't be parsed it becomes null, and passesTargetingAndTriggering
            // treats null targeting as a pass.
            val target = when (val t = campaignMap["targeting"]) {
                is Map<*, *> -> parseTargeting(t as Map<String, Any?>)
                is List<*> -> (t.firstOrNull() as? Map<String, Any?>)?.let { parseTargeting(it) }
                else -> null
            }
            val triggeringList = campaignMap["triggering"] as? List<*> ?: emptyList<Any?>()
            // Triggering entries without a rules map are dropped. A campaign left with no triggers
            // never matches, because passesTargetingAndTriggering returns false for an empty
            // trigger list.
            val triggering = triggeringList.mapNotNull { parseTriggering(it as Map<String, Any?>) }

            Campaign(
                id = id,
                name = name,
                actions = actions,
                targeting = target,
                triggering = triggering
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * This has no try of its own; it relies on parseCampaign's catch when an entry has an
     * unexpected shape.
     */
    private fun parseAction(actionMap: Map<String, Any?>): Action? {
        val id = actionMap["id"] as? String ?: return null
        val type = actionMap["type"] as? String ?: return null
        val data = actionMap["data"] as? Map<String, Any> ?: emptyMap()
        // The action's own rules and data sets read like a trigger's. Without "rules" the action
        // always passes; rules that can't be parsed drop the action.
        val own = actionMap["rules"]?.let { parseTriggering(actionMap) ?: return null }

        // The action's rules are null when the map had no "rules" key, and its data sets default
        // to empty.
        return actionFactory.createAction(
            id,
            type,
            own?.rules,
            own?.dataSets ?: emptyList(),
            data
        )
    }

    private fun parseTargeting(targetingMap: Map<String, Any?>): Targeting? {
        // Targeting without a rules map is discarded, and the campaign then behaves as if it had
        // no targeting at all.
        val rulesData = targetingMap["rules"] as? Map<String, Any?> ?: return null
        val contextsRaw = targetingMap["dataSetContexts"]

        // Contexts may be a list of data set names or a map from name to config. Entries that
        // don't resolve are dropped. Any other shape, including a missing key, leaves the rules
        // with no data sets, so they are still evaluated.
        val dataSets: List<DataSetType> = when (contextsRaw) {
            is List<*> -> {
                // Names that DataSetType.fromString cannot resolve return null and are skipped.
                contextsRaw.mapNotNull { (it as? String)?.let { s -> DataSetType.fromString(s) } }
            }
            is Map<*, *> -> {
                contextsRaw.entries.mapNotNull { entry ->
                    val key = entry.key as? String ?: return@mapNotNull null
                    val value = entry.value as? Map<String, Any?> ?: emptyMap()
                    DataSetType.fromString(key, value)
                }
            }
            else -> emptyList()
        }

        // The rule receives the same data set list that is stored on the Targeting, so both
        // describe the same roots.
        val rule = Rule(requiredDataSets = dataSets, jsonLogic = rulesData, jsonLogicEvaluator = jsonLogicEvaluator)

        // dataSetContexts is kept only when the contexts came as a map; with the list form it is
        // null.
        @Suppress("UNCHECKED_CAST")
        return Targeting(
            rules = rule,
            dataSets = dataSets,
            dataSetContexts = contextsRaw as? Map<String, Any?>
        )
    }

    private fun parseTriggering(triggeringMap: Map<String, Any?>): Triggering? {
        val rulesData = triggeringMap["rules"] as? Map<String, Any?> ?: return null
        // "dataSets" is preferred and "dataSetContexts" is the fallback. Unlike targeting, a
        // missing or odd-shaped value drops the whole trigger, and since parseAction reuses this
        // method, an action with rules but no contexts is dropped too.
        val contextsRaw = triggeringMap["dataSets"] ?: triggeringMap["dataSetContexts"]

        val dataSets: List<DataSetType> = when (contextsRaw) {
            is List<*> -> {
                contextsRaw.mapNotNull { (it as? String)?.let { s -> DataSetType.fromString(s) } }
            }
            is Map<*, *> -> {
                contextsRaw.entries.mapNotNull { entry ->
                    val key = entry.key as? String ?: return@mapNotNull null
                    val value = entry.value as? Map<String, Any?> ?: emptyMap()
                    DataSetType.fromString(key, value)
                }
            }
            else -> return null
        }

        val rule = Rule(requiredDataSets = dataSets, jsonLogic = rulesData, jsonLogicEvaluator = jsonLogicEvaluator)

        @Suppress("UNCHECKED_CAST")
        return Triggering(
            rules = rule,
            dataSets = dataSets,
            dataSetContexts = contextsRaw as? Map<String, Any?>
        )
    }

    private suspend fun collectDataForDataSets(
        event: EventInterface,
        eventProperties: Map<String, Any>,
        dataSets: List<DataSetType>,
        eventsMemo: EventsAggregateMemo = EventsAggregateMemo(localSessionManager, timeSyncManager)
    ): Map<String, Any> {
        val context = mutableMapOf<String, Any>()

        for (dataSetType in dataSets) {
            when (dataSetType) {
                DataSetType.Device -> {
                    val base = localSessionManager.getAllProperties().toMutableMap()
                    if (!base.containsKey("nowTs")) {
                        // Taken from the memo rather than the time sync manager, so device data
                        // and @events rows in one dispatch use the same clock source.
                        base["nowTs"] = eventsMemo.nowTs()
                    }
                    context["@device"] = base
                }
                DataSetType.User -> {
                    context["@user"] = emptyMap<String, Any>()
                }
                DataSetType.Custom -> {
                    context["@custom"] = localSessionManager.getAllCustomProperties()
                }
                DataSetType.Session -> {
                    context["@session"] = mapOf("counter" to localSessionManager.sessionsCount())
                }
                is DataSetType.TriggeredEvent -> {
                    val params = dataSetType.params.associate { it.name to it.value }
                    val paramsOperators = dataSetType.params.associate { it.name to it.compareType }

                    // Counts use the current event's name and type, not an event name declared on
                    // the data set, which differs from getTriggeredEventData.
                    val counter = when (dataSetType.countStrategy) {
                        DataSetType.TriggeredEvent.CountStrategy.GLOBAL -> {
                            localSessionManager.getEventsCount(
                                name = event.name,
                                type = event.type,
                                params = params,
                                paramsOperators = paramsOperators
                            )
                        }
                        DataSetType.TriggeredEvent.CountStrategy.SESSION -> {
                            localSessionManager.getEventsCountInSession(
                                name = event.name,
                                type = event.type,
                                params = params,
                                paramsOperators = paramsOperators
                            )
                        }
                    }

                    val eventMap = mutableMapOf<String, Any>(
                        "name" to event.name,
                        "params" to eventProperties.entries.map { mapOf("name" to it.key, "value" to it.value) },
                        "type" to event.type.name.lowercase()
                    )
                    if (counter != -1) eventMap["counter"] = counter
                    // Copied only when the caller placed lastTriggeredTs in the event properties;
                    // nothing here looks it up.
                    eventProperties["lastTriggeredTs"]?.let {
                        eventMap["lastTriggeredTs"] = it
                    }

                    context["@triggeredEvent"] = eventMap
                }
                is DataSetType.Events -> {} // @events is merged + rebuilt below, not read here.
            }
        }

        // All Events data sets are merged and built once under a single `@events` root.
        dataSets.filterIsInstance<DataSetType.Events>()
            .takeIf { it.isNotEmpty() }
            ?.let { DataSetType.Events.merge(it) }
            ?.let { merged ->
                val rows = buildEventsRows(merged, eventsMemo)
                // Written only when at least one Events data set was requested; otherwise the
                // context has no "@events" key at all.
                context["@events"] = mapOf(
                    "data" to rows,
                    // Id-keyed projection of the same rows.
                    "aggregates" to buildAggregatesProjection(rows)
                )
            }

        return context
    }

    /**
     * Builds one `@events` row per declared event after prefetching them all; on any failure but a
     * cancellation the error is logged and an empty list is returned.
     */
    internal suspend fun buildEventsRows(
        dataSet: DataSetType.Events,
        eventsMemo: EventsAggregateMemo = EventsAggregateMemo(localSessionManager, timeSyncManager)
    ): List<Map<String, Any?>> {
        // Any failure but a cancellation yields an empty list, so rules see "data" as empty
        // instead of the dispatch failing.
        return try {
            // Filling the memo before building rows lets each buildEventRow lookup reuse the
            // fetched aggregates.
            eventsMemo.prefetch(dataSet.data)
            dataSet.data.map { event -> buildEventRow(event, eventsMemo) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Logger.error("campaign", "Failed to collect events data: ${e.message}")
            emptyList()
        }
    }

    /**
     * One `@events` row: definition identity (`id`/`name`/`type`/`params`) plus the aggregated
     * metrics (`counter`/`firstTriggeredTs`/`msSinceFirstTriggered`/`lastTriggeredTs`/
     * `msSinceLastTriggered`). Zero-count aggregates carry no timestamps.
     */
    private suspend fun buildEventRow(
        declaration: DataSetType.Events.Event,
        eventsMemo: EventsAggregateMemo
    ): Map<String, Any?> {
        // Both the aggregate and the current time come from the memo, so rows built in one
        // dispatch share its data.
        val aggregate = eventsMemo.aggregateFor(declaration)
        val nowTs = eventsMemo.nowTs()
        val row = mutableMapOf<String, Any?>()

        declaration.id?.let { row["id"] = it }
        row["name"] = declaration.name
        row["type"] = declaration.type.name.lowercase()
        row["counter"] = aggregate.count

        // A zero count writes no timestamps, and each timestamp is also skipped on its own when it
        // is null.
        if (aggregate.count > 0L) {
            // Elapsed times are clamped at zero.
            aggregate.firstTs?.let { firstTs ->
                row["firstTriggeredTs"] = firstTs
                // For example, with nowTs 10000 and firstTs 4000 this gives 6000; if nowTs were
                // 3000, the negative difference is clamped to 0.
                row["msSinceFirstTriggered"] = (nowTs - firstTs).coerceAtLeast(0)
            }
            aggregate.lastTs?.let { lastTs ->
                row["lastTriggeredTs"] = lastTs
                row["msSinceLastTriggered"] = (nowTs - lastTs).coerceAtLeast(0)
            }
        }

        row["params"] = declaration.params.map { param ->
            buildMap<String, Any?> {
                put("name", param.name)
                put("value", param.value)
                put("compareType", param.compareType)
                // valueType is written only when present, so rules must handle a param map with or
                // without it.
                param.valueType?.let { put("valueType", it) }
            }
        }

        return row
    }

    /**
     * Id-keyed projection of `@events.data`: each row keyed by its `id`, without `id` and
     * `params`. Rows without an id are left out.
     */
    private fun buildAggregatesProjection(rows: List<Map<String, Any?>>): Map<String, Map<String, Any?>> =
        rows.mapNotNull { row ->
            val id = row["id"] as? String ?: return@mapNotNull null
            // A row like {id="a", name="x", counter=3, params=[...]} becomes "a" to {name="x",
            // counter=3, ...}. When ids repeat, toMap keeps the last row.
            id to (row - listOf("id", "params"))
        }.toMap()

    private fun matchesTriggerParams(
        triggerParams: List<DataSetType.EventParam>,
        eventProperties: Map<String, Any>
    ): Boolean {
        // With no declared params, any properties match, including an empty map.
        if (triggerParams.isEmpty()) return true

        return triggerParams.all { param ->
            val actualValue = eventProperties[param.name] ?: return@all false
            compareValues(actualValue, param.value, param.compareType)
        }
    }

    private fun compareValues(actual: Any, expected: Any?, compareType: String): Boolean {
        // "===" and "!==" compare string forms, so Int 5 equals "5" but Double 5.0 ("5.0") does
        // not. Unknown operators fall back to equality, and any comparison involving NaN is false,
        // so ">" against a non-numeric value never matches.
        return when (compareType) {
            "===" -> actual.toString() == expected.toString()
            "!==" -> actual.toString() != expected.toString()
            ">" -> toDouble(actual) > toDouble(expected)
            ">=" -> toDouble(actual) >= toDouble(expected)
            "<" -> toDouble(actual) < toDouble(expected)
            "<=" -> toDouble(actual) <= toDouble(expected)
            else -> actual.toString() == expected.toString()
        }
    }

    private fun toDouble(value: Any?): Double {
        // Numbers convert directly. Strings that don't parse, null and any other type become NaN,
        // so the numeric comparisons above return false.
        return when (value) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull() ?: Double.NaN
            else -> Double.NaN
        }
    }
}
