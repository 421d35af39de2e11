package tools.amply.sdk.session

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.amply.sdk.Backend
import tools.amply.sdk.pump
import tools.amply.sdk.resumeActivity
import tools.amply.sdk.startAmply
import tools.amply.sdk.waitUntil

/** Job 3: a resume starts a session; it stops 2 s after the last activity stops. */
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
}
