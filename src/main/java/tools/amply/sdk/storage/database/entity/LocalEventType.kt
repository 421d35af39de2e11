package tools.amply.sdk.storage.database.entity

/**
 * Event type as stored in `events.event_type` and `event_aggregates.event_type`, written by
 * enum name (`'CUSTOM'`, `'SYSTEM'`).
 */
enum class LocalEventType {
    CUSTOM,
    SYSTEM,
}
