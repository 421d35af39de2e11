package tools.amply.sdk

import android.app.Activity
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.robolectric.android.controller.ActivityController
import tools.amply.sdk.core.ListenerToken
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.SystemEventsListener

/** Keeps the system events the SDK hands to its listener. */
class RecordedSystemEvents : SystemEventsListener {
    val events = CopyOnWriteArrayList<EventInterface>()
    override fun onEvent(event: EventInterface) {
        events += event
    }
    fun named(name: String): List<EventInterface> = events.filter { it.name == name }
}

data class StartedSession(val amply: Amply, val activity: ActivityController<Activity>, val listenerToken: ListenerToken)

/**
 * Starts the SDK with [events] as its system-events listener and waits for a session with the
 * stand-in's four campaigns.
 */
fun startWithCampaigns(events: RecordedSystemEvents): StartedSession {
    val amply = startAmply()
    val token = amply.setSystemEventsListener(events)
    val activity = resumeActivity()
    waitUntil("the session to start") { events.named("SessionStarted").isNotEmpty() }
    assertEquals(4, events.named("ConfigFetchFinished").single().properties["campaigns"])
    return StartedSession(amply, activity, token)
}
