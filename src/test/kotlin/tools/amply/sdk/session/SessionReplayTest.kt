/*
 * Checks that events recorded before any session are kept for the next one. With no activity
 * resumed, the session manager reports nothing persisted. Once an activity starts a session, the
 * data event and the non-lifecycle system event appear once each and the lifecycle event is
 * absent. An event tracked beforehand still fires its campaign's deep link.
 */
package tools.amply.sdk.session

import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.amply.sdk.Backend
import tools.amply.sdk.core.AmplyRuntime
import tools.amply.sdk.events.Event
import tools.amply.sdk.events.EventType
import tools.amply.sdk.pump
import tools.amply.sdk.resumeActivity
import tools.amply.sdk.startAmply
import tools.amply.sdk.waitUntil

/** SessionManager with no session: data events wait for replay, system events are carried. */
@RunWith(RobolectricTestRunner::class)
class SessionReplayTest {

    @Test
    fun eventsWithNoSessionLandInTheNextSession() {
        val amply = startAmply()
        val links = Collections.synchronizedList(mutableListOf<String>())
        amply.registerDeepLinkListener { url, _ -> links += url; true }
        // The factory throws, so this call succeeds only by returning the core startAmply already
        // built.
        val manager = AmplyRuntime.acquire<Any>("test-app") { error("already built") }.core.getSessionManager()
        fun system(name: String) = Event(name = name, properties = mapOf("campaignId" to "c-1"), type = EventType.SYSTEM)

        runBlocking {
            val early = Event(name = "early", properties = emptyMap(), type = EventType.CUSTOM)
            assertFalse(manager.recordEventReportingPersistence(early))
            assertFalse(manager.persistSystemEvent(system("CampaignResolved")))
            // A lifecycle event describes a session of its own and is not carried into the next.
            assertFalse(manager.persistSystemEvent(system("SessionFinished")))
        }
        amply.track("open_offer")
        val activity = resumeActivity()
        waitUntil("the replayed trigger's deep link") { links.isNotEmpty() }
        pump(300)

        val names = runBlocking { amply.getRecentEvents(100) }.map { it.name }
        // A count of 1 shows each replayed event was stored once; 0 for SessionFinished shows it
        // was not carried over.
        val counts = listOf("early", "CampaignResolved", "open_offer", "SessionFinished").map { n -> names.count { it == n } }
        assertEquals(listOf(1, 1, 1, 0), counts)
        assertEquals(listOf("example://offer?id=42"), links)
        activity.pause().stop()
    }
}
