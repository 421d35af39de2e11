/*
 * Checks that the log level, set by enum or by name, filters what a log listener gets. It also
 * checks that an unknown name switches logging off, and that clearing with an old token leaves a
 * newer listener in place. Trace: at WARN `e1` and `w1` pass and `i1` is dropped; at DEBUG `d1`
 * passes; at NONE `e2` is dropped; at ERROR `e3` passes; `e4` comes after the listener is cleared.
 */
package tools.amply.sdk

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.amply.sdk.logging.LogEntry
import tools.amply.sdk.logging.LogLevel
import tools.amply.sdk.logging.Logger

/** The log level (enum and string) and the log listener, filtered by level. */
@RunWith(RobolectricTestRunner::class)
class LoggingTest {

    @Test
    fun levelFiltersWhatTheListenerGetsUntilItIsCleared() {
        val amply = startAmply()
        val got = mutableListOf<String>()
        // Only the `test` category is kept, so the SDK's own log entries do not reach `got`.
        val collect = { entry: LogEntry -> if (entry.category == "test") synchronized(got) { got += entry.message } }
        val first = amply.setLogListener(collect)

        amply.setLogLevel(LogLevel.WARN)
        assertEquals(LogLevel.WARN, amply.getLogLevel())
        Logger.error("test", "e1")
        Logger.warn("test", "w1")
        Logger.info("test", "i1")

        // The name is matched after trimming and regardless of case, giving DEBUG.
        amply.setLogLevel(" debug ")
        assertEquals(LogLevel.DEBUG, amply.getLogLevel())
        Logger.debug("test", "d1")

        // An unknown name switches logging off.
        amply.setLogLevel("verbose")
        assertEquals(LogLevel.NONE, amply.getLogLevel())
        Logger.error("test", "e2")

        amply.setLogLevel(LogLevel.ERROR)
        // The second call replaces the listener and returns a new token, so `first` no longer
        // matches.
        val newest = amply.setLogListener(collect)
        amply.clearLogListener(first) // stale: the newer listener stays
        Logger.error("test", "e3")
        amply.clearLogListener(newest)
        // With no listener left, `e4` is not collected even though ERROR passes the level.
        Logger.error("test", "e4")

        assertEquals(listOf("e1", "w1", "d1", "e3"), synchronized(got) { got.toList() })
    }
}
