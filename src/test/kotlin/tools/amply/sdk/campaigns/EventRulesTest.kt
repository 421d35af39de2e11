/*
 * Tests the data behind campaign rules at three levels. The first is parsing of data-set types,
 * event params and app versions. The second is counting and aggregating events saved straight
 * through a LocalSessionManager with a fixed clock. The third is a full SDK run in which a
 * campaign on @events fires only once enough matching stored events exist. The companion holds the
 * BackendStandIn serving the rules config and the clock, both shared by this class's tests.
 */
package tools.amply.sdk.campaigns

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tools.amply.sdk.BackendStandIn
import tools.amply.sdk.datasets.AdvertisingClient
import tools.amply.sdk.datasets.AppIdClient
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.datasets.DataSetType.EventParam
import tools.amply.sdk.datasets.DataSetType.Events
import tools.amply.sdk.datasets.PlatformDeviceDataSet
import tools.amply.sdk.datasets.normalizeVersion
import tools.amply.sdk.events.AssignableSystemEventDispatcher
import tools.amply.sdk.events.Event
import tools.amply.sdk.events.EventType.CUSTOM
import tools.amply.sdk.events.EventType.SYSTEM
import tools.amply.sdk.pump
import tools.amply.sdk.resumeActivity
import tools.amply.sdk.startAmply
import tools.amply.sdk.storage.EventAggregate
import tools.amply.sdk.storage.EventParamFilter
import tools.amply.sdk.storage.LocalSessionManager
import tools.amply.sdk.storage.NoActiveSessionException
import tools.amply.sdk.storage.PlatformDatabaseBuilderProvider
import tools.amply.sdk.storage.SessionStorage
import tools.amply.sdk.storage.database.dao.FilteredAggregateRequest
import tools.amply.sdk.storage.database.entity.LocalEventType
import tools.amply.sdk.storage.database.getAppDatabase
import tools.amply.sdk.storage.datastore.PlatformLocalStoreProvider
import tools.amply.sdk.time.TimeSyncManagerInterface
import tools.amply.sdk.waitUntil

/** The rules' data: data-set configs, stored-event counts and aggregates, an `@events` campaign. */
@RunWith(RobolectricTestRunner::class)
class EventRulesTest {

    @Test
    fun dataSetNamesConfigsAndParamValuesParse() {
        // An unknown "@"-prefixed name gives null instead of a type.
        assertEquals(listOf(DataSetType.Device, DataSetType.Custom, null), listOf("@device", "custom", "@nope").map { DataSetType.fromString(it) })
        // The second param has no value and is missing from the expected TriggeredEvent, so params
        // without a value are dropped.
        val params = listOf(mapOf("name" to "plan", "value" to "pro", "compareType" to "!=="), mapOf("name" to "valueless"))
        assertEquals(
            DataSetType.TriggeredEvent("buy", listOf(EventParam("plan", "pro", "!==")), DataSetType.TriggeredEvent.CountStrategy.SESSION),
            DataSetType.fromString("@triggeredEvent", mapOf("eventName" to "buy", "countStrategy" to "SESSION", "params" to params)),
        )
        // The entry without a name is dropped, and the unknown type "?" ends up as CUSTOM.
        val data = listOf(mapOf("name" to "open", "type" to "system", "id" to "o"), mapOf("id" to "nameless"), mapOf("name" to "buy", "type" to "?"))
        assertEquals(Events(listOf(Events.Event("open", SYSTEM, id = "o"), Events.Event("buy", CUSTOM))), DataSetType.fromString("events", mapOf("data" to data)))

        // typedValue converts by valueType. "10" as double gives 10.0, 3 as String gives "3", "x"
        // cannot become a long so it stays "x", and "true" as boolean gives true.
        val typed = listOf(EventParam("p", "10", valueType = "double"), EventParam("p", 3, valueType = "String"), EventParam("p", "x", valueType = "long"), EventParam("p", "true", valueType = "boolean"))
        assertEquals(listOf(10.0, "3", "x", true), typed.map { it.typedValue() })
        val a = EventParam("a", 1)
        val b = EventParam("b", "x")
        // canonicalKey ignores param order but not value type: the String "1" and the Int 1 give
        // different keys.
        assertEquals(Events.Event("e", CUSTOM, listOf(a, b)).canonicalKey(), Events.Event("e", CUSTOM, listOf(b, a)).canonicalKey())
        assertNotEquals(Events.Event("e", CUSTOM, listOf(EventParam("a", "1"))).canonicalKey(), Events.Event("e", CUSTOM, listOf(a)).canonicalKey())
    }

    @Test
    fun appVersionsNormalize() {
        // Versions are cut to three numeric parts, with missing parts filled with 0. Leading
        // zeros, a "v" prefix, suffixes and a fourth part are dropped, and a version without
        // digits becomes "".
        assertEquals(listOf("1.2.0", "2.1.3", "10.0.0", "7.0.0", ""), listOf("1.2", "2.01.3-beta (45)", "v10.0.0.7", "007", "beta").map(::normalizeVersion))
    }

