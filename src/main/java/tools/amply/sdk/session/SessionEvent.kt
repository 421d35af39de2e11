/*
 * Session states the tracker emits; MERGED marks a session resumed before stopping.
 */
package tools.amply.sdk.session

enum class SessionEvent {
    INITIAL,
    STARTED,
    MAY_STOP,
    MERGED,
    STOPPED,
}
