/*
 * Exposes session state changes as an observable StateFlow of SessionEvent.
 */
package tools.amply.sdk.session

import kotlinx.coroutines.flow.StateFlow

interface SessionTracker {
    fun state(): StateFlow<SessionEvent>
}
