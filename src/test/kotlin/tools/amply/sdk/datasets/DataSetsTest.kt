/*
 * Checks what the SDK stores and reads back through data-set snapshots and recent events, using a
 * test backend whose config has no mini-app. Each test starts the SDK and waits for the session's
 * config fetch. It then tracks events a few milliseconds apart, waits for them to be stored, and
 * compares snapshots or recent events. The second test also starts a new instance to read what the
 * first one wrote.
 */
package tools.amply.sdk.datasets

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.amply.sdk.Amply
import tools.amply.sdk.BackendStandIn
import tools.amply.sdk.datasets.DataSetType.EventParam
import tools.amply.sdk.events.EventType
import tools.amply.sdk.pump
import tools.amply.sdk.resumeActivity
import tools.amply.sdk.startAmply
import tools.amply.sdk.waitUntil

/** Data-set snapshots and recent events from the database. */
@RunWith(RobolectricTestRunner::class)
class DataSetsTest {

    @Test
    fun snapshotsHoldTheStoredValues() {
        val amply = startInSession()
        amply.setCustomProperty("plan", "pro")
        track(amply, "purchase" to 12.5, "purchase" to 5.0, "purchase" to 20.0)
        amply.track("purchase", mapOf("price" to 30.0, "plan" to "monthly"))
        // Writes land asynchronously, so both the four purchases and the property are awaited
        // before any snapshot is taken.
        waitUntil("the events stored") { runBlocking { amply.getRecentEvents(10) }.count { it.name == "purchase" } == 4 }
        waitUntil("the property stored") { runBlocking { amply.getCustomProperty("plan") } == "pro" }
        fun snapshot(type: DataSetType) = runBlocking { amply.getDataSetSnapshot(type) }

        val device = snapshot(DataSetType.Device)
        assertEquals("android", device["platform"])
        assertEquals(normalizeVersion(device["appVersion"] as String), device["appVersionNormalized"])
        assertTrue(device["nowTs"] is Long)
        assertEquals(emptyMap<String, Any>(), snapshot(DataSetType.User))
        assertEquals(mapOf("plan" to "pro"), snapshot(DataSetType.Custom))
        assertEquals(mapOf("counter" to 1), snapshot(DataSetType.Session))

        val annual = listOf(EventParam("plan", "annual"))
        // Only the three annual purchases match the plan parameter, so each counter is 3 of the
        // four purchases.
        val triggered = snapshot(DataSetType.TriggeredEvent("purchase", annual, DataSetType.TriggeredEvent.CountStrategy.SESSION))
        val newest = runBlocking { amply.getRecentEvents(10) }.first { it.name == "purchase" }
        assertEquals(listOf(3, 3, 3, "CUSTOM", newest.timestamp), listOf("counter", "globalCounter", "sessionCounter", "type", "lastTriggeredTs").map { triggered[it] })

        // A price of at least 12.5 keeps 12.5, 20.0 and the monthly 30.0 and drops 5.0, which
        // gives 3.
        val big = DataSetType.Events.Event("purchase", EventType.CUSTOM, listOf(EventParam("price", 12.5, ">=")))
        val row = rows(snapshot(DataSetType.Events(listOf(big)))).single()
        assertEquals(listOf(3, 3), listOf(row["counter"], row["sessionCounter"]))
        // Without declarations the recent events are counted, unfiltered.
        assertEquals(4, rows(snapshot(DataSetType.Events())).single { it["name"] == "purchase" }["counter"])
    }

    @Test
    fun recentEventsComeNewestFirstWithTheirPropertiesAndSurviveANewStart() {
        val first = startInSession()
        track(first, "a" to 1.5, "b" to 2.5, "c" to 3.5)
        first.track("d", mapOf("qty" to 2, "gift" to true, "plan" to "annual"))
        waitUntil("the events stored") { runBlocking { first.getRecentEvents(10) }.any { it.name == "d" } }
        // A fresh start clears the runtime, so what follows is read back from the database the
        // first instance wrote.
        val second = startAmply(backend.url, backend.url)
        // The session's opening events carry the clock from before the config fetch's Date header
        // (whole seconds), so they may sort among these; only the tracked events are compared.
        val recent = runBlocking { second.getRecentEvents(10) }.filter { it.type == EventType.CUSTOM }.take(2)
        assertEquals(listOf("d", "c"), recent.map { it.name })
        // The Int quantity comes back as a Long.
        assertEquals(mapOf("qty" to 2L, "gift" to true, "plan" to "annual"), recent[0].properties)
        assertEquals(mapOf("price" to 3.5, "plan" to "annual"), recent[1].properties)
        val aggregate = runBlocking { second.getDataSetSnapshot(DataSetType.TriggeredEvent("d")) }
        // d was tracked only once, so its global count is 1 and its last time is its own
        // timestamp.
        assertEquals(listOf<Any>(1, recent[0].timestamp), listOf(aggregate["globalCounter"], aggregate["lastTriggeredTs"]))
    }

    /** A started SDK whose first session is ready (its campaigns fetched). */
    private fun startInSession(): Amply {
        val amply = startAmply(backend.url, backend.url)
        val started = CopyOnWriteArrayList<String>()
        amply.setSystemEventsListener { started += it.name }
        resumeActivity()
        waitUntil("the session to be ready") { "ConfigFetchFinished" in started }
        return amply
    }

    /** Tracks each (name, price) a few milliseconds apart, as annual-plan events. */
    private fun track(amply: Amply, vararg events: Pair<String, Double>) = events.forEach { (name, price) ->
        amply.track(name, mapOf("price" to price, "plan" to "annual"))
        // The 20 ms pause gives each event its own timestamp, so their recency order is defined.
        pump(20)
    }

    @Suppress("UNCHECKED_CAST")
    private fun rows(snapshot: Map<String, Any>) = snapshot["data"] as List<Map<String, Any>>

    /**
     * Both tests share this backend, whose process starts when url is first read.
     */
    private companion object {
        /** A stand-in whose config has no mini-app (its preload would add system events). */
        val backend = BackendStandIn("src/test/resources/tools/amply/sdk/rules-config.json")
    }
}
