package tools.amply.sdk.session

/**
 * Life cycle of one [Session]. Events are routed to the session while it is [READY] or
 * [ACTIVATED]; until then they are buffered, and they are replayed when it turns [READY].
 */
enum class AmSessionState {
    /** Created, not started. */
    EMPTY,

    /** Starting through the gateway and loading campaigns. */
    STARTING,

    /** Started, campaigns loaded: events are taken. */
    READY,

    /** A campaign has run in this session; events are still taken. */
    ACTIVATED,

    /** Stopped through the gateway. */
    FINISHED,
}
