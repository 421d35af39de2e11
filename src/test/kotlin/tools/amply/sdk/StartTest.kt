/*
 * Checks that a second Amply built in the same process with a different appId does not start its
 * own core. It must log an error naming the first appId, and events tracked through it must reach
 * the first instance's store. The error list is appended under a lock because log entries arrive
 * from the SDK's own threads.
 */
package tools.amply.sdk

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.amply.sdk.logging.LogEntry
import tools.amply.sdk.logging.LogLevel

/** Amply builds every collaborator and initializes the core once per process. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun secondAmplyWithAnotherAppIdLogsAnErrorAndReusesTheFirstCore() {
        val first = startAmply(appId = "first-app")
        val errors = mutableListOf<LogEntry>()
        first.setLogLevel(LogLevel.ERROR)
        val token = first.setLogListener { entry -> synchronized(errors) { errors += entry } }

        // copy keeps every other setting, so the appId is the only difference from the running
        // core.
        val second = Amply(first.config.copy(appId = "second-app"), first.application)
        val session = resumeActivity()
        second.track("from_second", emptyMap())

        waitUntil("the event tracked through the second instance") {
            // Reading through first, not second, is what proves both instances feed one event
            // store.
            runBlocking { first.getRecentEvents(50) }.any { it.name == "from_second" }
        }
        assertTrue(synchronized(errors) { errors.any { it.level == LogLevel.ERROR && "first-app" in it.message } })
        first.clearLogListener(token)
        session.pause().stop()
    }
}
