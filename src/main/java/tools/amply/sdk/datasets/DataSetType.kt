package tools.amply.sdk.datasets

import tools.amply.sdk.events.EventType

/**
 * A data set that rules read, under its root in the rule data: `@device`, `@user`, `@custom`,
 * `@session`, `@triggeredEvent` or `@events`.
 *
 * A campaign's targeting or triggering entry names its data sets in `dataSetContexts` (or
 * `dataSets`), either as a list of names or as a map from name to config; the leading `@` may be
 * left out, and an unknown name is dropped:
 * ```json
 * "dataSets": ["@device", "@custom", "@session", "@triggeredEvent", "@events"]
 *
 * "dataSetContexts": {
 *   "@device": {},
 *   "@triggeredEvent": {
 *     "eventName": "purchase",
 *     "countStrategy": "session",
 *     "params": [{"name": "plan", "value": "annual"}]
 *   },
 *   "@events": {
 *     "data": [
 *       {"id": "opens", "name": "app_open", "type": "custom"},
 *       {"id": "bigBuys", "name": "purchase", "type": "custom",
 *        "params": [{"name": "price", "value": 10, "compareType": ">=", "valueType": "double"}]}
 *     ]
 *   }
 * }
 * ```
 * A param's `compareType` is `===` (the default), `!==`, `>`, `>=`, `<` or `<=`; its optional
 * `valueType` (`string`, `long`, `double`, `boolean`) converts `value` to the stored attribute's
 * type. An event's `type` is `custom` (the default) or `system`; `countStrategy` is `global` (the
 * default) or `session`. The bare name gives `@triggeredEvent` without an event name and `@events`
 * without declarations.
 */
sealed class DataSetType {
    data object Device : DataSetType()
    data object User : DataSetType()
    data object Custom : DataSetType()
    data object Session : DataSetType()

    /** Counters of the event being evaluated, or of [eventName] in a snapshot. */
    data class TriggeredEvent(
        val eventName: String? = null,
        val params: List<EventParam> = emptyList(),
        val countStrategy: CountStrategy = CountStrategy.GLOBAL,
    ) : DataSetType() {
        enum class CountStrategy { GLOBAL, SESSION }
    }

    /** Aggregates of the declared events, one `@events` row each. */
    data class Events(val data: List<Event> = emptyList()) : DataSetType() {
        data class Event(
            val name: String,
            val type: EventType,
            val params: List<EventParam> = emptyList(),
            val id: String? = null,
        ) {
            /**
             * Same key for declarations that select the same stored events: name, type and the
             * params in any order, each with its compare type and typed value.
             */
            fun canonicalKey(): String = buildString {
                appendField(name)
                appendField(type.name)
                params.map { param ->
                    val value = param.typedValue()
                    buildString {
                        appendField(param.name)
                        appendField(param.compareType)
                        appendField(value.runtimeTypeTag())
                        appendField(value.toString())
                    }
                }.sorted().forEach { appendField(it) }
            }
        }

        companion object {
            /** One data set holding every declaration of [dataSets], duplicates once. */
            fun merge(dataSets: List<Events>): Events = Events(dataSets.flatMap { it.data }.distinct())
        }
    }

    /** A condition on one event attribute. */
    data class EventParam(
        val name: String,
        val value: Any,
        val compareType: String = "===",
        val valueType: String? = null,
    ) {
        /** [value] converted to [valueType]; as given when there is none or it doesn't convert. */
        fun typedValue(): Any = when (valueType?.lowercase()) {
            "string" -> value.toString()
            "long" -> (value as? Number)?.toLong() ?: value.toString().toLongOrNull() ?: value
            "double" -> (value as? Number)?.toDouble() ?: value.toString().toDoubleOrNull() ?: value
            "boolean" -> value as? Boolean ?: value.toString().toBooleanStrictOrNull() ?: value
            else -> value
        }
    }

    companion object {
        /** The data set [name] with no config; null for an unknown name. */
        fun fromString(name: String): DataSetType? = fromString(name, emptyMap())

        /** The data set [name] configured by [config] (see the shape above); null if unknown. */
        fun fromString(name: String, config: Map<String, Any?>): DataSetType? =
            when (name.removePrefix("@")) {
                "device" -> Device
                "user" -> User
                "custom" -> Custom
                "session" -> Session
                "triggeredEvent" -> TriggeredEvent(
                    eventName = config["eventName"] as? String,
                    params = parseParams(config),
                    countStrategy = if ((config["countStrategy"] as? String).equals("session", ignoreCase = true)) {
                        TriggeredEvent.CountStrategy.SESSION
                    } else {
                        TriggeredEvent.CountStrategy.GLOBAL
                    },
                )
                "events" -> Events(
                    config.stringKeyedList("data").orEmpty().mapNotNull { event ->
                        // An event without a name is dropped.
                        val eventName = event["name"] as? String ?: return@mapNotNull null
                        val typeName = event["type"] as? String
                        Events.Event(
                            name = eventName,
                            type = EventType.entries.firstOrNull { it.name.equals(typeName, ignoreCase = true) }
                                ?: EventType.CUSTOM,
                            params = parseParams(event),
                            id = event["id"] as? String,
                        )
                    }
                )
                else -> null
            }

        // Params without a name or with a null value are dropped, as for trigger events.
        private fun parseParams(config: Map<String, Any?>): List<EventParam> =
            config.stringKeyedList("params").orEmpty().mapNotNull { param ->
                EventParam(
                    name = param["name"] as? String ?: return@mapNotNull null,
                    value = param["value"] ?: return@mapNotNull null,
                    compareType = param["compareType"] as? String ?: "===",
                    valueType = param["valueType"] as? String,
                )
            }
    }
}
