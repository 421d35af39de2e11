package tools.amply.sdk.session

import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.amply.sdk.Backend
import tools.amply.sdk.core.AmplyConfig
import tools.amply.sdk.events.Event
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.events.EventType
import tools.amply.sdk.events.SystemEventsListener
import tools.amply.sdk.pump
import tools.amply.sdk.resumeActivity
import tools.amply.sdk.startAmply
import tools.amply.sdk.waitUntil

/** A resume starts a session; it stops 2 s after the last activity stops. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {

    @Test
    fun resumeStartsASessionThatStopsTwoSecondsAfterTheLastActivityStops() {
        val amply = startAmply()
        fun names() = runBlocking { amply.getRecentEvents(100) }.map { it.name }
        amply.track("before_session")
        val first = resumeActivity()
        waitUntil("the session started and the early event replayed") {
            names().let { "SessionStarted" in it && "before_session" in it }
        }

        // A resume within 2 s keeps the same session.
        first.pause().stop()
        pump(500)
        val second = resumeActivity()
        pump(2200)
        assertFalse("SessionFinished" in names())

        second.pause().stop()
        pump(1500)
        assertFalse("SessionFinished" in names())
        waitUntil("the session finished", 3000) { "SessionFinished" in names() }
        assertEquals(1, names().count { it == "SessionStarted" })
        waitUntil("the final upload") { Backend.shared.uploadedBodies().any { "\"SessionFinished\"" in it } }
        val uploaded = Backend.shared.uploadedBodies().joinToString()
        assertTrue("\"SessionStarted\"" in uploaded && "\"before_session\"" in uploaded)
    }

    @Test
    fun aSessionThatFinishesLateLeavesTheNextSessionObserved() {
        val tracker = MutableStateFlow(SessionEvent.INITIAL)
        val sessions = CopyOnWriteArrayList<ScriptedSession>()
        val manager = SessionManager(
            campaignManager = unused(),
            sessionTracker = object : SessionTracker { override fun state() = tracker },
            amplySessionTracker = unused(),
            sessionFactory = { _, _, _, _ -> ScriptedSession().also { sessions += it } },
        )
        manager.init(AmplyConfig("app", "pk", "sk", null, "http://config", "http://backend"))
        tracker.value = SessionEvent.STARTED
        waitUntil("the first session") { sessions.size == 1 }
        sessions[0].state.value = AmSessionState.READY
        tracker.value = SessionEvent.STOPPED
        waitUntil("the first session's stop") { sessions[0].stopped }
        tracker.value = SessionEvent.STARTED
        waitUntil("the second session") { sessions.size == 2 }
        manager.event(Event(name = "late", properties = emptyMap(), type = EventType.CUSTOM))

        // The first session reports FINISHED only now, while the second one is still starting.
        sessions[0].state.value = AmSessionState.FINISHED
        pump(300)
        sessions[1].state.value = AmSessionState.READY
        waitUntil("the pending event replayed into the second session") { sessions[1].events.any { it.name == "late" } }
    }

    /** A session whose state the test sets; it keeps the events handed to it. */
    private class ScriptedSession : SessionHandle {
        val state = MutableStateFlow(AmSessionState.STARTING)
        val events = CopyOnWriteArrayList<EventInterface>()
        @Volatile var stopped = false
        override val sessionState get() = state.value
        override val stateSubscription: StateFlow<AmSessionState> = state
        override var isActivationsEnabled = true
        override var systemEventsListener: SystemEventsListener? = null
        override fun start(config: AmplyConfig) {}
        override fun event(event: EventInterface) { events += event }
        override suspend fun recordEvent(event: EventInterface) { events += event }
        override fun recordSystemEvent(event: EventInterface) { events += event }
        override suspend fun persistSystemEvent(event: EventInterface) = events.add(event)
        override suspend fun notifySystemEvent(event: EventInterface) {}
        override fun mayStop() {}
        override fun stop() { stopped = true }
    }

    /** A collaborator this path never calls for an answer: every call returns null. */
    private inline fun <reified T> unused(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> null } as T
}
