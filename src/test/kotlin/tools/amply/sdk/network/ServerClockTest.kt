/*
 * Checks how ServerClock derives server time from a response's status, Date header, age, body time
 * and round trip, and how Endpoints joins base URLs and paths.
 */
package tools.amply.sdk.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Reading the server clock from an upload answer, and joining endpoint URLs. */
class ServerClockTest {

    private val date = "Tue, 15 Dec 2026 08:49:37 GMT"
    private val dateMs = 1_797_324_577_000L

    @Test
    fun bodyTimeWinsAndTheDateHeaderIsTheFallback() {
        assertEquals(dateMs, HttpDate.toEpochMillis(date))
        assertEquals(1_800_000_000_000L, ServerClock.from(200, date, null, 1_800_000_000_000L, null)!!.serverTimeMs)
        // With only a Date header, the time is that header's value plus 500 ms.
        assertEquals(dateMs + 500, ServerClock.from(204, date, null)!!.serverTimeMs)
        // Age in seconds, plus half the round trip (capped at 2 s).
        assertEquals(dateMs + 500 + 3_000 + 300, ServerClock.from(200, date, "3", null, 600)!!.serverTimeMs)
        // An unreadable age adds nothing, and half of 10 000 ms is capped at 2 000.
        assertEquals(dateMs + 500 + 2_000, ServerClock.from(200, date, "x", null, 10_000)!!.serverTimeMs)
    }

    @Test
    fun noClockFromErrorsUnreadableDatesOrImplausibleTimes() {
        // A non-success status gives no clock, even with a body time.
        assertNull(ServerClock.from(401, date, null, 1_800_000_000_000L, null))
        assertNull(ServerClock.from(200, "15 Dec 2026 08:49:37", null))
        assertNull(ServerClock.from(200, null, null))
        assertNull(ServerClock.from(200, "Sun, 06 Nov 1994 08:49:37 GMT", null))
        // A body time this small is rejected as implausible.
        assertNull(ServerClock.from(200, date, null, 1_000L, null))
    }

    @Test
    fun endpointsJoinWithExactlyOneSlash() {
        assertEquals("http://h/api/v1/session", Endpoints.backend("/api/v1/session", "http://h/"))
        assertEquals("http://h/base/api/v1/campaigns/pk", Endpoints.config(Endpoints.Paths.campaigns("pk"), "http://h/base"))
    }
}
