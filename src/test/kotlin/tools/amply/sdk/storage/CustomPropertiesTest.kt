package tools.amply.sdk.storage

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.amply.sdk.BackendStandIn
import tools.amply.sdk.datasets.DataSetType
import tools.amply.sdk.events.EventInterface
import tools.amply.sdk.logging.LogEntry
import tools.amply.sdk.logging.LogLevel
import tools.amply.sdk.resumeActivity
import tools.amply.sdk.startAmply
import tools.amply.sdk.waitUntil

/** Custom properties are stored, published as system events, read as `@custom` and uploaded. */
@RunWith(RobolectricTestRunner::class)
class CustomPropertiesTest {

    @Test
    fun propertiesAreStoredPublishedReadByRulesAndUploaded() {
        val amply = startAmply(backend.url, backend.url)
        val events = CopyOnWriteArrayList<EventInterface>()
        val links = CopyOnWriteArrayList<String>()
        amply.setSystemEventsListener { events += it }
        amply.registerDeepLinkListener { url, _ -> links += url; true }
        fun published(name: String) = events.filter { it.name == name }.map { it.properties }
        var activity = resumeActivity()
        waitUntil("the session to be ready") { published("ConfigFetchFinished").isNotEmpty() }

        amply.setCustomProperties(mapOf("plan" to "pro", "seats" to 3))
        waitUntil("both changes published") { published("CustomPropertySet").size == 2 }
        assertTrue(mapOf("key" to "seats", "value" to 3) in published("CustomPropertySet"))
        assertEquals(3L, runBlocking { amply.getCustomProperty("seats") })
        amply.track("check_plan")
        waitUntil("the deep link of the campaign on @custom") { "test://custom" in links }

        amply.removeCustomProperty("seats")
        waitUntil("the removal published") { published("CustomPropertyRemoved") == listOf(mapOf("key" to "seats")) }
        assertNull(runBlocking { amply.getCustomProperty("seats") })
        activity.pause().stop()
        waitUntil("an upload of the session", 20_000) { backend.uploadedBodies().isNotEmpty() }
        val user = Json.parseToJsonElement(backend.uploadedBodies().last()).jsonObject.getValue("user").jsonObject
        assertEquals(mapOf("plan" to JsonPrimitive("pro")), user.getValue("properties").jsonObject)

        activity = resumeActivity()
        amply.clearCustomProperties()
        waitUntil("the clearing published") { published("CustomPropertiesCleared") == listOf(mapOf("count" to 1)) }
        assertEquals(emptyMap<String, Any>(), runBlocking { amply.getDataSetSnapshot(DataSetType.Custom) })
        activity.pause().stop()
    }

    @Test
    fun aValueOfAnUnsupportedTypeStoresNoneOfTheBatch() {
        val amply = startAmply(backend.url, backend.url)
        val errors = CopyOnWriteArrayList<LogEntry>()
        amply.setLogLevel(LogLevel.ERROR)
        amply.setLogListener { if (it.level == LogLevel.ERROR) errors += it }

        amply.setCustomProperties(mapOf("ok" to 1, "tags" to listOf("a")))
        waitUntil("the refusal logged") { errors.any { "Failed to set custom properties" in it.message } }
        assertNull(runBlocking { amply.getCustomProperty("ok") })
    }

    private companion object {
        /** The stand-in with the rules config. */
        val backend = BackendStandIn("src/test/resources/tools/amply/sdk/rules-config.json")
    }
}