    @Test
    fun storedEventsAreCountedByTypeParamFiltersCompareTypesAndSession() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // Built from the storage pieces directly, without Amply, so every save and count below
        // runs on the test thread.
        val local = LocalSessionManager(
            SessionStorage(getAppDatabase(PlatformDatabaseBuilderProvider(app).provide())), PlatformLocalStoreProvider(app),
            PlatformDeviceDataSet(app, AdvertisingClient(app), AppIdClient(app)), clock, AssignableSystemEventDispatcher(),
        )
        fun buy(ts: Long, vararg properties: Pair<String, Any>) = Event("buy", ts, mapOf(*properties), CUSTOM)
        // Before any session starts, saving throws and the in-session count returns -1.
        assertThrows(NoActiveSessionException::class.java) { runBlocking { local.saveEvent(buy(1)) } }
        assertEquals(-1, local.getEventsCountInSession("buy", CUSTOM, emptyMap(), emptyMap()))
        local.startSession()
        // Stores custom buys at ts 100, 200 and 300 with prices 12.5, 5.0 and 20.0 and plans pro,
        // basic and pro.
        listOf(12.5 to "pro", 5.0 to "basic", 20.0 to "pro").forEachIndexed { i, (price, plan) ->
            local.saveEvent(buy(100L * (i + 1), "price" to price, "plan" to plan))
        }
        local.saveEvent(buy(400, "price" to 15)) // an Int is stored as a LONG
        local.saveEvent(Event("buy", 450, emptyMap(), SYSTEM))
        // Stopping and restarting splits the data. The first session holds ts 100 to 450 and the
        // current one only the buy at 600.
        local.stopSession(null)
        local.startSession()
        local.saveEvent(buy(600, "price" to 30.0, "plan" to "pro"))

        suspend fun count(params: Map<String, Any>, ops: Map<String, String> = emptyMap()) = local.getEventsCount("buy", CUSTOM, params, ops)
        // Five custom buys (ts 100, 200, 300, 400, 600) across both sessions, and the single
        // SYSTEM buy is counted apart.
        assertEquals(listOf(5, 1), listOf(count(emptyMap()), local.getEventsCount("buy", SYSTEM, emptyMap(), emptyMap())))
        // Doubles of at least 12.5 are 12.5, 20.0 and 30.0, giving 3. The Long 15 is not compared.
        assertEquals(3, count(mapOf("price" to 12.5), mapOf("price" to ">="))) // the LONG 15 is not a double
        assertEquals(1, count(mapOf("price" to 15)))
        // The pro buys below 15.0 are only the 12.5 one, since 20.0 and 30.0 fail.
        assertEquals(1, count(mapOf("plan" to "pro", "price" to 15.0), mapOf("price" to "<")))
        // Only the basic buy at 200 counts. The buy at 400 has no plan, so it is not counted as
        // unequal.
        assertEquals(1, count(mapOf("plan" to "pro"), mapOf("plan" to "!==")))
        assertEquals(3, count(mapOf("plan" to "pro"), mapOf("plan" to "~"))) // unknown token: equality
        // A list-valued filter cannot be counted, which gives -1.
        assertEquals(-1, count(mapOf("tags" to listOf("a"))))
        // Only the current session's buy at 600 (price 30.0) is considered, giving 1.
        assertEquals(1, local.getEventsCountInSession("buy", CUSTOM, mapOf("price" to 10.0), mapOf("price" to ">=")))

        val pro = FilteredAggregateRequest("buy", LocalEventType.CUSTOM, listOf(EventParamFilter("plan", "pro", "===")))
        val cheap = FilteredAggregateRequest("buy", LocalEventType.CUSTOM, listOf(EventParamFilter("price", 10.0, "<")))
        // Seventy alternating requests must come back as seventy results in request order,
        // whatever the batching.
        val batched = local.getFilteredEventAggregates(List(70) { if (it % 2 == 0) pro else cheap }) // two batches
        // The pro requests match ts 100, 300 and 600, giving 3 from 100 to 600. The price < 10.0
        // requests match only the 5.0 buy, giving 1 at 200.
        assertEquals(listOf(EventAggregate(3, 100, 600), EventAggregate(1, 200, 200)), batched.takeLast(2))
        assertEquals(70, batched.size)
        // No stored event matches, so the result is EMPTY.
        assertEquals(EventAggregate.EMPTY, local.getFilteredEventAggregate("buy", CUSTOM, listOf(EventParamFilter("plan", "gold", "==="))))
        assertEquals(EventAggregate(5, 100, 600), local.getEventAggregates().single { it.type == CUSTOM }.aggregate)
    }

    @Test
    fun campaignOnEventsCountsOnlyStoredEventsMatchingItsFilter() {
        // Both arguments are positional: configBaseUrl then backendBaseUrl.
        val amply = startAmply(backend.url, backend.url)
        val triggers = CopyOnWriteArrayList<Any?>()
        val seen = CopyOnWriteArrayList<String>()
        amply.registerDeepLinkListener { _, info -> triggers += info["eventProperties"]; true }
        amply.setSystemEventsListener { seen += it.name }
        val activity = resumeActivity()
        // Waiting for SessionStarted makes sure the buys below are saved into an active session.
        waitUntil("the session to be ready") { "SessionStarted" in seen }

        // Only prices >= 12.5 stored as doubles count: the campaign needs two of them.
        listOf<Any>(12.5, 5.0, 15, 20.0).forEach { amply.track("buy", mapOf("price" to it)) }
        waitUntil("the deep link of the campaign on @events") { triggers.isNotEmpty() }
        pump(300)
        assertEquals(listOf(mapOf("price" to 20.0)), triggers)
        activity.pause().stop()
    }

    private companion object {
        /**
         * BackendStandIn's url is lazy, so this process starts only when a test first reads
         * backend.url.
         */
        val backend = BackendStandIn("src/test/resources/tools/amply/sdk/rules-config.json")
        /**
         * now and nowSync always give 50 and sync does nothing, so this clock never moves.
         */
        val clock = object : TimeSyncManagerInterface {
            override suspend fun now() = 50L
            override fun nowSync() = 50L
            override suspend fun sync(serverTimeMs: Long, localTimeMs: Long) = Unit
        }
    }
}
