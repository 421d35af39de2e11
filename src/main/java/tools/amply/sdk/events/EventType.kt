package tools.amply.sdk.events

/**
 * Origin of an event: [CUSTOM] events are tracked by the app, [SYSTEM] events by the SDK
 * (session lifecycle, campaign impressions and outcomes, property changes).
 */
enum class EventType {
    CUSTOM,
    SYSTEM,
}
