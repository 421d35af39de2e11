package tools.amply.sdk.campaigns

/**
 * The campaign config as fetched from the config server (and cached), read by [CampaignsLoader]
 * with kotlinx.serialization's JSON tree and turned into [Campaign]s by [CampaignManager].
 *
 * Accepted JSON (every key optional; unknown keys are ignored):
 * ```json
 * {
 *   "settings": { "mute": 0 },
 *   "triggerEvents": [
 *     { "name": "purchase", "type": "custom",
 *       "params": [ { "name": "plan", "value": "annual", "compareType": "===" } ] }
 *   ],
 *   "campaigns": [
 *     {
 *       "id": "c-1",
 *       "name": "Deep link after purchase",
 *       "targeting": {
 *         "rules": { ">=": [ { "var": "@session.counter" }, 1 ] },
 *         "dataSetContexts": [ "@session" ]
 *       },
 *       "triggering": [
 *         { "rules": { "==": [ { "var": "@triggeredEvent.name" }, "purchase" ] },
 *           "dataSets": [ "@triggeredEvent" ] }
 *       ],
 *       "actions": [
 *         { "id": "a-1", "type": "deepLink", "data": { "url": "myapp://offer" } }
 *       ]
 *     }
 *   ]
 * }
 * ```
 * - `settings.mute`: an integer mute level ([mute]); a non-integer is ignored.
 * - `triggerEvents`: when non-empty, only events listed here (same `name`, `type` `custom` or
 *   `system`, and every param matching the event's properties) are evaluated; entries without a
 *   string `name` and `type` are skipped, params without a `name` or with a null `value` are
 *   dropped, `compareType` defaults to `===` (also `!==`, `>`, `>=`, `<`, `<=`).
 * - `campaigns[]`: `id` and `name` (strings) are required, else the campaign is dropped.
 *   - `targeting`: an object (or a list whose first object is used) with JSON-logic `rules` and
 *     its data sets in `dataSetContexts` (see [tools.amply.sdk.datasets.DataSetType] for names and
 *     per-set config; missing, the rules see no data sets); absent, it passes.
 *   - `triggering[]`: objects with JSON-logic `rules` and their data sets in `dataSets` (or
 *     `dataSetContexts`); the triggers are OR-ed, and a campaign without one never matches.
 *   - `actions[]`: `id` and `type` (`deepLink`, `rateReview`, `miniApp`) are required; `data` is
 *     the action's own object: `url` for a deep link (a registered gate's URL makes it gated),
 *     `baseUrl`, `descriptorB64` and `preload` for a mini-app. An action may carry its own
 *     JSON-logic `rules` with `dataSets` (or `dataSetContexts`), read like a trigger's; the first
 *     action whose rules pass and that can be presented runs.
 *
 * @property campaigns The raw campaign objects, parsed later by [CampaignManager].
 * @property triggerEvents The events that may trigger campaigns; empty means every event.
 * @property mute The mute level from `settings.mute`, or null when absent.
 */
data class CampaignsConfig(
    val campaigns: List<Map<String, Any?>>,
    val triggerEvents: List<TriggerEvent> = emptyList(),
    val mute: Int? = null,
)
