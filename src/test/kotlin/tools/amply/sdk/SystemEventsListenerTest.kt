/*
 * Checks that a system-events token clears only the listener it was returned for. A stale token
 * leaves the newer listener in place, while the current token stops delivery even though events
 * are still stored.
 */
package tools.amply.sdk

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The system-events listener. */
@RunWith(RobolectricTestRunner::class)
class SystemEventsListenerTest {

    @Test
    fun systemEventsReachTheListenerUntilItsOwnTokenClearsIt() {
        val first = RecordedSystemEvents()
        val (amply, activity, firstToken) = startWithCampaigns(first) // SessionStarted reached it
        val second = RecordedSystemEvents()
        val secondToken = amply.setSystemEventsListener(second)
        // firstToken was superseded by secondToken, so this call must leave the second listener
        // registered.
        amply.clearSystemEventsListener(firstToken) // stale: the newer listener stays

        amply.trackSystemEvent("Ping")
        waitUntil("Ping at the newer listener") { second.named("Ping").isNotEmpty() }
        assertTrue(first.named("Ping").isEmpty())

        amply.clearSystemEventsListener(secondToken)
        amply.trackSystemEvent("Pong")
        waitUntil("Pong to be stored") { runBlocking { amply.getRecentEvents(10) }.any { it.name == "Pong" } }
        // Once Pong is stored, pumping another 200 ms gives a late delivery time to appear before
        // asserting that none came.
        pump(200)
        assertTrue(second.named("Pong").isEmpty())
        activity.pause().stop()
    }
}
